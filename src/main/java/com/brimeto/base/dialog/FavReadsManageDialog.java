/*
 * Action menu for one followed book. newInstance takes a cached instance from DialogFactory,
 * stores the title and pay flag in the params Bundle, and hands the book over through
 * AppParamUtils. initViews pulls the book back and wires four rows: open the book's detail screen,
 * start or stop its download, clear its cached content, and remove it from the shelf after a
 * ConfirmDialog. Download and removal work goes through the XWFrameActivity held by a weak
 * reference from setFrameActivity. The download, cache and delete actions skip that part when the
 * activity is gone or finishing.
 */
package com.brimeto.base.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.api.bb.XWorkFavBook;
import com.api.content.BookContentFetcherCollection;
import com.brimeto.base.rank.BaseBook;
import com.brimeto.base.utils.FileHelper;
import com.braletor.app.XWNovelDetailActivity;
import com.braletor.app.util.ToastUtil;
import com.braletor.content.AccountSyncService;
import com.braletor.content.ShelfDataSyncService;
import com.braletor.ppdata.PayUtil;
import com.braletor.read.R;
import com.braletor.ui.AppParamUtils;
import com.braletor.ui.XApp;
import com.braletor.ui.XWFrameActivity;
import com.braletor.widget.XMViewUtil;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * 管理我的关注书籍的dialog
 */
public class FavReadsManageDialog extends BaseDialog {

    private static final String KEY_TITLE = "key_title";
    private static final String KEY_BOOK = "key_book";
    private static final String KEY__SHOW_PAY_VIEW = "key_show_pay_view";

    /**
     * Set in initViews and read by the click handlers when a row is tapped.
     */
    XWorkFavBook book;

    /**
     * Weak, so the dialog does not keep the activity alive; callers set it through
     * setFrameActivity.
     */
    WeakReference<XWFrameActivity> frameActivity;

    public static FavReadsManageDialog newInstance(Context context, final String title, boolean showPayView, XWorkFavBook book) {
        // The fixed id means one cached instance per context.
        FavReadsManageDialog dialog = (FavReadsManageDialog) DialogFactory.getDialog("fav_reading_manager_dialog",
                context, FavReadsManageDialog.class);
        dialog.setParams(createBundle(title, showPayView, book));

        return dialog;
    }

    protected static Bundle createBundle(final String title, boolean showPayView, XWorkFavBook book) {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_TITLE, title);
        bundle.putBoolean(KEY__SHOW_PAY_VIEW, showPayView);
        // The book is not placed in the Bundle but passed through AppParamUtils under KEY_BOOK,
        // where initViews picks it up.
        AppParamUtils.put(KEY_BOOK, book);
        return bundle;
    }

    public FavReadsManageDialog setFrameActivity(XWFrameActivity frameActivity) {
        this.frameActivity = new WeakReference<XWFrameActivity>(frameActivity);
        return this;
    }

    /**
     * Null when setFrameActivity was never called or the activity has been collected.
     */
    private XWFrameActivity getFrameActivity() {
        if (frameActivity != null) {
            return frameActivity.get();
        }
        return null;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        TextView txtTitle = (TextView) findViewById(R.id.txt_title);
        String title = null;
        // Without params the title falls back to the fixed text "图书管理".
        if (params != null) {
            title = params.getString(KEY_TITLE);
        } else {
            title = "图书管理";
        }
        // Pulled under the same key createBundle used to put it.
        book = (XWorkFavBook) AppParamUtils.pull(KEY_BOOK);
        if (!TextUtils.isEmpty(title)) {
            XMViewUtil.setText(txtTitle, title);
        }

        savedInstanceState.getBoolean(KEY__SHOW_PAY_VIEW, false);

        View txtBookInfo = findViewById(R.id.txt_book_info);
        txtBookInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                XWorkFavBook favBook = book;
                // Opens the detail screen for the current book, then closes this menu.
                startActivity(XWNovelDetailActivity.Instance(getActivity(), favBook));
                dismiss();
            }
        });

        /*book download*/
        TextView txtDownloadBook = (TextView) findViewById(R.id.txt_download_book);
        boolean downloading = false;
        XWFrameActivity frameActivity = getFrameActivity();
        // The download state is read once, when the view is built; without a live activity the row
        // reads as not downloading.
        if (frameActivity != null && !frameActivity.isFinishing()) {
            downloading = frameActivity.getDownloadState(book.getBookId()) != null;
        }
        String str = XApp.getInstance().getResources().getString(downloading ? R.string.ft_hint_dlg_book_mgr_pause_download_book : R.string.ft_hint_dlg_book_mgr_download_book);
        XMViewUtil.setText(txtDownloadBook, str);
        // Captured for the click handler, so the click acts on the state shown in the label and
        // not on a fresh check.
        final boolean originDownLoading = downloading;
        txtDownloadBook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu closes before any action, whatever the outcome.
                dismiss();
                AccountSyncService.getAppUser();
                final XWFrameActivity frameActivity = getFrameActivity();
                if (frameActivity != null && !frameActivity.isFinishing()) {
                    // Only paid books can be downloaded or paused; otherwise the upgrade VIP
                    // dialog is shown instead.
                    if (PayUtil.isPayed(book.getBookId())) {
                        if (originDownLoading) {
                            frameActivity.deleteDownloadTask(book.getBookId());
                        } else {
                            frameActivity.startDownloadBook(BaseBook.createFavBook(book));
                        }
                        // Returns so the upgrade dialog is shown only for unpaid books.
                        return;
                    }
                    XWFrameActivity.doShowUpgradeVIPDialog(frameActivity);
                }

            }
        });

        View txtClearCache = findViewById(R.id.txt_clear_book_cache);
        txtClearCache.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (book != null) {
                    // The cache path comes from a BaseBook built from the followed book.
                    String cacheRootPath = BookContentFetcherCollection.getCacheRootPath
                            (BaseBook.createFavBook(book));
                    XWFrameActivity frameActivity = getFrameActivity();
                    if (frameActivity != null && !frameActivity.isFinishing()) {
                        // Any download task for the book is removed before its cache directory is
                        // deleted.
                        frameActivity.deleteDownloadTask(book.getBookId());
                    }
                    if (!TextUtils.isEmpty(cacheRootPath)) {
                        FileHelper.deleteFileDirectory(new File(cacheRootPath));
                    }
                }
                // The success toast appears even when book is null and nothing was deleted.
                ToastUtil.showToast("缓存清除操作成功");
            }
        });
        findViewById(R.id.txt_delete_book).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
                // Cached under "delete_book_dialog" and the current activity. It has no title,
                // Cancel on the left and Confirm highlighted on the right.
                ConfirmDialog.newInstance("delete_book_dialog", getActivity(),
                        new ConfirmDialog.ConfirmDialogClickListener() {
                            @Override
                            public void onClicked(ConfirmDialog.ConfirmDialogClickedBtn btn) {

                                // Only the right (confirm) button removes the book; the left
                                // button just closes.
                                if (btn == ConfirmDialog.ConfirmDialogClickedBtn.RIGHT) {

                                    XWorkFavBook b = book;
                                    ShelfDataSyncService.deleteBook(b);
                                    XWFrameActivity frameActivity = getFrameActivity();
                                    if (frameActivity != null && !frameActivity.isFinishing()) {
                                        frameActivity.deleteDownloadTask(b.getBookId());
                                    }
                                    ToastUtil.showToast(
                                            XApp.getInstance()
                                                    .getResources()
                                                    .getString(
                                                            R.string.ft_hint_dlg_book_remove_success));
                                }
                                // This dismiss belongs to the manage dialog, since the listener
                                // interface has none; ConfirmDialog closes itself after calling
                                // the listener.
                                dismiss();
                            }
                        }, null, getString(R.string.ft_hint_title_cancel),
                        getString(R.string.ft_hint_title_confirm), getString(R.string.ft_hint_dlg_book_remove_config),
                        ConfirmDialog.HightLightingButtonType.RIGHT).show(getFragmentManager());

            }
        });
    }


    @Override
    protected int getLayoutId() {
        // Must contain the title, book info, download, clear cache and delete ids looked up in
        // initViews.
        return R.layout.ft_fav_reads_manage_dialog_layout;
    }

}
