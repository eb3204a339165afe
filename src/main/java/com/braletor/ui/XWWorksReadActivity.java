package com.braletor.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;

import com.alibaba.android.vlayout.DelegateAdapter;
import com.alibaba.android.vlayout.LayoutHelper;
import com.alibaba.android.vlayout.VirtualLayoutManager;
import com.alibaba.android.vlayout.layout.LinearLayoutHelper;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.google.android.gms.ads.MobileAds;
import com.brimeto.base.activity.BaseAppCompatActivity;
import com.brimeto.base.utils.ACache;
import com.brimeto.base.utils.XMessage;
import com.braletor.app.util.ToastUtil;
import com.braletor.base.model.setting.ReadTheme;
import com.braletor.bean.BBTale;
import com.braletor.bean.BBTaleRecord;
import com.braletor.bean.BaseNode;
import com.braletor.bean.CommonNode;
import com.braletor.bean.CopyRightNode;
import com.braletor.bean.INodeableRead;
import com.braletor.bean.TagListNode;
import com.braletor.bean.TitleNode;
import com.braletor.read.R;
import com.braletor.read.kikat.StatusBarCompat;
import com.braletor.widget.XMViewUtil;
import com.nex3z.flowlayout.FlowLayout;
import com.milevia.xw.ui.view.readmenu.ReadThemeName;
import com.shuyu.frescoutil.FrescoHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.mx.ad.XFBanner;
import org.mx.ad.XFInterAd;

import xiaofei.library.hermeseventbus.HermesEventBus;

/**
 * 小说阅读界面
 */
public class XWWorksReadActivity extends BaseAppCompatActivity {
    /**
     * Intent extra key under which Instance stores the INodeableRead and onCreate reads it back.
     */
    private static final String READ_START_KEY = "ft_read_start_key";
    private View mRootView;
    /**
     * The tale being shown. setData may replace it with the cached or fetched BBTale, and
     * menuAddBookHistory reads it when the user leaves.
     */
    private INodeableRead mReadObject;
    ReadContentAdapter contentAdapter = null;
    /**
     * Read from XApp in onCreate; loadScaledImage and LargeReadItemImageNodeViewHolder size images
     * against screenWidth.
     */
    int screenWidth;int screenHeight;
    Toolbar toolbar = null;
    /**
     * Set from the app config in initAdmobAD; it decides whether the banner container is visible
     * and whether mAdView is looked up at all.
     */
    private boolean bShowBannerAD;

    /**
     * Stays null when the banner is turned off, which is why onResume, onPause and onDestroy check
     * it before forwarding.
     */
    private XFBanner mAdView;
    /**
     * Created only when the config enables tale interstitials; onBackPressed shows it only if it
     * exists.
     */
    private XFInterAd mInterstitialAd;
    private View vAdRoot;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window features that are
        // requested after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        try {
            // A failure to initialize ads is only logged, so the reader still opens.
            MobileAds.initialize(this, getResources().getString(R.string.x_ad_app_id));
        }catch (Exception e){
            e.printStackTrace();
        }
        setContentView(R.layout.xw_tale_read_act);

        mRootView = findViewById(R.id.drawer_layout);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.ft_hint_title_tale);
        setSupportActionBar(toolbar);
        try {
            // getSupportActionBar may return null; the catch keeps that from aborting onCreate.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }catch (Exception e){e.printStackTrace();}
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Records history before closing, as onBackPressed also does, so both ways out
                // save the read time.
                menuAddBookHistory();
                XWWorksReadActivity.this.finish();
            }
        });

        screenWidth = XApp.getInstance().getScreenWidth();
        screenHeight = XApp.getInstance().getScreenHeight();

        StatusBarCompat.compat(this);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.main_view);
        final VirtualLayoutManager manager = new VirtualLayoutManager(this);
        recyclerView.setLayoutManager(manager);
        RecyclerView.RecycledViewPool viewPool = new RecyclerView.RecycledViewPool();
        recyclerView.setRecycledViewPool(viewPool);
        // onCreateViewHolder maps view type 0 to text rows and type 1 to image rows, so the pool
        // keeps up to 40 recycled text views but only 4 image views.
        viewPool.setMaxRecycledViews(0, 40);

        viewPool.setMaxRecycledViews(1, 4);

        final List<DelegateAdapter.Adapter> delegateAdapters = new LinkedList<>();

        final DelegateAdapter delegateAdapter = new DelegateAdapter(manager, true);
        LinearLayoutHelper linearLayoutHelper = new LinearLayoutHelper();

        // Must exist before setData runs further down, because setData fills this adapter.
        contentAdapter = new ReadContentAdapter(this, linearLayoutHelper);
        delegateAdapters.add(contentAdapter);


        delegateAdapter.setAdapters(delegateAdapters);

        recyclerView.setAdapter(delegateAdapter);

        vAdRoot=findViewById(R.id.ad_container);

        initAdmobAD();


        // re-attach the adapter and relayout once the content is set
        relayoutTask = new Runnable() {
            @Override
            public void run() {

                // Must be assigned before setData, which posts it after 200 or 400 ms.
                // ReadContentAdapter.setData replaces its list without notifying, so setting the
                // adapter again and requesting layout is what makes the RecyclerView read the new
                // rows.
                List<DelegateAdapter.Adapter> delegateAdapters2 = new LinkedList<>();
                delegateAdapters2.add(contentAdapter);

                delegateAdapter.setAdapters(delegateAdapters2);
                recyclerView.setAdapter(delegateAdapter);
                recyclerView.requestLayout();
            }
        };

        INodeableRead serializableExtra =
                (INodeableRead) getIntent().getSerializableExtra(READ_START_KEY);
        // A null extra, or one that is not an INodeableRead, makes setData finish the activity,
        // but onCreate still continues and sets up the favorite button below.
        setData(serializableExtra);

        // The favorite button is shown only for BBTale and BBTaleRecord; every other readable type
        // hides it.
        if((serializableExtra instanceof BBTale)||(serializableExtra instanceof BBTaleRecord)) {
            View favBtn = findViewById(R.id.btnRight);
            favBtn.setVisibility(View.VISIBLE);
            favBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The selection is toggled first, so the branches below act on the new state:
                    // selected means add, unselected means remove.
                    view.setSelected(!view.isSelected());
                    if (view.isSelected()) {
                        if (serializableExtra instanceof BBTaleRecord) {
                            // A record is converted with BBTale.createFromRecord first, so both
                            // branches pass a BBTale to the favorites helper.
                            XApp.getInstance().getDBHelper().addFavTale(BBTale.createFromRecord((BBTaleRecord) serializableExtra));
                            XMessage xMessage = XMessage.obtain();
                            // Adding and removing both post what 272 with the tale id in obj; arg1
                            // is 1 after adding and 0 after removing.
                            xMessage.what = 272;
                            xMessage.obj = ((BBTaleRecord) serializableExtra).id;
                            xMessage.arg1 = 1;
                            HermesEventBus.getDefault().post(xMessage);
                        } else {
                            XApp.getInstance().getDBHelper().addFavTale(((BBTale) serializableExtra));
                            XMessage xMessage = XMessage.obtain();
                            xMessage.what = 272;
                            xMessage.obj = ((BBTale) serializableExtra).id;
                            xMessage.arg1 = 1;
                            HermesEventBus.getDefault().post(xMessage);
                        }
                        ToastUtil.showToast(getResources().getString(R.string
                                .xw_hint_title_add_fav_success));
                    } else {
                        if (serializableExtra instanceof BBTaleRecord) {
                            XMessage xMessage = XMessage.obtain();
                            xMessage.obj = serializableExtra;
                            xMessage.what = 272;
                            xMessage.arg1 = 0;
                            xMessage.obj = ((BBTaleRecord) serializableExtra).id;
                            HermesEventBus.getDefault().post(xMessage);
                            XApp.getInstance().getDBHelper().deleteFavTale(BBTale
                                    .createFromRecord((BBTaleRecord)serializableExtra));
                        } else {
                            XApp.getInstance().getDBHelper().deleteFavTale(((BBTale) serializableExtra));
                            XMessage xMessage = XMessage.obtain();
                            xMessage.what = 272;
                            xMessage.arg1 = 0;
                            xMessage.obj = ((BBTale) serializableExtra).id;
                            HermesEventBus.getDefault().post(xMessage);
                        }
                        ToastUtil.showToast(getResources().getString(R.string
                                .xw_hint_title_remove_fav_success));
                    }
                }
            });
            // The initial selection mirrors whether the tale id is already a favorite, so the
            // first click on a stored favorite removes it.
            if(serializableExtra instanceof BBTale) {
                favBtn.setSelected(XApp.getInstance().getDBHelper()
                        .hasFavTale(((BBTale) serializableExtra).id));
            }else{
                favBtn.setSelected(XApp.getInstance().getDBHelper()
                        .hasFavTale(((BBTaleRecord) serializableExtra).id));
            }
        }else{
            View favBtn = findViewById(R.id.btnRight);
            favBtn.setVisibility(View.GONE);
        }
    }

    private Runnable relayoutTask;

    /**
     * Text color used by every row holder. It starts as black and is replaced by resetDrawStyle on
     * each resume.
     */
    private int mCommonTextColor = Color.BLACK;

    /**
     * Updates only the root background and this field without rebinding the list, so only rows
     * bound after the call use the new color.
     */
    private void resetDrawStyle(){

        boolean bNightMode=XApp.getInstance().isNightMode();
        ReadTheme nightTheme=ReadTheme.getReadTheme(ReadThemeName.NIGHT);
        // 应用字体颜色
        if (bNightMode) {
            mRootView.setBackgroundColor(nightTheme.bgColor);
            mCommonTextColor = nightTheme.textFontColor;
        } else {
            mRootView.setBackgroundColor(Color.WHITE);
            mCommonTextColor = Color.BLACK;
        }
    }

    /**
     * Input that is not an INodeableRead, including null, finishes the activity. For other
     * INodeableRead types that are neither BBTale nor BBTaleRecord, only mReadObject is set and
     * the adapter stays empty.
     */
    private void setData(Object data) {

        if (data != null && (data instanceof INodeableRead)) {
            mReadObject = (INodeableRead) data;
            List<BaseNode> tmpContentList = new ArrayList<>();
            List<CommonNode> commonNodes = mReadObject.getContent();
            if(((mReadObject instanceof BBTale)||(mReadObject instanceof BBTaleRecord))){
                // The id is read once, before any cache or network replacement, so the same
                // "tale_"+id key is used for both reading and writing the cache.
                String taleId = (mReadObject instanceof BBTale)?((BBTale)mReadObject).id:((BBTaleRecord)mReadObject).id;
                if(commonNodes==null||commonNodes.isEmpty()){
                    try {
                        // This runs only when the passed object has no content. A cache miss, or a
                        // failed read or cast, keeps mReadObject. Otherwise mReadObject now holds
                        // the cached tale.
                        BBTale cached = (BBTale) ACache.get(XApp.getInstance()).getAsObject("tale_"+taleId);
                        if (cached != null) mReadObject = cached;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Without cached content, commonNodes is empty and the tale is fetched from Bmob
                // by its id instead.
                commonNodes = (mReadObject!=null)?mReadObject.getContent():null;
                if(commonNodes!=null&&!commonNodes.isEmpty()){
                    // Content was found, so it is cached under the same key (letting the next open
                    // skip the network) and handed to the adapter, and the relayout follows 200 ms
                    // later.
                    tmpContentList.addAll(commonNodes);

                    try {
                        ACache.get(XApp.getInstance()).put("tale_"+taleId,mReadObject);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    contentAdapter.setData(mReadObject.getTitle(),mReadObject.getAuthor(), mReadObject
                                    .getPublishDate(), getCopyRight(),
                            tmpContentList, mReadObject.getTagList());
                    new Handler(Looper.getMainLooper()).postDelayed(relayoutTask,200);
                }else {

                    BmobQuery<BBTale> bmobQuery = new BmobQuery<>();
                    // The loading indicator is shown before the query starts, and done dismisses
                    // it first, whatever the outcome.
                    showLoading();
                    if(mReadObject instanceof BBTale){
                        bmobQuery.addWhereEqualTo("id",((BBTale)mReadObject).id);
                    }else if(mReadObject instanceof BBTaleRecord){
                        bmobQuery.addWhereEqualTo("id",((BBTaleRecord)mReadObject).id);
                    }
                    bmobQuery.findObjects(new FindListener<BBTale>() {
                        @Override
                        public void done(List<BBTale> list, BmobException e) {
                            dismissLoading();
                            if ((list != null && !list.isEmpty())) {
                                BBTale tmpTale = list.get(0);
                                // A first result that is null or not loaded counts as a failure:
                                // an error toast is shown and the activity finishes.
                                if (tmpTale == null || (!tmpTale.loaded())) {
                                    ToastUtil.showToast(getResources().getString(R.string
                                            .ft_hint_get_tale_content_err));
                                    finish();
                                    return;
                                }

                                // The adapter and mReadObject are changed on the UI thread. This
                                // path waits 400 ms before the relayout instead of 200.
                                XWWorksReadActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        List<CommonNode> commonNodes = tmpTale.getContent();
                                        mReadObject = tmpTale;
                                        List<BaseNode> tmpContentList = new ArrayList<>();
                                        tmpContentList.addAll(commonNodes);

                                        try {
                                            ACache.get(XApp.getInstance()).put("tale_"+taleId,mReadObject);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        contentAdapter.setData(mReadObject.getTitle(), mReadObject
                                                        .getAuthor(), mReadObject
                                                        .getPublishDate(), getCopyRight(),
                                                tmpContentList, mReadObject.getTagList());
                                        new Handler(Looper.getMainLooper()).postDelayed
                                                (relayoutTask,400);

                                    }
                                });
                            } else {
                                // A null or empty result list ends the same way as a bad first
                                // result.
                                ToastUtil.showToast(getResources().getString(R.string
                                        .ft_hint_get_tale_content_err));

                                finish();
                            }
                        }
                    });
                }
            }
        } else {
            finish();
        }
    }

    private String getCopyRight() {
        String companyName = getResources().getString(R.string.xw_copyright);
        return companyName;
    }

    @Override
    protected boolean isNightModeAllowed() {
        return true;
    }


    @Override
    public void onResume() {
        if (mAdView != null) {
            mAdView.onResume();
        }
        super.onResume();
        // Runs after super.onResume each time the screen returns, so a night mode change made
        // elsewhere is applied here.
        resetDrawStyle();
    }

    @Override
    public void onPause() {
        if (mAdView != null) {
            mAdView.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mAdView != null) {
            mAdView.onDestroy();
        }
        super.onDestroy();
    }

    /**
     * A BBTaleRecord gets a fresh readTime and is stored in history directly, and a BBTale copy of
     * it is made for the favorites update. A BBTale gets a readTime and is copied into a new
     * BBTaleRecord for history. In both cases obj is set to the id. The method returns true in
     * every case, including when mReadObject is null.
     */
    public boolean menuAddBookHistory(){
        XMessage xMessage = XMessage.obtain();
        xMessage.what = 273;
        if (mReadObject!=null) {
            BBTale tale = null;
            if((mReadObject instanceof BBTaleRecord)){
                BBTaleRecord record = ((BBTaleRecord)mReadObject);
                record.readTime = System.currentTimeMillis();
                XApp.getInstance().getDBHelper().addTaleHistory(record);
                tale = BBTale.createFromRecord((BBTaleRecord)mReadObject);
                tale.readTime = System.currentTimeMillis();
                xMessage.obj = ((BBTaleRecord)mReadObject).id;
            }else if(mReadObject instanceof BBTale){
                tale = (BBTale) mReadObject;
                tale.readTime = System.currentTimeMillis();

                BBTaleRecord record = new BBTaleRecord();
                record.copyFrom((BBTale) mReadObject);
                record.readTime = System.currentTimeMillis();
                XApp.getInstance().getDBHelper().addTaleHistory(record);

                xMessage.obj = ((BBTale)mReadObject).id;
            }
            if (tale!=null) {
                try {
                    // The favorite row is written only when its id is already stored, which
                    // refreshes its data and readTime without adding a new favorite.
                    if(XApp.getInstance().getDBHelper().getFavTaleDao().idExists(tale.id)){
                        XApp.getInstance().getDBHelper().getFavTaleDao().createOrUpdate(tale);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                // The 273 event is posted only when mReadObject was a BBTale or a BBTaleRecord,
                // since only those branches set tale.
                HermesEventBus.getDefault().post(xMessage);
            }
        }
        return true;
    }

    /**
     * Builds the intent that opens this reader. NEW_TASK allows starting it from a context that is
     * not an activity, and CLEAR_TOP removes activities stacked above an existing instance of this
     * reader in its task.
     */
    public static Intent Instance(Context context, INodeableRead data) {
        Intent intent = new Intent(context, XWWorksReadActivity.class);
        intent.putExtra(READ_START_KEY, data);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The read ad helper is reset every time an intent is built, before the activity starts.
        XApp.getInstance().getReadAdHelper().reset();

        return intent;
    }

    private void initAdmobAD(){
        bShowBannerAD =XApp.getInstance().getAppConfig().isShowReadBannerAd();

        if(!bShowBannerAD){
            vAdRoot.setVisibility(View.GONE);
        }else {
            vAdRoot.setVisibility(View.VISIBLE);

            // mAdView is looked up only when the banner is on, which leaves it null otherwise.
            mAdView = (XFBanner) findViewById(R.id.adView);
        }

        if (XApp.getInstance().getAppConfig().isShowTaleInterAd()) {
            mInterstitialAd = new XFInterAd(this);
        }

        // The posted runnable runs on the main thread 200 ms (1000 / 5) later.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Map<String, String> map = new HashMap<>();
                map.put("evt_read_ad_banner_flag", "" + bShowBannerAD);
            }
        }, 1000 / 5);
    }

    @Override
    public void onBackPressed() {
        menuAddBookHistory();
        // The interstitial is requested before super.onBackPressed finishes the activity.
        if (mInterstitialAd!=null) mInterstitialAd.doShoawAd();
        super.onBackPressed();
    }


    //加载图片信息
    void loadScaledImage(final SimpleDraweeView image, String imageUrl, final int targetWidth) {
        // The layout params are captured now and changed inside the listener once Fresco reports
        // the decoded size.
        ViewGroup.LayoutParams layoutParams = image.getLayoutParams();
        BaseControllerListener<ImageInfo> controllerListener = new BaseControllerListener<ImageInfo>() {
            @Override
            public void onFinalImageSet(
                    String id,
                    @Nullable ImageInfo imageInfo,
                    @Nullable Animatable animatable) {
                if (imageInfo == null) {
                    return;
                }
                // The width is limited to 85% of the screen, and small images are scaled up by at
                // most 3x. Example: on a 1080 px screen maxWidth is 918, so a 300x200 image gets a
                // ratio of 3.06, which is capped to 3 and gives 900x600, while a 1836 px wide
                // image gets a ratio of 0.5 and is halved.
                float maxWidth = 0.85f*screenWidth;
                int imageHeight = imageInfo.getHeight();
                int imageWidth = imageInfo.getWidth();

                float scaleRatio = maxWidth/(1.0f*imageWidth);
                if(scaleRatio>3.0f){
                    scaleRatio=3.0f;
                }

                if (layoutParams != null) {
                    layoutParams.width = (int) (scaleRatio*imageWidth);
                    layoutParams.height = (int) (scaleRatio*imageHeight);
                }
                image.setLayoutParams(layoutParams);
            }

            @Override
            public void onIntermediateImageSet(String id, @Nullable ImageInfo imageInfo) {
                Log.d("TAG", "Intermediate image received");
            }

            @Override
            public void onFailure(String id, Throwable throwable) {
            }
        };

        // Passing the current controller as the old one lets Fresco reuse it for the new URI.
        // Tap-to-retry reloads the image when the user taps it after a failure.
        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setOldController(image.getController())
                .setControllerListener(controllerListener)
                .setUri(Uri.parse(imageUrl))
                .setTapToRetryEnabled(true).build();
        image.setController(controller);
    }

    /**
     * Holds the rows in display order and maps each row's type to a layout and view holder.
     * setData does not notify observers; the activity's relayoutTask reattaches the adapter
     * instead.
     */
    class ReadContentAdapter extends DelegateAdapter.Adapter<RecyclerView.ViewHolder> {
        private Context mContext;
        private LayoutHelper mLayoutHelper;
        private List<BaseNode> mDataList = new ArrayList<>();

        public ReadContentAdapter(Context context, LayoutHelper layoutHelper) {
            mContext = context;
            mLayoutHelper = layoutHelper;
        }

        public void setData(String title,String author,String publishDate,String copyright,
                            List<BaseNode> data,List<String> tagList) {
            mDataList.clear();

            // The title row is added only for BBTale or BBTaleRecord with a non-empty title.
            if((mReadObject instanceof BBTale)||(mReadObject instanceof BBTaleRecord)){
                if(!TextUtils.isEmpty(title)){
                    TitleNode titleNode = new TitleNode(title,author,publishDate);
                    mDataList.add(titleNode);
                }
            }

            mDataList.addAll(data);
            CopyRightNode copyRightNode = new CopyRightNode(copyright);
            mDataList.add(copyRightNode);
            TagListNode tagListNode = new TagListNode(tagList);
            mDataList.add(tagListNode);
        }

        @Override
        public LayoutHelper onCreateLayoutHelper() {
            return mLayoutHelper;
        }



        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder = null;
            if (viewType == 1) {
                View view = LayoutInflater.from(mContext).inflate(R.layout.xw_tale_image_node_item_layout, parent, false);
                viewHolder = new ReadItemImageNodeViewHolder(view);
            } else if (viewType == 2) {
                View view = LayoutInflater.from(mContext).inflate(R.layout.xw_tale_title_node_item_layout, parent, false);
                viewHolder = new ReadItemTitleNodeViewHolder(view);
            } else if (viewType == 3) {
                View view = LayoutInflater.from(mContext).inflate(R.layout.xw_tale_copyright_node_item_layout, parent, false);
                viewHolder = new ReadItemCopyRightViewHolder(view);
            } else if ((viewType==-1)||(viewType == 0)) {
                View view = LayoutInflater.from(mContext).inflate(R.layout.xw_tale_text_node_item_layout, parent, false);
                viewHolder = new ReadItemTextNodeViewHolder(view);
            } else if (viewType==4) {
                View view = LayoutInflater.from(mContext).inflate(R.layout.xw_common_list_header_act, parent, false);
                viewHolder = new ReadItemTagListViewHolder(view);
            } else if (viewType==5){
                View view = LayoutInflater.from(mContext).inflate(R.layout.xw_tale_scale_image_node_item_layout, parent, false);
                viewHolder = new LargeReadItemImageNodeViewHolder(view);
            }

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            BaseNode item = null;
            // A position past the end leaves item null. In that case a text row is made invisible
            // instead of being bound.
            try{
                item= mDataList.get(position);
            }catch (Exception e){item=null;}

            if (item!=null) {
                // Each cast holds only if every node's type value matches its class as
                // onCreateViewHolder maps it, for example type 2 only on TitleNode.
                if (holder instanceof ReadItemImageNodeViewHolder) {
                    ((ReadItemImageNodeViewHolder) holder).setData((CommonNode) item);
                } else if(holder instanceof ReadItemTextNodeViewHolder){
                    holder.itemView.setVisibility(View.VISIBLE);
                    ((ReadItemTextNodeViewHolder) holder).setData((CommonNode)item);
                }else if(holder instanceof ReadItemTitleNodeViewHolder){
                    holder.itemView.setVisibility(View.VISIBLE);
                    ((ReadItemTitleNodeViewHolder) holder).setData((TitleNode)item);
                }else if(holder instanceof ReadItemCopyRightViewHolder){
                    holder.itemView.setVisibility(View.VISIBLE);
                    ((ReadItemCopyRightViewHolder) holder).setData((CopyRightNode)item);
                }else if(holder instanceof ReadItemTagListViewHolder){
                    holder.itemView.setVisibility(View.VISIBLE);
                    ((ReadItemTagListViewHolder) holder).setData((TagListNode)item);
                }else if(holder instanceof LargeReadItemImageNodeViewHolder){
                    ((LargeReadItemImageNodeViewHolder) holder).setData((CommonNode) item);
                }
            }else{
                if(holder instanceof ReadItemTextNodeViewHolder){
                    holder.itemView.setVisibility(View.INVISIBLE);
                }
            }
        }

        @Override
        protected void onBindViewHolderWithOffset(RecyclerView.ViewHolder holder, int position, int type) {
            BaseNode item = null;
            try {
                item = mDataList.get(position);
            }catch (Exception e){
                item = null;
            }

            if(item==null){
                if(holder instanceof ReadItemTextNodeViewHolder){
                    holder.itemView.setVisibility(View.INVISIBLE);
                }
            }else{
                if(!(holder instanceof ReadItemImageNodeViewHolder)&&
                        !(holder instanceof LargeReadItemImageNodeViewHolder)&&
                        (holder instanceof ReadItemTextNodeViewHolder)) {
                    holder.itemView.setVisibility(View.VISIBLE);
                }
            }

        }


        @Override
        public int getItemViewType(int position) {
            BaseNode item = null;
            try {
                item = mDataList.get(position);
            }catch (Exception e){
                item = null;
            }

            if(item!=null){
                // The node's own type field chooses the layout in onCreateViewHolder.
                return item.type;
            }
            return -1;
        }

        @Override
        public int getItemCount() {
            return mDataList.size();
        }
    }

    /**
     * Binds a TitleNode. The author and publish date rows collapse (GONE) when their text is
     * empty.
     */
    class ReadItemTitleNodeViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView authorView;
        TextView publishDateView;

        public void hide(){
            itemView.setVisibility(View.GONE);
        }

        public void reset(){
            itemView.setVisibility(View.VISIBLE);
        }

        TitleNode titleNode = null;

        public void setData(TitleNode node){
            titleNode = node;

            XMViewUtil.setText(titleView,node.title);

            if(!TextUtils.isEmpty(node.author)){
                authorView.setVisibility(View.VISIBLE);
                XMViewUtil.setText(authorView,node.author);
                authorView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping the author opens that author's tale list and closes this reader.
                        startActivity(X_AuthorTaleListActivity.Instance(getApplicationContext(),
                                titleNode.author));
                        XWWorksReadActivity.this.finish();
                    }
                });
            }else{
                authorView.setVisibility(View.GONE);
            }

            if(!TextUtils.isEmpty(node.publishDate)){
                publishDateView.setVisibility(View.VISIBLE);
                XMViewUtil.setText(publishDateView,node.publishDate);
            }else{
                publishDateView.setVisibility(View.GONE);
            }

            // The common color is applied to the title and date, but the author text keeps its
            // layout color.
            titleView.setTextColor(mCommonTextColor);
            publishDateView.setTextColor(mCommonTextColor);
        }

        public ReadItemTitleNodeViewHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.txt_content);
            authorView = (TextView) itemView.findViewById(R.id.txt_author);
            publishDateView = (TextView) itemView.findViewById(R.id.txt_publish_date);
            // Uses the color current when the holder is created; setData applies it again on every
            // bind.
            titleView.setTextColor(mCommonTextColor);
        }
    }

    class ReadItemCopyRightViewHolder extends RecyclerView.ViewHolder {
        TextView textContent;

        public void hide(){
            itemView.setVisibility(View.GONE);
        }

        public void reset(){
            itemView.setVisibility(View.VISIBLE);
        }

        public void setData(CopyRightNode copyRightNode){
            XMViewUtil.setText(textContent,copyRightNode.copyRight);
            textContent.setTextColor(mCommonTextColor);
        }

        public ReadItemCopyRightViewHolder(View itemView) {
            super(itemView);

            textContent = (TextView) itemView.findViewById(R.id.txt_content);
        }
    }

    class ReadItemTagListViewHolder extends RecyclerView.ViewHolder{
        FlowLayout tagLayout;

        /**
         * The holder is recycled, so old tag views are removed before new ones are added.
         */
        public void setData(TagListNode tagListNode){
            tagLayout.removeAllViews();
            View.OnClickListener onLabelClickListener=new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                    v.getTag().toString();
                }
            };

            List<String> tags=tagListNode.tagList;
            // LinkedHashSet drops duplicate tags but keeps their first-seen order, so
            // ["a","b","a"] shows a, then b.
            HashSet<String> hsData=new LinkedHashSet<>(tags);
            Iterator it=hsData.iterator();
            int i=0;
            while (it.hasNext()){
                String value=(String)it.next();
                // Views inflated with a null parent lose their XML layout params, so explicit
                // WRAP_CONTENT params are passed to addView.
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams
                        (ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                TextView tv =
                        (TextView) LayoutInflater.from(getApplicationContext())
                                .inflate(R.layout.xw_tag_view_item,null);
                tv.setTag(value);
                XMViewUtil.setText(tv,value);
                tv.setOnClickListener(onLabelClickListener);
                tagLayout.addView(tv,params);
                i++;
            }
        }

        public ReadItemTagListViewHolder(View itemView){
            super(itemView);
            tagLayout=(FlowLayout)itemView;
        }
    }

    class ReadItemImageNodeViewHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView imageView;

        public ReadItemImageNodeViewHolder(View itemView) {
            super(itemView);

            imageView = (SimpleDraweeView) itemView.findViewById(R.id.iv_content);

        }

        public void setData(CommonNode data) {

            imageView.setImageURI(data.uri);

            // The node's uri goes into Fresco twice: setImageURI shows it at once, then
            // loadScaledImage replaces the controller with one that resizes the view to the
            // decoded image.
            loadScaledImage(imageView,data.uri,screenWidth);
        }
    }

    class ReadItemTextNodeViewHolder extends RecyclerView.ViewHolder {
        public void hide(){
            itemView.setVisibility(View.GONE);
        }

        public void reset(){
            itemView.setVisibility(View.VISIBLE);
        }

        public void setData(CommonNode data) {
            // The inflated item view is itself the TextView, and the node's uri field holds the
            // paragraph text.
            TextView tv = (TextView)itemView;
            tv.setTextColor(mCommonTextColor);
            XMViewUtil.setText(tv,data.uri);
        }

        public ReadItemTextNodeViewHolder(View itemView) {
            super(itemView);
        }
    }

    class LargeReadItemImageNodeViewHolder extends RecyclerView.ViewHolder {
        SubsamplingScaleImageView largeImageView;

        public LargeReadItemImageNodeViewHolder(View itemView) {
            super(itemView);

            largeImageView = (SubsamplingScaleImageView) itemView.findViewById(R.id.iv_content);
            // With SCALE_TYPE_CUSTOM the image's minimum zoom is the value from setMinScale, so
            // the user can zoom between 1x and 8x.
            largeImageView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CUSTOM);
            largeImageView.setMinScale(1.f);
            largeImageView.setMaxScale(8.f);
        }



        public void setData(CommonNode data) {
            SubsamplingScaleImageView imageView = largeImageView;
            ViewGroup.LayoutParams layoutParams = largeImageView.getLayoutParams();
            if(layoutParams!=null&&data.w>0){
                // Fits the image to the screen width minus 40 px, with at most 4x enlargement.
                // Example: on a 1080 px screen a 520x300 image gets a ratio of 2.0 and becomes
                // 1040x600, while a 200 px wide image gets 5.2, capped to 4, and becomes 800 wide.
                float scaleRatio = (float) (screenWidth - 40) / (float) (data.w);
                if(scaleRatio>4.0f){
                    scaleRatio=4.0f;
                }
                layoutParams.width = (int) (scaleRatio * (data.w));
                layoutParams.height = (int) (scaleRatio * (data.h));
                // A missing or zero height gives a non-positive result, so the height falls back
                // to WRAP_CONTENT.
                if(layoutParams.height<=0){
                    layoutParams.height=RecyclerView.LayoutParams.WRAP_CONTENT;
                }
            }
            imageView.setLayoutParams(layoutParams);

            // FrescoHelper loads the URI into the subsampling view and uses the default tale
            // picture as the placeholder.
            FrescoHelper.loadBigImage(XWWorksReadActivity.this,largeImageView, data.uri,
                    R.drawable.xw_tale_default_pic);
        }
    }
}
