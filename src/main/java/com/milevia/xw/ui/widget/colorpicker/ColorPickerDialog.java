/*
 * Builds the dialog's views in code from a Builder's settings. The start colour is split into hsv
 * and alpha, slider drags and preset taps rewrite that state, and currentColor rebuilds the colour
 * from it for the swatch, onColorPicked and OK. Bars and presets only write hsv and alpha;
 * readBars and syncBars keep the bars and that state in step, each in one direction.
 */
package com.milevia.xw.ui.widget.colorpicker;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * A small colour picker: a swatch of the colour, with hue, saturation and brightness sliders
 * (and alpha when asked) in the custom type, and a row of preset colours in the presets type or
 * when presets are allowed. Every change is reported through onColorPicked; OK confirms, cancel
 * or back drops the change.
 */
public class ColorPickerDialog {

    public static final int TYPE_CUSTOM = 0;
    public static final int TYPE_PRESETS = 1;

    private static final int[] PRESETS = {
            0xFFFFFFFF, 0xFFF1ECE1, 0xFFDFDBD5, 0xFFCEC19C, 0xFFD1E1D5, 0xFFF2D7D7,
            0xFF3F5048, 0xFF3E3E3E, 0xFF000000
    };

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        /**
         * Defaults: custom type, presets allowed, black, no alpha slider, and a title of 0 meaning
         * no title.
         */
        private int dialogType = TYPE_CUSTOM;
        private boolean allowPresets = true;
        private int dialogId;
        private int color = Color.BLACK;
        private boolean showAlphaSlider;
        private int dialogTitle;

        private Builder() {
        }

        public Builder setDialogType(int dialogType) {
            this.dialogType = dialogType;
            return this;
        }

        public Builder setAllowPresets(boolean allowPresets) {
            this.allowPresets = allowPresets;
            return this;
        }

        public Builder setDialogId(int dialogId) {
            this.dialogId = dialogId;
            return this;
        }

        public Builder setColor(int color) {
            this.color = color;
            return this;
        }

        public Builder setShowAlphaSlider(boolean showAlphaSlider) {
            this.showAlphaSlider = showAlphaSlider;
            return this;
        }

        /**
         * A string resource id.
         */
        public Builder setDialogTitle(int dialogTitle) {
            this.dialogTitle = dialogTitle;
            return this;
        }

        /**
         * A null or finishing activity shows nothing and reports nothing to the listener.
         */
        public void show(Activity activity, ColorPickerDialogListener listener) {
            if (activity == null || activity.isFinishing()) {
                return;
            }
            // The dialog keeps this builder as its config rather than a copy, and reads dialogId
            // from it at each callback.
            new ColorPickerDialog(this, listener).show(activity);
        }
    }

    private final Builder config;
    private final ColorPickerDialogListener listener;
    /**
     * Hue runs 0 to 360, saturation and value 0 to 1, as Color.colorToHSV fills them; alpha runs 0
     * to 255.
     */
    private final float[] hsv = new float[3];
    private int alpha;
    private View swatch;
    private SeekBar hueBar;
    private SeekBar saturationBar;
    private SeekBar valueBar;
    private SeekBar alphaBar;

    private ColorPickerDialog(Builder config, ColorPickerDialogListener listener) {
        this.config = config;
        this.listener = listener;
        Color.colorToHSV(config.color, hsv);
        alpha = Color.alpha(config.color);
    }

    private int currentColor() {
        return Color.HSVToColor(alpha, hsv);
    }

    private void show(Activity activity) {
        float density = activity.getResources().getDisplayMetrics().density;
        // Sizes are in dp: at density 2, the 16 dp padding is 32 px and the swatch is 96 px tall.
        int padding = (int) (16 * density);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, 0);

        swatch = new View(activity);
        swatch.setBackgroundColor(currentColor());
        root.addView(swatch, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) (48 * density)));

        if (config.dialogType == TYPE_CUSTOM) {
            // Bars hold whole numbers, so saturation and value are scaled by 100: a saturation of
            // 0.5 starts its bar at 50.
            hueBar = addBar(activity, root, 360, Math.round(hsv[0]));
            saturationBar = addBar(activity, root, 100, Math.round(hsv[1] * 100));
            valueBar = addBar(activity, root, 100, Math.round(hsv[2] * 100));
            if (config.showAlphaSlider) {
                alphaBar = addBar(activity, root, 255, alpha);
            }
        }
        // The row shows for the presets type and, since allowPresets defaults to true, also under
        // the sliders of the custom type.
        if (config.dialogType == TYPE_PRESETS || config.allowPresets) {
            addPresets(activity, root, density);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setView(root)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK reports the colour being shown; like the cancel button, it then
                        // closes the dialog, which calls onDialogDismissed.
                        if (listener != null) {
                            listener.onColorSelected(config.dialogId, currentColor());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onDialogCancelSelected(config.dialogId);
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Back cancels and reaches here, while the cancel button dismisses without
                    // cancelling, so either path reports onDialogCancelSelected once.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (listener != null) {
                            listener.onDialogCancelSelected(config.dialogId);
                        }
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (listener != null) {
                            listener.onDialogDismissed(config.dialogId);
                        }
                    }
                });
        // A title of 0 is the no-title default, since 0 is never a valid resource id.
        if (config.dialogTitle != 0) {
            builder.setTitle(config.dialogTitle);
        }
        builder.show();
    }

    private SeekBar addBar(Activity activity, LinearLayout root, int max, int progress) {
        SeekBar bar = new SeekBar(activity);
        bar.setMax(max);
        bar.setProgress(progress);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                // Only the user's drags are read back. syncBars sets progress in code, and reading
                // the bars then would take values that are only half updated.
                if (fromUser) {
                    readBars();
                    colorChanged();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        root.addView(bar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return bar;
    }

    private void addPresets(Activity activity, LinearLayout root, float density) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        int margin = (int) (4 * density);
        for (final int preset : PRESETS) {
            View cell = new View(activity);
            cell.setBackgroundColor(preset);
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A preset replaces hsv and alpha whole, then the bars follow. They report
                    // fromUser as false, so they do not read back.
                    Color.colorToHSV(preset, hsv);
                    alpha = Color.alpha(preset);
                    syncBars();
                    colorChanged();
                }
            });
            // Width 0 with weight 1 splits the row equally among the nine cells, each 32 dp tall.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, (int) (32 * density), 1);
            lp.setMargins(margin, margin * 2, margin, margin * 2);
            row.addView(cell, lp);
        }
        root.addView(row, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void readBars() {
        // The hue bar goes up to 360, but Color.HSVToColor takes hue below 360, so the top value
        // is held just under it.
        hsv[0] = Math.min(hueBar.getProgress(), 359.99f);
        // Progress 50 gives 0.5. All three components are replaced from the bars, so exact values
        // set by a preset are rounded at the first drag.
        hsv[1] = saturationBar.getProgress() / 100f;
        hsv[2] = valueBar.getProgress() / 100f;
        // Without the alpha bar, alpha keeps the start colour's value or the last preset's.
        if (alphaBar != null) {
            alpha = alphaBar.getProgress();
        }
    }

    private void syncBars() {
        // The presets type has no bars. hueBar stands for all three, since they are always created
        // together.
        if (hueBar == null) {
            return;
        }
        hueBar.setProgress(Math.round(hsv[0]));
        saturationBar.setProgress(Math.round(hsv[1] * 100));
        valueBar.setProgress(Math.round(hsv[2] * 100));
        if (alphaBar != null) {
            alphaBar.setProgress(alpha);
        }
    }

    private void colorChanged() {
        int color = currentColor();
        // The swatch is repainted before the listener hears of the change.
        swatch.setBackgroundColor(color);
        if (listener != null) {
            listener.onColorPicked(color);
        }
    }
}
