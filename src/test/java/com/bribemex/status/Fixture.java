package com.bribemex.status;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.SheetsStub;

/** Starts the Sheets stand-in on a seed of the tests' own, signs in, and drives MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public abstract class Fixture {
    final String today = DaySummaryReceiver.dhakaToday();
    final long future = System.currentTimeMillis() + 86_400_000L;
    SheetsStub stub;
    Context app;
    WorkManagerImpl wm;

    String seed() {
        return """
            {"spreadsheets": [
             {"id": "YOUR_CONFIG_SPREADSHEET_ID", "owner": "agent@example.com", "tabs": {"SheetConfig": [
               ["Store", "SheetId", "FromDate"], ["NUMBERS", "nums", ""], ["STATUS_LOG", "log", ""], ["REPORTS", "rep", ""]]}},
             {"id": "nums", "name": "Numbers", "owner": "agent@example.com", "tabs": {"A101": [[], [], [], [],
               ["MOBILE NUMBER", "CALLING STATUS", "Valid", "R1", "R2", "Others"],
               ["1711000001"], ["01711000002", "", "", "আগে ফোন বন্ধ"], ["+8801711000003", "call connected", "Yes"],
               ["01711000004", "", "", "", "", "01811000004"]]}},
             {"id": "log", "owner": "agent@example.com", "tabs": {"A101": [["Date", "Number", "Status", "Valid"],
               ["2026-01-10", "01711000002", "not connected", "No"],
               ["TODAY", "+8801711000003", "call connected", "Yes"],
               ["TODAY", "01999000009", "not connected", "No"]]}},
             {"id": "rep", "owner": "agent@example.com", "tabs": {"A101": [["Date", "Type", "Number", "Amount", "Note"],
               ["TODAY", "Registration", "01711000001"], ["TODAY", "FTD", "01711000003", "1500"],
               ["TODAY", "FTD", "01711000004", "500"], ["TODAY", "Invalid", "01711000002"],
               ["2026-01-01", "FTD", "01711000005", "999"]]}},
             {"id": "YOUR_SPREADSHEET_ID", "owner": "agent@example.com", "tabs": {"Reminders": [["AgentId", "Number", "Time"],
               ["A101", "01711000001", "FUTURE"], ["A101", "01711000002", "1000"], ["B202", "01711000004", "FUTURE"]]}}
            ]}""".replace("TODAY", today).replace("FUTURE", String.valueOf(future));
    }

    @Before
    public void startStub() throws Exception {
        stub = new SheetsStub(seed());
        System.setProperty("sheets.base", stub.base());
        System.setProperty("google.account", "agent@example.com");
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("bribemex_prefs", 0).edit().putString("agent_id", "A101").commit();
    }

    @After
    public void stopStub() {
        stub.stop(); // sheets.base stays on it, so work left running can't reach any other server
        System.clearProperty("google.account");
        if (wm != null) {
            wm.getWorkDatabase().close();
            WorkManagerImpl.setDelegate(null);
        }
    }

    /** WorkManager as the app's start-up provider would set it up, running work synchronously. */
    void initWorkManager() {
        Executor now = Runnable::run;
        Configuration cfg = new Configuration.Builder().setExecutor(now).setTaskExecutor(now).build();
        wm = new WorkManagerImpl(app, cfg, new WorkManagerTaskExecutor(now), true);
        WorkManagerImpl.setDelegate(wm);
    }

    List<String> row(String sheet, String tab, int sheetRow) {
        List<List<String>> rows = stub.rows(sheet, tab);
        return sheetRow <= rows.size() ? rows.get(sheetRow - 1) : new ArrayList<>();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the main looper until the background work the condition waits on has landed. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(25);
        }
        idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    static MainActivity launch() throws InterruptedException {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> !status(a).startsWith("লোড"));
        return a;
    }

    static String status(MainActivity a) { return ((TextView) a.findViewById(R.id.tvStatus)).getText().toString(); }

    /** The numbers the list shows, top to bottom. */
    static List<String> shown(MainActivity a) {
        List<String> out = new ArrayList<>();
        for (View v : items(a)) out.add(((TextView) v.findViewById(R.id.tvNumber)).getText().toString());
        return out;
    }

    static View item(MainActivity a, String number) {
        for (View v : items(a)) if (number.equals(((TextView) v.findViewById(R.id.tvNumber)).getText().toString())) return v;
        throw new AssertionError(number + " not shown in " + shown(a));
    }

    static List<View> items(MainActivity a) {
        idle();
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        RecyclerView rv = a.findViewById(R.id.rvRows);
        List<View> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) out.add(rv.getChildAt(i));
        return out;
    }

    static void click(View item, int id) { item.findViewById(id).performClick(); }
}
