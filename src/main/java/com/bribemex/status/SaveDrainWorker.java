/*
 * Runs as a WorkManager job that pushes two offline queues, stored as JSON arrays in shared
 * preferences, to spreadsheets: first the outbox of row updates, then the pending log appends.
 * doWork resolves the agent id and an OAuth token from the last signed-in Google account before
 * touching either queue. After the outbox pass it rereads what is left of the outbox and holds
 * back log entries whose number still waits there. Delivered entries are removed after each pass
 * by matching agent, normalized number and ts. Two flags gathered across both passes pick the
 * final result.
 */
package com.bribemex.status;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Drains the offline-queued saves kept in shared preferences.
 *
 *  - Outbox entries are written with SheetsClient.updateRow; pending log entries are appended to their log sheet.
 *  - A transient error stops the drain and asks for a retry; any other error stops it with failure.
 */
public class SaveDrainWorker extends Worker {

    /**
     * The removal helpers read and rewrite the same preference file and keys as doWork, so all
     * three must stay in step.
     */
    private static final String PREFS = "bribemex_prefs";
    private static final String OUTBOX_KEY = "outbox_v419";
    private static final String PENDING_LOG_KEY = "pending_log_v420";

    public SaveDrainWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String agentId = prefs.getString("agent_id", null);
        // Entries are filtered by their agent field, so without an agent id nothing could be
        // matched; failure ends the work without a retry.
        if (agentId == null || agentId.isEmpty()) return Result.failure();

        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(ctx);
        if (account == null || account.getAccount() == null) return Result.failure();

        String token;
        try {
            // Only an IOException from the token request is treated as retryable; an auth error
            // that needs user interaction, or any other error, fails the work.
            token = GoogleAuthUtil.getToken(ctx, account.getAccount(),
                    "oauth2:https://www.googleapis.com/auth/spreadsheets https://www.googleapis.com/auth/drive.readonly");
        } catch (UserRecoverableAuthException e) {
            return Result.failure();
        } catch (IOException e) {
            return Result.retry();
        } catch (GoogleAuthException e) {
            return Result.failure();
        } catch (Exception e) {
            return Result.failure();
        }
        if (token == null || token.isEmpty()) return Result.failure();

        // retryable records a transient error and permanentHandledAll turns false on a
        // non-transient one. Each pass stops at its first such error, leaving that entry and all
        // later ones queued in their order.
        boolean retryable = false;
        boolean permanentHandledAll = true;

        // Outbox drain
        List<String[]> deliveredOutbox = new ArrayList<>();
        try {
            // Non-object elements, entries of other agents and entries without a numbersId are
            // skipped and stay in the queue.
            JSONArray q = new JSONArray(prefs.getString(OUTBOX_KEY, "[]"));
            for (int i = 0; i < q.length(); i++) {
                JSONObject o = q.optJSONObject(i);
                if (o == null) continue;
                if (!agentId.equals(o.optString("agent"))) continue;
                String sheetId = o.optString("numbersId");
                if (sheetId == null || sheetId.isEmpty()) continue;
                Row r = new Row(o.optInt("row"), o.optString("number"), o.optString("status"),
                        o.optString("valid"), o.optString("r1"), o.optString("r2"), o.optString("others"));
                try {
                    SheetsClient.updateRow(token, sheetId, agentId, r);
                    // Records the identity triple later used for removal; ts goes through optLong,
                    // so a missing ts becomes "0" both here and in the removal match.
                    deliveredOutbox.add(new String[]{o.optString("agent"), o.optString("number"), String.valueOf(o.optLong("ts"))});
                } catch (Exception e) {
                    String em = e.getMessage() == null ? "" : e.getMessage();
                    // A message containing "bodle geche" gets a second attempt at the row found by
                    // normalized number. If no row has that number, the entry counts as delivered;
                    // if the second attempt fails with the same message again, it is also dropped.
                    // So this case never stops the drain.
                    if (em.contains("bodle geche")) {
                        // The row moved: look it up again by number and retry there
                        try {
                            Row cur = SheetsClient.findRowByNumber(token, sheetId, agentId, SheetsClient.normLogNumber(o.optString("number")));
                            if (cur == null) {
                                deliveredOutbox.add(new String[]{o.optString("agent"), o.optString("number"), String.valueOf(o.optLong("ts"))});
                            } else {
                                r.row = cur.row;
                                SheetsClient.updateRow(token, sheetId, agentId, r);
                                deliveredOutbox.add(new String[]{o.optString("agent"), o.optString("number"), String.valueOf(o.optLong("ts"))});
                            }
                        } catch (Exception e2) {
                            String em2 = e2.getMessage() == null ? "" : e2.getMessage();
                            if (!em2.contains("bodle geche")) {
                                if (isTransient(e2)) retryable = true;
                                else permanentHandledAll = false;
                                break;
                            }
                            deliveredOutbox.add(new String[]{o.optString("agent"), o.optString("number"), String.valueOf(o.optLong("ts"))});
                        }
                    } else {
                        if (isTransient(e)) retryable = true;
                        else permanentHandledAll = false;
                        break;
                    }
                }
            }
        } catch (Exception ignored) {}
        // Removal reloads the array from preferences, so entries written there after the first
        // read are kept.
        if (!deliveredOutbox.isEmpty()) removeOutboxEntries(ctx, deliveredOutbox);

        // Numbers left in the outbox after removal, normalized the same way as log numbers; a log
        // entry with one of them is skipped this run and stays queued.
        Set<String> outboxNums = new HashSet<>();
        try {
            JSONArray q = new JSONArray(prefs.getString(OUTBOX_KEY, "[]"));
            for (int i = 0; i < q.length(); i++) {
                JSONObject o = q.optJSONObject(i);
                if (o != null && agentId.equals(o.optString("agent"))) outboxNums.add(SheetsClient.normLogNumber(o.optString("number")));
            }
        } catch (Exception ignored) {}

        // Pending log drain, deduped against the rows already in each log sheet
        List<String[]> deliveredPending = new ArrayList<>();
        Map<String, Set<String>> logKeyCache = new HashMap<>();
        // The log pass runs unless the outbox pass met a permanent error; after only a transient
        // outbox error it still runs.
        if (permanentHandledAll) {
            try {
                JSONArray pl = new JSONArray(prefs.getString(PENDING_LOG_KEY, "[]"));
                for (int i = 0; i < pl.length(); i++) {
                    JSONObject o = pl.optJSONObject(i);
                    if (o == null) continue;
                    if (!agentId.equals(o.optString("agent"))) continue;
                    if (!"log".equals(o.optString("type"))) continue;
                    String sheetId = o.optString("logSheetId");
                    String tab = o.optString("logTab");
                    if (sheetId == null || sheetId.isEmpty() || tab == null || tab.isEmpty()) continue;
                    String num = SheetsClient.normLogNumber(o.optString("number"));
                    if (outboxNums.contains(num)) continue;
                    // For a sheet row [d, n, s, v] the stored key is d|normLogNumber(n)|s|v, so an
                    // entry counts as already logged only when date, normalized number, status and
                    // valid all agree.
                    String key = o.optString("date") + "|" + num + "|" + o.optString("status") + "|" + o.optString("valid");
                    String cacheKey = sheetId + "|" + tab;
                    Set<String> keys = logKeyCache.get(cacheKey);
                    // Each sheetId|tab pair is fetched once per run, and rows shorter than four
                    // cells are ignored. If the fetch fails, keys stays null and nothing is
                    // cached, so this entry is appended without dedup and the next entry for the
                    // same tab tries the fetch again.
                    if (keys == null) {
                        keys = new HashSet<>();
                        try {
                            List<String[]> rows = SheetsClient.getReportRows(token, sheetId, tab);
                            for (String[] rr : rows) {
                                if (rr != null && rr.length >= 4) keys.add(rr[0] + "|" + SheetsClient.normLogNumber(rr[1]) + "|" + rr[2] + "|" + rr[3]);
                            }
                            logKeyCache.put(cacheKey, keys);
                        } catch (Exception ignored) { keys = null; }
                    }
                    try {
                        if (keys != null && keys.contains(key)) {
                            deliveredPending.add(new String[]{o.optString("agent"), o.optString("number"), String.valueOf(o.optLong("ts"))});
                            continue;
                        }
                        // The appended row carries the number passed through
                        // RowAdapter.dialNumber, while the dedup key uses normLogNumber.
                        SheetsClient.appendReportRow(token, sheetId, tab,
                                new String[]{o.optString("date"), RowAdapter.dialNumber(o.optString("number")), o.optString("status"), o.optString("valid")});
                        // Adding the key makes a duplicate later in the same queue count as
                        // delivered instead of being appended a second time.
                        if (keys != null) keys.add(key);
                        deliveredPending.add(new String[]{o.optString("agent"), o.optString("number"), String.valueOf(o.optLong("ts"))});
                    } catch (Exception e) {
                        if (isTransient(e)) retryable = true;
                        else permanentHandledAll = false;
                        break;
                    }
                }
            } catch (Exception ignored) {}
        }
        if (!deliveredPending.isEmpty()) removePendingEntries(ctx, deliveredPending);

        // A permanent error outranks a transient one, so a run that met both fails rather than
        // retries.
        if (!permanentHandledAll) return Result.failure();
        if (retryable) return Result.retry();
        return Result.success();
    }

    /**
     * Classifies by message text alone: any of 429, 500, 502, 503 or 504 anywhere in the message,
     * or a lowercased network phrase such as timeout, socket or eof. A null exception or null
     * message becomes an empty string and yields false.
     */
    static boolean isTransient(Exception e) {
        String m = e == null || e.getMessage() == null ? "" : e.getMessage();
        if (m.contains("429") || m.contains("500") || m.contains("502") || m.contains("503") || m.contains("504")) return true;
        String low = m.toLowerCase();
        return low.contains("timeout") || low.contains("timed out") || low.contains("unable to resolve host")
                || low.contains("failed to connect") || low.contains("network") || low.contains("socket") || low.contains("eof");
    }

    /**
     * Keeps each entry whose agent, normalized number and ts string do not all match any delivered
     * triple. commit writes synchronously, so the removal is stored before doWork reads the outbox
     * again. An exception before the commit leaves the stored queue unchanged.
     */
    private static void removeOutboxEntries(Context ctx, List<String[]> delivered) {
        try {
            SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            JSONArray q = new JSONArray(prefs.getString(OUTBOX_KEY, "[]"));
            JSONArray remaining = new JSONArray();
            for (int i = 0; i < q.length(); i++) {
                JSONObject o = q.optJSONObject(i);
                if (o == null) continue;
                boolean rm = false;
                for (String[] d : delivered) {
                    if (d[0].equals(o.optString("agent")) && SheetsClient.normLogNumber(d[1]).equals(SheetsClient.normLogNumber(o.optString("number"))) && d[2].equals(String.valueOf(o.optLong("ts")))) { rm = true; break; }
                }
                if (!rm) remaining.put(o);
            }
            prefs.edit().putString(OUTBOX_KEY, remaining.toString()).commit();
        } catch (Exception ignored) {}
    }

    /**
     * Same filtering as removeOutboxEntries, applied to the pending log key; entries are matched
     * regardless of their type or log sheet fields.
     */
    private static void removePendingEntries(Context ctx, List<String[]> delivered) {
        try {
            SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            JSONArray q = new JSONArray(prefs.getString(PENDING_LOG_KEY, "[]"));
            JSONArray remaining = new JSONArray();
            for (int i = 0; i < q.length(); i++) {
                JSONObject o = q.optJSONObject(i);
                if (o == null) continue;
                boolean rm = false;
                for (String[] d : delivered) {
                    if (d[0].equals(o.optString("agent")) && SheetsClient.normLogNumber(d[1]).equals(SheetsClient.normLogNumber(o.optString("number"))) && d[2].equals(String.valueOf(o.optLong("ts")))) { rm = true; break; }
                }
                if (!rm) remaining.put(o);
            }
            prefs.edit().putString(PENDING_LOG_KEY, remaining.toString()).commit();
        } catch (Exception ignored) {}
    }
}
