/*
 * Runs the in-app purchase screen for Google Play billing and shows store products beneath a
 * header with the user's membership and diamond balance. Setup starts in onCreate, where
 * initBilling runs. Owned in-app purchases are then queried and consumed, and store details for
 * the configured display SKUs are requested. Billing callbacks post XMessage codes on
 * HermesEventBus: 770 means details are ready and 771 means a failure that closes the screen.
 * handleMessage picks these up on the main thread and fills mListItems for CommonAdapter. A buy
 * tap goes through launchPurchaseFlow, consumption, payload verification,
 * AccountSyncService.doPaySuccess, a success dialog and a saved BBPayRecord.
 */
package com.braletor.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.SaveListener;

import com.api.bb.BBPayRecord;
import com.base.gIab.IabBroadcastReceiver;
import com.base.gIab.IabHelper;
import com.base.gIab.IabResult;
import com.base.gIab.Inventory;
import com.base.gIab.Purchase;
import com.base.gIab.SkuDetails;
import com.brimeto.base.utils.XMessage;
import com.braletor.api.beans.AppUser;
import com.braletor.api.util.ContentUtils;
import com.braletor.app.util.AppSettings;
import com.braletor.app.util.ToastUtil;
import com.braletor.content.AccountSyncService;
import com.braletor.ppdata.PCVal;
import com.braletor.ppdata.PayLoadUtil;
import com.braletor.ppdata.SKUConfigV2;
import com.braletor.ppdata.SKUItemV2;
import com.braletor.read.R;
import com.braletor.read.kikat.StatusBarCompat;
import com.braletor.widget.XMViewUtil;
import com.braletor.wr.widget.RecyclerViewItemDecoration;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import space.sye.z.library.RefreshRecyclerView;
import space.sye.z.library.manager.RecyclerMode;
import space.sye.z.library.manager.RecyclerViewManager;

import xiaofei.library.hermeseventbus.HermesEventBus;

/**
 * Listens for store purchase-update broadcasts through IabBroadcastListener, so receivedBroadcast
 * re-runs the inventory query while the screen is open.
 */
public class XPayActivity extends  XBaseAppCompatActivity  implements IabBroadcastReceiver.IabBroadcastListener {


    /**
     * Created only once billing setup succeeds, so it stays null if setup fails or never runs;
     * onDestroy checks for that before unregistering.
     */
    IabBroadcastReceiver broadcastReceiver;
    /**
     * Nulled in onDestroy; every billing listener returns early when it is null, so async results
     * arriving after destruction are dropped.
     */
    IabHelper billingHelper;
    /**
     * Config used by the purchase and consume listeners to map a purchased SKU to its SKUItemV2;
     * read before the null check on skuConfig.
     */
    SKUConfigV2  billingSkuConfig ;


    /**
     * Config used for sorting, row descriptions and icons, and for the list of SKUs to display; a
     * null value closes the screen in onCreate.
     */
    private SKUConfigV2 skuConfig;

    private Handler mHandler;
    /**
     * Backing list for the adapter: index 0 holds a plain Object that renders as the user header,
     * and the rest are SkuDetails rows, told apart only by instanceof.
     */
    private List<Object> mListItems = new ArrayList<Object>();

    RefreshRecyclerView recyclerView ;
    private CommonAdapter mAdapter;

    /**
     * NEW_TASK allows starting this from a non-activity context; CLEAR_TOP clears any activities
     * above an existing instance of this screen in the task.
     */
    public  static Intent InstanceForSub(Context cc){
        Intent i  = new Intent(cc,XPayActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return i;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The event bus is registered before billing starts, so the 770/771 messages posted by
        // billing callbacks have a receiver.
        super.onCreate(savedInstanceState);


        setContentView(R.layout.xw_pay_content);
        HermesEventBus.getDefault().register(this);

        StatusBarCompat.compat(this);


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.hint_sub_detail);
        setSupportActionBar(toolbar);

        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        }catch (Exception e){
            e.printStackTrace();
        }


        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        // Both config fields come from the same AppSettings call; only skuConfig is checked for
        // null below.
        this.billingSkuConfig =  AppSettings.getInstance().getSKUConfig();


        findViewById(R.id.btn_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                XPayActivity.this.startActivity(MXVIPHelpActivity.Instance(getApplicationContext()));
            }
        });

        recyclerView = (RefreshRecyclerView) findViewById(R.id.recyclerView);
        mAdapter = new CommonAdapter();
        // The decoration is added to the inner RecyclerView returned by real(), not to the
        // RefreshRecyclerView wrapper.
        recyclerView.real().addItemDecoration(RecyclerViewItemDecoration.instanceForDividerSizeWidthDefaultColor(2));
        RecyclerViewManager.with(mAdapter, new LinearLayoutManager(getApplicationContext())).setMode(RecyclerMode.NONE).into(recyclerView, getApplicationContext());

        // Returning here skips showLoading and initBilling, so no helper or receiver exists;
        // onDestroy's null checks cover that case.
        skuConfig = AppSettings.getInstance().getSKUConfig();
        if (skuConfig == null) {
            finish();
            return;
        }

        // 显示等待提示条
        this.showLoading();

        // 初始化Google Billing
        this.initBilling();

    }




    /**
     * Runs on the main thread whatever thread posted the message, which is why the billing
     * callbacks can post from their own threads and this method can still touch views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(XMessage msg) {
        // 770 means skuDetailListener has stored the SKU details under "x_sku_detail_list" in
        // AppParamUtils; this reads them back.
        if (msg.what == 770) {
            if (isFinishing()) {
                return;
            }
            this.dismissLoading();

            List<SkuDetails> data = (List<SkuDetails>) AppParamUtils.pull("x_sku_detail_list");
            this.sortData(data);
            // The details are copied into an Object list so the header placeholder can be inserted
            // at position 0 ahead of the sorted products.
            List<Object> listObj = new ArrayList<Object>(data);
            listObj.add(0, new Object());

            updateData(listObj);
        } else if (msg.what == 771) {
            if (isFinishing()) {
                return;
            }
            ToastUtil.showToast(this.getResources().getString(R.string.ft_hint_get_sku_info_error));

            finish();
        } else if (msg.what == 1025) {
            if (isFinishing()) {
                return;
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        // Bus, receiver and helper are torn down in separate try blocks so that a failure in one
        // does not skip the others.
        super.onDestroy();
        HermesEventBus.getDefault().unregister(this);

        try {

            if (broadcastReceiver != null) {
                unregisterReceiver(broadcastReceiver);
            }
        } catch (Exception exq) {
            exq.printStackTrace();
        }

        try {

            if (billingHelper != null) {
                // disposeWhenFinished lets an operation already in flight complete before the
                // helper is released; the null assignment makes pending listeners return early.
                billingHelper.disposeWhenFinished();
                billingHelper = null;
            }
        } catch (Exception exq) {
            exq.printStackTrace();
        }


        mHandler = null;
    }

    /**
     * Replaces the contents in place rather than swapping the list, because the adapter reads
     * mListItems directly by index.
     */
    public synchronized void updateData(List<Object> data) {
        this.mListItems.clear();
        this.mListItems.addAll(data);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Sorts ascending by SKUItemV2.order from skuConfig, so orders 3, 1, 2 become 1, 2, 3. A SKU
     * missing from the config compares equal to everything.
     */
    private void sortData(List<SkuDetails> data) {
        Collections.sort(data, new Comparator<SkuDetails>() {
            @Override
            public int compare(SkuDetails o1, SkuDetails o2) {

                if (o1.getSku().equals(o2.getSku())) {
                    return 0;
                }

                SKUItemV2 sku1 = skuConfig.getSKUItemBySKU(o1.getSku());
                SKUItemV2 sku2 = skuConfig.getSKUItemBySKU(o2.getSku());
                // If either SKU has no config entry, the pair falls through to 0 and
                // Collections.sort keeps their relative order, because the sort is stable.
                if (sku1 != null && sku2 != null) {
                    if (sku1.order == sku2.order) {
                        return 0;
                    }
                    if (sku1.order > sku2.order) {
                        return 1;
                    }

                    if (sku1.order < sku2.order) {
                        return -1;
                    }
                }

                return 0;

            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The purchase flow launched with request code 9000 returns here, and the helper turns it
        // into a purchaseFinishedListener call. With no helper the method returns before reaching
        // super.
        if (billingHelper == null)
            return;

        // Pass on the activity result to the helper for handling
        billingHelper.handleActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    private class CommonAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        protected LayoutInflater inflater = LayoutInflater.from(XPayActivity.this.getApplicationContext());


        public CommonAdapter() {
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup arg0, int type) {
            // View type 1 is a product row and 0 the user header, matching getItemViewType; views
            // are inflated without a parent, so full-width layout params are set by hand.
            if (type == 1) {
                View view = inflater.inflate(R.layout.sku_details_row, null);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                view.setLayoutParams(lp);
                return new SKUDetailViewHolder(view);
            } else if (type == 0) {

                View view = inflater.inflate(R.layout.xw_user_info_header, null);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                view.setLayoutParams(lp);
                return new UserInfoHeaderViewHolder(view);
            }

            // Reached only for view types other than 0 and 1, which getItemViewType never returns.
            return null;
        }

        @Override
        public int getItemViewType(int position) {
            if (mListItems.get(position) instanceof SkuDetails) {
                return 1;
            }

            return 0;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder arg0, int arg1) {

            // Binding is chosen by holder class: product rows get their SkuDetails, while the
            // header ignores the position and re-reads the current user.
            if (arg0 instanceof SKUDetailViewHolder) {
                SKUDetailViewHolder skuViewH = (SKUDetailViewHolder) arg0;
                skuViewH.setData((SkuDetails) mListItems.get(arg1));
            } else if (arg0 instanceof UserInfoHeaderViewHolder) {
                UserInfoHeaderViewHolder uiViewH = (UserInfoHeaderViewHolder) arg0;
                uiViewH.updateUI();
            }
        }

        @Override
        public int getItemCount() {
            return mListItems.size();
        }

    }

    /**
     * HTML fragments rendered with Html.fromHtml after simplified/traditional conversion; this
     * prefix leaves its font and bold tags open, and updateUI closes them after the count.
     */
    private static final String diamondLabelPrefix = "钻石：<b><font color='#4285F4'>";
    private static final String superVipLabel = "<b><font color='#FF00CC'>\u7ec8\u8eab\u94c2\u91d1\u9246\u77f3\u6703\u54e1</font></b>";
    private static final String goldVipPrefix = "<b><font color='#E5751f'>黃金會員</font></b> 有效期：<font color='#d71821'>";
    private static final String normalMemberLabel = "<b><font color='#000000'>普通會員</font></b>";


    /**
     * Picks the status label. A null user gives the normal-member label and a super VIP gets the
     * super label. A VIP with an expiry date gets the gold prefix plus the date formatted with a
     * pattern from resources. A VIP with no expiry date also gets the super label.
     */
    private String getVipExpiredDescString(AppUser appUser) {
        String vipstatus =normalMemberLabel;

        if (appUser != null) {

            if (AccountSyncService.isSuperVIP()) {
                vipstatus = superVipLabel;
            } else if (AccountSyncService.isVIP()) {

                Date expDate = appUser.getVIPExpiredDate();
                if (expDate != null) {


                    // A new formatter is built per call from the resource pattern, so the date
                    // layout follows the current locale's resources.
                    SimpleDateFormat sdf = new SimpleDateFormat(getResources().getString(R.string.hint_user_vip_status_expired_date_formatter));
                    vipstatus = goldVipPrefix  + sdf.format(expDate) + "</font>";

                } else {

                    vipstatus = superVipLabel;

                }
            }
        }

        return vipstatus;
    }


    /**
     * Header row showing the membership level, the diamond balance and links to the help screen
     * and to diamond-to-VIP exchange.
     */
    private class UserInfoHeaderViewHolder extends RecyclerView.ViewHolder {


        private TextView txtVIPTip;
        private TextView txtVIPStatus;
        private TextView txtDiamondStatus;
        private TextView txtExchangeVIP ;



        public UserInfoHeaderViewHolder(View itemView) {
            super(itemView);


            /*-------------------------- UI-设置 -------------------------------------------*/
            TextView txt_help =(TextView)itemView.findViewById(R.id.txt_help);
            // setFlags replaces all paint flags with underline only, and anti-aliasing is then
            // switched back on.
            txt_help.getPaint().setFlags(Paint. UNDERLINE_TEXT_FLAG);
            txt_help.getPaint().setAntiAlias(true);
            txt_help.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    XPayActivity.this.startActivity(MXVIPHelpActivity.Instance(getApplicationContext()));
                }
            });


            txtVIPTip = (TextView) itemView.findViewById(R.id.txt_vip_tip);
            txtVIPStatus = (TextView) itemView.findViewById(R.id.txt_vip_status);

            txtDiamondStatus = (TextView) itemView.findViewById(R.id.txt_diamonds_status);

            txtExchangeVIP = (TextView) itemView.findViewById(R.id.btn_exchange_vip);
            this.txtExchangeVIP.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The exchange itself is handled by XWFrameActivity.doExchangeVIP with this
                    // activity as context.
                    XWFrameActivity.doExchangeVIP(XPayActivity.this);


                }
            });
            this.txtExchangeVIP.getPaint().setFlags(Paint. UNDERLINE_TEXT_FLAG);
            this.txtExchangeVIP.getPaint().setAntiAlias(true);


        }


        /**
         * Returns without touching the views when no user is loaded, so a recycled header keeps
         * its earlier text. The three branches differ only in the icon beside the status: golden
         * king for super VIP, the other king for VIP, and none otherwise.
         */
        public void updateUI(){
            AppUser appUser = AccountSyncService.getAppUser();
            if(appUser==null){
                return;
            }

            if(appUser.isSuperVIP()){
                XMViewUtil.setText(this.txtVIPTip,"您当前会员级别：");

                String vip_des =  getVipExpiredDescString(appUser);

                if(!TextUtils.isEmpty(vip_des)){
                    String des = vip_des;
                    // isTransLanMode true converts the label with s2t and false with t2s, so the
                    // same Chinese label text serves both script settings.
                    if (AppSettings.getInstance().isTransLanMode()) {
                        des = ContentUtils.s2t(vip_des);
                    } else {
                        des = ContentUtils.t2s(vip_des);
                    }

                    this.txtVIPStatus.setText(Html.fromHtml(des));
                }else {
                    this.txtVIPStatus.setText("");
                }

                this.txtVIPStatus.setCompoundDrawablesWithIntrinsicBounds( XPayActivity.this.getResources().getDrawable(R.drawable.xw_ic_golden_king)  , null  , null , null);

            }else if(AccountSyncService.isVIP()){
                XMViewUtil.setText(this.txtVIPTip,"您当前会员级别：");

                String vip_des =  getVipExpiredDescString(appUser);

                if(!TextUtils.isEmpty(vip_des)){


                    String des = vip_des;
                    if (AppSettings.getInstance().isTransLanMode()) {
                        des = ContentUtils.s2t(vip_des);
                    } else {
                        des = ContentUtils.t2s(vip_des);
                    }

                    this.txtVIPStatus.setText(Html.fromHtml(des));
                }else {
                    this.txtVIPStatus.setText("");
                }

                this.txtVIPStatus.setCompoundDrawablesWithIntrinsicBounds( XPayActivity.this.getResources().getDrawable(R.drawable.xw_ic_bo_king)  , null  , null , null);

            }else {
                XMViewUtil.setText(this.txtVIPTip,"您当前会员级别：");

                String vip_des =  getVipExpiredDescString(appUser);

                if(!TextUtils.isEmpty(vip_des)){

                    String des = vip_des;

                    if (AppSettings.getInstance().isTransLanMode()) {
                        des = ContentUtils.s2t(vip_des);
                    } else {
                        des = ContentUtils.t2s(vip_des);
                    }

                    this.txtVIPStatus.setText(Html.fromHtml(des));
                }else {
                    this.txtVIPStatus.setText("");
                }

                // setCompoundDrawables with all nulls removes any icon a previous bind of this
                // recycled view had set.
                this.txtVIPStatus.setCompoundDrawables( null  , null  , null , null);

            }


            // With 120 diamonds and a vip1Price of 100, both the count and the exchange link show;
            // with 80, only the count shows; with 0, both are hidden.
            if(appUser.getDiamonds()>0){
                this.txtDiamondStatus.setVisibility(View.VISIBLE);


                String dimDes = ""+diamondLabelPrefix+  appUser.getDiamonds()+"</font></b>";

                String des = dimDes;

                if (AppSettings.getInstance().isTransLanMode()) {
                    des = ContentUtils.s2t(dimDes);
                } else {
                    des = ContentUtils.t2s(dimDes);
                }


                this.txtDiamondStatus.setText(Html.fromHtml(des));

                this.txtExchangeVIP.setVisibility(appUser.getDiamonds()>= XApp.getInstance().getAppConfig().vip1Price?View.VISIBLE:View.GONE);
            }else {
                this.txtDiamondStatus.setVisibility(View.GONE);
                this.txtExchangeVIP.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Product row holding the SkuDetails last bound, which the buy button reads when tapped.
     */
    private class SKUDetailViewHolder extends RecyclerView.ViewHolder {


        private TextView txtTitle;
        private TextView txtPrice;

        private TextView txtDesc;
        private Button btnBuy;

        private ImageView icon;

        private SkuDetails mData;


        public SKUDetailViewHolder(View itemView) {
            super(itemView);

            this.txtTitle = (TextView) itemView.findViewById(R.id.txt_title);
            this.txtPrice = (TextView) itemView.findViewById(R.id.txt_price);
            this.txtDesc = (TextView) itemView.findViewById(R.id.txt_description);
            this.icon = (ImageView) itemView.findViewById(R.id.iv_sku_icon);

            this.btnBuy = (Button) itemView.findViewById(R.id.btn_state_button);

            // Reads mData at click time rather than at construction, because recycled holders are
            // rebound to other SKUs.
            this.btnBuy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty map is passed as the pay record, so the payload is built from the
                    // SKU alone plus whatever PayLoadUtil adds.
                    buySku(mData.getSku(), new HashMap<String, String>());
                }
            });

        }

        public void setData(SkuDetails data) {
            this.mData = data;

            XMViewUtil.setText(this.txtTitle, data.getTitle());

            boolean isSimpi = AppSettings.getInstance().isTransLanMode();


            // The price text is the store's already formatted string, shown as-is without
            // conversion.
            XMViewUtil.setText(this.txtPrice, data.getPrice());


            String sku = data.getSku();
            // Description and icon come only from the local config; when the SKU has no config
            // entry, these views are not set in this bind.
            SKUItemV2 skuItem = skuConfig.getSKUItemBySKU(sku);
            if (skuItem != null) {
                String desc = skuItem.desc;
                if (!TextUtils.isEmpty(desc)) {
                    if (isSimpi) {
                        desc = ContentUtils.s2t(desc);
                    } else {
                        desc = ContentUtils.t2s(desc);
                    }
                    this.txtDesc.setText(Html.fromHtml(desc));
                } else {
                    this.txtDesc.setText("");
                }


                this.icon.setImageResource(getSKUIcon(skuItem));
            }

        }
    }


    /**
     * Maps a config action code to a drawable. For example, action_code_remove_ad gives the no-ad
     * icon, and any unmatched action falls back to the diamond icon.
     */
    public static int getSKUIcon(SKUItemV2 skuItem) {
        String action = skuItem.action;

        if (action.equals(SKUConfigV2.action_code_charge)) {
            return R.drawable.xw_ic_diamond;
        }


        if (action.equals(SKUConfigV2.action_code_vip)) {
            return R.drawable.xw_ic_bo_king;
        }


        if (action.equals(SKUConfigV2.action_code_vip_super)) {
            return R.drawable.xw_ic_golden_king;
        }

        if (action.equals(SKUConfigV2.action_code_remove_ad)) {
            return R.drawable.wx_ic_no_ad;
        }

        return R.drawable.xw_ic_diamond;
    }


    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener consumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // Second stage of a purchase. A consumed purchase is checked with PayLoadUtil.vertify
        // against the user's pay UUID, and only a verified one is credited through
        // AccountSyncService.doPaySuccess. The credit happens whether the purchase came from a new
        // buy or from an owned item found in the inventory query.
        @Override
        public void onConsumeFinished(final Purchase p, IabResult result) {

            if (billingHelper == null) {
                return;
            } else {
                if (p == null) {
                    return;
                }
            }

            // A failed consume returns with no credit, record or message to the user.
            if (result.isSuccess()) {
                //消耗成功
            } else {
                // handle error
                return;
            }


            HashMap<String, String> data = new HashMap<String, String>();
            // vertify fills data from the payload, and that map is passed on to doPaySuccess along
            // with the SKU's config item.
            if (PayLoadUtil.vertify(p.getDeveloperPayload(), p.getSku(), AccountSyncService.getPayUUID(), data)) {
                //设置VIP数据
                SKUItemV2 skuItemV2 =  billingSkuConfig.getSKUItemBySKU(p.getSku());
                AccountSyncService.doPaySuccess(skuItemV2,data);


                // 显示支付成功的提示框
                XPayActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {



                        // The record is built on the UI thread from the current user's uid, the
                        // store order id and the SKU; it feeds both the dialog and the backend
                        // save.
                        final BBPayRecord record = new BBPayRecord();
                        record.bid = AccountSyncService.getAppUser().getUid();
                        record.t_id = p.getOrderId();
                        record.type = p.getSku();

                        // The dialog is skipped when the activity is finishing, but the toast,
                        // cache and save below still run.
                        if (!isFinishing()) {

                            SKUItemV2 skuItem = billingSkuConfig.getSKUItemBySKU(p.getSku());
                            String pi = "";

                            if (skuItem != null) {

                                pi = skuItem.desc;
                            }

                            showPaySuccessTipDialog(record,pi);
                        }



                        try {
                            ToastUtil.showToast(XPayActivity.this.getResources().getString(R.string.ft_hint_pay_success));

                           // The record is cached before the network save so that a failed or
                           // interrupted save does not lose it.
                           AccountSyncService.cachePayInfo(record);

                            // Saved through the Bmob SDK; the callback runs later with a null
                            // exception on success.
                            record.save(new SaveListener<String>() {
                                @Override
                                public void done(String objectId, BmobException e) {
                                    // a record whose save failed stays cached for doSyncCachePayRecords
                                    if (e == null) {
                                        AccountSyncService.clearPayInfo(record);
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });


            } else {
                return;
            }


        }
    };


    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener queryInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Handles the inventory query started by setup or by a purchase broadcast. It consumes
        // each owned in-app item, then requests details for the display SKUs, which leads to
        // message 770 or 771.
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

            if (billingHelper == null) {
                return;
            }


            // 查询失败
            if (result.isFailure()) {

                // An inventory failure returns here without requesting SKU details or posting any
                // message.
                return;
            }


            if (inventory != null) {
                List<Purchase> allPurchase = inventory.getAllPurchases();
                for (Purchase purchase : allPurchase) {
                    // Only "inapp" items are consumed; purchases of other item types are left
                    // alone.
                    if (purchase.getItemType().equals(
                            "inapp")) {
                        Purchase gp = purchase;
                        if (gp != null && isConsumable(gp)) {
                            try {
                                // The purchase is looked up again in the inventory by SKU before
                                // consuming. Each consume reports through consumeFinishedListener,
                                // which credits the user after payload verification.
                                billingHelper.consumeAsync(inventory.getPurchase(purchase.getSku()), consumeFinishedListener);
                            } catch (IabHelper.IabAsyncInProgressException e) {

                                // 消耗失败
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // Runs after the consume loop has started its calls; if the helper is still busy,
                // doRequireSKUDetailList posts 771 and the screen closes.
                XPayActivity.this.doRequireSKUDetailList(XPayActivity.this.skuConfig.getDisplaySKUList());
            }
        }


    };

    /**
     * Handles the detail query. The SkuDetails list is handed to the main thread through
     * AppParamUtils rather than the message itself, and a missing helper, a missing inventory or a
     * failed query all post 771.
     */
    IabHelper.QueryInventoryFinishedListener skuDetailListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

            if (billingHelper == null || inventory == null) {
                HermesEventBus.getDefault().post(XMessage.obtain(771));//查询额失败
                return;
            }


            if (result.isSuccess()) {
                //查询成功

                List<SkuDetails> paySkuList = inventory.getSkuDetailList();
                AppParamUtils.put("x_sku_detail_list", paySkuList);
                HermesEventBus.getDefault().post(XMessage.obtain(770));
            } else {
                HermesEventBus.getDefault().post(XMessage.obtain(771));//查询额失败
            }

        }
    };


    /**
     * First stage of a purchase, reached from onActivityResult. A failed purchase or a SKU missing
     * from billingSkuConfig is dropped, and an in-app item goes on to consumption.
     */
    IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (billingHelper == null) return;

            if (result.isFailure()) {
                return;
            }

            final String sku = purchase.getSku();


            SKUItemV2 skuItem = billingSkuConfig.getSKUItemBySKU(sku);
            if (skuItem == null) {
                //标识错误
                return;
            }

            if (purchase.getItemType().equals(
                    "inapp")) {
                try {

                    //开始消耗
                    billingHelper.consumeAsync(purchase, consumeFinishedListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    // 消耗失败
                    e.printStackTrace();

                    // If the consume cannot start because another async operation is running, the
                    // helper is disposed once that operation finishes.
                    billingHelper.disposeWhenFinished();

                }
            }
        }

    };

    /**
     * Creates the helper with the value from PCVal.getEPK() and starts async setup. Messages are
     * posted only on failure, and a successful setup continues to the inventory query.
     */
    private void initBilling() {
        String payuuuuid = PCVal.getEPK();

        billingHelper = new IabHelper(this, payuuuuid);

        billingHelper.enableDebugLogging(false);


        billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {

                // Setup failure posts 771, which shows the error toast and closes the screen
                // through handleMessage.
                if (!result.isSuccess()) {
                    // 初始化支付接口失败
                    HermesEventBus.getDefault().post(XMessage.obtain(771));//初始化失败
                    return;
                }


                // Covers onDestroy having nulled the helper while setup was still running.
                if (billingHelper == null) {
                    // 初始化支付接口失败
                    HermesEventBus.getDefault().post(XMessage.obtain(771));
                    return;
                }


                // The receiver is registered only after a successful setup, so broadcasts can
                // never reach receivedBroadcast before the helper is usable.
                broadcastReceiver = new IabBroadcastReceiver(XPayActivity.this);
                IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                registerReceiver(broadcastReceiver, broadcastFilter);

                // IAB is fully set up. Now, let's get an inventory of stuff we own.

                try {

                    // Starts the chain: inventory, consumption of owned items, then SKU details.
                    billingHelper.queryInventoryAsync(queryInventoryListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    // 异步队列正在使用中
                    HermesEventBus.getDefault().post(XMessage.obtain(771));
                } catch (Exception exq) {
                    // 未明错误
                }
            }
        });
    }

    // 所有应用内商品都按可消耗处理
    boolean isConsumable(Purchase p) {


        p.getDeveloperPayload();

        return true;
    }


    @Override
    public void receivedBroadcast() {
        // Received a broadcast notification that the inventory of items has changed
        // 消息变更
        try {
            // Re-runs the same inventory query as setup, which consumes newly owned items and
            // reloads the SKU list; a busy helper simply skips this refresh.
            billingHelper.queryInventoryAsync(queryInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            // 异步队列正在使用中
        } catch (Exception exq) {
            exq.printStackTrace();

            HermesEventBus.getDefault().post(XMessage.obtain(771));

        }

    }


    /**
     * Returns true only when the detail query started. It returns false when there is no helper or
     * when another async operation is running; only the busy case posts 771.
     */
    public boolean doRequireSKUDetailList(List<String> skuList) {

        if (billingHelper == null) {
            //检测支付工具是否未初始化

            return false;
        }

        try {
            // The true flag asks for SKU details as well as owned items, for the given SKU list;
            // the null argument gives no subscription SKUs.
            billingHelper.queryInventoryAsync(true, skuList, null, skuDetailListener);
            return true;
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
            // 异步队列正在使用中

            HermesEventBus.getDefault().post(XMessage.obtain(771));
            return false;
        }
    }

    /*---------------------- 购买支付 ------------------------------------------------*/
    public void buySku(String sku, Map<String, String> payRecord) {

        // A missing helper means setup never ran or the activity was destroyed, so the tap is
        // ignored.
        if (billingHelper != null) {
            // 检测支付工具是否未初始化
        } else {
            return;
        }

        // The developer payload built here is the value PayLoadUtil.vertify checks in
        // consumeFinishedListener before the user is credited.
        String payuuuid = PayLoadUtil.payLoad(sku, payRecord);
        try {
            // Request code 9000 routes the store's result back through onActivityResult; a busy
            // helper shows the pay-error toast instead.
            billingHelper.launchPurchaseFlow(XPayActivity.this, sku, 9000, purchaseFinishedListener, payuuuid);
        } catch (IabHelper.IabAsyncInProgressException e) {
            //支付错误
            ToastUtil.showToast(this.getResources().getString(R.string.xw_tip_pay_error));


            e.printStackTrace();
        }

    }



    /**
     * Shows the store order id and the SKU's HTML description; an empty description hides its row.
     * The window is sized to the full screen width and is shown only if the activity is not
     * finishing.
     */
    public void showPaySuccessTipDialog(BBPayRecord record,String skuDesc) {


        final Dialog dialog = new Dialog(this, R.style.dialog_noboder);

        View view = LayoutInflater.from(XPayActivity.this.getApplicationContext()).inflate(R.layout.base_pay_success_tip_dialog, null);
        dialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView txtTradeNo = (TextView) view.findViewById(R.id.txt_trade_no);

        String sku_desc = "";
        TextView txtProductNo = (TextView) view.findViewById(R.id.txt_product_no);
        if (!TextUtils.isEmpty(skuDesc)) {
            sku_desc = skuDesc;
            txtProductNo.setText(Html.fromHtml(sku_desc));
        } else {
            txtProductNo.setVisibility(View.GONE);
        }





        txtTradeNo.setText(record.t_id);

        TextView tipPayTip = (TextView) view.findViewById(R.id.wm_hint_charge_success_tip);
        String tip_success = XApp.getInstance().getResources().getString(R.string.base_hint_charge_success_tip);
        tipPayTip.setText(Html.fromHtml(tip_success));

        View btnOK = view.findViewById(R.id.btn_ok);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });


        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();

        // The dialog style resource is also passed as the window animation style.
        dialogWindow.setWindowAnimations(R.style.dialog_noboder);
        dialogWindow.setGravity(Gravity.CENTER);

        int width = this.getWindowManager().getDefaultDisplay().getWidth(); // 屏幕宽度
        lp.width = width; // 宽度：屏幕宽度
        dialogWindow.setAttributes(lp);

        if (!isFinishing()) {
            dialog.show();
        }


    }



}
