/*
 * A loading popup hosted as a DialogFragment. It shows a tip message, cannot be dismissed by an
 * outside touch, and in night mode shows a mask sized to the main content. Callers configure it
 * with setMessage, setOnKeyListener and setOnCancelListener, then call show(activity). mIsShowing
 * is raised in show and lowered in onDismiss, in onCancel or when show fails, so calls made while
 * it is raised are ignored. The key listener must be set before the dialog is created. The message
 * can be set at any time.
 */
package com.brimeto.base.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.braletor.read.R;
import com.braletor.ui.XApp;

public class LoadingDialog extends DialogFragment {

    /**
     * Fragment tag that show uses to find and remove an earlier instance in the same
     * FragmentManager before adding this one.
     */
    private String                  TAG             = LoadingDialog.class.getSimpleName();
    private String                  mMsg;
    private DialogInterface.OnKeyListener    mOnKeyListener;
    private DialogInterface.OnCancelListener mOnCancelListener;
    private TextView                mTxtTipView;
    /**
     * Tracks what show and the dismiss/cancel callbacks did, not the live window state; isShowing
     * reports this flag.
     */
    private boolean                 mIsShowing      = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle only takes effect before onCreateDialog runs, so it is called here in onCreate.
        setStyle(STYLE_NORMAL, R.style.dialog_noboder);
    }

    public static LoadingDialog newInstance() {
        return new LoadingDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog          = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(false);
        // The listener is read once here, so a listener set after the dialog exists never reaches
        // it.
        dialog.setOnKeyListener(mOnKeyListener);
        dialog.requestWindowFeature(STYLE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(XApp.getInstance().getResources().getDrawable(R.drawable.mx_common_toast_bg));
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view  = inflater.inflate(R.layout.common_loading_layout, container, false);
        mTxtTipView = (TextView) view.findViewById(R.id.txt_tip);
        // Picks one of two fixed text colors depending on night mode.
        mTxtTipView.setTextColor(XApp.getInstance().isNightMode()?0xFF2E2E2E : 0xFFEEEEEE);
        View mask = view.findViewById(R.id.v_loading_mask);
        View main = view.findViewById(R.id.v_loading_main);
        if (XApp.getInstance().isNightMode()) {
            // measure(0, 0) passes UNSPECIFIED specs, so main reports its natural size, which the
            // mask then copies to cover it exactly. The mask's parent must be a FrameLayout, or
            // the cast below throws.
            main.measure(0, 0);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mask.getLayoutParams();
            if (layoutParams == null) {
                // Fallback only supplies the params type; width and height are overwritten on the
                // next lines.
                layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            layoutParams.width  = main.getMeasuredWidth();
            layoutParams.height = main.getMeasuredHeight();
            mask.setLayoutParams(layoutParams);
            mask.setVisibility(View.VISIBLE);
        } else {
            mask.setVisibility(View.GONE);
        }
        // Applies a message set before the view existed; with none set, the layout's own text
        // stays.
        if (!TextUtils.isEmpty(mMsg)) mTxtTipView.setText(mMsg);
        return view;
    }
    
    /**
     * A null or empty message is replaced by the txt_loading string. The TextView is updated only
     * once onCreateView has inflated it; otherwise onCreateView picks up mMsg later.
     */
    public void setMessage(String msg){
        mMsg = msg;
        if(TextUtils.isEmpty(mMsg)){
            mMsg = XApp.getInstance().getResources().getString(R.string.txt_loading);
        }
        if(mTxtTipView != null){
            mTxtTipView.setText(mMsg);
        }
    }


    @Override
    public void dismiss() {
        // Above SDK 11 it dismisses allowing state loss, so dismissing after the activity saved
        // its state does not throw. SDK 11 and below use the plain dismiss, with any exception
        // printed and swallowed.
        if (Build.VERSION.SDK_INT > 11) {
            dismissAllowingStateLoss();
        } else {
            try {
                super.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void show(final Activity activity) {
        // Skips when already flagged as showing or when the activity is null or finishing.
        if (!isShowing() && (activity != null) && !activity.isFinishing()) {
            try {
                // The flag is raised before the transactions so a repeated call skips even while
                // the commit is still pending.
                mIsShowing = true;
                FragmentManager fm = activity.getFragmentManager();
                // Removes a fragment left under the same tag, so only one loading dialog stays
                // attached.
                Fragment preFragment = fm.findFragmentByTag(TAG);
                if(preFragment!=null){
                    fm.beginTransaction().remove(preFragment).commit();
                }
                super.show(fm, TAG);
            } catch (Exception e) {
                e.printStackTrace();
                // Lowers the flag again so a later show can retry.
                mIsShowing = false;
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        mIsShowing = false;
        super.onDismiss(dialog);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        mIsShowing = false;
        super.onCancel(dialog);
        // The caller's cancel listener runs after the flag is cleared and the base class has
        // handled the cancel.
        if (null != mOnCancelListener) mOnCancelListener.onCancel(dialog);
    }
     
    public void setOnKeyListener(DialogInterface.OnKeyListener listener) {
        mOnKeyListener = listener;
    }
      

    public boolean isShowing() {
        return mIsShowing;
    }

 

    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        mOnCancelListener = listener;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the caller's listeners and the message when the fragment is destroyed.
        mOnCancelListener = null;
        mOnKeyListener    = null;
        mMsg              = null;
    }
  
}
