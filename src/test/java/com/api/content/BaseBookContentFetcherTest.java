package com.api.content;

import static org.junit.Assert.assertEquals;

import com.api.bb.BBNovel;
import com.braletor.AppTestBase;
import com.braletor.PathUtil;
import com.braletor.localserver.LocalServer;
import com.brimeto.base.rank.BaseBook;
import com.brimeto.base.utils.FileHelper;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseBookContentFetcherTest extends AppTestBase {

    @Test
    public void directoryIsCachedOneJsonChapterALineAndReadBackWithoutTheSite() throws Exception {
        BBNovel novel = new BBNovel();
        novel.id = "3__1001";
        BaseBook book = BaseBook.createBaseBook(novel);
        BaseBookContentFetcher fetcher = BookContentFetcherCollection.getContentFetcher(book);
        File index = new File(BookContentFetcherCollection.getCacheRootPath(book), "index.dir");
        // the app's folders are static, set at its first start in this JVM: begin as after an install
        FileHelper.deleteFileDirectory(new File(PathUtil.CACHE_PATH));

        LocalServer server = LocalServer.start(8765, "src/main/assets/parsers.json", "src/test/resources/sites");
        List<Chapter> fromSite;
        try {
            fromSite = fetcher.getDirectoryFromPrimaryCacheSync(book);
        } finally {
            server.stop();
        }
        assertEquals(Arrays.asList("volume 第一卷 春", "/1001/1.html 第一章 种树", "/1001/2.html 第二章 看云"), names(fromSite));
        List<String> lines = Files.readAllLines(index.toPath(), StandardCharsets.UTF_8);
        assertEquals(3, lines.size());
        assertEquals("/1001/2.html", new Gson().fromJson(lines.get(2), Chapter.class).getId());
        assertEquals(names(fromSite), names(fetcher.getDirectoryFromPrimaryCacheSync(book)));

        // names with quotes, a line break, markup and characters outside the BMP keep to one line each
        Chapter odd = new Chapter();
        odd.setId("/1001/3.html");
        odd.setName("第三章 \"云\"\n<b>𠀀</b> & 😀");
        fetcher.cacheDir(book, Arrays.asList(fromSite.get(1), odd));
        assertEquals(2, Files.readAllLines(index.toPath(), StandardCharsets.UTF_8).size());
        assertEquals(names(Arrays.asList(fromSite.get(1), odd)), names(fetcher.getDirectoryFromPrimaryCacheSync(book)));
    }

    private static List<String> names(List<Chapter> chapters) {
        List<String> names = new ArrayList<String>();
        for (Chapter chapter : chapters) {
            names.add(chapter.getId() + " " + chapter.getName());
        }
        return names;
    }
}
