/*
 * Runs MainActivity under Robolectric against the in-memory sheet server and checks both what the
 * screen shows and what reaches the sheets. It covers the start-up list of pending rows with
 * drafts laid over, the sign-in and agent-id prompts, tabs, search and sub-filters, drafts written
 * on every tap, Save and its undo, call and copy, date-then-time reminders, and the daily report.
 * Loading and saving run in the background, so tests wait on the status line, the shown list or
 * the stored rows before asserting.
 */
package com.bribemex.status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ScreenTest extends Fixture {

    @Test
    public void startListsPendingRowsWithDraftsLaidOver() throws Exception {
        // The draft is saved under a number without its leading zero, yet it appears on row 6 for
        // 01711000001, because drafts are keyed by the normalised dial number.
        DraftStore.save(app, "1711000001", "not connected", "No", "ফোন বন্ধ", "", "");
        MainActivity a = launch();
        // 01711000003 is left out: its sheet row, row 8, already has a status, so it belongs to
        // the Called tab.
        assertEquals(Arrays.asList("01711000001", "01711000002", "01711000004"), shown(a));
        View first = item(a, "01711000001");
        assertEquals("রো 6", ((TextView) first.findViewById(R.id.tvRow)).getText().toString());
        assertEquals("ফোন বন্ধ", ((TextView) first.findViewById(R.id.etRemark1)).getText().toString());
        // With no draft, the remark field shows what the sheet already holds for this row in D7.
        assertEquals("আগে ফোন বন্ধ", ((TextView) item(a, "01711000002").findViewById(R.id.etRemark1)).getText().toString());

        Intent fromReminder = new Intent(app, MainActivity.class).putExtra(ReminderReceiver.EXTRA_NUMBER, "01711000004");
        // A start from a reminder carries EXTRA_NUMBER, and once loading ends the list is narrowed
        // to that one number.
        MainActivity b = Robolectric.buildActivity(MainActivity.class, fromReminder).setup().get();
        waitFor(() -> status(b).startsWith("এজেন্ট"));
        assertEquals(Arrays.asList("01711000004"), shown(b));
    }

    @Test
    public void signedOutLoadsNothingAndAnEmptyAgentIdIsRefused() throws Exception {
        // Without a google.account property, the app shows the sign-in status and loads no rows.
        System.clearProperty("google.account");
        MainActivity a = launch();
        assertTrue(status(a).contains("সাইন ইন"));
        assertTrue(shown(a).isEmpty());

        System.setProperty("google.account", "agent@example.com");
        app.getSharedPreferences("bribemex_prefs", 0).edit().clear().commit();
        MainActivity b = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // After the preferences are cleared, the start asks for an agent id. A blank entry is
        // refused with a toast, nothing is stored, and a new dialog replaces the first.
        assertEquals("এজেন্ট আইডি ফাঁকা রাখা যাবে না", ShadowToast.getTextOfLatestToast());
        assertFalse(app.getSharedPreferences("bribemex_prefs", 0).contains("agent_id"));
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again != ask);
        ((EditText) shadowOf(again).getView()).setText(" A101 ");
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> status(b).startsWith("এজেন্ট A101"));
        assertEquals("A101", app.getSharedPreferences("bribemex_prefs", 0).getString("agent_id", null));
        assertEquals(3, shown(b).size());
    }

    @Test
    public void tabsSearchSubFilterAndHistory() throws Exception {
        MainActivity a = launch();
        // The history line comes from the status log and gives the date and status of the number's
        // last logged call.
        assertEquals("আগের কল: 2026-01-10 not connected",
                ((TextView) item(a, "01711000002").findViewById(R.id.tvHistory)).getText().toString());
        ((EditText) a.findViewById(R.id.etSearch)).setText("0002");
        assertEquals(Arrays.asList("01711000002"), shown(a));
        ((EditText) a.findViewById(R.id.etSearch)).setText("");

        a.findViewById(R.id.btnCalled).performClick();
        // The Called tab joins sheet rows that have a status with numbers found only in the log.
        // 01999000009 has no sheet row, so it gets no row number and Save is disabled. The log's
        // +8801711000003 is matched to sheet row 8.
        assertEquals(Arrays.asList("01999000009", "+8801711000003"), shown(a));
        assertEquals("লগ থেকে", ((TextView) item(a, "01999000009").findViewById(R.id.tvRow)).getText().toString());
        assertFalse(item(a, "01999000009").findViewById(R.id.btnSave).isEnabled());
        assertEquals("রো 8", ((TextView) item(a, "+8801711000003").findViewById(R.id.tvRow)).getText().toString());
        // Connected keeps the connected row and Invalid keeps the log-only number; Pending goes
        // back to the three rows still to call.
        a.findViewById(R.id.btnConnected).performClick();
        assertEquals(Arrays.asList("+8801711000003"), shown(a));
        a.findViewById(R.id.btnInvalid).performClick();
        assertEquals(Arrays.asList("01999000009"), shown(a));
        a.findViewById(R.id.btnPending).performClick();
        assertEquals(3, shown(a).size());
    }

    @Test
    public void editsAreKeptAsDraftsAndComeBackOnTheNextStart() throws Exception {
        MainActivity a = launch();
        View it = item(a, "01711000001");
        // Each tap writes the draft at once, so the next start restores it without a save; phrase
        // button 2 fills the first remark.
        click(it, R.id.statusChipConn);
        click(it, R.id.validChipYes);
        click(it, R.id.phraseBtn2);
        JSONObject d = DraftStore.loadAll(app).getJSONObject("01711000001");
        assertEquals("call connected", d.getString("status"));
        assertEquals("Yes", d.getString("valid"));
        assertEquals("ফোন বন্ধ", d.getString("remark1"));

        MainActivity b = launch();
        View again = item(b, "01711000001");
        assertEquals("ফোন বন্ধ", ((TextView) again.findViewById(R.id.etRemark1)).getText().toString());
        // Besides the text, the selected status chip comes back with its chip_green background.
        assertEquals(R.drawable.chip_green, shadowOf(again.findViewById(R.id.statusChipConn).getBackground()).getCreatedFromResId());
    }

    @Test
    public void callAndCopyOfferThePickerWhenOthersDiffers() throws Exception {
        MainActivity a = launch();
        click(item(a, "01711000001"), R.id.btnCall);
        // The dial intent is wrapped in a chooser, so the tel: number is read from its
        // EXTRA_INTENT.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent dial = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:01711000001", dial.getDataString());

        // This row also holds a second number, 01811000004 in column F, so Call first offers a
        // list, and item 1 dials the second number.
        click(item(a, "01711000004"), R.id.btnCall);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        dial = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("tel:01811000004", dial.getDataString());

        click(item(a, "01711000002"), R.id.btnCopy);
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("01711000002", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void saveWritesTheSheetLogsAndMovesTheRowThenClearingAsksAndDeletesTheLog() throws Exception {
        DraftStore.save(app, "1711000001", "", "", "draft", "", "");
        MainActivity a = launch();
        View it = item(a, "01711000001");
        click(it, R.id.statusChipConn);
        click(it, R.id.validChipYes);
        click(it, R.id.btnSave);
        waitFor(() -> !shown(a).contains("01711000001"));
        // Column A keeps the number as the sheet holds it, without the zero, and the draft's
        // remark is carried into the save. The status log gets today's date and the dial form as
        // its fifth row.
        assertEquals(Arrays.asList("1711000001", "call connected", "Yes", "draft", "", ""), row("nums", "A101", 6));
        assertEquals(Arrays.asList(today, "01711000001", "call connected", "Yes"), row("log", "A101", 5));
        assertFalse(DraftStore.loadAll(app).has("01711000001"));
        a.findViewById(R.id.btnCalled).performClick();
        assertEquals("01711000001", shown(a).get(0));

        View called = item(a, "01711000001");
        // Tapping the chosen status chip again clears the status. Saving a called row with no
        // status asks first; confirming blanks the sheet status, deletes today's log row for the
        // number (leaving four rows) and sends the row back to Pending.
        click(called, R.id.statusChipConn);
        click(called, R.id.btnSave);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !shown(a).contains("01711000001"));
        assertEquals("", row("nums", "A101", 6).get(1));
        assertEquals(4, stub.rows("log", "A101").size());
        a.findViewById(R.id.btnPending).performClick();
        assertTrue(shown(a).contains("01711000001"));
    }

    @Test
    public void saveOfAMovedRowIsRefusedAndShown() throws Exception {
        MainActivity a = launch();
        // Index 6 of the stored rows is sheet row 7, the row shown for 01711000002. Changing the
        // number there makes the save find a different number, so it is refused with a toast, the
        // draft keeps the chosen status and no log row is added.
        stub.rows("nums", "A101").get(6).set(0, "01700000000");
        View it = item(a, "01711000002");
        click(it, R.id.statusChipNotConn);
        click(it, R.id.btnSave);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains("bodle geche"));
        assertEquals("not connected", DraftStore.loadAll(app).getJSONObject("01711000002").getString("status"));
        assertEquals(3, stub.rows("log", "A101").size() - 1);
    }

    @Test
    public void reminderIsSetForAPickedFutureTimeAndRefusedForAPastOne() throws Exception {
        MainActivity a = launch();
        // Waiting for the start-up reminder sync first ensures the next appended row is the
        // fourth.
        waitFor(() -> stub.rows("YOUR_SPREADSHEET_ID", "Reminders").size() == 3);
        Calendar at = Calendar.getInstance();
        at.add(Calendar.DAY_OF_MONTH, 2);
        at.set(Calendar.HOUR_OF_DAY, 10);
        at.set(Calendar.MINUTE, 30);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        // The picked time, two days ahead at 10:30:00.000 local time, is appended to the Reminders
        // tab as agent, number and epoch milliseconds. It is also stored locally and armed as an
        // alarm for that exact instant.
        pick(a, "01711000004", at);
        waitFor(() -> stub.rows("YOUR_SPREADSHEET_ID", "Reminders").size() == 4);
        assertEquals(Arrays.asList("A101", "01711000004", String.valueOf(at.getTimeInMillis())),
                row("YOUR_SPREADSHEET_ID", "Reminders", 4));
        assertTrue(ReminderStore.list(app).stream().anyMatch(r -> r.number.equals("01711000004") && r.time == at.getTimeInMillis()));
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertTrue(shadowOf(am).getScheduledAlarms().stream().anyMatch(s -> s.getTriggerAtMs() == at.getTimeInMillis()));

        // Going back four days puts the time two days in the past, which is refused with a toast
        // and stores nothing.
        at.add(Calendar.DAY_OF_MONTH, -4);
        pick(a, "01711000002", at);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("পেরিয়ে গেছে"));
        assertFalse(ReminderStore.list(app).stream().anyMatch(r -> r.number.equals("01711000002")));
    }

    private static void pick(MainActivity a, String number, Calendar at) {
        click(item(a, number), R.id.remindBtn);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
        // Confirming the date opens the time dialog, so the looper is idled before that dialog is
        // taken as the latest one.
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void startRestoresThisAgentsFutureRemindersAndPrunesPastOnes() throws Exception {
        launch();
        waitFor(() -> stub.rows("YOUR_SPREADSHEET_ID", "Reminders").size() == 3);
        List<ReminderStore.Item> items = ReminderStore.list(app);
        // Only A101's future reminder is restored, and past ones are not kept. Another agent's
        // row, B202, stays in the tab as row 3.
        assertEquals(1, items.size());
        assertEquals("01711000001", items.get(0).number);
        assertEquals(future, items.get(0).time);
        assertEquals("B202", row("YOUR_SPREADSHEET_ID", "Reminders", 3).get(0));
    }

    @Test
    public void reportCountsTodayAndAppendsToTheReportsTab() throws Exception {
        MainActivity a = launch();
        a.findViewById(R.id.btnReport).performClick();
        waitFor(() -> status(a).startsWith("রিপোর্ট পাঠানো"));
        List<String> r = row("rep", "Reports", 2);
        // The report goes to row 2 of the Reports tab in rep, under a header written as row 1. It
        // starts with today, the agent id and two total calls, and the dialog repeats the FTD
        // count and amount.
        assertEquals(Arrays.asList(today, "A101", "2", "1", "1", "2", "2000", "1", "0"), r.subList(0, 9));
        assertEquals(Arrays.asList("Date", "Agent ID", "Total Calls"), row("rep", "Reports", 1).subList(0, 3));
        String shownText = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(shownText, shownText.contains("FTD: 2 (৳2000)") && shownText.contains("মোট কল: 2"));
    }
}
