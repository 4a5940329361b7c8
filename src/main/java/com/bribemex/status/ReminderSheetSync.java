package com.bribemex.status;

import android.content.Context;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Mirrors call-reminders to a shared "Reminders" tab of the spreadsheet, so a
 * reminder set on one device can be restored on another signed into the same
 * account.
 *
 * Tab columns: AgentId | Number | Time (epoch ms).
 *
 * Every method here blocks on the network, so call it from a background thread.
 */
public class ReminderSheetSync {

  public static final String TAB = "Reminders";

  private static final String SHEET_ID = "YOUR_SPREADSHEET_ID";

  /** OAuth access token from the signed-in Google account, or null. */
  public static String getToken(Context ctx) {
    try {
      GoogleSignInAccount acct = GoogleSignIn.getLastSignedInAccount(ctx);
      if (acct == null || acct.getAccount() == null) return null;
      // This call blocks on the network. UserRecoverableAuthException extends GoogleAuthException,
      // so a pending consent also returns null here.
      return GoogleAuthUtil.getToken(ctx, acct.getAccount(),
          "oauth2:https://www.googleapis.com/auth/spreadsheets https://www.googleapis.com/auth/drive.readonly");
    } catch (GoogleAuthException | IOException e) {
      return null;
    }
  }

  private static String cell(String[] r, int i) {
    // Missing cells, short rows and null rows all read as "", and values are trimmed before they
    // are compared.
    return r != null && r.length > i && r[i] != null ? r[i].trim() : "";
  }

  /** Insert a reminder row into the shared tab (replacing any for the same agent + number). */
  public static void save(String token, String agentId, String number, long time) {
    try {
      if (token == null || token.isEmpty() || agentId == null || agentId.isEmpty()
          || number == null || number.isEmpty()) return;
      SheetsClient.ensureSheetTab(token, SHEET_ID, TAB);
      List<String[]> rows = SheetsClient.getReportRows(token, SHEET_ID, TAB);
      // An empty tab gets the header row first, so data rows start at sheet row 2. A tab that
      // still holds its header in row 1 keeps that one.
      if (rows == null || rows.isEmpty()) {
        if (SheetsClient.getFirstCell(token, SHEET_ID, TAB, "A1").isEmpty()) {
          SheetsClient.appendReportRow(token, SHEET_ID, TAB,
              new String[]{"AgentId", "Number", "Time"});
        }
      } else {
        // Drop any existing row for this agent + number to avoid duplicates.
        removeMatching(token, agentId, number, rows);
      }
      // The new row goes at the bottom, after any older row for the same agent and number has been
      // deleted.
      SheetsClient.appendReportRow(token, SHEET_ID, TAB,
          new String[]{agentId, number, String.valueOf(time)});
    } catch (Exception ignored) {}
  }

  /** Delete this agent's reminder rows for the given number. */
  public static void remove(String token, String agentId, String number) {
    try {
      if (token == null || token.isEmpty() || agentId == null || agentId.isEmpty()
          || number == null || number.isEmpty()) return;
      List<String[]> rows = SheetsClient.getReportRows(token, SHEET_ID, TAB);
      if (rows == null) return;
      removeMatching(token, agentId, number, rows);
    } catch (Exception ignored) {}
  }

  /** Delete every row matching agent + number. Iterates bottom-up so deleting
   *  a row doesn't shift the ones still to be checked. */
  private static void removeMatching(String token, String agentId, String number, List<String[]> rows)
      throws Exception {
    for (int i = rows.size() - 1; i >= 0; i--) {
      String[] r = rows.get(i);
      if (r == null) continue;
      if (agentId.equals(cell(r, 0)) && number.equals(cell(r, 1))) {
        // List index i is sheet row i + 2. Row 1 holds the header and sheet rows count from 1, so
        // index 0 is row 2.
        SheetsClient.deleteReportRow(token, SHEET_ID, TAB, i + 2);
      }
    }
  }

  /** Pull this agent's reminders from the shared tab and schedule any not
   *  already set locally. Returns how many were restored. */
  public static int restore(String token, String agentId, Context ctx) {
    try {
      if (token == null || token.isEmpty() || agentId == null || agentId.isEmpty()) return 0;
      List<String[]> rows = SheetsClient.getReportRows(token, SHEET_ID, TAB);
      if (rows == null) return 0;
      Set<String> localNums = new HashSet<>();
      for (ReminderStore.Item it : ReminderStore.list(ctx)) localNums.add(it.number);
      long now = System.currentTimeMillis();
      int restored = 0;
      // Walking bottom-up visits the most recently appended row for a number first; older
      // duplicates are then skipped through localNums.
      for (int i = rows.size() - 1; i >= 0; i--) { // prune bottom-up
        String[] r = rows.get(i);
        if (r == null || !agentId.equals(cell(r, 0))) continue;
        String num = cell(r, 1);
        if (num.isEmpty()) continue;
        long t;
        // A row whose time cannot be parsed is skipped and left in the sheet.
        try { t = Long.parseLong(cell(r, 2)); } catch (Exception e) { continue; }
        // A time equal to now counts as past.
        if (t <= now) {
          // Already past — prune it.
          try { SheetsClient.deleteReportRow(token, SHEET_ID, TAB, i + 2); } catch (Exception ignored) {}
          continue;
        }
        // A number already set locally keeps its local time, and the sheet row is not applied.
        if (localNums.contains(num)) continue;
        ReminderStore.save(ctx, num, t);
        ReminderReceiver.schedule(ctx, num, t);
        localNums.add(num);
        restored++;
      }
      return restored;
    } catch (Exception e) {
      return 0;
    }
  }
}
