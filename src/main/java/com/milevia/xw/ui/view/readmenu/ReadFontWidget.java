/*
 * A popup with two stepper pairs, one for font size and one for line spacing. Each FontSizeButton
 * is given a runnable with step +1 or -1. When run, the runnable calls the matching reset method,
 * which clamps the new value, updates its label, writes and flushes the app setting, and asks the
 * live activity to repaint. Both labels are refreshed from the stored settings every time
 * showAtLocation is called, so values changed elsewhere show up on the next open.
 */
package com.milevia.xw.ui.view.readmenu;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.braletor.read.R;
import com.braletor.ui.XApp;
import com.braletor.ui.XWNovelReadActivity;
import com.milevia.xw.ui.widget.FontSizeButton;
import com.xtime.wr.WRRunnable;

public class ReadFontWidget extends ReadMenuBasePopupWindow {
    private TextView mValueView;
    private FontSizeButton mBtnIncrease;
    private FontSizeButton mBtnDecrease;
    private TextView mRowPadingValueView;
    private FontSizeButton mBtnPowPaddingIncrease;
    private FontSizeButton mBtnPowPaddingDecrease;
    public ReadFontWidget(XWNovelReadActivity activity) {
        super(activity);
        View view = LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.ft_read_menu_fontstyle, null);
        setContentView(view);

        mValueView = (TextView) findChildView(R.id.txt_font_tip);
        mBtnIncrease = (FontSizeButton) findChildView(R.id.txt_font_increase);
        mBtnDecrease = (FontSizeButton) findChildView(R.id.txt_font_decrease);

        mBtnIncrease.setDoAction(new SetFontSizeRunnable(this, 1));
        mBtnDecrease.setDoAction(new SetFontSizeRunnable(this, -1));

        mRowPadingValueView=(TextView) findChildView(R.id.txt_rowpadding_tip);
        mBtnPowPaddingIncrease=(FontSizeButton) findChildView(R.id.txt_rowpadding_increase);
        mBtnPowPaddingDecrease= (FontSizeButton) findChildView(R.id.txt_rowpadding_decrease);

        mBtnPowPaddingIncrease.setDoAction(new SetRowpaddingSizeRunnable(this, 1));
        mBtnPowPaddingDecrease.setDoAction(new SetRowpaddingSizeRunnable(this, -1));


    }
    /**
     * The font size limits come straight from the setting's own minimum and maximum. If the size
     * is already at the limit in the step's direction, the method returns with no label update,
     * flush or repaint. Otherwise fontSize + step is clamped. For example, with min 12, a stored
     * 12 and step -1 does nothing, while a stored 11 and step -1 gives 10, which is clamped to 12.
     */
    private void resetFontSize(int step) {
        int fontSize = XApp.getInstance().getAppSetting().getFontSize();
        int maxFontSize = XApp.getInstance().getAppSetting().getMaxFontSize();
        int minFontSize = XApp.getInstance().getAppSetting().getMinFontSize();
        if (step < 0 && fontSize == minFontSize) {
            return;
        }
        if (step > 0 && fontSize == maxFontSize) {
            return;
        }
        int newSize = fontSize + step;
        if (step < 0) {
            if (newSize < minFontSize) {
                newSize = minFontSize;
            }
        } else if (step > 0) {
            if (newSize > maxFontSize) {
                newSize = maxFontSize;
            }
        }
        setFontSizeText(newSize);
        XApp.getInstance().getAppSetting().setFontSize(newSize);
        XApp.getInstance().getAppSetting().flush();
        XWNovelReadActivity mActivity = null;
        if (activityRef != null) {
            mActivity = activityRef.get();
        }
        if (mActivity != null && !mActivity.isFinishing()) {
            mActivity.repaintForcely();
        }
    }

    /**
     * Line spacing is held to a fixed range of 20 to 500. A stored 500 with step +1 returns early,
     * and a stored 600 with step +1 gives 601, which is clamped back to 500.
     */
    private void resetRowpaddingSize(int step) {
        int fontSize = XApp.getInstance().getAppSetting().getLineSpace();
        int maxFontSize = 500;
        int minFontSize = 20;
        if (step < 0 && fontSize == minFontSize) {
            return;
        }
        if (step > 0 && fontSize == maxFontSize) {
            return;
        }
        int newSize = fontSize + step;
        if (step < 0) {
            if (newSize < minFontSize) {
                newSize = minFontSize;
            }
        } else if (step > 0) {
            if (newSize > maxFontSize) {
                newSize = maxFontSize;
            }
        }
        setRowpaddingSizeText(newSize);
        XApp.getInstance().getAppSetting().setLineSpace(newSize);
        XApp.getInstance().getAppSetting().flush();
        XWNovelReadActivity mActivity = null;
        if (activityRef != null) {
            mActivity = activityRef.get();
        }
        if (mActivity != null && !mActivity.isFinishing()) {
            mActivity.repaintForcely();
        }
    }
    /**
     * The labels are filled in before the window is shown, so it never opens showing stale
     * numbers.
     */
    @Override
    public void showAtLocation(View rootView, int gravity, int x, int y) {
        setFontSizeText(XApp.getInstance().getAppSetting().getFontSize());
        setRowpaddingSizeText(XApp.getInstance().getAppSetting().getLineSpace());
        super.showAtLocation(rootView, gravity, x, y);

    }

    /**
     * The label is the resource prefix followed directly by the number, with no separator added
     * here. The line spacing label works the same way.
     */
    private void setFontSizeText(int newSize) {
        String str = XApp.getInstance().getApplicationContext().getResources().getString(R.string.txt_curr_font);
        
        mValueView.setText(str + newSize);
    }

    private void setRowpaddingSizeText(int newSize) {
        String str = XApp.getInstance().getApplicationContext().getResources().getString(R.string.txt_row_padding);

        mRowPadingValueView.setText(str + newSize);
    }

    /**
     * Static, so it keeps no hidden reference to the widget. The widget is reached only through
     * getWRObj, and a null result turns the step into a no-op.
     */
    private static class SetFontSizeRunnable extends WRRunnable<ReadFontWidget> {
        int step = 0;

        public SetFontSizeRunnable(ReadFontWidget obj, int step) {
            super(obj);
            this.step = step;
        }

        @Override
        public void run() {
            ReadFontWidget uiObj = getWRObj();
            if (uiObj != null) {
                uiObj.resetFontSize(step);
            }
        }
    }

    private static class SetRowpaddingSizeRunnable extends WRRunnable<ReadFontWidget> {
        int step = 0;

        public SetRowpaddingSizeRunnable(ReadFontWidget obj, int step) {
            super(obj);
            this.step = step;
        }

        @Override
        public void run() {
            ReadFontWidget uiObj = getWRObj();
            if (uiObj != null) {
                uiObj.resetRowpaddingSize(step);
            }
        }
    }
}
