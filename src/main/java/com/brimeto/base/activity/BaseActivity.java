/*
 * Base activity that, on creation, initializes the backend and analytics clients, registers itself
 * with the app-wide activity stack and attaches a night-mode overlay helper, then forwards resume,
 * pause, finish and destroy to that helper. It also offers one reusable loading dialog: every
 * showLoading overload fills in defaults and ends in the four-argument form, which builds or
 * updates the dialog on the UI thread, and onStop and onDestroy dismiss it.
 */
package com.brimeto.base.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import cn.bmob.v3.Bmob;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.brimeto.base.dialog.DialogFactory;
import com.brimeto.base.dialog.LoadingDialog;
import com.brimeto.base.utils.AndroidUtils;
import com.braletor.read.R;
import com.braletor.ui.XApp;

public class BaseActivity extends Activity implements IActivity {
  private LoadingDialog mLoadingDialog;
  protected ActivityNightHelper nightHelper;
  private FirebaseAnalytics firebaseAnalytics = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bmob.initialize(getApplicationContext(), "YOUR_BMOB_APP_ID");

    Bmob.resetDomain("http://open-vip.bmob.cn/8/");
    // Obtain the FirebaseAnalytics instance.
    firebaseAnalytics = FirebaseAnalytics.getInstance(this);
    XApp.getInstance().pushActivity(this);
    // isNightModeAllowed is read only once, here; if a subclass's answer changes later, the helper
    // keeps the first value.
    nightHelper = ActivityNightHelper.create(this, isNightModeAllowed());
  }

  @Override
  public void setContentView(int i) {
    super.setContentView(i);
  }

  @Override
  protected void onDestroy() {
    // Teardown runs before super.onDestroy: the helper removes its overlay window while the window
    // manager is still usable, then the loading dialog and factory dialogs are dismissed and
    // released.
    XApp.getInstance().popActivity(this);
    if (nightHelper != null) {
      nightHelper.onDestroy();
      nightHelper = null;
    }
    dismissLoading();
    DialogFactory.removeDialog(this);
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
    // Dismissed whenever the activity stops being visible; a later showLoading reuses the same
    // dialog.
    dismissLoading();
  }

  @Override
  public void onBackPressed() {
    try {
      // Any exception from the default back handling is printed and swallowed instead of crashing.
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
    // Hides the soft keyboard through the decor view before the activity finishes.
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
    // The cast picks the OnCancelListener overload; a bare null would match both three-argument
    // versions and not compile.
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
    // Checked again inside the runnable, since the activity may start finishing between posting
    // and running.
    if (isFinishing()) {
      return;
    }
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        String readmsg = msg;
        // A null or empty message falls back to the loading text resource.
        if (TextUtils.isEmpty(msg)) {
          readmsg = getResources().getString(R.string.txt_loading);
        }
        if (mLoadingDialog == null) {
          mLoadingDialog = LoadingDialog.newInstance();
        }
        // Listeners and the cancelable flag are replaced on every call, so passing null clears a
        // listener set by an earlier call.
        mLoadingDialog.setOnKeyListener(kl);
        mLoadingDialog.setOnCancelListener(cl);
        mLoadingDialog.setCancelable(cancelOnTouch);
        mLoadingDialog.setMessage(readmsg);
        if (!mLoadingDialog.isShowing() && !isFinishing())
          mLoadingDialog.show(BaseActivity.this);
      }
    });
  }

  @Override
  public final void dismissLoading() {
    // runOnUiThread runs at once when already on the UI thread and otherwise posts; dismiss
    // failures are printed and ignored.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        try {
          if (isShowingLoading()) {
            mLoadingDialog.dismiss();
          }
        } catch (Exception e) {
          e.printStackTrace();
        }

      }
    });
  }

  @Override
  public final boolean isShowingLoading() {
    return mLoadingDialog != null && mLoadingDialog.isShowing();
  }

  @Override
  public final void setLoadingMessage(final String msg) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Does nothing if the dialog was never created, so the message is lost until the next
        // showLoading sets one.
        if (mLoadingDialog != null) {
          mLoadingDialog.setMessage(msg);
        }
      }
    });
  }

  /**
   * 子类可重写，返回 false 则不启用夜间模式遮罩。
   */
  protected boolean isNightModeAllowed() {
    return true;
  }
}
