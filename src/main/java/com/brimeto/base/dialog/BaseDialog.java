/*
 * Base for dialog fragments that sit at the bottom of the screen and span its full width.
 * Subclasses supply a layout id and an initViews step. onCreateView inflates that layout into a
 * FrameLayout root it keeps, passes initViews either the restored state or the Bundle from
 * setParams, and in night mode lays a tinted mask over the content. A global layout listener keeps
 * the mask sized to the root, and onDestroyView detaches the listener and empties the root. The
 * show overloads tag the fragment by class name, replace any fragment under that tag, and use
 * mIsShowing to ignore repeat calls.
 */
package com.brimeto.base.dialog;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.FrameLayout;

import com.braletor.read.R;
import com.braletor.ui.XApp;

public abstract class BaseDialog extends DialogFragment {

    /**
     * Created once and reused across view recreations; it is nulled only in onDestroy.
     */
    private FrameLayout mRootLayout;
    private DialogInterface.OnDismissListener mDismissListener;
    /**
     * A value of 0 or less, the default, keeps the window's own height in onStart.
     */
    private int mHeight;
    /**
     * Last root size the layout listener applied to the mask; both start at 0, so the first real
     * layout always updates the mask.
     */
    private int mLastHeight;
    private int mLastWidth;
    private View mMaskView;
    private FrameLayout.LayoutParams mMaskLp;
    /**
     * True only while mMaskView is a child of mRootLayout; onDestroyView resets it because
     * removeAllViews drops the mask too.
     */
    private boolean mAddedMask = false;
    private boolean mIsShowing = false;

    /**
     * dialog参数
     */
    Bundle params;

    protected BaseDialog() {}

    /**
     * 设置参数
     */
    public void setParams(Bundle params) {
        this.params = params;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies the dialog_noboder theme; setStyle has an effect only when called before the
        // dialog is created, as it is here in onCreate.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.dialog_noboder);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = super.onCreateDialog(savedInstanceState);
        // Outside touches and the back key cancel the dialog; onCancel then clears mIsShowing.
        d.setCanceledOnTouchOutside(true);
        d.setCancelable(true);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return d;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null) {
            Window window = getDialog().getWindow();
            // For example, setHeight(600) gives a 600 px tall window, while 0 keeps whatever
            // height the window attributes already hold.
            int h = mHeight > 0 ? mHeight : window.getAttributes().height;
            window.setLayout(XApp.getInstance().getScreenWidth(), h);
            // Colour 0 is fully transparent, so only the inflated layout's own background is
            // visible.
            ColorDrawable colorDrawable = new ColorDrawable(0);
            window.setBackgroundDrawable(colorDrawable);
            window.setWindowAnimations(R.style.ft_base_dialog_style);
            // Pins the window to the bottom edge, centred; the enter and exit animations come from
            // the style set just above.
            window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        // The root survives onDestroyView, so a recreated view inflates into the same, by then
        // emptied, FrameLayout.
        if (mRootLayout == null) {
            mRootLayout = new FrameLayout(getActivity());
        }
        // Attaches to the root directly; the root has no old children because onDestroyView
        // removed them all.
        inflater.inflate(getLayoutId(), mRootLayout, true);
        // Restored state wins over params; on a first show savedInstanceState is null, so
        // subclasses read the Bundle given to setParams.
        initViews(savedInstanceState == null ? params : savedInstanceState);
        try {
            // Registered on every onCreateView and unregistered in onDestroyView, so only one
            // registration is active per view lifetime.
            mRootLayout.getViewTreeObserver().addOnGlobalLayoutListener(rootLayoutListener);
            if (XApp.getInstance().isNightMode()) {
                if (!mAddedMask) {
                    if (mMaskView == null) {
                        mMaskView = new View(getActivity());
                        mMaskView.setBackgroundColor(XApp.getInstance().getResources().getColor(R.color.read_night_mode_color));
                        // The new root has usually not been laid out yet, so these sizes can be 0;
                        // rootLayoutListener resizes the mask once real sizes exist.
                        mMaskLp = new FrameLayout.LayoutParams(
                                mRootLayout.getWidth(), mRootLayout.getHeight());
                    }
                    // Added after the inflated content, so the mask draws on top of it.
                    mRootLayout.addView(mMaskView, mMaskLp);
                    mAddedMask = true;
                }
            } else {
                // Switching back to day mode removes a mask that was added earlier.
                if (mAddedMask) {
                    mRootLayout.removeView(mMaskView);
                    mAddedMask = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mRootLayout;
    }

    /**
     * 初始化控件
     */
    protected abstract void initViews(Bundle savedInstanceState);

    /**
     * Does nothing without a mask; otherwise it copies the root size into the mask's params only
     * when the size changed.
     */
    private ViewTreeObserver.OnGlobalLayoutListener rootLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (mAddedMask) {
                int height = mRootLayout.getHeight();
                int width = mRootLayout.getWidth();
                // For example, after a first layout of 1080 x 600 against the stored 0 x 0, the
                // mask becomes 1080 x 600; a later pass at the same size is skipped.
                if (!(mLastHeight == height && mLastWidth == width)) {
                    mMaskLp.width = width;
                    mMaskLp.height = height;
                    mMaskView.setLayoutParams(mMaskLp);
                    mLastHeight = height;
                    mLastWidth = width;
                }
            }
        }
    };
    /**
     * 获取layoutId
     */
    protected abstract int getLayoutId();

    /**
     * Read in onStart, so it must be set before the dialog starts to apply.
     */
    public void setHeight(int h) {
        mHeight = h;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mRootLayout != null) {
            try {
                // API 16 added removeOnGlobalLayoutListener; older versions only have the
                // removeGlobalOnLayoutListener name.
                if (Build.VERSION.SDK_INT >= 16) {
                    mRootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(rootLayoutListener);
                } else {
                    mRootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(rootLayoutListener);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Empties the kept root so the next onCreateView can inflate the layout again without
            // duplicates.
            mRootLayout.removeAllViews();
            mAddedMask = false;
        }
    }

    /**
     * 设置onDismissListener
     */
    public void setOnDismissListener(DialogInterface.OnDismissListener dismissListener) {
        mDismissListener = dismissListener;
    }

    public void show(Activity act) {
        // Returns without showing when the activity is missing or already finishing.
        if (act == null || act.isFinishing()) {
            return;
        }
        show(act.getFragmentManager());
    }

    public void show(FragmentManager manager) {
        if (isShowing()) {
            return;
        }
        try {
            mIsShowing = true;
            // A fragment left under this class's tag is removed first, so at most one dialog of
            // this class is shown under the plain tag.
            Fragment fragment = manager.findFragmentByTag(this.getClass().getName());
            if (fragment != null) {
                FragmentTransaction ft = manager.beginTransaction();
                ft.remove(fragment).commit();
            }
            // Sets the flag before the transaction; if showing throws, the catch resets it so a
            // later call can retry.
            super.show(manager, this.getClass().getName());
        } catch (Exception e) {
            mIsShowing = false;
            e.printStackTrace();
        }
    }

    /**
     * The index lets several dialogs of one class coexist, tagged like
     * "com.brimeto.base.dialog.ConfirmDialog-3".
     */
    public void show(FragmentManager manager, long index) {
        if (isShowing()) {
            return;
        }
        try {
            mIsShowing = true;
            // The tag is the class name, "-" and the index, so indexes 3 and 4 give separate
            // fragments, and only an old fragment with the same index is removed.
            Fragment fragment = manager.findFragmentByTag(this.getClass().getName() + "-" + index);
            if (fragment != null) {
                FragmentTransaction ft = manager.beginTransaction();
                ft.remove(fragment).commit();
            }
            super.show(manager, this.getClass().getName() + "-" + index);
        } catch (Exception e) {
            mIsShowing = false;
            e.printStackTrace();
        }
    }

    @Override
    public void dismiss() {
        // Cleared before the superclass call so isShowing is already false while the dismissal
        // runs.
        mIsShowing = false;
        super.dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        mIsShowing = false;
        super.onDismiss(dialog);
        // The listener from setOnDismissListener runs after the fragment's own dismissal handling.
        if (mDismissListener != null) {
            mDismissListener.onDismiss(dialog);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        mIsShowing = false;
        super.onCancel(dialog);
    }

    public boolean isShowing() {
        return mIsShowing;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the root and listener; findViewById cannot be used after this point.
        mRootLayout = null;
        mDismissListener = null;
    }

    /**
     * Works only while mRootLayout exists, that is from onCreateView until onDestroy.
     */
    public View findViewById(int id) {
        return mRootLayout.findViewById(id);
    }
}
