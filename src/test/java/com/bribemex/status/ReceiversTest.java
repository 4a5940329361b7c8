/*
 * Runs ReminderReceiver, BootReceiver and DaySummaryReceiver under Robolectric and checks what
 * they leave behind: notifications, alarms in the shadow AlarmManager, reminders in ReminderStore,
 * and rows of the Reminders tab on the in-memory sheet server. Broadcasts go through send, which
 * registers a receiver for one delivery only. Sheet updates happen off the main thread, so those
 * checks poll with waitFor.
 */
package com.bribemex.status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class ReceiversTest extends Fixture {

    private NotificationManager nm() { return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE); }

    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    private Intent intent(String action, String number) {
        return new Intent(app, ReminderReceiver.class).setAction(action).putExtra(ReminderReceiver.EXTRA_NUMBER, number);
    }

    /** Delivers the broadcast through the system's queue; true if the receiver kept it open for its thread. */
    private boolean send(BroadcastReceiver r, Intent i) {
        // Filtering on the intent's own action and unregistering after the idle means the receiver
        // gets exactly this broadcast and is gone before the next send registers it again.
        app.registerReceiver(r, new IntentFilter(i.getAction()), Context.RECEIVER_NOT_EXPORTED);
        app.sendBroadcast(i);
        idle();
        app.unregisterReceiver(r);
        // wentAsync is true only if onReceive called goAsync; the nightly summary test asserts
        // this for DaySummaryReceiver.
        return shadowOf(r).wentAsync();
    }

    private static String text(Notification n) { return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString(); }

    @Test
    public void reminderAlarmNotifiesThenSnoozeAnHourThenDismiss() throws Exception {
        // The saved time, 1000 ms after the epoch, is long past; ACTION_REMIND notifies anyway and
        // takes the reminder out of the store.
        ReminderStore.save(app, "01711000001", 1000);
        ReminderReceiver r = new ReminderReceiver();
        send(r, intent(ReminderReceiver.ACTION_REMIND, "01711000001"));
        Notification n = shadowOf(nm()).getNotification(ReminderReceiver.requestCodeFor("01711000001"));
        assertTrue(text(n).startsWith("01711000001"));
        assertEquals(3, n.actions.length);
        assertTrue(ReminderStore.list(app).isEmpty());
        // The sheet row is removed in the background, so the test polls until the Reminders tab
        // holds three rows.
        waitFor(() -> stub.rows("YOUR_SPREADSHEET_ID", "Reminders").size() == 3);

        long before = System.currentTimeMillis();
        send(r, intent(ReminderReceiver.ACTION_SNOOZE, "01711000001"));
        assertEquals(0, shadowOf(nm()).size());
        long t = ReminderStore.list(app).get(0).time;
        // Snooze re-saves the reminder one hour (3,600,000 ms) after the tap. Because the tap
        // falls between before and now, t must lie between before + 3,600,000 and now + 3,600,000,
        // and an alarm must be set for exactly t.
        assertTrue(t >= before + 3_600_000L && t <= System.currentTimeMillis() + 3_600_000L);
        assertTrue(alarms().stream().anyMatch(a -> a.getTriggerAtMs() == t));

        ReminderReceiver.notifyNow(app, "01711000004");
        // Writing A101 into the first cell of the third stored row makes that row this agent's.
        // Dismissing 01711000004 is then expected to delete it, which leaves two rows.
        stub.rows("YOUR_SPREADSHEET_ID", "Reminders").get(2).set(0, "A101");
        send(r, intent(ReminderReceiver.ACTION_DISMISS, "01711000004"));
        assertEquals(0, shadowOf(nm()).size());
        waitFor(() -> stub.rows("YOUR_SPREADSHEET_ID", "Reminders").size() == 2);
    }

    @Test
    public void bootReArmsFutureRemindersNotifiesMissedOnesAndReArmsTheSummary() {
        ReminderStore.save(app, "01711000001", 1000);
        ReminderStore.save(app, "01711000002", future);
        // Any action other than ACTION_BOOT_COMPLETED is ignored, so no alarm is set.
        new BootReceiver().onReceive(app, new Intent("other"));
        assertTrue(alarms().isEmpty());

        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Only the future reminder stays stored; the past one is notified at once instead.
        assertEquals(1, ReminderStore.list(app).size());
        assertEquals("01711000002", ReminderStore.list(app).get(0).number);
        assertTrue(text(shadowOf(nm()).getNotification(ReminderReceiver.requestCodeFor("01711000001"))).startsWith("01711000001"));
        assertTrue(alarms().stream().anyMatch(a -> a.getTriggerAtMs() == future));
        // The two alarms are the future reminder and the re-armed nightly summary.
        assertEquals(2, alarms().size());
    }

    @Test
    public void nightlySummaryReArmsFor21DhakaAndPostsTheDaysCounts() throws Exception {
        DaySummaryReceiver.schedule(app);
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Asia/Dhaka"));
        // The trigger is read in Asia/Dhaka time. At 21:30 there, the next 21:00 is 23.5 hours
        // away, which is still inside the one-day bound checked below.
        c.setTimeInMillis(alarms().get(0).getTriggerAtMs());
        assertEquals(21, c.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, c.get(Calendar.MINUTE));
        assertTrue(c.getTimeInMillis() > System.currentTimeMillis());
        assertTrue(c.getTimeInMillis() <= System.currentTimeMillis() + 86_400_000L);

        assertTrue(send(new DaySummaryReceiver(), new Intent(app, DaySummaryReceiver.class).setAction(DaySummaryReceiver.ACTION_DAY_SUMMARY)));
        waitFor(() -> shadowOf(nm()).size() == 1);
        assertEquals("2টা কল • 1টা Connected • 2টা এফটিডি (৳2000) • 3টা বাকি", text(shadowOf(nm()).getAllNotifications().get(0)));
        // Handling the broadcast re-arms the summary without adding a second alarm, so one
        // remains.
        assertEquals(1, alarms().size());
    }
}
