package com.milevia.xw.ui.widget.colorpicker;

/**
 * What a ColorPickerDialog reports.
 */
public interface ColorPickerDialogListener {
    /**
     * The colour was confirmed.
     */
    void onColorSelected(int dialogId, int color);

    /**
     * The dialog has gone, whichever way it was closed.
     */
    void onDialogDismissed(int dialogId);

    /**
     * The colour shown changed while picking (not yet confirmed).
     */
    void onColorPicked(int pickedColor);

    /**
     * The dialog was cancelled (cancel button or back): the colours picked are to be dropped.
     */
    void onDialogCancelSelected(int dialogId);
}
