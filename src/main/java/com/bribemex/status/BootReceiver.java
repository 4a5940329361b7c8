package com.bribemex.status;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

/**
 * ডিভাইস রিবুট হওয়ার পর সেভ করা রিমাইন্ডারগুলোর অ্যালার্ম আবার সেট করে।
 * (রিবুট করলে AlarmManager-এর সব অ্যালার্ম মুছে যায় — এজন্য সেভ করা
 * নম্বরগুলো পড়ে আবার schedule করতে হয়।)
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        // Reminders whose time passed while the device was off are removed from the store before
        // notifying, so the next boot neither reschedules nor repeats them.
        if (intent == null || !Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;
        long now = System.currentTimeMillis();
        List<ReminderStore.Item> items = ReminderStore.list(ctx);
        for (ReminderStore.Item it : items) {
            if (it.time <= now) {
                // সময় পেরিয়ে গেছে (রিবুটের মাঝে মিস হয়েছে) → তাৎক্ষণিক নোটিফাই
                ReminderStore.remove(ctx, it.number);
                ReminderReceiver.notifyNow(ctx, it.number);
            } else {
                ReminderReceiver.schedule(ctx, it.number, it.time);
            }
        }
        // দৈনিক হিসাবের অ্যালার্মও আবার সেট করে দাও
        DaySummaryReceiver.schedule(ctx);
    }
}
