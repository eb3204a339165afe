package com.braletor.ui;

import static com.braletor.ui.XWNovelReadActivityTest.shown;
import static com.braletor.ui.XWNovelReadActivityTest.startNext;
import static com.braletor.ui.XWNovelReadActivityTest.where;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.api.bb.BBNovel;
import com.api.content.BookContentFetcherCollection;
import com.braletor.AppTestBase;
import com.braletor.app.XWNovelDetailActivity;
import com.braletor.localserver.LocalServer;
import com.braletor.read.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import space.sye.z.library.RefreshRecyclerView;

@RunWith(RobolectricTestRunner.class)
public class ReadsIndexActivityTest extends AppTestBase {
    private LocalServer server;

    @Before
    public void startSite() throws Exception {
        XWNovelReadActivityTest.emptyChapterCache();
        server = LocalServer.start(8765, "src/main/assets/parsers.json", "src/test/resources/sites");
    }

    @After
    public void stopSite() {
        server.stop();
    }

    @Test
    public void detailPageDirectoryButtonListsTheChaptersFromTheSiteAndAChapterTapReadsIt() throws Exception {
        BBNovel book = BookContentFetcherCollection.getContentFetcher("3__1001").getBook("3__1001", "");
        Activity detail = Robolectric.buildActivity(XWNovelDetailActivity.class,
                XWNovelDetailActivity.Instance(RuntimeEnvironment.getApplication(), book)).setup().get();
        idleUntil(() -> detail.findViewById(R.id.v_content).getVisibility() == View.VISIBLE, 10000);
        detail.findViewById(R.id.txt_dir).performClick();
        ReadsIndexActivity index = startNext(ReadsIndexActivity.class);

        RecyclerView chapters = ((RefreshRecyclerView) index.findViewById(R.id.recyclerView)).real();
        idleUntil(() -> chapters.getChildCount() == 3, 10000);
        assertEquals("共2章", ((TextView) index.findViewById(R.id.txt_info)).getText().toString());
        assertEquals(shown("第一卷 春"), text(chapters.getChildAt(0), R.id.txt_volume_title));
        assertEquals(shown("第一章 种树"), text(chapters.getChildAt(1), R.id.txt_chapter_title));
        assertEquals(shown("未下载"), text(chapters.getChildAt(1), R.id.txt_state));
        assertEquals(shown("第二章 看云"), text(chapters.getChildAt(2), R.id.txt_chapter_title));

        ViewPager tabs = (ViewPager) index.findViewById(R.id.viewpager);
        tabs.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ((RecyclerView) tabs.getChildAt(1).findViewById(R.id.recyle_view)).getAdapter().getItemCount());

        chapters.getChildAt(1).performClick();
        assertTrue(index.isFinishing());
        XWNovelReadActivity reader = startNext(XWNovelReadActivity.class);
        XWNovelReadActivityTest.awaitPage(reader);
        assertEquals("/1001/1.html title", where(reader));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
