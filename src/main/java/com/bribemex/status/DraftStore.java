/*
 * Keeps each number's unfinished row draft inside one JSON object, stored as a single string in
 * SharedPreferences. Every method reads the whole object, changes at most one key, and writes the
 * whole string back. save and clear both pass the number through RowAdapter.dialNumber, so a draft
 * is found again only through that same key.
 */
package com.bribemex.status;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * সারি (নম্বর) ধরে কর্মীর অসমাপ্ত ড্রাফট রাখে।
 * key = RowAdapter.dialNumber(number), value = {status, valid, remark1, remark2, others, ts}
 * — সবগুলো একটা JSON হিসেবে SharedPreferences-এ সংরক্ষিত।
 */
public class DraftStore {
    /**
     * This is the same preferences file that DaySummaryReceiver reads agent_id from, so drafts sit
     * beside other app settings.
     */
    private static final String PREFS = "bribemex_prefs";
    private static final String KEY = "row_drafts_json";

    /** সেভ ড্রাফট — key = RowAdapter.dialNumber(number); সব ফাঁকা হলে ড্রাফট মুছে দেয়। */
    public static void save(Context ctx, String number, String status, String valid,
                             String remark1, String remark2, String others) {
        if (ctx == null || number == null) return;
        try {
            String key = com.bribemex.status.RowAdapter.dialNumber(number);
            // A number that yields a null or empty key is not saved at all.
            if (key == null || key.isEmpty()) return;
            SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            JSONObject all = new JSONObject(sp.getString(KEY, "{}"));
            if (status == null) status = "";
            if (valid == null) valid = "";
            if (remark1 == null) remark1 = "";
            if (remark2 == null) remark2 = "";
            if (others == null) others = "";
            // The ts field is not checked here, so a draft with all five fields empty is deleted
            // rather than stored.
            if (status.isEmpty() && valid.isEmpty() && remark1.isEmpty() && remark2.isEmpty() && others.isEmpty()) {
                all.remove(key); // সব সাফ = আলাদা করে রেখে লাভ নাই
            } else {
                JSONObject o = new JSONObject();
                o.put("status", status);
                o.put("valid", valid);
                o.put("remark1", remark1);
                o.put("remark2", remark2);
                o.put("others", others);
                o.put("ts", System.currentTimeMillis());
                all.put(key, o);
            }
            // apply() writes in the background. If the stored JSON cannot be parsed, the catch
            // below swallows the error and nothing is saved.
            sp.edit().putString(KEY, all.toString()).apply();
        } catch (Exception ignored) {}
    }

    /** সব জমা করা ড্রাফট (key → JSONObject). */
    public static JSONObject loadAll(Context ctx) {
        try {
            if (ctx == null) return new JSONObject();
            SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // An unparsable stored value falls to the catch and comes back as an empty object.
            return new JSONObject(sp.getString(KEY, "{}"));
        } catch (Exception e) { return new JSONObject(); }
    }

    /** এই নম্বরের ড্রাফট মুছে ফেলে। */
    public static void clear(Context ctx, String number) {
        if (ctx == null || number == null) return;
        try {
            String key = com.bribemex.status.RowAdapter.dialNumber(number);
            SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            JSONObject all = new JSONObject(sp.getString(KEY, "{}"));
            // The preferences are written only when a draft existed for this key.
            if (all.has(key)) { all.remove(key); sp.edit().putString(KEY, all.toString()).apply(); }
        } catch (Exception ignored) {}
    }
}
