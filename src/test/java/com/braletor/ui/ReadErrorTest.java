/*
 * Covers reader failures against a web server run by the tests: a book whose site has no pages
 * offers a retry that succeeds once the pages are copied in, a chapter page without text offers a
 * report, and a taken-down book of source type 9 shows a dialog, sends a log to the server and
 * closes the reader. The helpers tell the two dialogs apart and search the logs the server
 * received.
 */
package com.braletor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.api.bb.BBNovel;
import com.api.content.BookContentFetcherCollection;
import com.brimeto.base.rank.BaseBook;
import com.brimeto.base.utils.FileHelper;
import com.braletor.read.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * A chapter or a book that cannot be loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadErrorTest extends ReaderTestBase {

    /**
     * Holds the served site's files; JUnit gives each test a fresh folder.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void bookThatCannotBeLoadedOffersARetryThatReadsItOnceTheSiteAnswers() throws Exception {
        Path pages = serveOwnSiteWithoutTheCachedBook();
        final XWNovelReadActivity reader = startReader(chapterIntent(sampleBook(false), CHAPTER_1));
        // Waits up to a minute for the open-error dialog, which retryButton tells apart from the
        // report dialog.
        idleUntil(() -> retryButton() != null, 60000);
        assertEquals("重新打开", retryButton().getText().toString());

        for (String name : new String[]{"mulu.htm", "1.html"}) {
            // Copies the catalog and first chapter pages from the test resources into the served
            // folder, so the retry finds them.
            Files.copy(Paths.get("src/test/resources/sites/3/1001", name), pages.resolve(name));
        }
        retryButton().performClick();
        waitForPage(reader, CHAPTER_1);
        assertEquals("清晨，少年扛着", bookView(reader).getFirstLine().substring(0, 7));
    }

    @Test
    public void chapterWithoutTextOffersToReportIt() throws Exception {
        Path pages = serveOwnSiteWithoutTheCachedBook();
        Files.copy(Paths.get("src/test/resources/sites/3/1001/mulu.htm"), pages.resolve("mulu.htm"));
        // The chapter page holds only a placeholder paragraph, so the reader gets no chapter text
        // and shows the report dialog.
        Files.write(pages.resolve("1.html"), "<html><body><p>稍后再来</p></body></html>".getBytes(StandardCharsets.UTF_8));
        final XWNovelReadActivity reader = startReader(chapterIntent(sampleBook(false), CHAPTER_1));
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.txt_tip) != null, 60000);
        Dialog report = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) report.findViewById(R.id.txt_tip)).getText().toString().startsWith("第一章 "));

        report.findViewById(R.id.btn_ok).performClick();
        // After 4.1 seconds the report's success toast has shown.
        idleFor(4100);
        assertEquals(reader.getString(R.string.hint_report_sucess_ok_tip), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void jjBookTakenOfflineIsReportedToTheServerAndClosesTheReader() throws Exception {
        BBNovel book = new BBNovel();
        book.id = "9__77";
        book.title = "下架之书";
        book.dirId = "/77/";
        book.chapter_count = 1;
        book.setSrcType(9);

        XWNovelReadActivity reader = startReader(XWNovelReadActivity.InstanceForReadedRecord(RuntimeEnvironment.getApplication(), book));
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.txt_vip) != null, 60000);
        Dialog offline = ShadowDialog.getLatestDialog();
        assertEquals("《下架之书》已下架，暂时无法阅读", ((TextView) offline.findViewById(R.id.txt_tip)).getText().toString());

        // The log reaches the server asynchronously, so the test waits up to twenty seconds for
        // one naming 9__77 and expects type 2.
        idleUntil(() -> reportOf("9__77") != null, 20000);
        assertEquals(2, reportOf("9__77").getInt("type"));

        offline.findViewById(R.id.txt_vip).performClick();
        assertTrue(reader.isFinishing());
    }

    /**
     * Serves a site of this test's own, whose folder of the sample book starts empty, and drops the
     * book's chapters that earlier tests cached.
     */
    private Path serveOwnSiteWithoutTheCachedBook() throws Exception {
        // Deleting the cached chapters first forces the reader to fetch from the site; the server
        // is then restarted with the temporary folder as its root, and the returned folder 3/1001
        // is where each test places pages.
        FileHelper.deleteFileDirectory(new File(BookContentFetcherCollection.getCacheRootPath(BaseBook.createBaseBook(sampleBook(false)))));
        server.stop();
        server = startServer(tmp.getRoot().toString());
        return Files.createDirectories(tmp.getRoot().toPath().resolve("3/1001"));
    }

    /** The retry button of the reader's open-error dialog, if that dialog shows. */
    private static TextView retryButton() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The report dialog has a txt_tip view and the open-error dialog does not, so a dialog
        // with one is skipped, like a missing or hidden dialog.
        if (dialog == null || !dialog.isShowing() || dialog.findViewById(R.id.txt_tip) != null) {
            return null;
        }
        return (TextView) dialog.findViewById(R.id.btn_ok);
    }

    /** The client log about a book that the app's server received, if any. */
    private JSONObject reportOf(String bookId) throws Exception {
        for (String data : server.getReceivedReports()) {
            // Each received report is a JSON array of logs; the first log whose content equals the
            // book id is returned, or null if none does.
            JSONArray logs = new JSONArray(data);
            for (int i = 0; i < logs.length(); i++) {
                if (bookId.equals(logs.getJSONObject(i).optString("content"))) {
                    return logs.getJSONObject(i);
                }
            }
        }
        return null;
    }
}
