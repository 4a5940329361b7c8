package com.bribemex.status;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.material.button.MaterialButton;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The adapter's OnSave: writes the row to the NUMBERS sheet and logs it in the agent's
 * STATUS_LOG tab; a save that fails for a passing network reason is queued for SaveDrainWorker.
 */
public class RowSaver implements RowAdapter.OnSave {
    final MainActivity activity;

    RowSaver(MainActivity activity) { this.activity = activity; }

    /** আগে সেভ করা স্ট্যাটাস মুছলে আজকের লগও মুছবে — তাই আগে জিজ্ঞেস করি। */
    @Override
    public boolean needsClearConfirm(Row row) {
        return !row.savedStatus.isEmpty() && row.status.isEmpty();
    }

    @Override
    public void onSave(Row row, MaterialButton btn) {
        if (activity.token == null) {
            Toast.makeText(activity, "আগে তালিকা লোড হোক", Toast.LENGTH_SHORT).show();
            return;
        }
        btn.setEnabled(false);
        btn.setText("সেভ হচ্ছে…");
        String status = row.status;
        boolean cleared = status.isEmpty() && !row.savedStatus.isEmpty();
        long ts = System.currentTimeMillis();
        new Thread(() -> {
            try {
                SheetsClient.updateRow(activity.token, activity.numbersId, activity.agentId, row);
                if (!status.isEmpty()) {
                    SheetsClient.appendReportRow(activity.token, activity.logId, activity.agentId,
                            new String[]{activity.today, RowAdapter.dialNumber(row.number), status, row.valid});
                } else if (cleared) {
                    SheetsClient.deleteLogRowsForDateNumber(activity.token, activity.logId, activity.agentId,
                            activity.today, row.number);
                }
                activity.runOnUiThread(new ShowSaved(this, row, ts, cleared, status, btn));
            } catch (Exception e) {
                String msg = e.getMessage() == null ? e.toString() : e.getMessage();
                boolean queued = SaveDrainWorker.isTransient(e) && queue(row, status, ts);
                activity.runOnUiThread(new ShowSaveFailed(this, msg, row, btn, status, queued, cleared));
            }
        }).start();
    }

    /** নেট না থাকলে সেভটা outbox-এ আর লগটা pending log-এ জমা রাখি, SaveDrainWorker পরে পাঠাবে। */
    private synchronized boolean queue(Row row, String status, long ts) {
        try {
            SharedPreferences sp = activity.getSharedPreferences(MainActivity.PREFS, Context.MODE_PRIVATE);
            JSONObject o = new JSONObject().put("agent", activity.agentId).put("numbersId", activity.numbersId)
                    .put("row", row.row).put("number", row.number).put("status", status).put("valid", row.valid)
                    .put("r1", row.remark1).put("r2", row.remark2).put("others", row.others).put("ts", ts);
            SharedPreferences.Editor ed = sp.edit()
                    .putString("outbox_v419", new JSONArray(sp.getString("outbox_v419", "[]")).put(o).toString());
            if (!status.isEmpty()) {
                JSONObject l = new JSONObject().put("agent", activity.agentId).put("type", "log")
                        .put("logSheetId", activity.logId).put("logTab", activity.agentId).put("number", row.number)
                        .put("date", activity.today).put("status", status).put("valid", row.valid).put("ts", ts);
                ed.putString("pending_log_v420", new JSONArray(sp.getString("pending_log_v420", "[]")).put(l).toString());
            }
            ed.commit();
            WorkManager.getInstance(activity).enqueueUniqueWork("save_drain", ExistingWorkPolicy.APPEND_OR_REPLACE,
                    new OneTimeWorkRequest.Builder(SaveDrainWorker.class)
                            .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                            .build());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** সেভ হলে (বা জমা রাখা হলে): ড্রাফট মুছি, রো কলড তালিকায় তুলি বা সরাই। */
    private void saved(Row row, String status, MaterialButton btn) {
        row.savedStatus = status;
        DraftStore.clear(activity, row.number);
        String q = activity.etSearch.getText().toString();
        if (status.isEmpty()) activity.adapter.removeCalledRow(row, q);
        else activity.adapter.moveCalledToTop(row, q);
        btn.setEnabled(true);
        btn.setText("সেভ করুন");
    }

    /** সেভ সফল — শীটে লেখা হয়েছে। */
    public void onSaved(Row row, long ts, boolean cleared, String status, MaterialButton btn) {
        saved(row, status, btn);
        String at = new java.text.SimpleDateFormat("HH:mm", java.util.Locale.US).format(new java.util.Date(ts));
        Toast.makeText(activity, (cleared ? "স্ট্যাটাস মুছে সেভ হয়েছে " : "সেভ হয়েছে ") + at, Toast.LENGTH_SHORT).show();
    }

    /** সেভ হয়নি — জমা রাখা গেলে সেভ ধরে নিই, নইলে ভুলটা দেখাই (যেমন "row bodle geche")। */
    public void onSaveFailed(String msg, Row row, MaterialButton btn, String status, boolean queued,
                             boolean cleared) {
        if (queued) {
            saved(row, status, btn);
            Toast.makeText(activity, "নেট নেই — সেভ জমা রইল, নেট এলে পাঠানো হবে", Toast.LENGTH_LONG).show();
            return;
        }
        btn.setEnabled(true);
        btn.setText("সেভ করুন");
        Toast.makeText(activity, (cleared ? "স্ট্যাটাস মোছা হয়নি: " : "সেভ হয়নি: ") + msg, Toast.LENGTH_LONG).show();
    }
}
