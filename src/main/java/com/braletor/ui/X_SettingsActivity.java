package com.braletor.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;

import com.api.bb.BBTransCode;
import com.api.bb.XWorkFavBook;
import com.api.content.BookContentFetcherCollection;
import com.download.LocalDownloadManagerService;
import com.brimeto.base.activity.BaseAppCompatActivity;
import com.brimeto.base.rank.BaseBook;
import com.brimeto.base.utils.AndroidUtils;
import com.brimeto.base.utils.FileHelper;
import com.brimeto.base.utils.XMessage;
import com.braletor.api.beans.AppUser;
import com.braletor.app.util.AppSettings;
import com.braletor.app.util.ToastUtil;
import com.braletor.content.AccountSyncService;
import com.braletor.content.ShelfDataSyncService;
import com.braletor.read.R;
import com.braletor.read.kikat.StatusBarCompat;

import jack.com.verificationcodeview.view.IdentifyingCodeView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import xiaofei.library.hermeseventbus.HermesEventBus;

public class X_SettingsActivity extends BaseAppCompatActivity {
    /**
     * Kept as a field so changeLanMode can rewrite the label after each toggle.
     */
    private TextView txtLanMode;

    /**
     * NEW_TASK lets callers start this from a non-activity context, such as the application
     * context; CLEAR_TOP closes any activities stacked above an existing instance in the task.
     */
    public static Intent Instance(Context context) {
        Intent intent = new Intent(context, X_SettingsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mx_settings_act);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        StatusBarCompat.compat(this);
        getSupportActionBar().setTitle(R.string.ft_title_left_item_setting);
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The navigation icon finishes the activity instead of navigating to a declared parent.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        txtLanMode = (TextView) findViewById(R.id.txt_lanmode);
        txtLanMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeLanMode();
            }
        });
        findViewById(R.id.txt_clear_book_cache).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doClearCache();
            }
        });

        findViewById(R.id.txt_account_sync).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                syncAccount();
            }
        });
        findViewById(R.id.txt_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoAbout();
            }
        });
        findViewById(R.id.txt_account_trans_from).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTransAccountDialog(true);
            }
        });
        findViewById(R.id.txt_account_trans_to).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTransAccountDialog(false);
            }
        });
        findViewById(R.id.txt_copyright).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoCopyRight();
            }
        });
        final TextView txtAppNotification = (TextView) findViewById(R.id.txt_app_notifaction);
        // The row's selected state mirrors the stored flag, so it shows the saved value when the
        // screen opens.
        txtAppNotification.setSelected(AppSettings.getInstance().isShowAppInNotifaction());
        txtAppNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the stored flag, then reads it back, so the view and the notification
                // follow whatever AppSettings now holds.
                AppSettings.getInstance().setShowAppInNotifaction(!AppSettings.getInstance().isShowAppInNotifaction());
                txtAppNotification.setSelected(AppSettings.getInstance().isShowAppInNotifaction());
                // Adds or removes the app's notification so it matches the new setting.
                if (AppSettings.getInstance().isShowAppInNotifaction()) {
                    AndroidUtils.addNotification(X_SettingsActivity.this);
                } else {
                    AndroidUtils.removeNotifaction(X_SettingsActivity.this);
                }
            }
        });
        // A true flag selects xw_title_lan_mode_si and false selects xw_title_lan_mode_trans;
        // changeLanMode applies the same mapping after flipping the flag.
        boolean isTransLan = AppSettings.getInstance().isTransLanMode();
        txtLanMode.setText(isTransLan ? R.string.xw_title_lan_mode_si : R.string.xw_title_lan_mode_trans);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * A true transfrom sends the typed code to doTransAccountFrom, and false sends it to
     * doTransAccount; the title string changes to match.
     */
    private void showTransAccountDialog(final boolean transfrom) {

        final Dialog dialog = new Dialog(this, R.style.dialog_noboder);
        // The layout is inflated without a parent, so its size comes from the LayoutParams passed
        // to setContentView.
        final View dialogView = LayoutInflater.from(getApplicationContext())
                .inflate(R.layout.xw_account_trans_input_dialog, null);

        dialog.setContentView(dialogView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        ((TextView) dialogView.findViewById(R.id.txt_title)).setText(getResources()
                .getString(transfrom ? R.string.xw_sync_account_from : R.string.xw_sync_account_to));
        dialogView.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed first, but dialogView is still held, so the code view
                // can be read afterwards. Both transfer methods check the code's length
                // themselves.
                dialog.dismiss();
                IdentifyingCodeView idView = (IdentifyingCodeView) dialogView.findViewById(R.id.icv);
                String transCode = idView.getTextContent();
                if (transfrom) {
                    doTransAccountFrom(transCode);
                } else {
                    doTransAccount(transCode);
                }
            }
        });
        dialogView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        final Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setWindowAnimations(R.style.dialog_noboder);
        window.setGravity(Gravity.CENTER);
        // Leaves a 180-pixel margin in total; on a 1080-pixel-wide display the dialog is 900
        // pixels wide.
        lp.width = getWindowManager().getDefaultDisplay().getWidth() - 180;
        window.setAttributes(lp);
        // Skips showing the dialog while the activity is finishing, because its window would have
        // no live activity to attach to.
        if (!isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Toggles the persisted language mode, updates the label with the same mapping used in
     * onCreate, and posts message code 270 on HermesEventBus so other components can react.
     */
    private void changeLanMode() {
        boolean transLan = AppSettings.getInstance().isTransLanMode();
        AppSettings.getInstance().saveTransLanMode(!transLan);
        txtLanMode.setText(!transLan ? R.string.xw_title_lan_mode_si : R.string.xw_title_lan_mode_trans);
        HermesEventBus.getDefault().post(XMessage.obtain(270));
    }


    private void gotoCopyRight() {
        startActivity(X_CopyRightActivity.Instance(getApplicationContext()));
    }

    private void gotoAbout() {
        startActivity(X_AboutActivity.Instance(getApplicationContext()));
    }

    private void syncAccount() {
        // Passes a weak reference so the sync work does not keep this activity alive after it
        // closes.
        AccountSyncService.doSyncAccountSynclyWithUI(new WeakReference<>(this));
    }

    /**
     * Runs on a background thread. For each favourite book it removes the download task and
     * deletes the book's cache directory, then returns to the UI thread to show the result.
     */
    private void doClearCache() {
        showLoading();
        runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Iterates over a copy, so changes to the shelf list during the loop do not
                    // affect the iteration.
                    List<XWorkFavBook> favs = new ArrayList<>(ShelfDataSyncService.getFavBooks());
                    LocalDownloadManagerService downloadService = LocalDownloadManagerService.Instance();
                    for (XWorkFavBook fav : favs) {
                        BaseBook book = BaseBook.createFavBook(fav);
                        String dir = BookContentFetcherCollection.getCacheRootPath(book);
                        // With no download service, only the cache directories are removed.
                        if (downloadService != null) {
                            downloadService.deleteDownloadTask(fav.getBookId());
                        }
                        // Books that have no cache root path are skipped.
                        if (!TextUtils.isEmpty(dir)) {
                            FileHelper.deleteFileDirectory(new File(dir));
                        }
                    }
                } catch (Exception ex) {

                }
                // This runs whether or not the loop finished, so the success toast also appears
                // when an exception stopped the loop partway through.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.showToast(XApp.getInstance().getResources().getString(R.string.xw_title_clear_cache_success));
                        dismissLoading();
                    }
                });
            }
        });
    }

    /**
     * Registers transCode on the backend as this device's transfer code, so another device can
     * claim this account with doTransAccount. Codes that are empty or shorter than six characters
     * are rejected before any network call; for example, "12345" only produces the invalid-code
     * toast.
     */
    private void doTransAccountFrom(final String transCode) {
        if (TextUtils.isEmpty(transCode) || transCode.length() < 6) {
            ToastUtil.showToast(getResources().getString(R.string.xw_tip_trans_code_invalided));
            return;
        }
        showLoading(getResources().getString(R.string.xw_tip_trans_from_start));
        // The record is keyed by the current user's uid, stored in the BID column.
        final String uid = AccountSyncService.getAppUser().getUid();
        BmobQuery<BBTransCode> query = new BmobQuery<BBTransCode>();
        // Looks for a transfer record this uid created earlier, so each uid reuses one record
        // instead of adding another.
        query.addWhereEqualTo("BID", uid);
        query.findObjects(new FindListener<BBTransCode>() {
            @Override
            public void done(List<BBTransCode> list, BmobException e) {
                // Set when no usable record was found. A null list, which the query can return on
                // error, is handled the same as an empty one, so a new record is saved.
                boolean saveNew = false;
                if (list != null && !list.isEmpty()) {
                    // Only the first match is used; any further records with the same BID are left
                    // as they are.
                    BBTransCode aim_trans = list.get(0);
                    if (aim_trans != null) {
                        // The existing record gets the new code and a fresh timestamp and is
                        // written back with update.
                        aim_trans.date = System.currentTimeMillis();
                        aim_trans.transCode = transCode;
                        aim_trans.BID = uid;
                        aim_trans.update(new UpdateListener() {
                            @Override
                            public void done(BmobException e) {
                                // Backend callbacks may arrive off the UI thread, so the loading
                                // view and toast are handled through runOnUiThread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dismissLoading();
                                        if (e != null) {
                                            ToastUtil.showToast(getResources().getString(R.string.xw_tip_oper_error));
                                        } else {
                                            ToastUtil.showToast(getResources().getString(R.string.xw_tip_trans_from_success));
                                        }

                                    }
                                });
                            }
                        });
                    } else {
                        saveNew = true;
                    }
                } else {
                    saveNew = true;
                }
                if (saveNew) {
                    // Builds a fresh record from the code alone; what newTransCode fills in apart
                    // from the code is decided in BBTransCode.
                    BBTransCode aimTrans = BBTransCode.newTransCode(transCode);
                    aimTrans.save(new SaveListener<String>() {
                        @Override
                        public void done(String s, BmobException e) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dismissLoading();
                                    if (e != null) {
                                        ToastUtil.showToast(getResources().getString(R.string.xw_tip_oper_error));
                                    } else {
                                        ToastUtil.showToast(getResources().getString(R.string.xw_tip_trans_from_success));
                                    }

                                }
                            });
                        }
                    });
                }
            }
        });
    }


    /**
     * 迁移帐号
     *
     * @param transCode
     */
    private void doTransAccount(final String transCode) {
        // Claims an account by transfer code. It finds the record holding the code, deletes it,
        // loads the AppUser whose uid is the record's BID, merges that user into the current one,
        // then saves the current user locally and on the backend. Codes that are empty or shorter
        // than six characters are rejected here, as in doTransAccountFrom.
        if (TextUtils.isEmpty(transCode) || transCode.length() < 6) {
            ToastUtil.showToast(getResources().getString(R.string.xw_tip_trans_code_invalided));
            return;
        }
        showLoading(getResources().getString(R.string.xw_tip_trans_account));
        // The current uid is captured now; after a successful transfer it is given to the source
        // account.
        final String uid = AccountSyncService.getAppUser().getUid();
        BmobQuery<BBTransCode> query = new BmobQuery<BBTransCode>();
        // Matches on the code itself; when several records share a code, only the first returned
        // is used.
        query.addWhereEqualTo("transCode", transCode);
        query.findObjects(new FindListener<BBTransCode>() {
            @Override
            public void done(List<BBTransCode> list, BmobException e) {
                if (list != null && !list.isEmpty()) {
                    final BBTransCode aim_trans = list.get(0);
                    if (aim_trans != null) {
                        // The source uid is read before deletion. The delete is sent without
                        // waiting for its result, so the code is used up even if the later steps
                        // fail.
                        final String s = aim_trans.BID;
                        //删除转移帐号码
                        aim_trans.delete(aim_trans.getObjectId(), new UpdateListener() {
                            @Override
                            public void done(BmobException e) {
                            }
                        });
                        //查询对应的数据
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The user lookup is started from the UI thread; its own callback
                                // posts back to the UI thread again before updating views.
                                BmobQuery<AppUser> query = new BmobQuery<AppUser>();
                                query.addWhereEqualTo("uid", s);
                                query.findObjects(new FindListener<AppUser>() {
                                    @Override
                                    public void done(List<AppUser> list, BmobException e) {
                                        // No account with the recorded uid, or a failed query,
                                        // ends the flow with the generic error toast.
                                        if (list == null || list.isEmpty()) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    dismissLoading();
                                                    ToastUtil.showToast(getResources().getString(R.string.xw_tip_oper_error));
                                                }
                                            });
                                        } else {
                                            AppUser tarUser = list.get(0);
                                            final AppUser user = AccountSyncService.getAppUser();
                                            if (tarUser != null) {
                                                // If the code resolves to the current user, it was
                                                // entered on the device that created it. The flow
                                                // stops with a tip and message 1025, and nothing is
                                                // merged.
                                                if (tarUser.equals(user)) {
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            dismissLoading();
                                                            ToastUtil.showToast(getResources().getString(R.string.xw_tip_same_deivce_trans_tip));
                                                            HermesEventBus.getDefault().post(XMessage.obtain(1025));
                                                        }
                                                    });
                                                    return;
                                                }
                                                //执行迁移操作，
                                                AccountSyncService.mergeUser(tarUser, user);
                                                //更新本地属性
                                                AppSettings.getInstance().saveCacheUser(user);

                                                //更新远程数据
                                                final AppUser updateUser = user;
                                                // An empty object id means the current user has
                                                // never been saved on the backend, so the else
                                                // branch creates it with save instead of updating
                                                // it.
                                                if (!TextUtils.isEmpty(user.getObjectId())) {
                                                    updateUser.update(new UpdateListener() {
                                                        @Override
                                                        public void done(BmobException e) {
                                                            // The source account is changed only after the
                                                            // current user's update succeeds, so a failed update
                                                            // leaves the source untouched.
                                                            if (e == null) {
                                                                runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        dismissLoading();
                                                                        ToastUtil.showToast(getResources().getString(R.string.xw_trans_success));
                                                                        HermesEventBus.getDefault().post(XMessage.obtain(1025));
                                                                    }
                                                                });
                                                                //更新目标
                                                                tarUser.setUid(uid);
                                                                // Along with the uid reassignment just above, the
                                                                // source account's diamonds, VIP flag and expiry
                                                                // date are cleared. The result of this last update
                                                                // is not checked.
                                                                tarUser.setDiamonds(0);
                                                                tarUser.setVIP(false);
                                                                tarUser.setVipExpireDate("");
                                                                tarUser.update(new UpdateListener() {
                                                                    @Override
                                                                    public void done(BmobException e) {

                                                                    }
                                                                });

                                                            } else {
                                                                runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        dismissLoading();
                                                                        ToastUtil.showToast(getResources().getString(R.string.xw_tip_oper_error));
                                                                        HermesEventBus.getDefault().post(XMessage.obtain(1025));
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    });
                                                    // Posted as soon as the update is started, without
                                                    // waiting for its callback, so listeners get message
                                                    // 1025 now and again when the callback finishes.
                                                    HermesEventBus.getDefault().post(XMessage.obtain(1025));
                                                } else {
                                                    final AppUser newUser = user;
                                                    // First-time save of the merged user. On success,
                                                    // the backend's new object id is stored on the user
                                                    // and the cache is written again.
                                                    newUser.save(new SaveListener<String>() {
                                                        @Override
                                                        public void done(String s, BmobException e) {
                                                            // An empty returned id is treated as failure. In
                                                            // this branch the source account is not modified in
                                                            // either case.
                                                            if (!TextUtils.isEmpty(s)) {
                                                                newUser.setObjectId(s);
                                                                AppSettings.getInstance().saveCacheUser(newUser);
                                                                runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        dismissLoading();
                                                                        ToastUtil.showToast(getResources().getString(R.string.xw_trans_success));
                                                                        HermesEventBus.getDefault().post(XMessage.obtain(1025));
                                                                    }
                                                                });
                                                            } else {
                                                                runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        dismissLoading();
                                                                        ToastUtil.showToast(getResources().getString(R.string.xw_tip_oper_error));
                                                                        HermesEventBus.getDefault().post(XMessage.obtain(1025));
                                                                    }
                                                                });
                                                            }

                                                        }
                                                    });
                                                }
                                            } else {
                                                // The query returned a list whose first element is
                                                // null, so the flow ends with the generic error
                                                // toast.
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        dismissLoading();
                                                        ToastUtil.showToast(getResources().getString(R.string.xw_tip_oper_error));
                                                    }
                                                });
                                            }
                                        }


                                    }
                                });
                            }
                        });


                    } else {
                        // The matching record was null, which is reported the same way as a code
                        // with no match.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissLoading();
                                ToastUtil.showToast(getResources().getString(R.string.xw_trans_code_not_exist));
                            }
                        });
                    }
                } else {
                    // No record matched the code, or the query failed and returned no list.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissLoading();
                            ToastUtil.showToast(getResources().getString(R.string.xw_trans_code_not_exist));
                        }
                    });
                }

            }
        });

    }
}
