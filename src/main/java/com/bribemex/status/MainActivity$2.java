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
public class MainActivity$2 implements RowAdapter.OnSave {
    final MainActivity this$0;

    MainActivity$2(MainActivity mainActivity) { this.this$0 = mainActivity; }

    /** আগে সেভ করা স্ট্যাটাস মুছলে আজকের লগও মুছবে — তাই আগে জিজ্ঞেস করি। */
    @Override
    public boolean needsClearConfirm(Row row) {
        return !row.savedStatus.isEmpty() && row.status.isEmpty();
    }

    @Override
    public void onSave(Row row, MaterialButton btn) {
        MainActivity a = this$0;
        if (a.token == null) {
            Toast.makeText(a, "আগে তালিকা লোড হোক", Toast.LENGTH_SHORT).show();
            return;
        }
        btn.setEnabled(false);
        btn.setText("সেভ হচ্ছে…");
        String status = row.status;
        boolean cleared = status.isEmpty() && !row.savedStatus.isEmpty();
        long ts = System.currentTimeMillis();
        new Thread(() -> {
            try {
                SheetsClient.updateRow(a.token, a.numbersId, a.agentId, row);
                if (!status.isEmpty()) {
                    SheetsClient.appendReportRow(a.token, a.logId, a.agentId,
                            new String[]{a.today, RowAdapter.dialNumber(row.number), status, row.valid});
                } else if (cleared) {
                    SheetsClient.deleteLogRowsForDateNumber(a.token, a.logId, a.agentId, a.today, row.number);
                }
                a.runOnUiThread(new MainActivity$2$$ExternalSyntheticLambda0(this, row, ts, cleared, status, btn));
            } catch (Exception e) {
                String msg = e.getMessage() == null ? e.toString() : e.getMessage();
                boolean queued = SaveDrainWorker.isTransient(e) && queue(row, status, ts);
                a.runOnUiThread(new MainActivity$2$$ExternalSyntheticLambda1(this, msg, row, btn, status, queued, cleared));
            }
        }).start();
    }

    /** নেট না থাকলে সেভটা outbox-এ আর লগটা pending log-এ জমা রাখি, SaveDrainWorker পরে পাঠাবে। */
    private synchronized boolean queue(Row row, String status, long ts) {
        MainActivity a = this$0;
        try {
            SharedPreferences sp = a.getSharedPreferences(MainActivity.PREFS, Context.MODE_PRIVATE);
            JSONObject o = new JSONObject().put("agent", a.agentId).put("numbersId", a.numbersId)
                    .put("row", row.row).put("number", row.number).put("status", status).put("valid", row.valid)
                    .put("r1", row.remark1).put("r2", row.remark2).put("others", row.others).put("ts", ts);
            SharedPreferences.Editor ed = sp.edit()
                    .putString("outbox_v419", new JSONArray(sp.getString("outbox_v419", "[]")).put(o).toString());
            if (!status.isEmpty()) {
                JSONObject l = new JSONObject().put("agent", a.agentId).put("type", "log")
                        .put("logSheetId", a.logId).put("logTab", a.agentId).put("number", row.number)
                        .put("date", a.today).put("status", status).put("valid", row.valid).put("ts", ts);
                ed.putString("pending_log_v420", new JSONArray(sp.getString("pending_log_v420", "[]")).put(l).toString());
            }
            ed.commit();
            WorkManager.getInstance(a).enqueueUniqueWork("save_drain", ExistingWorkPolicy.APPEND_OR_REPLACE,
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
        MainActivity a = this$0;
        row.savedStatus = status;
        DraftStore.clear(a, row.number);
        String q = a.etSearch.getText().toString();
        if (status.isEmpty()) a.adapter.removeCalledRow(row, q);
        else a.adapter.moveCalledToTop(row, q);
        btn.setEnabled(true);
        btn.setText("সেভ করুন");
    }

    /** সেভ সফল — শীটে লেখা হয়েছে। */
    public void _lambda$onSave$3$com_bribemex_status_MainActivity$2(Row row, long ts, boolean cleared, String status,
                                                                    MaterialButton btn) {
        saved(row, status, btn);
        String at = new java.text.SimpleDateFormat("HH:mm", java.util.Locale.US).format(new java.util.Date(ts));
        Toast.makeText(this$0, (cleared ? "স্ট্যাটাস মুছে সেভ হয়েছে " : "সেভ হয়েছে ") + at, Toast.LENGTH_SHORT).show();
    }

    /** সেভ হয়নি — জমা রাখা গেলে সেভ ধরে নিই, নইলে ভুলটা দেখাই (যেমন "row bodle geche")। */
    public void _lambda$onSave$0$com_bribemex_status_MainActivity$2(String msg, Row row, MaterialButton btn, String status,
                                                                    boolean queued, boolean cleared) {
        if (queued) {
            saved(row, status, btn);
            Toast.makeText(this$0, "নেট নেই — সেভ জমা রইল, নেট এলে পাঠানো হবে", Toast.LENGTH_LONG).show();
            return;
        }
        btn.setEnabled(true);
        btn.setText("সেভ করুন");
        Toast.makeText(this$0, (cleared ? "স্ট্যাটাস মোছা হয়নি: " : "সেভ হয়নি: ") + msg, Toast.LENGTH_LONG).show();
    }
}
