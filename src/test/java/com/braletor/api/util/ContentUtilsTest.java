/*
 * Checks s2t and t2s on a whole sentence in both directions. Digits, Latin letters and punctuation
 * stay as they are, and null or empty input gives an empty string.
 */
package com.braletor.api.util;

import static org.junit.Assert.assertEquals;

import com.braletor.AppTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The simplified/traditional conversion that every converted label and the reader's page go through.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentUtilsTest extends AppTestBase {

    @Test
    public void convertsBothWaysByPhraseAndLeavesTheRestAlone() {
        assertEquals("雲慢慢地飄過了山頂。", ContentUtils.s2t("云慢慢地飘过了山顶。"));
        assertEquals("云慢慢地飘过了山顶。", ContentUtils.t2s("雲慢慢地飄過了山頂。"));
        // The same simplified 发 becomes 髮 in 头发 but 發 in 发现, so the mapping depends on the word.
        assertEquals("頭髮", ContentUtils.s2t("头发"));
        assertEquals("發現", ContentUtils.s2t("发现"));
        assertEquals("第1章 Hello, 2018-06-01", ContentUtils.s2t("第1章 Hello, 2018-06-01"));
        assertEquals("", ContentUtils.s2t(null));
        assertEquals("", ContentUtils.t2s(""));
    }
}
