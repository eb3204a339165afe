/*
 * Checks how a book body view splits a chapter into pages, and how its parser reads a chapter
 * file. Each test writes text to a cache file with convertCacheFileFormat and opens it with a
 * BookParser. For the paging tests, the view's style is set before flushPage lays the text out for
 * a page size. Rows are read back by drawing onto a canvas that records the body's text calls.
 * Positions are byte offsets at two per character, as the end position text.length() * 2 shows,
 * and each parser is closed at the end of its test.
 */
package com.milevia.base.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.api.content.BookContentFetcherCollection;
import com.braletor.AppTestBase;
import com.braletor.api.util.ContentUtils;
import com.braletor.base.parser.BookParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BookBodyViewTest extends AppTestBase {

    @Test
    public void pagesBreakAtParagraphEndsAndAtTheLineWidthAndTurnBackToTheSameBreaks() throws Exception {
        // Per the expected rows, each formatted paragraph starts with two full-width spaces. That
        // makes the first paragraph 115 characters: a 100-character line (indent plus 98) and a
        // 15-character line.
        String text = ContentUtils.formatParagraph(times("一", 113) + "\n" + times("二", 112) + "\n"
                + times("三", 112) + "\n" + times("四", 4));
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "chapter");
        BookContentFetcherCollection.convertCacheFileFormat(text, file.getPath());
        BookParser parser = new BookParser(file.getPath());
        BookBodyView body = new BookBodyView(null, parser, "书名", "章名");
        // font 20, line space 10, no margin; the host measures each character 1 px wide, so a 120 x 170
        // page holds 3 lines of 100 characters between its header and footer
        body.setSetting(0, 10, 20, Color.BLACK, Color.WHITE, Color.BLUE, false, false, null);
        body.flushPage(120, 170);

        String indent = "　　";
        // The first page ends inside a paragraph: its third line is the first 100 characters of
        // the second paragraph, and that paragraph's remaining 14 characters open the next page.
        List<String> first = Arrays.asList(indent + times("一", 98), times("一", 15), indent + times("二", 98));
        List<String> second = Arrays.asList(times("二", 14), indent + times("三", 98), times("三", 14));
        List<String> third = Arrays.asList(indent + times("四", 4));
        assertEquals(first, rows(body));
        assertEquals(0, body.getStartPosition());
        assertTrue(body.nextPage());
        assertEquals(second, rows(body));
        // The second page starts after the first paragraph (115), its newline (1) and the second
        // paragraph's first line (100), so at 2 * 216 = 432 bytes.
        assertEquals(2 * (115 + 1 + 100), body.getStartPosition());
        assertTrue(body.nextPage());
        assertEquals(third, rows(body));
        // The third page ends the chapter, so its end position is the byte length of the whole
        // text and there is no further page.
        assertEquals(text.length() * 2, body.getEndPosition());
        assertFalse(body.nextPage());

        // Going back must give the same rows as going forward, so backward paging has to find the
        // same breaks.
        assertTrue(body.backPage());
        assertEquals(second, rows(body));
        assertTrue(body.backPage());
        assertEquals(first, rows(body));
        assertFalse(body.backPage());

        // a chapter opened at its end shows a full last page
        body.toChapterEnd();
        // Opened at its end, the view fills the last page backwards from the final line. It
        // therefore also takes the last two lines of the third paragraph, unlike the one-line page
        // reached by paging forward.
        assertEquals(Arrays.asList(indent + times("三", 98), times("三", 14), indent + times("四", 4)), rows(body));
        assertEquals(text.length() * 2, body.getEndPosition());
        parser.close();
    }

    @Test
    public void aChapterThatFillsItsPartExactlyEndsOnItsLastLine() throws Exception {
        // 256 paragraphs of 100 characters fill the 51200-byte part exactly
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 255; i++) {
            text.append("　　").append(times("甲", 97)).append("\n");
        }
        text.append("　　").append(times("尾", 98));
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "chapter");
        BookContentFetcherCollection.convertCacheFileFormat(text.toString(), file.getPath());
        BookParser parser = new BookParser(file.getPath());
        BookBodyView body = new BookBodyView(null, parser, "书名", "章名");
        body.setSetting(0, 10, 20, Color.BLACK, Color.WHITE, Color.BLUE, false, false, null);
        body.flushPage(120, 170);

        body.toChapterEnd();
        List<String> last = rows(body);
        // The final paragraph has no newline after it, yet it is still the last row, and the end
        // position covers the whole 51200 bytes.
        assertEquals("　　" + times("尾", 98), last.get(last.size() - 1));
        assertEquals(51200, body.getEndPosition());
        assertFalse(body.nextPage());
        parser.close();
    }

    @Test
    public void aBookOpenedAfterAnotherReadsItsOwnSecondPart() throws Exception {
        File first = new File(RuntimeEnvironment.getApplication().getCacheDir(), "first");
        // 30000 characters make 60000 bytes, more than one 51200-byte part, so this book has a
        // second part.
        BookContentFetcherCollection.convertCacheFileFormat(times("甲", 30000), first.getPath());
        BookParser parser = new BookParser(first.getPath());
        parser.setPosition(0);
        assertEquals('甲', parser.readNextChar());
        // the first book's next part is read ahead while it is open
        while (BookParser.getBfThread() != null) {
            Thread.sleep(10);
        }
        parser.close();

        File second = new File(RuntimeEnvironment.getApplication().getCacheDir(), "second");
        BookContentFetcherCollection.convertCacheFileFormat(times("乙", 30000), second.getPath());
        parser = new BookParser(second.getPath());
        parser.setPosition(51200);
        // Offset 51200 lies in the second book's second part; reading '乙' shows that the first
        // book's part was not served instead.
        assertEquals('乙', parser.readNextChar());
        parser.close();
    }

    /** A chapter path that exists but can't be opened as a file reads as empty, which the reader reports as a failed open. */
    @Test
    public void aChapterThatCannotBeOpenedIsEmpty() throws Exception {
        File folder = RuntimeEnvironment.getApplication().getCacheDir();
        assertEquals(0, new BookParser(folder.getPath()).totalSize);
    }

    private static String times(String s, int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) {
            b.append(s);
        }
        return b.toString();
    }

    /** The text lines that the page draws (its header and footer are drawn elsewhere on the page). */
    private static List<String> rows(BookBodyView body) {
        final List<String> rows = new ArrayList<String>();
        body.draw(new Canvas() {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                // Only left-aligned text drawn at x 10 is recorded; every other drawText call is
                // dropped.
                if (x == 10 && paint.getTextAlign() == Paint.Align.LEFT) {
                    rows.add(text);
                }
            }
        });
        return rows;
    }
}
