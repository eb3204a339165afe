/*
 * Loading-dialog contract the base activities implement: show it with an optional message,
 * cancel-on-touch flag and cancel or key listeners, dismiss it, query it, and change its message.
 */
package com.brimeto.base.activity;

import android.content.DialogInterface;

public interface IActivity {

  void showLoading();

  void showLoading(String msg);

  void showLoading(String msg, boolean cancelOnTouch);

  void showLoading(String msg, boolean cancelOnTouch, DialogInterface.OnCancelListener cl);

  void showLoading(String msg, boolean cancelOnTouch, DialogInterface.OnCancelListener cl,
      DialogInterface.OnKeyListener kl);

  void showLoading(String msg, boolean cancelOnTouch, DialogInterface.OnKeyListener l);

  void dismissLoading();

  boolean isShowingLoading();

  void setLoadingMessage(String msg);

}
