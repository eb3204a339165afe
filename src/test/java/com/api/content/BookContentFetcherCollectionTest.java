package com.api.content;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.braletor.AppTestBase;
import com.braletor.base.parser.BookParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.EOFException;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BookContentFetcherCollectionTest extends AppTestBase {

    @Test
    public void chapterCacheHoldsEveryCodeUnitLowByteFirstAndTheReaderGetsItBackWhole() throws Exception {
        // CJK, ASCII, characters outside the BMP (two code units each), code units with 0xFF and 0x0D bytes
        String text = "　　第一章 Ab1\n　　𠀀😀é\u00ff\u0aff\u0d0a\u0dff末";
        File file = write(text);
        assertArrayEquals(text.getBytes(StandardCharsets.UTF_16LE), Files.readAllBytes(file.toPath()));
        BookParser parser = new BookParser(file.getPath());
        assertEquals(text.length() * 2, parser.totalSize);
        assertEquals(text, forward(parser));
        assertEquals(text, backward(parser));
        parser.close();

        // a chapter longer than the reader's 50 KB part reads across the parts, both ways
        StringBuilder longText = new StringBuilder();
        while (longText.length() < 30000) {
            longText.append("　　天地玄黄，宇宙洪荒。日月盈昃，辰宿列张。\n");
        }
        longText.setLength(30000);
        parser = new BookParser(write(longText.toString()).getPath());
        assertEquals(longText.toString(), forward(parser));
        assertEquals(longText.toString(), backward(parser));
        parser.close();

        // the reader shows a carriage return and a byte order mark as spaces
        parser = new BookParser(write("甲\r乙\ufeff丙").getPath());
        assertEquals("甲 乙 丙", forward(parser));
        parser.close();
    }

    private static File write(String text) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "__3/1001/chapter");
        BookContentFetcherCollection.convertCacheFileFormat(text, file.getPath());
        return file;
    }

    private static String forward(BookParser parser) throws Exception {
        StringBuilder read = new StringBuilder();
        parser.setPosition(0);
        try {
            while (true) {
                read.append(parser.readNextChar());
            }
        } catch (EOFException end) {
            return read.toString();
        }
    }

    private static String backward(BookParser parser) throws Exception {
        StringBuilder read = new StringBuilder();
        parser.setPosition(parser.totalSize - 2);
        try {
            while (true) {
                read.insert(0, parser.readBackChar());
            }
        } catch (EOFException start) {
            return read.toString();
        }
    }
}
