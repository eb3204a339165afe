/*
 * Builds and shows a tip dialog telling the reader a book is offline. The dialog reuses a confirm
 * layout and hides its cancel button. Its message comes from a string resource filled with the
 * book's brief. The single confirm button closes the dialog and then runs the caller's callback.
 */
package com.api;

import android.app.Activity;
import android.app.Dialog;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.braletor.read.R;
import com.braletor.ui.XApp;

public class BookContentTipDialogUtil {
    public static void showFormatUnsupportDialog(Activity activity, String bookName, String brief, Runnable onConfirm) {
    }

    public static void showBookOffLineTipDialog(Activity activity, String bookName, String brief, Runnable onConfirm) {
        final Dialog exchangeConfirmDialog = new Dialog(activity, R.style.dialog_noboder);
        View exchangeConfirmDialogLayout = LayoutInflater.from(XApp.getInstance().getApplicationContext()).inflate(R.layout.mx_exchange_vip_confirm_dialog, null);
        exchangeConfirmDialog.setContentView(exchangeConfirmDialogLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        exchangeConfirmDialogLayout.findViewById(R.id.txt_vip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the callback runs, so onConfirm sees it already
                // closed. A null onConfirm just closes the dialog.
                exchangeConfirmDialog.dismiss();
                if (onConfirm != null) {
                    onConfirm.run();
                }
            }
        });

        // With cancel hidden, confirm is the only button. The dialog is still cancelable by
        // default, so Back or an outside tap closes it without running onConfirm.
        exchangeConfirmDialogLayout.findViewById(R.id.txt_cancel).setVisibility(View.GONE);


        TextView txt_tip = (TextView) exchangeConfirmDialogLayout.findViewById(R.id.txt_tip);
        // The brief is put into the resource text with String.format, and the result is parsed as
        // HTML, so markup in either one is rendered rather than shown as text.
        txt_tip.setText(Html.fromHtml(String.format(XApp.getInstance().getResources().getString(R.string.book_offline_tip), brief)));


        Window window = exchangeConfirmDialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        window.setWindowAnimations(R.style.dialog_noboder);
        window.setGravity(Gravity.CENTER);
        // The width is the display width in pixels minus 40, so a 1080-pixel-wide display gives a
        // 1040-pixel dialog.
        params.width = activity.getWindowManager().getDefaultDisplay().getWidth() - 40;
        window.setAttributes(params);

        // No window is shown for an activity that is already finishing.
        if (!activity.isFinishing()) {
            exchangeConfirmDialog.show();
        }
    }

}
