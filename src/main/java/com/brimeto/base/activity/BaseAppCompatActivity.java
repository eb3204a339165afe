/*
 * AppCompat counterpart of the plain base activity: it registers with the app activity stack,
 * drives a night-mode overlay helper through the lifecycle and shows one reusable loading dialog.
 * Dialog work goes to the UI thread through static runnables that reach the activity only by weak
 * reference. It also owns an optional single background thread with a handler, started lazily by
 * runOnBackgroundThread and torn down in onDestroy. On destroy it also clears InputMethodManager
 * fields that still point at views of this activity.
 */
package com.brimeto.base.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.brimeto.base.dialog.DialogFactory;
import com.brimeto.base.dialog.LoadingDialog;
import com.brimeto.base.utils.AndroidUtils;
import com.braletor.read.R;
import com.braletor.ui.XApp;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

public class BaseAppCompatActivity extends AppCompatActivity implements IActivity {
  private LoadingDialog mLoadingDialog;
  protected ActivityNightHelper nightHelper;

  protected HandlerThread backgroundThread;
  protected Handler backgroundHandler;

  protected boolean backgroundDisabled = false;
  /**
   * Fixed when the instance is constructed, so every restart of the background thread reuses the
   * same name.
   */
  String threadName = "t_get_thread" + System.currentTimeMillis();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    XApp.getInstance().pushActivity(this);
    nightHelper = ActivityNightHelper.create(this, isNightModeAllowed());
  }

  @Override
  protected void onDestroy() {
    XApp.getInstance().popActivity(this);
    if (nightHelper != null) {
      nightHelper.onDestroy();
      nightHelper = null;
    }
    // Listeners are cleared before dismissing, so the reused dialog no longer holds the callers'
    // listeners.
    if (mLoadingDialog != null) {
      mLoadingDialog.setOnCancelListener(null);
      mLoadingDialog.setOnKeyListener(null);
    }
    dismissLoading();
    DialogFactory.removeDialog(this);
    // Removes queued background tasks and quits the thread before the activity goes away.
    stopBackgroundThread();
    // Clears input method references to this activity's views before the platform tears the
    // activity down.
    fixInputMethodManagerLeak(this);
    super.onDestroy();
  }

  @Override
  public void onPause() {
    super.onPause();
    if (nightHelper != null) {
      nightHelper.onPause();
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    dismissLoading();
  }

  @Override
  public void onBackPressed() {
    try {
      super.onBackPressed();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    if (nightHelper != null) {
      nightHelper.onResume();
    }
  }

  @Override
  public void finish() {
    AndroidUtils.hideInputMothed(this, getWindow().getDecorView());
    if (nightHelper != null) {
      nightHelper.finish();
    }
    super.finish();
  }

  @Override
  public final void showLoading() {
    showLoading(null);
  }

  @Override
  public final void showLoading(String msg) {
    showLoading(msg, true);
  }

  @Override
  public final void showLoading(String msg, boolean cancelOnTouch) {
    showLoading(msg, cancelOnTouch, (DialogInterface.OnCancelListener) null);
  }

  @Override
  public final void showLoading(String msg, boolean cancelOnTouch,
                                DialogInterface.OnCancelListener l) {
    showLoading(msg, cancelOnTouch, l, null);
  }

  @Override
  public final void showLoading(String msg, boolean cancelOnTouch,
                                DialogInterface.OnKeyListener l) {
    showLoading(msg, cancelOnTouch, null, l);
  }

  @Override
  public final void showLoading(final String msg, final boolean cancelOnTouch,
                                final DialogInterface.OnCancelListener cl,
                                final DialogInterface.OnKeyListener kl) {
    if (isFinishing()) {
      return;
    }
    // Only a weak reference goes into the queue, so a pending post does not keep the activity
    // reachable.
    runOnUiThread(new DoShowloadDialogRunnable(this, msg, cl, kl, cancelOnTouch));
  }

  @Override
  public final void dismissLoading() {
    runOnUiThread(new DoDismissDialogRunnable(this));
  }

  @Override
  public final boolean isShowingLoading() {
    return mLoadingDialog != null && mLoadingDialog.isShowing();
  }

  @Override
  public final void setLoadingMessage(final String msg) {
    runOnUiThread(new DoSetDialogTipMsgRunnable(this, msg));
  }

  /**
   * The old handler's pending tasks are removed and its thread quit before a fresh thread replaces
   * it. getLooper waits until the new thread has its looper and returns null only if the thread is
   * not alive, in which case backgroundHandler stays null and later posts are skipped.
   */
  protected synchronized void restartBackgroundThread() {
    if (backgroundThread != null) {
      if (backgroundHandler != null) {
        backgroundHandler.removeCallbacksAndMessages(null);
      }
      backgroundHandler = null;
      backgroundThread.quit();
      backgroundThread = null;
    }
    backgroundThread = new HandlerThread(threadName, 1);
    backgroundThread.start();
    Looper looper = backgroundThread.getLooper();
    if (looper != null) {
      backgroundHandler = new Handler(looper);
    }
  }

  /**
   * Also works when no thread was started; both fields end null, so the next runOnBackgroundThread
   * starts a new thread.
   */
  protected synchronized void stopBackgroundThread() {
    if (backgroundHandler != null) {
      backgroundHandler.removeCallbacksAndMessages(null);
    }
    if (backgroundThread != null) {
      backgroundThread.quit();
    }
    backgroundHandler = null;
    backgroundThread = null;
  }

  /**
   * 切换日间/夜间模式
   */
  public void changeNightStyle() {
    // Reuses onResume's logic, which adds or removes the overlay to match the current app-wide
    // night flag.
    if (nightHelper != null) {
      nightHelper.onResume();
    }
  }

  /**
   * Removes only posts still queued; a task already running finishes.
   */
  public final synchronized void removeBackgroundRunnable(Runnable r) {
    if (r == null || backgroundThread == null || backgroundHandler == null) {
      return;
    }
    if (backgroundHandler != null) {
      backgroundHandler.removeCallbacks(r);
    }
  }

  /**
   * Starts the thread on first use. Tasks run one at a time on that single thread in posting
   * order, and nothing is queued once the activity is finishing.
   */
  public final synchronized void runOnBackgroundThread(final Runnable r) {
    if (isFinishing()) {
      return;
    }
    if (backgroundThread == null || backgroundHandler == null) {
      restartBackgroundThread();
    }

    if (backgroundHandler != null) {
      backgroundHandler.post(r);
    }
  }

  /**
   * Walks three private InputMethodManager fields by reflection, in the listed order. A field
   * holding a View whose context is d is set to null, a field holding another context's View stops
   * the loop, and null or non-View values are skipped. Reflection failures, such as a field absent
   * on the running platform, are printed and the next field is tried.
   */
  public static void fixInputMethodManagerLeak(Context d) {
    if (d == null) {
      return;
    }
    // 对 window.DecorView 持有的 Context 进行释放
    InputMethodManager imm = (InputMethodManager) d.getSystemService(Context.INPUT_METHOD_SERVICE);
    if (imm == null) {
      return;
    }
    String[] arr = new String[]{"mCurRootView", "mServedView", "mNextServedView"};
    Field f = null;
    Object obj_get = null;
    for (String param : arr) {
      try {
        f = imm.getClass().getDeclaredField(param);
        if (!f.isAccessible()) {
          f.setAccessible(true);
        }
        obj_get = f.get(imm);
        if (obj_get != null && obj_get instanceof View) {
          View v_get = (View) obj_get;
          if (v_get.getContext() == d) { // 被InputMethodManager持有引用的context是想要目标销毁的
            f.set(imm, null); // 清空私有属性
          } else {
            break; // 不是想要目标销毁的，即为又进了另一层界面了，不要处理，避免影响原逻辑,也就不用继续for循环了
          }
        }
      } catch (Throwable t) {
        t.printStackTrace();
      }
    }
  }

  /**
   * 子类可重写，判断是否允许夜间模式
   */
  protected boolean isNightModeAllowed() {
    return true;
  }

  /**
   * Static, so it holds no implicit reference to the activity; as a nested class it may still read
   * the private mLoadingDialog.
   */
  static class DoSetDialogTipMsgRunnable implements Runnable {
    WeakReference<BaseAppCompatActivity> activityRef;
    String message;

    public DoSetDialogTipMsgRunnable(BaseAppCompatActivity activity, String msg) {
      activityRef = new WeakReference<BaseAppCompatActivity>(activity);
      message = msg;
    }

    BaseAppCompatActivity getActivity() {
      return activityRef != null ? activityRef.get() : null;
    }

    @Override
    public void run() {
      BaseAppCompatActivity activity = getActivity();
      if (activity == null || activity.isFinishing()) {
        return;
      }
      if (activity.mLoadingDialog != null) {
        activity.mLoadingDialog.setMessage(message);
      }
    }
  }

  static class DoDismissDialogRunnable implements Runnable {
    WeakReference<BaseAppCompatActivity> activityRef;

    public DoDismissDialogRunnable(BaseAppCompatActivity activity) {
      activityRef = new WeakReference<BaseAppCompatActivity>(activity);
    }

    BaseAppCompatActivity getActivity() {
      return activityRef != null ? activityRef.get() : null;
    }

    @Override
    public void run() {
      BaseAppCompatActivity activity = getActivity();
      // Returns when the activity was collected or is finishing; otherwise dismisses only a
      // showing dialog and prints any failure.
      if (activity == null || activity.isFinishing()) {
        return;
      }
      if (activity.mLoadingDialog != null) {
        try {
          if (activity.isShowingLoading()) {
            activity.mLoadingDialog.dismiss();
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }

  static class DoShowloadDialogRunnable implements Runnable {
    WeakReference<BaseAppCompatActivity> activityRef;
    String message;
    DialogInterface.OnCancelListener cancelListener;
    DialogInterface.OnKeyListener keyListener;
    boolean cancelable;

    public DoShowloadDialogRunnable(BaseAppCompatActivity activity,
                                    String msg, DialogInterface.OnCancelListener cl,
                                    DialogInterface.OnKeyListener kl, boolean cancelOnTouch) {
      activityRef = new WeakReference<BaseAppCompatActivity>(activity);
      message = msg;
      cancelListener = cl;
      keyListener = kl;
      cancelable = cancelOnTouch;
    }

    BaseAppCompatActivity getActivity() {
      return activityRef != null ? activityRef.get() : null;
    }

    @Override
    public void run() {
      // The default text comes from the application's resources, so it resolves even if the
      // activity is gone; the message field itself is overwritten.
      if (TextUtils.isEmpty(message)) {
        message = XApp.getInstance().getResources().getString(R.string.txt_loading);
      }
      BaseAppCompatActivity activity = getActivity();
      if (activity == null || activity.isFinishing()) {
        return;
      }
      // One dialog per activity, created lazily and reused; listeners and the cancelable flag are
      // reset each time, so null clears earlier ones.
      if (activity.mLoadingDialog == null) {
        activity.mLoadingDialog = LoadingDialog.newInstance();
      }
      activity.mLoadingDialog.setOnKeyListener(keyListener);
      activity.mLoadingDialog.setOnCancelListener(cancelListener);
      activity.mLoadingDialog.setCancelable(cancelable);
      activity.mLoadingDialog.setMessage(message);
      if (!activity.mLoadingDialog.isShowing()) {
        activity.mLoadingDialog.show(activity);
      }
    }
  }

}
