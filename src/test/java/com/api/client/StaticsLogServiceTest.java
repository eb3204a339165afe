/*
 * Sends one book-offline log through StaticsLogService against the test server, then checks what
 * was posted and that the log table empties afterwards.
 */
package com.api.client;

import static org.junit.Assert.assertEquals;

import com.braletor.SiteTestBase;
import com.braletor.ui.XApp;
import com.j256.ormlite.dao.Dao;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StaticsLogServiceTest extends SiteTestBase {

    /** A book-offline log, as the reader and the download service send it, reaches reportBookError and leaves the table. */
    @Test
    public void bookOfflineLogIsPostedAndDeletedOnceTheServerAnswers() throws Exception {
        final Dao<ClientUserData, Integer> logs = XApp.getInstance().getDBHelper().getLogDao();

        StaticsLogService.sendLog(ClientUserData.instanceForBookOffline("9__book/902"));
        // Waits for a report, with a limit of 10000, rather than reading right after sendLog.
        idleUntil(() -> !server.getReceivedReports().isEmpty(), 10000);

        JSONArray sent = new JSONArray(server.getReceivedReports().get(0));
        // The log checked is the last element of the first posted array.
        JSONObject log = sent.getJSONObject(sent.length() - 1);
        assertEquals(2, log.getInt("type"));
        assertEquals("9__book/902", log.getString("content"));
        assertEquals("ttxs", log.getString("appid"));
        // The row leaves the table after the post, so the count is polled as well.
        idleUntil(() -> logs.countOf() == 0, 5000);
    }
}
