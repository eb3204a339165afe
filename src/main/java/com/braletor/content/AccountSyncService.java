/*
 * Keeps one process-wide account service that holds the current AppUser, applies purchase results
 * to it, and reconciles it with the Bmob user table by matching on uid. The static do* methods
 * forward to the instance that Init creates, and they do nothing until Init has run. A local
 * change is written to the AppSettings cached user together with its cache-state flag, and
 * saveUser then pushes it remotely and posts messages 1025 and 1026 on HermesEventBus. On message
 * 1026, handleMessage reloads the user from that cache. Pay records waiting for upload are kept as
 * a Gson JSON list in the ".cps" file under the user-info cache path: cachePayInfo adds to it,
 * clearPayInfo removes from it, and syncPayRecords uploads it and rewrites it with the records
 * that did not go through.
 */
package com.braletor.content;

import android.text.TextUtils;

import cn.bmob.v3.BmobBatch;
import cn.bmob.v3.BmobObject;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.datatype.BatchResult;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.QueryListListener;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;

import com.api.bb.BBPayRecord;
import com.api.bb.PayRecord;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brimeto.base.activity.BaseAppCompatActivity;
import com.brimeto.base.utils.FileHelper;
import com.brimeto.base.utils.XMessage;
import com.braletor.PathUtil;
import com.braletor.api.beans.AppUser;
import com.braletor.app.util.AppSettings;
import com.braletor.app.util.ToastUtil;
import com.braletor.ppdata.SKUConfigV2;
import com.braletor.ppdata.SKUItemV2;
import com.braletor.read.R;
import com.braletor.ui.XApp;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import xiaofei.library.hermeseventbus.HermesEventBus;

public class AccountSyncService {
    /**
     * Null until Init runs, and replaced on every Init call. Destroy leaves it set but nulls its
     * user, so afterwards getAppUser falls back, through getUser, to a fresh default device user.
     */
    private static AccountSyncService mInstance = null;

    /**
     * The current account. Sign-in, sign-out, init, a 1026 cache reload and the remote lookup in
     * saveUser all replace it.
     */
    protected AppUser user = null;

    /**
     * Synchronized on the class. Each call builds a new service that loads the cached user, may
     * save it remotely (see init), and registers it on the bus.
     */
    public static final synchronized void Init(boolean isTourist) {
        mInstance = new AccountSyncService(isTourist);
    }

    public static final void Destroy() {
        if (mInstance != null) {
            mInstance.destroy();
        }
    }

    /**
     * 保存用户以及用户状态 的数据
     */
    public static final void doSaveUser() {
        if (mInstance != null) {
            mInstance.saveUser();
        }
    }

    /**
     * Before Init this is a default device user built on each call. After Init, getUser fills the
     * field lazily, so the result is not null on either path.
     */
    public static final AppUser getAppUser() {
        if (mInstance != null) {
            return mInstance.getUser();
        }
        return AppUser.getDefaultDeviceUser();
    }

    private AppUser getUser() {
        if (user == null) {
            user = AppUser.getDefaultDeviceUser();
        }
        return user;
    }

    /**
     * Goes through checkVIPStatus, so asking this question can also clear an expired VIP on the
     * in-memory user.
     */
    public static final boolean isVIP() {
        if (mInstance != null) {
            return mInstance.checkVIPStatus();
        }
        return false;
    }

    public static final boolean isHideAD() {
        AppUser user = getAppUser();
        if (user != null) {
            // Ads are hidden by the remove-ad purchase flag or by AppUser.isVIP. The second is the
            // raw flag and not the expiry check done by isVIP above.
            return user.removeADFlag || user.isVIP();
        } else {
            return false;
        }
    }

    public static final boolean isSuperVIP() {
        if (mInstance != null) {
            // Reads the field directly, with no lazy default and no expiry check.
            return (mInstance.user != null) && mInstance.user.isSuperVIP();
        }
        return false;
    }

    /***
     * 更新支付的钻石记录， 支付成功后一定要调用。
     * @param skuItemV2 InApp 账单
     */
    public static final void doPaySuccess(SKUItemV2 skuItemV2, Map<String, String> extraInfo) {
        // Before Init the purchase is dropped.
        if (mInstance != null) {
            mInstance.doPayResult(skuItemV2, extraInfo);
        }
    }

    /**
     * 充值结果处理
     *
     * @param itemV2 支付项
     * @param extra  附加信息
     */
    private synchronized void doPayResult(SKUItemV2 itemV2, Map<String, String> extra) {
        // Does nothing without a user or an item. The action must not be null because equals is
        // called on it, and an action that matches no branch is ignored.
        if (user != null && itemV2 != null) {
            String action = itemV2.action;
            // Every branch follows the same order: change the user, write the cache, mark the
            // cache state, then let saveUser push and notify.
            if (action.equals(SKUConfigV2.action_code_charge)) {
                //为用户钻石增加数量
                int d = user.getDiamonds();
                // The base amount and the bonus are both added. For example, 50 held plus arg1 100
                // plus arg2 20 gives 170.
                d += itemV2.arg1;
                d += itemV2.arg2;
                user.setDiamonds(d);
                AppSettings.getInstance().saveCacheUser(user);
                AppSettings.getInstance().setUserCacheState(true);
                saveUser();
            } else if (action.equals(SKUConfigV2.action_code_vip_super)) {
                // 支付
                user.setVIP(true);
                // A super VIP gets VIP with its expiry cleared, which is the same form mergeUser
                // uses when it copies super VIP status.
                user.setVipExpireDate("");
                AppSettings.getInstance().saveCacheUser(user);
                AppSettings.getInstance().setUserCacheState(true);
                saveUser();
            } else if (action.equals(SKUConfigV2.action_code_remove_ad)) {
                //去除广告标记just FLAG
                user.removeADFlag = true;
                AppSettings.getInstance().saveCacheUser(user);
                AppSettings.getInstance().setUserCacheState(true);
                saveUser();
            } else if (action.equals(SKUConfigV2.action_code_vip)) {
                // A time-limited VIP bought by a super VIP leaves the account unchanged, so only
                // the cache flag is set and the account is pushed again.
                if (isSuperVIP()) {
                    AppSettings.getInstance().setUserCacheState(true);
                    saveUser();
                    return;
                }
                user.setVIP(true);
                Date vipDate = user.getVIPExpiredDate();
                Calendar calendar = Calendar.getInstance();
                Date now = new Date(System.currentTimeMillis());
                // The extension starts from whichever is later, the current expiry or now. Expiry
                // 10 days ahead plus a 30-day item (arg1 30, arg2 0) ends 40 days from now, while
                // an expired date restarts from today.
                if (vipDate == null || vipDate.before(now)) {
                    vipDate = now;
                }
                calendar.setTime(vipDate);
                calendar.add(Calendar.DAY_OF_YEAR, itemV2.arg1 + itemV2.arg2);
                user.setVipExpireDate(calendar.getTime());

                AppSettings.getInstance().saveCacheUser(user);
                AppSettings.getInstance().setUserCacheState(true);
                saveUser();
                // Only this branch posts here directly; saveUser above also posts both messages.
                HermesEventBus.getDefault().post(XMessage.obtain(1025));
                HermesEventBus.getDefault().post(XMessage.obtain(1026));
                // 只有是普通的SKI商品购买成功才发送这两个消息，
                // 钻石或者是其它的购买不发生这些消息
            }
        }
    }

    /**
     * 判断VIP是否有效
     *
     * @return 是否是有效的VIP
     */
    private synchronized boolean checkVIPStatus() {
        if (this.user != null) {
            if (user.isVIP()) {
                Date vipDate = this.user.getVIPExpiredDate();
                if (vipDate == null) { //不设置有效日期，代表永久有效。
                    return true;
                }
                // The stored expiry is moved one day later so that the whole expiry day still
                // counts as valid. An expiry of the 5th stays valid while "now" is before the 6th.
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(vipDate);
                calendar.add(Calendar.DAY_OF_YEAR, 1); //到期多加一天，就是失效

                Calendar now = Calendar.getInstance();
                try {
                    // Formatting and then parsing the current time through the same
                    // vipExpireDateFormat drops whatever precision that format does not carry, so
                    // both sides are compared at the format's granularity.
                    now.setTime(AppUser.vipExpireDateFormat.parse(
                            AppUser.vipExpireDateFormat.format(new Date(System.currentTimeMillis()))));
                    if (now.before(calendar)) {
                        return true;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // An expired VIP is cleared on the in-memory user only. Nothing is cached or
                // pushed here until some later saveUser.
                this.user.setVipExpireDate("");
                this.user.setVIP(false);
                return false;
            }
        }
        return false;
    }

    private AccountSyncService(boolean isTourist) {
        super();
        // init loads the user before registration, so a 1026 delivered to this instance cannot
        // arrive before the cached user is in place.
        init(isTourist);
        HermesEventBus.getDefault().register(this);
    }

    /**
     * 用户登录登录成功
     *
     * @param newUser 新的用户信息
     */
    private synchronized void doSignInSuccess(AppUser newUser) {
        if (newUser == null) return;
        // Signing in again as an equal user is a no-op. Otherwise shelf data is reset for the old
        // user and reloaded for the new one, and then listeners are notified.
        if (this.user != null && this.user.equals(newUser)) {
            return;
        }
        ShelfDataSyncService.onSignOutSuccess();
        // 退出登录，清缓存的方法等。
        this.user = null;
        if (newUser != null) {
            this.user = newUser;
            ShelfDataSyncService.onLoginSuccess(this.user);
        }
        HermesEventBus.getDefault().post(XMessage.obtain(1025));
        HermesEventBus.getDefault().post(XMessage.obtain(1026));
    }

    private synchronized void signOutSuccessAndAutoSignInDeviceUser() {
        // Replaces whoever is signed in with a default device user, resetting shelf data in the
        // same order as sign-in.
        AppUser authUser = this.user;
        // 退出登录，清缓存的方法等。
        ShelfDataSyncService.onSignOutSuccess();
        this.user = null;
        this.user = AppUser.getDefaultDeviceUser();
        ShelfDataSyncService.onLoginSuccess(this.user);

        HermesEventBus.getDefault().post(XMessage.obtain(1025));
        HermesEventBus.getDefault().post(XMessage.obtain(1026));
    }

    private synchronized void init(boolean isTourist) {
        // Uses the cached user if there is one. If there is none, a default device user is made
        // and forced into the tourist path, so a new device user is always saved to Bmob. The save
        // result is ignored.
        user = AppSettings.getInstance().getCacheUser();
        if (user == null) {
            user = AppUser.getDefaultDeviceUser();
            isTourist = true;
        }
        if (isTourist) {
            user.save(new SaveListener<String>() {
                @Override
                public void done(String s, BmobException e) {
                }
            });
        }
    }

    private void destroy() {
        // Unregistering stops 1026 reloads. mInstance still points here, so the static methods
        // keep reaching this instance.
        AppUser lastSignedinUser = this.user;
        this.user = null;
        HermesEventBus.getDefault().unregister(this);
    }

    /**
     * POSTING runs the handler on the thread that posted the message.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void handleMessage(XMessage msg) {
        if (msg.what == 1026) {
            synchronized (this) {
                //将读取到的用户信息直接设置到组件取值位置
                this.user = AppSettings.getInstance().getCacheUser();
                HermesEventBus.getDefault().post(XMessage.obtain(1025));
            }
        }
    }

    public static final String getPayUUID() {
        AppUser user = getAppUser();
        // The literal "uid" is returned only when getAppUser yields null.
        return user != null ? user.getUid() : "uid";
    }

    /**
     * Overwrites the diamond count rather than adding to it, then caches, pushes and notifies. The
     * notification is posted even when no user is found.
     */
    private synchronized void setDiamond(int d) {
        AppUser user = getAppUser();
        if (user != null) {
            user.setDiamonds(d);
            AppSettings.getInstance().saveCacheUser(user);
            AppSettings.getInstance().setUserCacheState(true);
            saveUser();
        }
        HermesEventBus.getDefault().post(XMessage.obtain(1025));
        HermesEventBus.getDefault().post(XMessage.obtain(1026));
    }

    /**
     * 保存用户缓存
     */
    private void saveUser() {
        // The user at call time. The callbacks below run later and read the user field again,
        // which may by then hold a different object.
        final AppUser authUser = this.user;
        if (authUser != null) {
            // Without an objectId, the remote row is unknown, so it is looked up by uid first and
            // only created when none exists.
            if (TextUtils.isEmpty(authUser.getObjectId())) {
                BmobQuery<AppUser> userBmobQuery = new BmobQuery<>();
                userBmobQuery.addWhereEqualTo("uid", authUser.getUid());
                userBmobQuery.findObjects(new FindListener<AppUser>() {
                    @Override
                    public void done(List<AppUser> list, BmobException e) {
                        // On a query error nothing more happens here, and the cache state stays as
                        // the caller left it.
                        if (e == null) {
                            if (list != null && !list.isEmpty()) {
                                AppUser first = list.get(0);
                                if (first != null) {
                                    // If the field was cleared while the query ran, the remote
                                    // record itself becomes the user.
                                    if (user == null) {
                                        user = first;
                                    }

                                    // Folds the remote record into the local one (larger diamonds,
                                    // later VIP, flags), adopts the remote objectId so the update
                                    // targets that row, and then updates it.
                                    mergeUser(first, user);
                                    user.setObjectId(first.getObjectId());
                                    user.update(new UpdateListener() {
                                        @Override
                                        public void done(BmobException e) {
                                            // Cleared when the remote update call completes. It is
                                            // set to true just below, before that completion.
                                            AppSettings.getInstance().setUserCacheState(false);
                                        }
                                    });

                                    AppSettings.getInstance().setUserCacheState(true);
                                    AppSettings.getInstance().saveCacheUser(user);
                                    HermesEventBus.getDefault().post(XMessage.obtain(1025));
                                    HermesEventBus.getDefault().post(XMessage.obtain(1026));
                                }
                            } else {
                                // No row exists for this uid, so one is created. Only a returned
                                // objectId leads to caching and notifying.
                                authUser.save(new SaveListener<String>() {
                                    @Override
                                    public void done(String objectId, BmobException e) {
                                        if (!TextUtils.isEmpty(objectId)) {
                                            authUser.setObjectId(objectId);
                                            AppSettings.getInstance().setUserCacheState(false);
                                            AppSettings.getInstance().saveCacheUser(authUser);
                                            HermesEventBus.getDefault().post(XMessage.obtain(1025));
                                            HermesEventBus.getDefault().post(XMessage.obtain(1026));
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
            } else {
                // A known objectId means the row is updated directly, with no lookup.
                authUser.update(new UpdateListener() {
                    @Override
                    public void done(BmobException e) {
                        AppSettings.getInstance().setUserCacheState(false);
                    }
                });
                AppSettings.getInstance().setUserCacheState(true);
                AppSettings.getInstance().saveCacheUser(user);
                HermesEventBus.getDefault().post(XMessage.obtain(1025));
                HermesEventBus.getDefault().post(XMessage.obtain(1026));
            }
        }
    }

    public static boolean mergeUser(AppUser baseUser, AppUser deltaUser) {
        // base is the remote record and delta is the local one, which is changed in place. The
        // return value says whether delta now differs from base in a way that needs pushing. A
        // null base returns false and a null delta returns true.
        if (baseUser == null) {
            return false;
        }
        if (deltaUser == null) {
            return true;
        }
        boolean modified = false;

        // Local VIP or super VIP that the remote record lacks has to be pushed.
        if ((deltaUser.isSuperVIP() && !baseUser.isSuperVIP()) ||
                (deltaUser.isVIP() && !baseUser.isVIP())) {
            modified = true;
        }
        // Diamonds take the larger value. Local 50 against remote 80 makes the local count 80 and
        // marks a change.
        if (deltaUser.getDiamonds() < baseUser.getDiamonds()) {
            deltaUser.setDiamonds(baseUser.getDiamonds());
            modified = true;
        }
        // A local super VIP keeps its own state. Otherwise a remote super VIP makes local VIP with
        // no expiry, and a remote VIP makes local VIP with the later of the two expiry dates.
        if (!deltaUser.isSuperVIP()) {
            if (baseUser.isSuperVIP()) {
                deltaUser.setVIP(true);
                deltaUser.setVipExpireDate("");
                modified = true;
            } else if (baseUser.isVIP()) {
                deltaUser.setVIP(true);
                Date baseDate = baseUser.getVIPExpiredDate();
                Date deltaDate = deltaUser.getVIPExpiredDate();
                if (baseDate != null) {
                    if (deltaDate != null) {
                        if (baseDate.after(deltaDate)) {
                            deltaUser.setVipExpireDate(baseDate);
                        }
                    } else {
                        deltaUser.setVipExpireDate(baseDate);
                    }
                } else {
                    if (deltaDate != null) {
                        deltaUser.setVipExpireDate(deltaDate);
                    }
                }
                // Set whenever the remote record is VIP and the local one is not super, even if
                // the dates were already equal.
                modified = true;
            }
        }

        // The rate-us flag is ORed and does not count as a change.
        deltaUser.rateUsFlag = baseUser.rateUsFlag || deltaUser.rateUsFlag;

        // Counts as a change whenever the remote record has the flag, even if the local one
        // already had it.
        if (baseUser.removeADFlag) {
            deltaUser.removeADFlag = true;
            modified = true;
        }

        return modified;
    }

    public void syncPayRecords() {
        List<PayRecord> records = new ArrayList<>();
        Type type = new TypeToken<List<PayRecord>>() {
        }.getType();

        // Any read or parse failure leaves records empty, so no upload happens and the file is
        // left untouched.
        try {
            String s = FileHelper.readFiletoString(PathUtil.USER_INFO_CACHE_PATH
                    + "/.cps", "utf-8");
            if (!TextUtils.isEmpty(s)) {
                List<PayRecord> list = new Gson().fromJson(s, type);
                if (list != null) {
                    records.addAll(list);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        final List<BmobObject> list = new ArrayList<>();
        for (PayRecord record : records) {
            list.add(new BBPayRecord(record));
        }
        // An empty list sends no request and keeps the file as it is.
        if (!list.isEmpty()) {
            new BmobBatch().insertBatch(list).doBatch(new QueryListListener<BatchResult>() {

                @Override
                public void done(List<BatchResult> o, BmobException e) {
                    List<BBPayRecord> successs = new ArrayList<BBPayRecord>();
                    // On a batch-level error no record counts as uploaded, so all of them are
                    // written back below.
                    if (e == null) {
                        // Results line up with list by index. A success or an entry error with
                        // code 401 both count as done.
                        for (int i = 0; i < o.size(); i++) {
                            BatchResult result = o.get(i);
                            if (result.isSuccess()
                                    || (result.getError() != null && result.getError().getErrorCode() == 401)) {
                                successs.add((BBPayRecord) list.get(i));
                            } else {
                                Throwable throwable = result.getError();
                            }
                        }
                    }

                    list.removeAll(successs);

                    List<BBPayRecord> persist = new ArrayList<>();
                    for (BmobObject object : list) {
                        persist.add((BBPayRecord) object);
                    }
                    // With nothing left the file is deleted. Otherwise it is overwritten with only
                    // the records that did not go through.
                    if (persist.isEmpty()) {
                        FileHelper.deleteFileSafely(new File(PathUtil.USER_INFO_CACHE_PATH
                                + "/.cps"));
                    } else {
                        try {
                            FileHelper.writeFromBuffer(PathUtil.USER_INFO_CACHE_PATH + "/.cps",
                                    new Gson().toJson(persist).getBytes("utf-8"));
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * 账户信息同步
     */
    public void sync() {
        BmobQuery<AppUser> userBmobQuery = new BmobQuery<>();
        // Looks up the remote row for the current uid. The remote record is merged into the local
        // one, and the local one is pushed only if it gained something.
        userBmobQuery.addWhereEqualTo("uid", getAppUser().getUid());
        userBmobQuery.findObjects(new FindListener<AppUser>() {
            @Override
            public void done(List<AppUser> list, BmobException e) {
                if (list != null && !list.isEmpty()) {
                    AppUser first = list.get(0);
                    if (first != null) {
                        // Taking the remote objectId before saveUser runs makes it update that row
                        // directly instead of querying again.
                        user.setObjectId(first.getObjectId());
                        boolean modified = mergeUser(first, user);
                        if (modified) {
                            AppSettings.getInstance().setUserCacheState(true);
                            AppSettings.getInstance().saveCacheUser(user);
                            saveUser();
                        }
                        // Paid books are refreshed and listeners notified whenever a remote row is
                        // found, changed or not.
                        ShelfDataSyncService.doUpdatePayedBooks(user.payedBookIds);
                        // 发消息，通知界面更新内容
                        HermesEventBus.getDefault().post(XMessage.obtain(1025));
                        HermesEventBus.getDefault().post(XMessage.obtain(1026));
                    } else {
                        AppSettings.getInstance().setUserCacheState(true);
                        saveUser();
                        AppSettings.getInstance().saveCacheUser(user);
                    }
                } else {
                    // A query error or no remote row both lead to pushing the local user, and
                    // saveUser queries again and creates the row if it is missing.
                    AppSettings.getInstance().setUserCacheState(true);
                    saveUser();
                    AppSettings.getInstance().saveCacheUser(user);
                }
            }
        });
    }

    public static void doSync() {
        if (mInstance != null) {
            mInstance.sync();
        }
    }

    public static void doSyncCachePayRecords() {
        if (mInstance != null) {
            mInstance.syncPayRecords();
        }
    }

    /***
     * 用户主动同步账户
     *
     * @param activityRef ref to UI Context
     */
    public static void doSyncAccountSynclyWithUI(WeakReference<BaseAppCompatActivity> activityRef) {
        if (mInstance != null) {
            mInstance.syncAccountSynclyWithUI(activityRef) ;
        }
    }

    public static void doSetDiamond(int d) {
        if (mInstance != null) {
            mInstance.setDiamond(d);
        }
    }

    public void syncAccountSynclyWithUI(WeakReference<BaseAppCompatActivity> activityRef) {
        // A cleared reference means nothing happens and no loading indicator is shown. After this
        // the activity is held strongly by the callbacks.
        final BaseAppCompatActivity activityRefTmp = activityRef != null ? activityRef.get() : null;
        if (activityRefTmp == null) {
            return;
        }
        activityRefTmp.showLoading(activityRefTmp.getResources().getString(R.string.xw_syncing_account));
        BmobQuery<AppUser> userBmobQuery = new BmobQuery<>();
        userBmobQuery.addWhereEqualTo("uid", getAppUser().getUid());
        userBmobQuery.findObjects(new FindListener<AppUser>() {
            @Override
            public void done(List<AppUser> list, BmobException e) {
                // Same merge path as sync, with a success toast at the end. Toasts and dismissal
                // are posted to the activity's UI thread because the callback need not run on it.
                if (list != null && !list.isEmpty()) {
                    AppUser first = list.get(0);
                    if (first != null) {
                        user.setObjectId(first.getObjectId());
                        boolean modified = mergeUser(first, user);
                        if (modified) {
                            AppSettings.getInstance().setUserCacheState(true);
                            AppSettings.getInstance().saveCacheUser(user);
                            saveUser();
                        }
                        ShelfDataSyncService.doUpdatePayedBooks(user.payedBookIds);
                        // 发消息，通知界面更新内容
                        HermesEventBus.getDefault().post(XMessage.obtain(1025));
                        HermesEventBus.getDefault().post(XMessage.obtain(1026));
                    } else {
                        AppSettings.getInstance().setUserCacheState(true);
                        AppSettings.getInstance().saveCacheUser(user);
                        saveUser();
                    }
                    activityRefTmp.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activityRefTmp.dismissLoading();
                            ToastUtil.showToast(XApp.getInstance().getResources()
                                    .getString(R.string.xw_sync_account_ok));
                        }
                    });
                } else {
                    // No remote row (or a query error): a user without an objectId is saved as a
                    // new row, while a user that already has one is reported as a failed sync.
                    final AppUser authUser = user;
                    if (authUser != null) {
                        if (TextUtils.isEmpty(authUser.getObjectId())) {
                            // Set before the save and cleared only once the save returns an
                            // objectId.
                            AppSettings.getInstance().setUserCacheState(true);
                            authUser.save(new SaveListener<String>() {
                                @Override
                                public void done(String objectId, BmobException e) {
                                    if (!TextUtils.isEmpty(objectId)) {
                                        user = authUser;
                                        authUser.setObjectId(objectId);
                                        AppSettings.getInstance().saveCacheUser(authUser);
                                        AppSettings.getInstance().setUserCacheState(false);
                                        HermesEventBus.getDefault().post(XMessage.obtain(1025));
                                        HermesEventBus.getDefault().post(XMessage.obtain(1026));
                                        activityRefTmp.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                activityRefTmp.dismissLoading();
                                                ToastUtil.showToast(XApp.getInstance().getResources()
                                                        .getString(R.string.xw_sync_account_ok));
                                            }
                                        });
                                    } else {
                                        activityRefTmp.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                activityRefTmp.dismissLoading();
                                                ToastUtil.showToast(XApp.getInstance().getResources()
                                                        .getString(R.string.xw_sync_account_failed));
                                            }
                                        });
                                    }
                                }
                            });
                        } else {
                            activityRefTmp.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    activityRefTmp.dismissLoading();
                                    ToastUtil.showToast(XApp.getInstance().getResources()
                                            .getString(R.string.xw_sync_account_failed));
                                }
                            });
                        }
                    }
                }
            }
        });
    }


    public static void cachePayInfo(BBPayRecord record) {
        if (record == null) {
            return;
        }
        // The new record goes first, followed by whatever the file already held. A file holding
        // [A, B] becomes [new, A, B]. If reading fails, the file is rewritten with only the new
        // record.
        PayRecord mTempRecord = record.payRecord();
        List<PayRecord> mTempList = new ArrayList<>();

        mTempList.add(mTempRecord);
        Type type = new TypeToken<List<PayRecord>>() {
        }.getType();

        try {
            String s = FileHelper.readFiletoString(PathUtil.USER_INFO_CACHE_PATH + "/.cps", "utf-8");
            if (!TextUtils.isEmpty(s)) {
                List<PayRecord> list = new Gson().fromJson(s, type);
                if (list != null) {
                    mTempList.addAll(list);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
        }
        try {
            FileHelper.writeFromBuffer(PathUtil.USER_INFO_CACHE_PATH + "/.cps",
                    new Gson().toJson(mTempList).getBytes("utf-8"));
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    public static void clearPayInfo(BBPayRecord record) {
        if (record == null) {
            return;
        }
        // Removal uses PayRecord equality and drops only the first matching entry. A missing or
        // empty file leads to no write.
        PayRecord mTempRecord = record.payRecord();


        Type type = new TypeToken<List<PayRecord>>() {
        }.getType();

        try {
            String s = FileHelper.readFiletoString(PathUtil.USER_INFO_CACHE_PATH + "/.cps", "utf-8");
            if (!TextUtils.isEmpty(s)) {
                List<PayRecord> list = new Gson().fromJson(s, type);
                if (list != null) {
                    list.remove(mTempRecord);

                }
                try {
                    FileHelper.writeFromBuffer(PathUtil.USER_INFO_CACHE_PATH + "/.cps",
                            new Gson().toJson(list).getBytes("utf-8"));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
        }
    }
}
