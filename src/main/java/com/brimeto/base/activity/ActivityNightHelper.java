/*
 * Dims an activity by laying a full-screen colored view over it as a separate application window
 * that takes neither focus nor touches, so input still reaches the activity below. The owning
 * activity drives it: onResume adds or removes the overlay to match the app-wide night flag, and
 * onDestroy removes it and releases its references. A static list holds live helpers in creation
 * order, which lets changePreAlpha fade the overlay of the helper created just before the newest
 * one.
 */
package com.brimeto.base.activity;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.braletor.read.R;
import com.braletor.ui.XApp;

import java.util.ArrayList;
import java.util.List;

public class ActivityNightHelper {
  /**
   * Shared by all helpers; entries are added in the constructor and removed in onDestroy.
   */
  private static List<ActivityNightHelper> sHelpers = new ArrayList<ActivityNightHelper>();

  private boolean mIsAllowNightMode;
  private Activity mActivity;
  private WindowManager mWinMgr;
  private WindowManager.LayoutParams mNightLayoutParams;
  private View mNightView;
  /**
   * True while mNightView is attached to the window manager; it guards every update and removal,
   * which need an attached view.
   */
  private boolean mAddedNight = false;

  public static ActivityNightHelper create(Activity activity, boolean allowNightMode) {
    return new ActivityNightHelper(activity, allowNightMode);
  }

  public static ActivityNightHelper create(Activity activity) {
    return new ActivityNightHelper(activity, true);
  }

  private ActivityNightHelper(Activity activity, boolean allowNightMode) {
    mActivity = activity;
    mIsAllowNightMode = allowNightMode;
    mWinMgr = mActivity.getWindowManager();
    mNightLayoutParams = new WindowManager.LayoutParams(
        WindowManager.LayoutParams.MATCH_PARENT,
        WindowManager.LayoutParams.MATCH_PARENT,
        WindowManager.LayoutParams.TYPE_APPLICATION,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
        PixelFormat.TRANSLUCENT);
    sHelpers.add(this);
  }

  public void onResume() {
    if (!mIsAllowNightMode) {
      return;
    }
    if (mActivity.isFinishing()) {
      return;
    }

    XApp app = XApp.getInstance();
    if (app.isNightMode()) {
      if (!mAddedNight) {
        if (mNightView == null) {
          mNightView = new TextView(mActivity);
          mNightView.setBackgroundColor(mActivity.getResources().getColor(R.color.read_night_mode_color));
        }
        // Reset because toLight may have left an exit animation and zero alpha in the shared
        // params.
        mNightLayoutParams.windowAnimations = 0;
        mNightLayoutParams.alpha = 1;
        mWinMgr.addView(mNightView, mNightLayoutParams);
        mAddedNight = true;
      } else {
        // Already attached: restore full opacity, for example after changePreAlpha faded it.
        changeAlpha(1);
      }
    } else {
      toLight(false);
    }
  }

  /**
   * Acts on the second-to-last list entry, not on this helper: with helpers [A, B, C], a call on
   * any of them fades B, and with fewer than two helpers nothing changes.
   */
  public void changePreAlpha(float alpha) {
    if (sHelpers.size() >= 2) {
      sHelpers.get(sHelpers.size() - 2).changeAlpha(alpha);
    }
  }

  public void finish() {
  }

  public void onPause() {
  }

  public void onDestroy() {
    toLight(false);
    sHelpers.remove(this);
    mActivity = null;
    mWinMgr = null;
    mNightLayoutParams = null;
    mNightView = null;
  }

  /**
   * With anim true the params get the exit animation style and alpha 1 before removal, so the
   * overlay animates out; with false alpha drops to 0 and the overlay vanishes at once.
   */
  public void toLight(boolean anim) {
    if (mAddedNight) {
      mNightLayoutParams.windowAnimations = anim ? R.style.open_light_animation_style : 0;
      mNightLayoutParams.alpha = anim ? 1 : 0;
      mWinMgr.updateViewLayout(mNightView, mNightLayoutParams);
      mWinMgr.removeView(mNightView);
      mAddedNight = false;
    }
  }

  public void changeAlpha(float alpha) {
    if (mAddedNight) {
      mNightLayoutParams.alpha = alpha;
      mWinMgr.updateViewLayout(mNightView, mNightLayoutParams);
    }
  }

  /**
   * Stores size and gravity even while detached, so the next addView in onResume uses them; must
   * not be called after onDestroy has nulled the params.
   */
  public void updateNightView(int newWidth, int newHeight, int gravity) {
    mNightLayoutParams.width = newWidth;
    mNightLayoutParams.height = newHeight;
    mNightLayoutParams.gravity = gravity;
    if (mAddedNight) {
      mWinMgr.updateViewLayout(mNightView, mNightLayoutParams);
    }
  }
}
