/*
 * Two-button alert built on BaseDialog. The newInstance overloads take a cached instance from
 * DialogFactory for the given tag and context, set the listener, and pack title, button texts,
 * message, button count and highlight key into the params Bundle. When the view is created,
 * initViews fills the layout from that Bundle. It hides the left button and its divider for a
 * one-button dialog and picks background and text-colour resources for a highlighted button. A
 * click on either button reports LEFT or RIGHT to the listener and then dismisses the dialog.
 */
package com.brimeto.base.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.braletor.read.R;

/**
 * Alert提示框
 */
public class ConfirmDialog extends BaseDialog implements
        View.OnClickListener {
    /**
     * Bundle keys that createBundle writes and initViews reads.
     */
    private static final String KEY_TITLE = "key_title";
    private static final String KEY_LEFT = "key_left";
    private static final String KEY_RIGHT = "key_right";
    private static final String KEY_MSG = "key_msg";
    private static final String KEY_HOPE = "key_hope";
    private static final String KEY_BTN_COUNT = "key_btn_count";
    /**
     * Called once per button click; cleared in onDestroy.
     */
    private ConfirmDialogClickListener mListener;

    private static final int DFT_BTN_TXT_SELECTOR = R.color.ft_base_nx_dialog_button_color;
    private static final int DFT_BTN_BG_SELECTOR = R.drawable.ft_base_dialog_button_bg_selector;
    private static final int HOPE_BTN_TXT_SELECTOR = R.color.ft_base_nx_dialog_button_color;
    private static final int HOPE_BTN_BG_SELECTOR = R.drawable.ft_base_dialog_button_bg_selector;

    /**
     * Used when no count is given, and as the fallback if the Bundle lacks the key.
     */
    private static final int DFT_BTN_COUNT = 2;

    /**
     * 点击的按钮
     */
    public enum ConfirmDialogClickedBtn {
        /**
         * Passed to the listener to tell which of the two buttons was clicked.
         */
        LEFT, RIGHT,
    }

    public enum HightLightingButtonType {
        /**
         * The int key is what goes into the Bundle: NONE 0, RIGHT 1, ALL 2, LEFT -1.
         */
        NONE(0), ALL(2), RIGHT(1), LEFT(-1);

        private int mKey;

        HightLightingButtonType(int key) {
            mKey = key;
        }

        public int getKey() {
            return mKey;
        }
    }

    public interface ConfirmDialogClickListener {
        void onClicked(ConfirmDialogClickedBtn btn);
    }

    /**
     * 设置监听器
     */
    protected void setListener(ConfirmDialogClickListener listener) {
        // Replaces any earlier listener on this instance.
        mListener = listener;
    }

    /**
     * 显示默认的提示框
     */
    public static ConfirmDialog newInstance(String tag, Context context,
                                            ConfirmDialogClickListener listener, CharSequence msg, HightLightingButtonType hope) {
        // Null title and button texts leave the layout's own texts, because initViews only sets
        // non-empty strings.
        return newInstance(tag, context, listener, DFT_BTN_COUNT, null, null, null,
                msg, hope);
    }

    public static ConfirmDialog newInstance(String tag, Context context,
                                            ConfirmDialogClickListener listener, String title, String left, String right, CharSequence msg,
                                            HightLightingButtonType hope) {
        return newInstance(tag, context, listener, DFT_BTN_COUNT, title, left,
                right, msg, hope);
    }

    public static ConfirmDialog newInstance(String tag, Context context,
                                            ConfirmDialogClickListener listener, int btnCount, String title,
                                            String left, String right, CharSequence msg, HightLightingButtonType hope) {
        // The same tag and context return the same instance, so a later call overwrites the
        // earlier listener and params.
        ConfirmDialog dialog = (ConfirmDialog) DialogFactory.getDialog(tag,
                context, ConfirmDialog.class);

        dialog.setListener(listener);
        dialog.setParams(createBundle(btnCount, title, left, right, msg, hope));
        return dialog;
    }

    protected static Bundle createBundle(int btnCount, String title,
                                         String left, String right, CharSequence msg,
                                         HightLightingButtonType hope) {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_TITLE, title);
        bundle.putString(KEY_LEFT, left);
        bundle.putString(KEY_RIGHT, right);
        bundle.putCharSequence(KEY_MSG, msg);
        // A null highlight is stored as NONE's key 0.
        bundle.putInt(KEY_HOPE, hope == null ? HightLightingButtonType.NONE.getKey() : hope.getKey());
        bundle.putInt(KEY_BTN_COUNT, btnCount);
        return bundle;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        // With no Bundle at all the layout keeps its own texts and no listeners are attached.
        if (savedInstanceState == null) {
            return;
        }

        // 标题
        TextView tvTitle = (TextView) findViewById(R.id.ft_alert_title_view);
        String title = savedInstanceState.getString(KEY_TITLE);
        // A null or empty title keeps the text the layout defines.
        if (!TextUtils.isEmpty(title)) {
            tvTitle.setText(title);
        }

        // 消息
        TextView tvMsg = (TextView) findViewById(R.id.alert_msg_view);
        CharSequence msg = savedInstanceState.getCharSequence(KEY_MSG);
        if (!TextUtils.isEmpty(msg)) {
            tvMsg.setText(msg);
        }

        Button left = (Button) findViewById(R.id.alert_left_btn);
        String text = savedInstanceState.getString(KEY_LEFT);
        if (!TextUtils.isEmpty(text)) {
            left.setText(text);
        }

        left.setOnClickListener(this);
        Button right = (Button) findViewById(R.id.alert_right_btn);
        text = savedInstanceState.getString(KEY_RIGHT);
        if (!TextUtils.isEmpty(text)) {
            right.setText(text);
        }
        right.setOnClickListener(this);

        // 可选的按钮
        int btnCount = savedInstanceState.getInt(KEY_BTN_COUNT, DFT_BTN_COUNT);
        View btnLine = findViewById(R.id.alert_btn_line);
        // With btnCount 1 (or 0 or less) only the right button remains, and the divider between
        // the buttons is hidden.
        if (btnCount <= 1) {
            left.setVisibility(View.GONE);
            btnLine.setVisibility(View.GONE);
        } else {
            left.setVisibility(View.VISIBLE);
            btnLine.setVisibility(View.VISIBLE);
        }

        // 高亮
        int hope = savedInstanceState.getInt(KEY_HOPE,
                HightLightingButtonType.NONE.getKey());
        // Both buttons start with the default resources; only a matching highlight key replaces
        // them.
        int leftBgRes = DFT_BTN_BG_SELECTOR;
        int leftTxtRes = DFT_BTN_TXT_SELECTOR;
        int rightBgRes = DFT_BTN_BG_SELECTOR;
        int rightTxtRes = DFT_BTN_TXT_SELECTOR;

        // RIGHT (1) gives the right button the hope resources.
        if (HightLightingButtonType.ALL.getKey() == hope
                || HightLightingButtonType.RIGHT.getKey() == hope) {
            leftBgRes = DFT_BTN_BG_SELECTOR;
            leftTxtRes = DFT_BTN_TXT_SELECTOR;
            rightBgRes = HOPE_BTN_BG_SELECTOR;
            rightTxtRes = HOPE_BTN_TXT_SELECTOR;
        }
        // Runs after the RIGHT check, so for ALL (2) this branch wins: the left button ends with
        // the hope resources and the right with the defaults.
        if (HightLightingButtonType.ALL.getKey() == hope
                || HightLightingButtonType.LEFT.getKey() == hope) {
            leftBgRes = HOPE_BTN_BG_SELECTOR;
            leftTxtRes = HOPE_BTN_TXT_SELECTOR;
            rightBgRes = DFT_BTN_BG_SELECTOR;
            rightTxtRes = DFT_BTN_TXT_SELECTOR;
        }

        right.setBackgroundResource(rightBgRes);
        // getColorStateList loads a selector, so the text colour follows the button's pressed
        // state.
        right.setTextColor(getResources().getColorStateList(rightTxtRes));
        left.setBackgroundResource(leftBgRes);
        left.setTextColor(getResources().getColorStateList(leftTxtRes));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        // Stays null for any other view id; the listener is then skipped, but the dialog still
        // closes.
        ConfirmDialogClickedBtn btn = null;
        if (v.getId() == R.id.alert_left_btn) {
            btn = ConfirmDialogClickedBtn.LEFT;
        } else if (v.getId() == R.id.alert_right_btn) {
            btn = ConfirmDialogClickedBtn.RIGHT;
        }

        if (mListener != null && btn != null) {
            mListener.onClicked(btn);
        }

        // Every click closes the dialog, after the listener has run.
        dismiss();
    }

    @Override
    protected int getLayoutId() {
        // Must contain the title, message, two button and button-line ids that initViews looks up.
        return R.layout.ft_alert_dialog_layout;
    }

}
