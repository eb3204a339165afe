/*
 * Keeps pay records with `cachePayInfo`, which leaves a local file, then restarts the app and
 * expects the records uploaded to the `BBPayRecord` table and the file removed. The second test
 * first makes the table unwritable by creating a directory at the path `table` returns for it. It
 * checks that the record stays in the file after a restart, then removes the directory and expects
 * the next restart to upload it.
 */
package com.braletor.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.api.bb.BBPayRecord;
import com.braletor.AppTestBase;
import com.braletor.PathUtil;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.QueryListener;

@RunWith(RobolectricTestRunner.class)
public class PayRecordUploadTest extends AppTestBase {

    /**
     * Whether this file exists is how the tests tell that kept records are still waiting to be
     * uploaded.
     */
    private static final File KEPT = new File(PathUtil.USER_INFO_CACHE_PATH, ".cps");

    /** Keeps a purchase's record as the pay screen does before it saves it to the cloud. */
    private static void keep(String orderId) {
        BBPayRecord record = new BBPayRecord();
        record.t_id = orderId;
        // Every kept record has the same type, so the upload test can check it on any row.
        record.type = "ttr_item_vip_super";
        record.bid = AccountSyncService.getAppUser().getUid();
        AccountSyncService.cachePayInfo(record);
    }

    /**
     * Path of the JSON file holding a table's rows under the app's files directory.
     */
    private static File table(String name) {
        return new File(new File(RuntimeEnvironment.getApplication().getFilesDir(), "bmob"), name + ".json");
    }

    /** Waits until the cloud has answered what the app asked before now: it answers in order. */
    private static void afterTheCloudAnswers() throws Exception {
        final AtomicBoolean answered = new AtomicBoolean();
        new BmobQuery<Object>("BBPayRecord").findObjectsByTable(new QueryListener<JSONArray>() {
            @Override
            public void done(JSONArray result, BmobException e) {
                // The flag is set whether the query succeeded or failed; only the arrival of the
                // answer matters.
                answered.set(true);
            }
        });
        idleUntil(answered::get, 5000);
    }

    @Test
    public void recordsKeptAfterAFailedSaveAreUploadedAtTheNextStart() throws Exception {
        keep("GPA.0001");
        keep("GPA.0002");
        assertTrue(KEPT.exists());

        restartApp();
        // Waits on both conditions together, since either could become true before the other.
        idleUntil(() -> rows("BBPayRecord").length() == 2 && !KEPT.exists(), 5000);
        JSONArray uploaded = rows("BBPayRecord");
        assertEquals(AccountSyncService.getAppUser().getUid(), uploaded.getJSONObject(0).getString("bid"));
        assertEquals("ttr_item_vip_super", uploaded.getJSONObject(1).getString("type"));
        // Row order is not relied on for the order ids; both are looked for in the whole array's
        // text.
        assertTrue(uploaded.toString(), uploaded.toString().contains("GPA.0001") && uploaded.toString().contains("GPA.0002"));
    }

    @Test
    public void recordsTheCloudDoesNotTakeStayKeptForALaterStart() throws Exception {
        keep("GPA.0003");
        // The cloud cannot take rows of this table for now.
        assertTrue(table("BBPayRecord").mkdirs());

        restartApp();
        // There is no row count to wait for on a failure, so the test waits until the upload
        // attempt has been answered before reading the file.
        afterTheCloudAnswers();
        assertTrue(new String(Files.readAllBytes(KEPT.toPath()), "utf-8").contains("GPA.0003"));

        // `delete` succeeds only on an empty directory, confirming nothing was written into it.
        assertTrue(table("BBPayRecord").delete());
        restartApp();
        idleUntil(() -> rows("BBPayRecord").length() == 1 && !KEPT.exists(), 5000);
    }
}
