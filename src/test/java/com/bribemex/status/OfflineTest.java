package com.bribemex.status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class OfflineTest extends Fixture {

    /** Points SheetsClient at a server that answers every request 503, as Google does when busy. */
    private HttpServer goOffline() throws Exception {
        HttpServer down = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        down.createContext("/", ex -> { ex.sendResponseHeaders(503, -1); ex.close(); });
        down.start();
        System.setProperty("sheets.base", "http://127.0.0.1:" + down.getAddress().getPort());
        return down;
    }

    private ListenableWorker.Result drain() {
        Executor now = Runnable::run;
        WorkerParameters p = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Arrays.asList(),
                new WorkerParameters.RuntimeExtras(), 1, 0, now, new WorkManagerTaskExecutor(now),
                WorkerFactory.getDefaultWorkerFactory(), null, null);
        return new SaveDrainWorker(app, p).doWork();
    }

    private SharedPreferences prefs() { return app.getSharedPreferences("bribemex_prefs", 0); }

    private JSONArray queue(String key) throws Exception { return new JSONArray(prefs().getString(key, "[]")); }

    private void enqueue(String key, JSONObject... entries) throws Exception {
        prefs().edit().putString(key, new JSONArray(Arrays.asList(entries)).toString()).commit();
    }

    private static JSONObject save(String number, int row, long ts) throws Exception {
        return new JSONObject().put("agent", "A101").put("numbersId", "nums").put("row", row).put("number", number)
                .put("status", "call connected").put("valid", "Yes").put("r1", "").put("r2", "").put("others", "").put("ts", ts);
    }

    private JSONObject log(String number, String status, String valid, long ts) throws Exception {
        return new JSONObject().put("agent", "A101").put("type", "log").put("logSheetId", "log").put("logTab", "A101")
                .put("number", number).put("date", today).put("status", status).put("valid", valid).put("ts", ts);
    }

    @Test
    public void offlineSaveIsQueuedForTheWorkerWhichSendsItLater() throws Exception {
        initWorkManager();
        MainActivity a = launch();
        HttpServer down = goOffline();
        View it = item(a, "01711000002");
        click(it, R.id.statusChipNotConn);
        click(it, R.id.validChipNo);
        click(it, R.id.btnSave);
        waitFor(() -> !shown(a).contains("01711000002"));
        down.stop(0);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("নেট নেই"));
        JSONObject o = queue("outbox_v419").getJSONObject(0);
        assertEquals("A101|nums|7|01711000002|not connected|No|আগে ফোন বন্ধ", String.join("|", o.getString("agent"),
                o.getString("numbersId"), "" + o.getInt("row"), o.getString("number"), o.getString("status"),
                o.getString("valid"), o.getString("r1")));
        JSONObject l = queue("pending_log_v420").getJSONObject(0);
        assertEquals("log|log|A101|" + today + "|not connected|" + o.getLong("ts"), String.join("|", l.getString("type"),
                l.getString("logSheetId"), l.getString("logTab"), l.getString("date"), l.getString("status"), "" + l.getLong("ts")));
        List<WorkInfo> work = wm.getWorkInfosForUniqueWork("save_drain").get();
        assertEquals(1, work.size());
        assertTrue(work.get(0).getState() != WorkInfo.State.CANCELLED);

        System.setProperty("sheets.base", stub.base());
        assertEquals(ListenableWorker.Result.success(), drain());
        assertEquals(Arrays.asList("01711000002", "not connected", "No", "আগে ফোন বন্ধ", "", ""), row("nums", "A101", 7));
        assertEquals(Arrays.asList(today, "01711000002", "not connected", "No"), row("log", "A101", 5));
        assertEquals(0, queue("outbox_v419").length());
        assertEquals(0, queue("pending_log_v420").length());
    }

    @Test
    public void transientFailureRetriesAndHoldsItsLogBack() throws Exception {
        enqueue("outbox_v419", save("01711000001", 6, 1));
        enqueue("pending_log_v420", log("1711000001", "call connected", "Yes", 1));
        HttpServer down = goOffline();
        try {
            assertEquals(ListenableWorker.Result.retry(), drain());
        } finally {
            down.stop(0);
        }
        System.setProperty("sheets.base", stub.base());
        assertEquals(1, queue("outbox_v419").length());
        assertEquals(1, queue("pending_log_v420").length());
        assertEquals(4, stub.rows("log", "A101").size());
    }

    @Test
    public void permanentFailureFailsAndKeepsEverythingQueued() throws Exception {
        enqueue("outbox_v419", save("01711000001", 6, 1).put("numbersId", "gone"));
        enqueue("pending_log_v420", log("01711000004", "call connected", "Yes", 2));
        assertEquals(ListenableWorker.Result.failure(), drain());
        assertEquals(1, queue("outbox_v419").length());
        assertEquals(1, queue("pending_log_v420").length());

        System.clearProperty("google.account");
        enqueue("outbox_v419");
        assertEquals(ListenableWorker.Result.failure(), drain());
    }

    @Test
    public void movedRowIsFoundAgainByNumberAndLogsAreNotDuplicated() throws Exception {
        enqueue("outbox_v419", save("01711000004", 6, 1));
        enqueue("pending_log_v420",
                log("01711000003", "call connected", "Yes", 2),   // already in the log as +8801711000003
                log("01711000004", "call connected", "Yes", 3),
                log("1711000004", "call connected", "Yes", 4));    // the same entry again
        assertEquals(ListenableWorker.Result.success(), drain());
        assertEquals(Arrays.asList("01711000004", "call connected", "Yes", "", "", ""), row("nums", "A101", 9));
        assertEquals(Arrays.asList("1711000001"), row("nums", "A101", 6));
        assertEquals(5, stub.rows("log", "A101").size());
        assertEquals(Arrays.asList(today, "01711000004", "call connected", "Yes"), row("log", "A101", 5));
        assertFalse(queue("outbox_v419").length() + queue("pending_log_v420").length() > 0);
    }
}
