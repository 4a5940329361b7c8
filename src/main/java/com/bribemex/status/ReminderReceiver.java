package com.bribemex.status;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/**
 * Handles local "কল করার সময় হয়েছে" reminders.
 *
 * <p>Flow:
 * <ul>
 *   <li>AlarmManager fires {@link #ACTION_REMIND} at the chosen time and this
 *       receiver posts a {@link NotificationCompat} with action buttons.</li>
 *   <li>The "কল করুন" action opens a chooser for {@link Intent#ACTION_DIAL}
 *       with the saved number.</li>
 *   <li>"১ ঘণ্টা পরে" re-schedules for +1h; "বন্ধ করুন" cancels the
 *       notification and removes the shared sheet reminder.</li>
 * </ul>
 *
 * <p>On API 31+ alarms use {@link AlarmManager#setExactAndAllowWhileIdle},
 * so they fire even when the device is in Doze.
 */
public class ReminderReceiver extends BroadcastReceiver {
  public static final String ACTION_REMIND = "com.bribemex.status.REMIND";
  public static final String ACTION_DISMISS = "com.bribemex.status.REMIND_DISMISS";
  public static final String ACTION_SNOOZE  = "com.bribemex.status.REMIND_SNOOZE";
  public static final String EXTRA_NUMBER   = "number";
  private static final String CHANNEL_ID = "bribemex_reminders";

  @Override
  public void onReceive(Context ctx, Intent intent) {
    if (intent == null) return;
    String action = intent.getAction();
    String number = intent.getStringExtra(EXTRA_NUMBER);
    if (ACTION_DISMISS.equals(action)) {
      if (number != null) {
        // The notification was posted with id requestCodeFor(number), so the same code finds it
        // here.
        NotificationManagerCompat.from(ctx).cancel(requestCodeFor(number));
      }
      // Runs even when the number is null; removeSheetReminder returns early for null or empty.
      removeSheetReminder(ctx, number);
      return;
    }
    if (ACTION_SNOOZE.equals(action)) {
      if (number == null || number.isEmpty()) return;
      NotificationManagerCompat.from(ctx).cancel(requestCodeFor(number));
      // 60 * 60 * 1000 = 3,600,000 ms is added to now. The long literals keep the product in long
      // arithmetic.
      long oneHour = System.currentTimeMillis() + 60L * 60L * 1000L;
      ReminderStore.save(ctx, number, oneHour);
      // FLAG_UPDATE_CURRENT with the same request code and action replaces any alarm already
      // pending for this number rather than adding a second one.
      schedule(ctx, number, oneHour);
      return;
    }
    if (!ACTION_REMIND.equals(action)) return;
    if (number == null || number.isEmpty()) return;
    // The reminder is cleared from both the local store and the sheet before it is shown, so a
    // later restore does not schedule a fired reminder again.
    ReminderStore.remove(ctx, number);
    removeSheetReminder(ctx, number);
    notifyNow(ctx, number);
  }

  /** Stable per-number request code so we can cancel by number. */
  public static int requestCodeFor(String number) {
    int h = number == null ? 0 : number.hashCode();
    // Clearing the sign bit keeps the code non-negative: a hash of -5 becomes 2147483643. Numbers
    // with equal hashes share one code, and a null number maps to 0.
    return h & 0x7fffffff; // keep positive
  }

  /** Broadcast PendingIntent that delivers {@link #ACTION_REMIND} for this number. */
  private static PendingIntent alarmIntent(Context ctx, String number, int flags) {
    Intent i = new Intent(ctx, ReminderReceiver.class);
    i.setAction(ACTION_REMIND);
    i.putExtra(EXTRA_NUMBER, number);
    return PendingIntent.getBroadcast(ctx, requestCodeFor(number), i, flags);
  }

  public static void schedule(Context ctx, String number, long epochMillis) {
    AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
    if (am == null) return;
    // FLAG_IMMUTABLE gives the explicit mutability flag that PendingIntents need when targeting
    // API 31 or later.
    PendingIntent pi = alarmIntent(ctx, number, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      // On API 31+ allow the alarm to fire while the device is idle.
      am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, epochMillis, pi);
    } else {
      am.setExact(AlarmManager.RTC_WAKEUP, epochMillis, pi);
    }
  }

  public static void cancel(Context ctx, String number) {
    AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
    if (am == null) return;
    // This intent must match the one from schedule in component, action and request code, or
    // AlarmManager finds nothing to cancel. Extras are not compared.
    PendingIntent pi = alarmIntent(ctx, number, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    am.cancel(pi);
  }

  private static void ensureChannel(Context ctx) {
    // Notification channels exist only from API 26.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return;
    // The channel is created once. Later changes to its importance here would not reach a channel
    // that already exists.
    if (nm.getNotificationChannel(CHANNEL_ID) == null) {
      NotificationChannel ch = new NotificationChannel(
          CHANNEL_ID,
          "মনে করিয়ে দেওয়া",
          NotificationManager.IMPORTANCE_HIGH);
      ch.setDescription("কল করার সময় হলে জানানো হবে");
      nm.createNotificationChannel(ch);
    }
  }

  public static void notifyNow(Context ctx, String number) {
    ensureChannel(ctx);
    int id = requestCodeFor(number);

    // Dial intent behind a chooser so the user picks the calling app.
    Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
    Intent chooser = Intent.createChooser(dialIntent, "কল করার অ্যাপ বেছে নিন");
    // Needed because the chooser is started from a notification, outside any activity task.
    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // The offsets +1 to +4 keep these PendingIntents apart from the alarm's, which uses id itself.
    PendingIntent callPi = PendingIntent.getActivity(ctx, id + 1, chooser,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    Intent dismiss = new Intent(ctx, ReminderReceiver.class);
    dismiss.setAction(ACTION_DISMISS);
    dismiss.putExtra(EXTRA_NUMBER, number);
    PendingIntent dismissPi = PendingIntent.getBroadcast(ctx, id + 2, dismiss,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    Intent snooze = new Intent(ctx, ReminderReceiver.class);
    snooze.setAction(ACTION_SNOOZE);
    snooze.putExtra(EXTRA_NUMBER, number);
    PendingIntent snoozePi = PendingIntent.getBroadcast(ctx, id + 4, snooze,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    // Tap-to-open app notice.
    Intent open = new Intent(ctx, MainActivity.class);
    open.putExtra(EXTRA_NUMBER, number);
    open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    PendingIntent openPi = PendingIntent.getActivity(ctx, id + 3, open,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_logo_t)
        .setContentTitle("কল করার সময় হয়েছে")
        .setContentText(number + "-এ কল করার কথা ছিল — কল করুন")
        .setContentIntent(openPi)
        .setAutoCancel(true)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .addAction(0, "কল করুন", callPi)
        .addAction(0, "১ ঘণ্টা পরে", snoozePi)
        .addAction(0, "বন্ধ করুন", dismissPi);

    try {
      // The notification id equals the request code, which is what the dismiss and snooze actions
      // cancel by.
      NotificationManagerCompat.from(ctx).notify(id, b.build());
    } catch (SecurityException ignored) {}
  }

  /** Fire-and-forget delete of this reminder's row from the shared
   *  Reminders tab, on a background thread.
   *  Called from the alarm path and from the dismiss action. */
  private void removeSheetReminder(Context ctx, String number) {
    if (number == null || number.isEmpty()) return;
    // onReceive runs on the main thread and the sheet calls block on the network, so this work
    // runs on its own thread, and goAsync keeps the process alive until it is done.
    final PendingResult pending = goAsync();
    new Thread(() -> {
      try {
        String token = ReminderSheetSync.getToken(ctx);
        android.content.SharedPreferences p = ctx.getSharedPreferences(
            "bribemex_prefs", Context.MODE_PRIVATE);
        // This is the same prefs file ReminderStore uses. A missing agent_id makes the sheet remove
        // return without doing anything.
        String agentId = p.getString("agent_id", null);
        ReminderSheetSync.remove(token, agentId, number);
      } finally { pending.finish(); }
    }).start();
  }
}
