/*
 * Keeps this device's pending call reminders as one JSON array string in SharedPreferences, with
 * at most one entry per number. list parses that string into Items, and save and remove each
 * rebuild the whole list without the given number and store it again through write.
 */
package com.bribemex.status;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Persists local call-reminder requests so they survive app restarts.
 *
 * <p>Stores a JSON array in SharedPreferences; saving a reminder for a
 * number replaces the previous one for that number (rather than stacking
 * duplicates).
 *
 * <p>Format per item:
 * <pre>{"n":"0100000000","t":1715252400000}</pre>
 */
public class ReminderStore {
  private static final String PREFS = "bribemex_prefs";
  private static final String KEY = "call_reminders_json";

  public static class Item {
    public final String number;
    public final long time; // epoch ms
    public Item(String number, long time) { this.number = number; this.time = time; }
  }

  public static List<Item> list(Context ctx) {
    List<Item> out = new ArrayList<>();
    try {
      SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      String raw = p.getString(KEY, null);
      // A missing or empty value gives an empty list, and a parse error returns whatever items
      // were read before it.
      if (raw == null || raw.isEmpty()) return out;
      JSONArray arr = new JSONArray(raw);
      for (int i = 0; i < arr.length(); i++) {
        JSONObject o = arr.optJSONObject(i);
        if (o == null) continue;
        String n = o.optString("n", "");
        long t = o.optLong("t", 0L);
        // Entries with no number, or with a time of zero or less, are skipped; an object with "n"
        // but no "t" reads as time 0 and is dropped.
        if (!n.isEmpty() && t > 0) out.add(new Item(n, t));
      }
    } catch (Exception ignored) {}
    return out;
  }

  public static void save(Context ctx, String number, long time) {
    List<Item> kept = new ArrayList<>();
    // Filtering before appending means saving the same number twice leaves one item, moved to the
    // end with the newer time.
    for (Item it : list(ctx)) if (!it.number.equals(number)) kept.add(it);
    kept.add(new Item(number, time));
    write(ctx, kept);
  }

  public static void remove(Context ctx, String number) {
    List<Item> kept = new ArrayList<>();
    for (Item it : list(ctx)) if (!it.number.equals(number)) kept.add(it);
    write(ctx, kept);
  }

  private static void write(Context ctx, List<Item> items) {
    try {
      JSONArray arr = new JSONArray();
      for (Item it : items) {
        JSONObject o = new JSONObject();
        o.put("n", it.number);
        o.put("t", it.time);
        arr.put(o);
      }
      SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      // apply updates the in-memory preferences at once, so a list call made right after already
      // sees the new array.
      p.edit().putString(KEY, arr.toString()).apply();
    } catch (Exception ignored) {}
  }
}
