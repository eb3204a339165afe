/*
 * Search screen for novels. A key comes from the input field, a history chip or a recommended tag,
 * and doSearchNovel opens X_SearchResultListActivity with that key and a mode of title or author.
 * History lives in searchKeys: onCreate loads it from AppSettings, doSearchNovel puts the newest
 * key first, initSearchRecordsView redraws it and onDestroy saves it back. Recommended tags come
 * from the application's tag list and are shown by MasonryAdapter in a three-column staggered
 * grid, each with a random size and color. An optional banner follows the activity lifecycle.
 */
package com.braletor.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.brimeto.base.activity.BaseAppCompatActivity;
import com.braletor.api.util.ContentUtils;
import com.braletor.app.util.AppSettings;
import com.braletor.app.util.ToastUtil;
import com.braletor.bean.BBTale;
import com.braletor.read.R;
import com.braletor.read.kikat.StatusBarCompat;
import com.braletor.read.widget.SpacesItemDecoration;
import com.braletor.widget.XMViewUtil;
import com.nex3z.flowlayout.FlowLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import lib.lhh.fiv.library.FrescoImageView;

import org.mx.ad.XFBanner;

public class X_SearchActivity extends BaseAppCompatActivity {
    private TextView txtInput;
    RecyclerView recommendRecyclerView;

    /**
     * Text colors for recommended tags. MasonryView.setData picks one at random on each bind.
     */
    private static int[] bgColorList = {
            Color.argb(255, 102, 0, 0),
            Color.argb(255, 51, 0, 153),
            Color.argb(255, 0, 153, 0),
            Color.argb(255, 0, 102, 0),
            Color.argb(255, 204, 153, 0),
            Color.argb(255, 255, 0, 204),
            Color.argb(255, 153, 0, 0)
    };
    /**
     * Shared by all instances and seeded once, when the class loads.
     */
    private static Random random = new Random(System.currentTimeMillis());
    private View searchRecordView;
    private View recommendView;
    FlowLayout flowLayout;


    private XFBanner mAdView;
    private boolean bShowBannerAD;
    private View vAdRoot;

    private String searchKey;
    /**
     * Search history, most recent first. doSearchNovel removes a key before inserting it at index
     * 0, so a repeated search does not create a duplicate.
     */
    private List<String> searchKeys = new ArrayList<>();
    int count = 9;

    public static Intent Instance(Context context) {
        Intent intent = new Intent(context, X_SearchActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.app_search_act);
        // An optional key extra is converted with t2s and only pre-fills the input. It does not
        // start a search on its own.
        this.searchKey = getIntent().getStringExtra("key");
        if (!TextUtils.isEmpty(this.searchKey)) this.searchKey = ContentUtils.t2s(searchKey);
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle(R.string.hint_book_search);

        setSupportActionBar(mToolbar);
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        StatusBarCompat.compat(this);
        txtInput = findViewById(R.id.edit_input);
        txtInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // The Java string "\b" is a literal backspace character, so this strips
                    // newline, CR, tab and backspace, then caps the key at 15 characters. Unlike
                    // the search button, an empty key is rejected here too.
                    String key = txtInput.getText().toString().replaceAll("\n", "").replaceAll("\r", "").replaceAll("\t", "").replaceAll("\b", "");
                    if (key.length() > 15) key = key.substring(0, 15);
                    if (TextUtils.isEmpty(key)) {
                        ToastUtil.showToast(XApp.getInstance().getResources().getString(R.string.hint_search_kw_tip));
                    } else {
                        doSearchNovel(key);
                    }
                } else {
                    return false;
                }
                // Returning true consumes the search action even when the key is empty and only
                // the tip is shown.
                return true;
            }
        });
        if (!TextUtils.isEmpty(this.searchKey))
            txtInput.setText(this.searchKey);

        recommendView = findViewById(R.id.recommend_key_scrollview);
        recommendRecyclerView = findViewById(R.id.recycle_recommend_view);
        findViewById(R.id.iv_delete_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears only the in-memory list. The cleared history reaches AppSettings in
                // onDestroy.
                searchKeys.clear();
                initSearchRecordsView(searchKeys);
            }
        });

        // initRecommendView uses recommendRecyclerView, so this call must stay after the
        // findViewById above.
        initRecommendView(XApp.getInstance().getSearchNovelTagList());
        flowLayout = findViewById(R.id.v_flowlayout);
        searchRecordView = findViewById(R.id.v_search_records);

        // flowLayout and searchRecordView must be found before this point, because
        // initSearchRecordsView uses both.
        searchKeys.addAll(AppSettings.getInstance().getSearchKey());
        initSearchRecordsView(searchKeys);
        initAdmobAD();
        showRecomendView();
        findViewById(R.id.iv_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On this path the trimmed key is searched as it is, without the 15-character cap
                // the editor action applies.
                String key = txtInput.getText().toString().trim().replace("\\s", "");
                if (TextUtils.isEmpty(key)) {
                    Resources resources = XApp.getInstance().getResources();
                    ToastUtil.showToast(resources.getString(R.string.hint_search_kw_tip));
                } else {
                    doSearchNovel(key);
                }
            }
        });
    }

    /**
     * Rebuilds the chips from scratch. An empty list hides the whole section. Otherwise the old
     * chips are removed and one TextView is added per record in list order, each carrying its key
     * as a tag. A chip click strips newlines and caps the key at 15 characters before searching.
     */
    private void initSearchRecordsView(List<String> records) {
        if (records.isEmpty()) {
            searchRecordView.setVisibility(View.GONE);
        } else {
            flowLayout.removeAllViews();
            searchRecordView.setVisibility(View.VISIBLE);
            View.OnClickListener mOnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String key = v.getTag().toString();
                    key = key.replace("\n", "").replace("\r", "");
                    if (key.length() > 15) key = key.substring(0, 15);
                    doSearchNovel(key);
                }
            };
            for (int i = 0; i < records.size(); i++) {
                // The view is inflated with a null parent, so explicit WRAP_CONTENT params are
                // supplied when it is added.
                TextView tv = (TextView) LayoutInflater.from(getApplicationContext()).inflate(R.layout.xw_tag_view_item, null);
                tv.setTag(records.get(i));
                XMViewUtil.setText(tv, records.get(i));
                tv.setTextColor(0xff404040);
                tv.setOnClickListener(mOnClickListener);
                ViewGroup.LayoutParams layoutParams1 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                flowLayout.addView(tv, layoutParams1);
            }
        }
    }

    private void initRecommendView(List<String> tags) {
        // Copies the tags so the adapter holds its own list, apart from the application's list.
        recommendRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));
        List<String> temp = new ArrayList<>();
        temp.addAll(tags);
        MasonryAdapter productAdapter = new MasonryAdapter(temp);
        recommendRecyclerView.setAdapter(productAdapter);
        SpacesItemDecoration decoration = new SpacesItemDecoration(4);
        recommendRecyclerView.addItemDecoration(decoration);
    }

    /**
     * The mode is author only when that radio button is checked, and title otherwise. The key then
     * moves to the head of the history: searching b in [a, b, c] gives [b, a, c]. The chips are
     * redrawn and the results screen is started.
     */
    private void doSearchNovel(String text) {
        RadioGroup radioGroup = findViewById(R.id.rg_search_mode);
        int radioButtonId = radioGroup.getCheckedRadioButtonId();
        String searchModel;
        if (radioButtonId == R.id.rb_mode_author) {
            searchModel = "author";
        } else {
            searchModel = "title";
        }
        this.searchKeys.remove(text);
        this.searchKeys.add(0, text);
        initSearchRecordsView(this.searchKeys);
        startActivity(X_SearchResultListActivity.InstanceForNovel(getApplicationContext(), searchModel, text));
    }

    private void showRecomendView() {
        recommendView.setVisibility(View.VISIBLE);
    }

    private void initAdmobAD() {
        // Reads the search-banner switch. When it is off, mAdView stays null and the lifecycle
        // methods skip forwarding to it.
        bShowBannerAD = XApp.getInstance().getAppConfig().isShowSearchBannerAd();
        vAdRoot = findViewById(R.id.ad_container);
        if (!bShowBannerAD) {
            vAdRoot.setVisibility(View.GONE);
        } else {
            mAdView = findViewById(R.id.adView);
            vAdRoot.setVisibility(View.VISIBLE);
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Map<String, String> map = new HashMap<>();
                map.put("evt_read_ad_banner_flag", "" + bShowBannerAD);
            }
        }, 200);
    }

    /**
     * Called when returning to the activity
     */
    @Override
    public void onResume() {
        if (mAdView != null) {
            mAdView.onResume();
        }
        super.onResume();
    }


    /**
     * Called when leaving the activity
     */
    @Override
    public void onPause() {
        if (mAdView != null) {
            mAdView.onPause();
        }
        super.onPause();
    }


    /**
     * Called before the activity is destroyed
     */
    @Override
    protected void onDestroy() {
        if (mAdView != null) {
            mAdView.onDestroy();
        }
        // History is saved only here, so every search and clear made during the visit is stored
        // when the activity is destroyed.
        AppSettings.getInstance().setSearchKey(searchKeys);
        super.onDestroy();
    }


    /**
     * Binds each tag string to a MasonryView. The list is fixed when the adapter is built.
     */
    public class MasonryAdapter extends RecyclerView.Adapter<MasonryView> {
        private List<String> products;

        public MasonryAdapter(List<String> tags) {
            this.products = tags;
        }

        @NonNull
        @Override
        public MasonryView onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ft_recommend_search_key_text, parent, false);
            return new MasonryView(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MasonryView holder, int position) {
            holder.setData(products.get(position));
        }

        @Override
        public int getItemCount() {
            return products.size();
        }
    }

    public class MasonryView extends RecyclerView.ViewHolder {
        TextView textView;

        public MasonryView(View itemView) {
            super(itemView);
            textView = (TextView) itemView;
            textView.setBackgroundColor(0xfff2f2f2);
            // Tapping a tag copies its text into the input and searches it directly, without the
            // cleaning that the editor action applies.
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    txtInput.setText(textView.getText().toString());
                    doSearchNovel(textView.getText().toString());
                }
            });
        }

        public void setData(String tag) {
            // The text size is 12 sp plus a random 0 to 2 sp. The vertical padding is 1.2 times
            // the resulting pixel size, so 14 px text gives 16 px above and below. Size and color
            // are drawn again on every bind, so a recycled item can look different when scrolled
            // back into view.
            textView.setTextSize(Math.abs(random.nextFloat() * 2) + 12);
            int textSize = (int) textView.getTextSize();
            int padding = (int) (textSize * 1.2F);
            textView.setPadding(0, padding, 0, padding);
            XMViewUtil.setText(textView, tag);
            textView.setShadowLayer(2, 2, 2, 0x0ffeeeee);
            textView.setTextColor(bgColorList[random.nextInt(bgColorList.length)]);
        }
    }

    /**
     * Holds one BBTale row, and a click opens XWWorksReadActivity for it. setData must run before
     * any click, because the listener reads mData.
     */
    private class TaleViewHolder extends RecyclerView.ViewHolder {
        private BBTale mData;
        private TextView txtName, txtAuthor, txtDate;
        private FrescoImageView ivCover;


        public TaleViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(XWWorksReadActivity.Instance(getApplicationContext(), mData));
                }
            });
            txtName = itemView.findViewById(R.id.txt_name);
            txtAuthor = itemView.findViewById(R.id.txt_author);
            txtDate = itemView.findViewById(R.id.txt_date);
            ivCover = itemView.findViewById(R.id.iv_cover);
        }

        public void setData(BBTale data) {
            mData = data;
            XMViewUtil.setText(txtName, mData.title);
            XMViewUtil.setText(txtAuthor, mData.getAuthor());
            XMViewUtil.setText(txtDate, mData.publishDate);
            XMViewUtil.setCoverData(ivCover, mData.coverUrl, R.color.ft_pic_placeholde_color);
        }
    }
}
