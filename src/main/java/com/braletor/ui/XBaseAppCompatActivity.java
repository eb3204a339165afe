/*
 * Base activity that registers itself with the XApp activity stack on create, unregisters on
 * destroy, and configures the Bmob client. It also offers two shared helpers: one reusable loading
 * dialog, and a background HandlerThread that starts on first use. Loading-dialog calls are run on
 * the UI thread as static runnables that hold the activity only weakly, so a queued call does not
 * keep a destroyed activity alive and skips one that is finishing. Background work goes to a
 * Handler on the HandlerThread. Start, stop, post and remove are synchronized on the activity, so
 * the thread and handler fields are always seen as a pair. onDestroy tears all of this down before
 * calling super.
 */
package com.braletor.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import cn.bmob.v3.Bmob;

import com.brimeto.base.activity.IActivity;
import com.brimeto.base.dialog.DialogFactory;
import com.brimeto.base.dialog.LoadingDialog;
import com.brimeto.base.utils.AndroidUtils;
import com.braletor.read.R;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

/**
 * Activity的基类。
 */
public class XBaseAppCompatActivity extends AppCompatActivity implements IActivity {

    protected boolean isActive = false;

    /**
     * 后台线程
     */
    protected HandlerThread backgroundThread;
    /**
     * Created and cleared together with backgroundThread; both are checked before anything is
     * posted.
     */
    protected Handler backgroundHandler;

    /**
     * Fixed when the activity instance is created, so every restart of the background thread in
     * one activity reuses this name.
     */
    String threadName = "t_get_thread" + System.currentTimeMillis();


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on every activity creation, so the Bmob client is set up by the time a subclass's
        // onCreate body runs after super.onCreate.
        Bmob.initialize(this.getApplicationContext(), "YOUR_BMOB_APP_ID");//初始化bmob数据
        Bmob.resetDomain("http://open-vip.bmob.cn/8/");
        XApp.getInstance().pushActivity(this);
    }

    protected void onDestroy() {
        XApp.getInstance().popActivity(this);
        // Exceptions from dialog cleanup are swallowed so that thread shutdown and the
        // input-method cleanup below still run.
        try {
            dismissLoading();
        } catch (Exception e) {
        }
        try {
            DialogFactory.removeDialog(this);
        } catch (Exception e) {
        }
        // Drops queued background runnables and ends the looper before the activity is torn down.
        stopBackgroundThread();
        // Clears input-method references that still point at this activity's views; see the static
        // method at the end of the class.
        fixInputMethodManagerLeak(this);
        super.onDestroy();
    }

    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Hides the dialog whenever the activity leaves the screen; a later showLoading reuses the
        // same dialog instance.
        dismissLoading();
    }

    @Override
    public void onBackPressed() {
        try {
            // Exceptions thrown by the default back handling are printed instead of crashing the
            // activity.
            super.onBackPressed();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void onResume() {
        super.onResume();

    }

    public void finish() {//隐藏软键盘
        // Hides the soft keyboard through the decor view before finishing, while the window still
        // exists.
        AndroidUtils.hideInputMothed(this, this.getWindow().getDecorView());
        super.finish();
    }


    /**
     * Created by DoShowloadDialogRunnable on the UI thread the first time it is needed, then
     * reused for every later show, dismiss and message update; null until the first showLoading
     * runs.
     */
    private LoadingDialog mLoadingDialog;


    @Override
    public final void showLoading() {
        // Every showLoading overload funnels into the four-argument version; the defaults are no
        // message (replaced by the loading string), cancelable, and no listeners.
        showLoading(null);
    }

    @Override
    public final void showLoading(String message) {
        showLoading(message, true);//可取消
    }

    @Override
    public final void showLoading(String message, boolean cancelable) {
        showLoading(message, cancelable, (DialogInterface.OnCancelListener) null);
    }

    @Override
    public final void showLoading(String message, final boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        showLoading(message, cancelable, cancelListener, null);
    }


    @Override
    public final void showLoading(String message, final boolean cancelable, DialogInterface.OnKeyListener keyListener) {

        showLoading(message, cancelable, null, keyListener);
    }

    @Override
    public final void showLoading(String message, final boolean cancelable, DialogInterface.OnCancelListener cancelListener, DialogInterface.OnKeyListener keyListener) {

        // Calls made while finishing are dropped before anything reaches the UI thread.
        if (this.isFinishing()) {
            return;
        }

        // runOnUiThread runs the runnable at once when already on the UI thread and posts it
        // otherwise.
        this.runOnUiThread(new DoShowloadDialogRunnable(this, message, cancelListener, keyListener, cancelable));
    }

    /**
     * Static, so it holds no implicit reference to the activity; the WeakReference lets a queued
     * runnable find the activity gone and do nothing.
     */
    static class DoShowloadDialogRunnable implements Runnable {

        WeakReference<XBaseAppCompatActivity> activityRef;

        String message;

        DialogInterface.OnCancelListener cancelListener;

        DialogInterface.OnKeyListener keyListener;
        boolean cancelable;

        public DoShowloadDialogRunnable(XBaseAppCompatActivity activity, String message, DialogInterface.OnCancelListener cancelListener, DialogInterface.OnKeyListener keyListener, boolean cancelable) {
            this.activityRef = new WeakReference<XBaseAppCompatActivity>(activity);
            this.message = message;
            this.cancelListener = cancelListener;
            this.keyListener = keyListener;
            this.cancelable = cancelable;


        }

        XBaseAppCompatActivity getActivity() {
            return activityRef != null ? activityRef.get() : null;
        }

        public void run() {

            // An empty or null message is replaced by the txt_loading string from the application
            // resources.
            if (TextUtils.isEmpty(message)) {
                message = XApp.getInstance().getResources().getString(R.string.txt_loading);
            }

            XBaseAppCompatActivity activity = getActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            if (activity.mLoadingDialog == null) {
                activity.mLoadingDialog = LoadingDialog.newInstance();
            }

            // Each call overwrites the listeners, cancelable flag and message, so a listener set
            // earlier is dropped when a later call passes null.
            activity.mLoadingDialog.setOnKeyListener(keyListener);
            activity.mLoadingDialog.setOnCancelListener(cancelListener);
            activity.mLoadingDialog.setCancelable(this.cancelable);
            activity.mLoadingDialog.setMessage(message);

            // Finishing is checked again because it can change between posting and running; an
            // already visible dialog just keeps its updated settings.
            if (!activity.mLoadingDialog.isShowing() && !activity.isFinishing()) {
                activity.mLoadingDialog.show(activity);
            }
        }
    }

    @Override
    public final void dismissLoading() {
        // Goes through the UI thread like showLoading, so a dismiss posted from a background
        // thread after a show runs after it.
        this.runOnUiThread(new DoDismissDialogRunnable(this));
    }

    static class DoDismissDialogRunnable implements Runnable {

        WeakReference<XBaseAppCompatActivity> activityRef;

        public DoDismissDialogRunnable(XBaseAppCompatActivity activity) {
            this.activityRef = new WeakReference<XBaseAppCompatActivity>(activity);
        }

        XBaseAppCompatActivity getActivity() {
            return activityRef != null ? activityRef.get() : null;
        }

        public void run() {

            XBaseAppCompatActivity activity = getActivity();
            // A finishing activity is skipped, so once finishing has started the dialog is not
            // dismissed here.
            if (activity == null || activity.isFinishing()) {
                return;
            }

            if (activity.mLoadingDialog != null) {

                try {
                    // Dismisses only a showing dialog; exceptions from dismissal are printed and
                    // ignored.
                    if (activity.isShowingLoading()) {
                        activity.mLoadingDialog.dismiss();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    @Override
    public final boolean isShowingLoading() {
        // False when no dialog has been created yet.
        return mLoadingDialog != null && mLoadingDialog.isShowing() ? true : false;
    }

    @Override
    public final void setLoadingMessage(String message) {
        // Only changes the text of a dialog that already exists; it neither creates nor shows one.
        this.runOnUiThread(new DoSetDialogTipMsgRunnable(this, message));
    }

    static class DoSetDialogTipMsgRunnable implements Runnable {
        String message;
        WeakReference<XBaseAppCompatActivity> activityRef;

        public DoSetDialogTipMsgRunnable(XBaseAppCompatActivity activity, String message) {
            this.activityRef = new WeakReference<XBaseAppCompatActivity>(activity);
            this.message = message;
        }

        XBaseAppCompatActivity getActivity() {
            return activityRef != null ? activityRef.get() : null;
        }

        public void run() {

            XBaseAppCompatActivity activity = getActivity();

            if (activity == null || activity.isFinishing()) {
                return;
            }

            if (activity.mLoadingDialog != null) {
                activity.mLoadingDialog.setMessage(message);
            }
        }
    }

    /**
     * 开启后台线程
     */
    protected synchronized void startBackgroundThread() {
        // A restart first removes every pending message from the old handler and quits the old
        // looper, so work queued for the previous thread never runs.
        if (backgroundThread != null) { //中断子线程执行的操作
            if (backgroundHandler != null) {
                backgroundHandler.removeCallbacksAndMessages(null);
            }
            backgroundHandler = null;
            backgroundThread.quit();
            backgroundThread = null;
        }

        backgroundThread = new HandlerThread(threadName);
        backgroundThread.start();
        // getLooper waits until the new thread has prepared its looper and returns null only if
        // the thread is not alive; in that case no handler is made.
        Looper l = backgroundThread.getLooper();
        if (l != null) {
            backgroundHandler = new Handler(l);
        }
    }

    /**
     * 停止后台线程
     */
    protected synchronized void stopBackgroundThread() {
        //中断子线程执行的操作
        if (backgroundHandler != null) {
            // Pending work is removed first, so quitSafely has nothing queued left to finish and
            // only a runnable already executing completes.
            backgroundHandler.removeCallbacksAndMessages(null);
        }
        // Stop the background thread.
        if (backgroundThread != null) {
            try {
                // quitSafely is available from API 18; older devices use quit.
                if (android.os.Build.VERSION.SDK_INT >= 18) {
                    backgroundThread.quitSafely();
                } else {
                    backgroundThread.quit();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Fields are cleared even if quitting threw, so the next runOnBackgroundThread starts a
        // fresh thread.
        backgroundHandler = null;
        backgroundThread = null;

    }


    /**
     * 删除后台线程队列中的任务
     */
    public final synchronized void removeBackgroundRunnable(final Runnable r) {
        // With no thread running nothing can be queued, so the call does nothing; otherwise only
        // pending posts of this exact Runnable instance are removed, not one already running.
        if (r == null || backgroundThread == null || backgroundHandler == null) {
            return;
        }

        if (backgroundHandler != null) {
            backgroundHandler.removeCallbacks(r);
        }
    }


    /**
     * 在后台线程中执行runnable
     * 用法和runOnUiThread基本一样，
     */
    public final synchronized void runOnBackgroundThread(Runnable runnable) {

        if (this.isFinishing()) {
            return;
        }

        // Starts the thread on first use or after a stop; the post is skipped if no handler could
        // be created.
        if (backgroundThread == null || backgroundHandler == null) {
            startBackgroundThread();
        }
        if (backgroundHandler != null) {
            backgroundHandler.post(runnable);
        }

    }

    /**
     * 修复输入框架的内存泄露问题
     */
    public static void fixInputMethodManagerLeak(Context context) {
        // A null context, or a context that yields no input-method manager, leaves everything
        // untouched.
        if (context == null) {
            return;
        }

        InputMethodManager imm = null;

        try {
            imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (imm == null) {
            return;
        }

        // Checked in this order; a field holding a View is cleared only when that view belongs to
        // the given context.
        String[] arr = new String[]{"mCurRootView", "mServedView", "mNextServedView",};
        Field f = null;
        Object obj_get = null;
        for (int i = 0; i < arr.length; i++) {
            String param = arr[i];
            try {
                f = imm.getClass().getDeclaredField(param);
                if (f.isAccessible() == false) {
                    f.setAccessible(true);
                }
                obj_get = f.get(imm);
                if (obj_get != null && obj_get instanceof View) {
                    View v_get = (View) obj_get;
                    // Example: if mCurRootView holds a view of the destroyed activity, it is set
                    // to null and the loop goes on to mServedView. If it holds a view of another,
                    // still open activity, the loop stops and the remaining fields are left as
                    // they are.
                    if (v_get.getContext() == context) { // 被InputMethodManager持有引用的context是想要目标销毁的
                        f.set(imm, null); // 置空，破坏掉path to gc节点
                    } else {
                        // 不是想要目标销毁的，即为又进了另一层界面了，不要处理，避免影响原逻辑,也就不用继续for循环了
                        break;
                    }
                }
            } catch (Throwable t) {
                // A field missing on this platform version, or one that cannot be read, only skips
                // that field.
                t.printStackTrace();
            }
        }
    }

}
