/*
 * Shows up to three recommended books from the same category as a passed book. onCreate reads the
 * book and an end flag from the intent that Instance builds, then sets up the toolbar, the five
 * item views and the optional banner, and calls getData. The change button calls getData again.
 * getData runs a Bmob query whose callback turns each JSON row into a BaseBook and passes the list
 * to onDataLoaded, which shuffles it and fills the first three item views. When an ad view is
 * present, it follows the activity lifecycle through onResume, onPause and onDestroy.
 */
package com.braletor.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.QueryListener;

import com.api.bb.BBNovel;
import com.google.gson.Gson;
import com.brimeto.base.activity.BaseAppCompatActivity;
import com.brimeto.base.rank.BaseBook;
import com.brimeto.base.rank.widget.BaseBookItemView;
import com.braletor.api.util.ContentUtils;
import com.braletor.app.util.AppSettings;
import com.braletor.app.util.ToastUtil;
import com.braletor.read.R;
import com.braletor.read.kikat.StatusBarCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.mx.ad.XFBanner;

public class X_ReadRecommendActivity extends BaseAppCompatActivity {
    private BaseBookItemView bookItemView1, bookItemView3, bookItemView2, bookItemView4, bookItemView5;
    /**
     * The book the recommendations are based on. It is null when the intent carried none, and then
     * getData queries B_EWXBook without a category filter.
     */
    BBNovel book;
    View recommendLayout;
    Toolbar toolbar;
    private XFBanner mAdView;
    private View vAdRoot;

    /**
     * Set once by initAdmobAD from app config. When it is false, mAdView stays null and the
     * lifecycle methods skip forwarding to it.
     */
    private boolean bShowBannerAD;

    /**
     * The book travels as a Serializable extra under the same key that onCreate reads back.
     * finishFlag decides whether the title text view is shown.
     */
    public static Intent Instance(Context context, BBNovel mBook, boolean finishFlag) {
        Intent intent = new Intent(context, X_ReadRecommendActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("WMReadRecommendActivity_book:", mBook);
        intent.putExtra("endFlag", finishFlag);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.ttxs_read_over_recommend_act);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Any exception here, such as a missing action bar, is caught so the rest of setup still
        // runs.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        book = (BBNovel) this.getIntent().getSerializableExtra("WMReadRecommendActivity_book:");
        TextView txtTile = findViewById(R.id.txt_title);
        txtTile.setVisibility(this.getIntent().getBooleanExtra("endFlag", false) ? View.VISIBLE : View.GONE);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        StatusBarCompat.compat(this);
        recommendLayout = findViewById(R.id.l_recommend);
        // Stays hidden until onDataLoaded has at least one book, so a first load that is empty or
        // fails leaves the section invisible.
        recommendLayout.setVisibility(View.GONE);
        bookItemView1 = findViewById(R.id.v_base_book_1);
        bookItemView2 = findViewById(R.id.v_base_book_2);
        bookItemView3 = findViewById(R.id.v_base_book_3);
        bookItemView4 = findViewById(R.id.v_base_book_4);
        bookItemView5 = findViewById(R.id.v_base_book_5);
        // Sets mAdView, which onResume, onPause and onDestroy check for null before forwarding.
        initAdmobAD();
        findViewById(R.id.txt_change).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getData();
            }
        });
        getData();
    }

    private void getData() {
        showLoading();
        BmobQuery<BBNovel> query;

        // Ids starting with "9__" select the B_JJBook table and all others select B_EWXBook; both
        // filter on the same category when a book is given and sort newest first.
        if (book != null && book.getId().startsWith("9__")) {
            query = new BmobQuery<>("B_JJBook");
            query.addWhereEqualTo("categoryId", book.categoryId);
            query.order("-updateDate");
        } else {
            query = new BmobQuery<>("B_EWXBook");
            if (book != null) query.addWhereEqualTo("categoryId", book.categoryId);
            query.order("-updateDate");
        }
        // Takes at most ten rows from the start of the sorted result, from the network first and
        // from the local cache when the network request fails.
        query.setSkip(0);
        query.setCachePolicy(BmobQuery.CachePolicy.NETWORK_ELSE_CACHE);
        query.setLimit(10);
        query.findObjectsByTable(new QueryListener<JSONArray>() {
            @Override
            public void done(JSONArray loadList, BmobException e) {
                // The callback can arrive after the user has left, so it returns early rather than
                // touch the views of a finishing activity.
                if (isFinishing()) return;
                dismissLoading();

                if (loadList != null) {
                    java.util.List<BaseBook> recommendList = new ArrayList<>();
                    Gson gson = new Gson();

                    for (int i = 0; i < loadList.length(); i++) {
                        BBNovel bb = gson.fromJson(loadList.optJSONObject(i).toString(), BBNovel.class);
                        // The passed book itself is left out.
                        if (book != null && book.getId().equals(bb.id)) continue;
                        // Rows without an updateDate get a fixed placeholder value before they are
                        // converted to BaseBook.
                        if (TextUtils.isEmpty(bb.updateDate)) bb.updateDate = "2018-02-08 00:00";
                        recommendList.add(BaseBook.createBaseBook(bb));
                    }
                    // Because the passed book is skipped, the list holds at most ten books and can
                    // be empty.
                    onDataLoaded(recommendList);
                } else {
                    e.printStackTrace();
                    ToastUtil.showToast(XApp.getInstance().getResources().getString(R.string.txt_server_error));
                }
            }
        });
    }

    /**
     * Shuffles in place by swapping each index i with a random index in [0, size). With size 3,
     * for example, i=0 may swap with 2, then i=1 with 0, and so on. Seeding with the current time
     * gives a new order on each change click.
     */
    private static void randList(List<BaseBook> list) {
        Random random = new Random(System.currentTimeMillis());
        int size = list.size();
        for (int i = 0; i < list.size(); i++) {
            int value = random.nextInt(size);
            if (value != i) {
                BaseBook temp = list.get(i);
                list.set(i, list.get(value));
                list.set(value, temp);
            }
        }
    }

    /**
     * Uses the list from the front. Each of the first three views takes remove(0) while books
     * remain and is hidden otherwise, so with two books the third view is hidden. Views four and
     * five are always hidden. The section is made visible only when there is at least one book and
     * is never hidden again here, so a later empty load leaves it shown with all slots hidden.
     */
    private void onDataLoaded(List<BaseBook> recommendList) {
        randList(recommendList);
        if (recommendList.size() > 0) {
            recommendLayout.setVisibility(View.VISIBLE);
            bookItemView1.setVisibility(View.VISIBLE);
            bookItemView1.setData(recommendList.remove(0));
        } else {
            bookItemView1.setVisibility(View.GONE);
        }
        if (recommendList.size() > 0) {
            bookItemView2.setVisibility(View.VISIBLE);
            bookItemView2.setData(recommendList.remove(0));
        } else {
            bookItemView2.setVisibility(View.GONE);
        }
        if (recommendList.size() > 0) {
            bookItemView3.setVisibility(View.VISIBLE);
            bookItemView3.setData(recommendList.remove(0));
        } else {
            bookItemView3.setVisibility(View.GONE);
        }
        bookItemView4.setVisibility(View.GONE);
        bookItemView5.setVisibility(View.GONE);
    }

    /**
     * Reads the detail-banner switch from app config. When it is off, the container is hidden and
     * mAdView is left null.
     */
    private void initAdmobAD() {
        bShowBannerAD = XApp.getInstance().getAppConfig().isShowDetilBannerAd();
        vAdRoot = findViewById(R.id.ad_container);
        if (!bShowBannerAD) {
            vAdRoot.setVisibility(View.GONE);
        } else {
            mAdView = findViewById(R.id.adView);
            vAdRoot.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        if (mAdView != null) {
            mAdView.onResume();
        }
        // The title is set on every resume and converted with ContentUtils.s2t when AppSettings
        // reports isTransLanMode, so a change of that setting shows on return to this screen.
        String title = "\u60a8\u53ef\u80fd\u559c\u6b22\u7684\u4e66";
        if (AppSettings.getInstance().isTransLanMode())
            title = ContentUtils.s2t("\u60a8\u53ef\u80fd\u559c\u6b22\u7684\u4e66");

        if (!TextUtils.isEmpty(title))
            toolbar.setTitle(title);
        super.onResume();
    }

    @Override
    public void onPause() {
        if (mAdView != null) {
            mAdView.onPause();
        }
        super.onPause();
    }

    /**
     * Called before the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        // Destroy the AdView.
        if (mAdView != null) {
            mAdView.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only the title visibility is refreshed from the new intent. The book and the
        // recommendations already shown stay as they were.
        super.onNewIntent(intent);
        TextView txtTile = findViewById(R.id.txt_title);
        txtTile.setVisibility(intent.getBooleanExtra("endFlag", false) ? View.VISIBLE : View.GONE);
    }
}
