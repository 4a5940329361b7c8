package com.bribemex.status;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/**
 * দৈনিক রাত ৯টার নোটিফিকেশন — আজকের কাজের হিসাব দেখায়। প্রতিবার অ্যালার্ম
 * চলার পর পরের রাতের অ্যালার্ম আবার schedule করে দেয় (API 31+-এ
 * canScheduleExactAlarms() না থাকলে exact-এর বদলে সাধারণ অ্যালার্ম)।
 */
public class DaySummaryReceiver extends BroadcastReceiver {
    public static final String ACTION_DAY_SUMMARY = "com.bribemex.status.DAY_SUMMARY";
    private static final int HOUR = 21; // রাত ৯টা (Asia/Dhaka)
    private static final String CHANNEL_ID = "bribemex_daily";
    private static final int NOTIF_ID = 3393;

    /**
     * Arms one alarm for the next 21:00 in Asia/Dhaka, whatever the device's own time zone. It is
     * called at boot and after every firing, which keeps the nightly chain going.
     */
    public static void schedule(Context ctx) {
        android.app.AlarmManager am = (android.app.AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        java.util.Calendar c = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("Asia/Dhaka"));
        c.set(java.util.Calendar.HOUR_OF_DAY, HOUR);
        c.set(java.util.Calendar.MINUTE, 0);
        c.set(java.util.Calendar.SECOND, 0);
        c.set(java.util.Calendar.MILLISECOND, 0);
        // If 21:00 today is already past (e.g. it is 22:30 Dhaka time), move to 21:00 tomorrow. At
        // exactly 21:00 it also moves forward, so a firing never re-arms for the same instant.
        if (c.getTimeInMillis() <= System.currentTimeMillis()) c.add(java.util.Calendar.DAY_OF_MONTH, 1);
        Intent i = new Intent(ctx, DaySummaryReceiver.class);
        i.setAction(ACTION_DAY_SUMMARY);
        // The fixed request code and action give an equal PendingIntent each time, so rescheduling
        // replaces the pending alarm instead of adding a second one.
        PendingIntent pi = PendingIntent.getBroadcast(ctx, NOTIF_ID, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // From API 31, exact alarms need user permission. Without it, fall back to an inexact
        // alarm that may fire somewhat late.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pi);
        } else {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pi);
        }
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (intent == null || !ACTION_DAY_SUMMARY.equals(intent.getAction())) return;
        // Re-arm before doing any work, so tomorrow's alarm is set even if the summary fails.
        schedule(ctx); // পরের রাতের জন্য আবার
        // The token and Sheets calls block on the network, which must not happen on the receiver's
        // main thread. goAsync keeps the process alive until the thread is done.
        final PendingResult pending = goAsync();
        new Thread(() -> {
            try { sendSummary(ctx); } finally { pending.finish(); }
        }).start();
    }

    static String dhakaToday() {
        java.util.Calendar c = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("Asia/Dhaka"));
        // Calendar months start at 0. Locale.US keeps ASCII digits, so the zero-padded
        // year-month-day text matches the date cells in column 0 of the sheets.
        return String.format(java.util.Locale.US, "%04d-%02d-%02d",
                c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.MONTH) + 1, c.get(java.util.Calendar.DAY_OF_MONTH));
    }

    /**
     * Never returns null: a missing row, a short row or a null cell all become "".
     */
    static String cell(String[] r, int i) {
        return (r == null || r.length <= i || r[i] == null) ? "" : r[i].trim();
    }

    // এই স্টোরের জন্য কোন শীট-আইডি প্রযোজ্য — তারিখ অনুযায়ী চেইন থেকে:
    // FROM ≤ আজ এমন সর্বশেষটা, না থাকলে সবচেয়ে আগেরটা (FROM-ফাঁকা = আগে থেকেই চালু ধরা হয়)।
    static String sheetFor(java.util.Map<String, java.util.List<String[]>> chains,
                                   String store, String today) {
        java.util.List<String[]> chain = chains == null ? null : chains.get(store);
        if (chain == null || chain.isEmpty()) return null;
        String best = null, bestFrom = null;
        // FROM values are compared as text, which orders correctly only for zero-padded
        // year-month-day dates. An empty FROM sorts before every date, so any dated entry on or
        // before today beats it. When two FROM values are equal, the later row wins.
        for (String[] e : chain) {
            String from = cell(e, 2), id = cell(e, 1);
            if (id.isEmpty()) continue;
            if (!from.isEmpty() && from.compareTo(today) > 0) continue; // ভবিষ্যতের এন্ট্রি, এখন না
            if (bestFrom == null || from.compareTo(bestFrom) >= 0) { bestFrom = from; best = id; }
        }
        if (best != null) return best;
        // Reached only when every entry with an id has a FROM after today. It picks the nearest
        // one, and the first row on ties. It returns null if no entry has an id.
        String early = null, earlyFrom = null; // কোনো FROM আগে/আজের ভিত্তিতে মেলেনি → সবচেয়ে আগেরটা
        for (String[] e : chain) {
            String from = cell(e, 2), id = cell(e, 1);
            if (id.isEmpty()) continue;
            if (earlyFrom == null || from.compareTo(earlyFrom) < 0) { earlyFrom = from; early = id; }
        }
        return early;
    }

    /**
     * The SheetConfig rows of the config spreadsheet, by store. Only NUMBERS, STATUS_LOG and
     * REPORTS rows are kept. They are grouped by store in sheet order, so sheetFor's tie-breaking
     * follows row position.
     */
    static java.util.Map<String, java.util.List<String[]>> configChains(String token) throws Exception {
        java.util.Map<String, java.util.List<String[]>> chains = new java.util.HashMap<>();
        java.util.List<String[]> cfg = SheetsClient.getConfigRows(token, "YOUR_CONFIG_SPREADSHEET_ID");
        if (cfg != null) for (String[] r : cfg) {
            String store = cell(r, 0);
            if (!"NUMBERS".equals(store) && !"STATUS_LOG".equals(store) && !"REPORTS".equals(store)) continue;
            java.util.List<String[]> l = chains.get(store);
            if (l == null) { l = new java.util.ArrayList<>(); chains.put(store, l); }
            l.add(r);
        }
        return chains;
    }

    /** Today's calls in STATUS_LOG rows, as {total, connected}. A row with no status is no call. */
    static int[] callCounts(java.util.List<String[]> all, String today) {
        int total = 0, conn = 0;
        if (all != null) for (String[] r : all) {
            if (!today.equals(cell(r, 0))) continue;
            String st = cell(r, 2);
            if (st.isEmpty()) continue;
            total++;
            if ("call connected".equalsIgnoreCase(st)) conn++;
        }
        return new int[]{total, conn};
    }

    // শুধু অঙ্ক, আর 0 বা + দিয়ে শুরু নয় — তাহলে ঘরটা একটা গণনা (ফোন নম্বর নয়)।
    private static boolean isCountCell(String n) {
        if (n.isEmpty() || n.startsWith("0") || n.startsWith("+")) return false;
        for (int i = 0; i < n.length(); i++) if (!Character.isDigit(n.charAt(i))) return false;
        return true;
    }

    private static void sendSummary(Context ctx) {
        try {
            com.google.android.gms.auth.api.signin.GoogleSignInAccount acct =
                    com.google.android.gms.auth.api.signin.GoogleSignIn.getLastSignedInAccount(ctx);
            // With no signed-in account or no agent id there is nothing to report, so skip
            // silently.
            if (acct == null || acct.getAccount() == null) return;
            String agentId = ctx.getSharedPreferences("bribemex_prefs", Context.MODE_PRIVATE)
                    .getString("agent_id", null);
            if (agentId == null || agentId.isEmpty()) return;
            String token;
            try {
                token = com.google.android.gms.auth.GoogleAuthUtil.getToken(ctx, acct.getAccount(),
                        "oauth2:https://www.googleapis.com/auth/spreadsheets https://www.googleapis.com/auth/drive.readonly");
            } catch (com.google.android.gms.auth.GoogleAuthException | java.io.IOException e) {
                return;
            }
            if (token == null || token.isEmpty()) return;

            // কনফিগ শীট — STATUS_LOG/REPORTS/NUMBERS শীটের আইডি বের করতে (চেইন
            // থাকলে তারিখ অনুযায়ী আজকের সঠিকটা)।
            String today = dhakaToday();
            java.util.Map<String, java.util.List<String[]>> chains;
            try {
                chains = configChains(token);
            } catch (Exception e) {
                // A failed config read empties the map, so each store falls back to its default
                // sheet instead of a partial chain.
                chains = new java.util.HashMap<>();
            }
            String sheetId = sheetFor(chains, "STATUS_LOG", today);
            if (sheetId == null) sheetId = "YOUR_CONFIG_SPREADSHEET_ID";

            // STATUS_LOG — আজকে কত কল, কতটা কানেক্টেড
            int total, conn;
            // If the STATUS_LOG read fails, no notification is sent at all, since the call counts
            // are the core of the text.
            try {
                int[] calls = callCounts(SheetsClient.getReportRows(token, sheetId, agentId), today);
                total = calls[0];
                conn = calls[1];
            } catch (Exception e) { return; /* রিপোর্ট ফেইল হলে চুপ করে থাক */ }

            // REPORTS — আজকের FTD সংখ্যা ও মোট অ্যামাউন্ট; ফেইল হলে অংশটা বাদ
            int ftdN = 0; double ftdSum = 0; boolean ftdOk = false;
            try {
                String repSheet = sheetFor(chains, "REPORTS", today);
                if (repSheet == null) repSheet = "YOUR_REPORTS_SPREADSHEET_ID";
                java.util.List<String[]> all = SheetsClient.getReportRows(token, repSheet, agentId);
                if (all != null) {
                    // Any successful read shows the FTD part, even as 0. An amount cell that
                    // cannot be parsed adds nothing to the sum.
                    ftdOk = true;
                    for (String[] r : all) {
                        if (!today.equals(cell(r, 0)) || !"FTD".equals(cell(r, 1))) continue;
                        String n = cell(r, 2);
                        // গণনা-ঘর হলে সেই সংখ্যা, না হলে একটা সারি = ১টা
                        if (isCountCell(n)) {
                            try { ftdN += Integer.parseInt(n); } catch (Exception e) { ftdN++; }
                        } else ftdN++;
                        try { ftdSum += Double.parseDouble(cell(r, 3)); } catch (Exception ignored) {}
                    }
                }
            } catch (Exception e) { ftdOk = false; }

            // NUMBERS — STATUS-ফাঁকা সারির সংখ্যাই বাকি। -1 মানে ফেইল — সেক্ষেত্রে অংশটা বাদ দেব।
            int remain = -1;
            try {
                String numSheet = sheetFor(chains, "NUMBERS", today);
                // NUMBERS has no default sheet. Without a chain entry, remain stays -1 and the
                // part is left out. A null result counts as 0 remaining.
                if (numSheet != null) {
                    java.util.List<Row> rows = SheetsClient.getRows(token, numSheet, agentId);
                    remain = 0;
                    if (rows != null) for (Row r : rows) if (r != null && (r.status == null || r.status.isEmpty())) remain++;
                }
            } catch (Exception e) { remain = -1; }

            // Example: "12টা কল • 5টা Connected • 2টা এফটিডি (৳1500) • 30টা বাকি".
            StringBuilder text = new StringBuilder()
                    .append(total).append("টা কল • ").append(conn).append("টা Connected");
            if (ftdOk) text.append(" • ").append(ftdN).append("টা এফটিডি (৳").append(fmtAmt(ftdSum)).append(")");
            if (remain >= 0) text.append(" • ").append(remain).append("টা বাকি");

            ensureChannel(ctx);
            Intent open = new Intent(ctx, MainActivity.class);
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent openPi = PendingIntent.getActivity(ctx, NOTIF_ID, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_logo_t)
                    .setContentTitle("আজকের হিসাব")
                    .setContentText(text.toString())
                    .setContentIntent(openPi)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT);
            // The fixed NOTIF_ID makes each night's summary replace the previous one. A refused
            // post is dropped silently.
            try { NotificationManagerCompat.from(ctx).notify(NOTIF_ID, b.build()); }
            catch (SecurityException ignored) {}
        } catch (Exception ignored) {}
    }

    static String fmtAmt(double v) {
        // Whole amounts print without decimals: 1500.0 gives "1500", while 12.5 stays "12.5".
        return (v == Math.floor(v)) ? String.valueOf((long) v) : String.valueOf(v);
    }

    private static void ensureChannel(Context ctx) {
        // Channels exist only from Android O. The channel is created once, and later calls leave
        // any user-changed channel settings alone.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "দিনের হিসাব",
                    NotificationManager.IMPORTANCE_DEFAULT);
            ch.setDescription("Protidin rat 9tay ajker call-er hisab");
            nm.createNotificationChannel(ch);
        }
    }
}
