/*
 * Checks the app's rules directly on a Robolectric Context, with no activity: sheetFor choosing a
 * sheet from config rows, the number and spreadsheet-id normalisers, RowAdapter's tabs, search,
 * type filters and called list, and the SharedPreferences-backed DraftStore and ReminderStore.
 */
package com.bribemex.status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Builds config rows in the shape sheetFor reads: store name, sheet id, and the date from
     * which the entry holds (empty for none), all under the NUMBERS key.
     */
    private static Map<String, List<String[]>> chain(String[]... rows) {
        Map<String, List<String[]>> m = new HashMap<>();
        m.put("NUMBERS", Arrays.asList(rows));
        return m;
    }

    @Test
    public void sheetForPicksTheLatestEntryInForceTodayElseTheEarliest() {
        String today = "2026-05-10";
        // With today at 2026-05-10, b (from 05-01) beats a (no date) and c (not yet in force).
        // Between c and d, both from 05-10, the later d wins, and the row with a blank id is
        // skipped. With only future entries, the earliest, f, is chosen. A lone blank id, or a
        // store with no rows, gives null.
        assertEquals("b", DaySummaryReceiver.sheetFor(chain(new String[]{"NUMBERS", "a", ""},
                new String[]{"NUMBERS", "b", "2026-05-01"}, new String[]{"NUMBERS", "c", "2026-06-01"}), "NUMBERS", today));
        assertEquals("d", DaySummaryReceiver.sheetFor(chain(new String[]{"NUMBERS", "c", "2026-05-10"},
                new String[]{"NUMBERS", "d", "2026-05-10"}, new String[]{"NUMBERS", "", "2026-05-09"}), "NUMBERS", today));
        assertEquals("f", DaySummaryReceiver.sheetFor(chain(new String[]{"NUMBERS", "e", "2027-01-01"},
                new String[]{"NUMBERS", "f", "2026-12-01"}), "NUMBERS", today));
        assertNull(DaySummaryReceiver.sheetFor(chain(new String[]{"NUMBERS", " ", ""}), "NUMBERS", today));
        assertNull(DaySummaryReceiver.sheetFor(chain(), "REPORTS", today));
    }

    @Test
    public void numberFormsForDialLogAndIds() {
        // dialNumber drops spaces and dashes and restores the leading zero, so " 17-1234 5678"
        // gives 1712345678 and then 01712345678. A +880 number keeps its international form, and
        // input with no digits gives "".
        assertEquals("01712345678", RowAdapter.dialNumber(" 17-1234 5678"));
        assertEquals("+8801712345678", RowAdapter.dialNumber("+880 1712345678"));
        assertEquals("", RowAdapter.dialNumber(" - "));
        // normLogNumber strips spaces, dashes, the + and a leading 880, then puts a zero in front,
        // so all three inputs give 0171234; null gives "".
        assertEquals("0171234", SheetsClient.normLogNumber("+880 17-1234"));
        assertEquals("0171234", SheetsClient.normLogNumber("880171234"));
        assertEquals("0171234", SheetsClient.normLogNumber("171234"));
        assertEquals("", SheetsClient.normLogNumber(null));
        // The id is the part after /d/ up to the next / or ?; input without /d/ is only trimmed.
        assertEquals("abc123", SheetsClient.extractSpreadsheetId(" https://docs.google.com/spreadsheets/d/abc123/edit#gid=0"));
        assertEquals("abc123", SheetsClient.extractSpreadsheetId("https://x/d/abc123?usp=sharing"));
        assertEquals("raw-id", SheetsClient.extractSpreadsheetId(" raw-id "));
    }

    private static Row row(int n, String number, String status, String valid, String remark) {
        return new Row(n, number, status, valid, remark, "", "");
    }

    @Test
    public void filterByTabQueryAndCalledSubFilter() {
        RowAdapter ad = new RowAdapter((r, b) -> {});
        Row pending = row(6, "1711-000001", "", "", "ফোন বন্ধ");
        Row conn = row(7, "01711000002", "call connected", "Yes", "");
        Row notConnNo = row(8, "01711000003", "Not Connected", "no", "");
        Row notConnYes = row(9, "01711000004", "not connected", "yes", "");
        ad.setRows(Arrays.asList(pending, conn, notConnNo, notConnYes));
        // A new adapter is on tab 0, where only the row with an empty status appears.
        assertEquals(1, ad.getItemCount());
        // Search ignores spaces and dashes on both sides, so "01711 000001" matches "1711-000001";
        // it also matches remark text.
        ad.filter("01711 000001");
        assertEquals(1, ad.getItemCount());
        ad.filter("বন্ধ");
        assertEquals(1, ad.getItemCount());
        ad.filter("0002");
        assertEquals(0, ad.getItemCount());

        ad.setTab(1);
        // The "0002" search stays active across the tab change, so the called tab shows one row
        // until the search is cleared.
        assertEquals(1, ad.getItemCount());
        ad.filter("");
        assertEquals(3, ad.getItemCount());
        ad.setTypeFilter("connected");
        assertEquals(1, ad.getItemCount());
        ad.setTypeFilter("notconnected");
        // Status matching ignores case: "Not Connected" and "not connected" both count.
        assertEquals(2, ad.getItemCount());
        ad.setTypeFilter("invalid");
        assertEquals(1, ad.getItemCount());
        ad.setTypeFilter("valid");
        assertEquals(1, ad.getItemCount());
        ad.setTab(1);
        // Choosing the tab again drops the type filter, so all three rows show again.
        assertEquals(3, ad.getItemCount());

        // setCalledRows replaces the called list with the rows given; moveCalledToTop adds one,
        // and removing both empties it.
        ad.setCalledRows(Arrays.asList(pending), "2026-05-10");
        assertEquals(1, ad.getItemCount());
        ad.moveCalledToTop(conn, "");
        assertEquals(2, ad.getItemCount());
        ad.removeCalledRow(pending, "");
        ad.removeCalledRow(conn, "");
        assertEquals(0, ad.getItemCount());
    }

    @Test
    public void draftsAreKeyedByDialNumberAndDroppedWhenEmptyOrCleared() throws Exception {
        // Drafts are keyed by the dial form, so "17-1100 0001" is stored as 01711000001, and a
        // null valid is stored as "".
        DraftStore.save(app, "17-1100 0001", "call connected", null, "", "", "");
        DraftStore.save(app, "01711000002", "", "", "note", "", "");
        JSONObject all = DraftStore.loadAll(app);
        assertEquals("call connected", all.getJSONObject("01711000001").getString("status"));
        assertEquals("", all.getJSONObject("01711000001").getString("valid"));
        // Saving with every field empty deletes the draft; clear also normalises its number, so
        // "1711000002" removes the other draft.
        DraftStore.save(app, "01711000001", "", "", "", "", "");
        assertFalse(DraftStore.loadAll(app).has("01711000001"));
        DraftStore.clear(app, "1711000002");
        assertEquals(0, DraftStore.loadAll(app).length());
    }

    @Test
    public void remindersReplaceByNumberAndAreRemovedByNumber() {
        ReminderStore.save(app, "01711000001", 100);
        ReminderStore.save(app, "01711000002", 200);
        // Saving a number again replaces its reminder and moves it to the end, giving 01711000002
        // and then 01711000001 at 300.
        ReminderStore.save(app, "01711000001", 300);
        List<ReminderStore.Item> l = ReminderStore.list(app);
        assertEquals(2, l.size());
        assertEquals("01711000001", l.get(1).number);
        assertEquals(300, l.get(1).time);
        ReminderStore.remove(app, "01711000002");
        assertEquals(1, ReminderStore.list(app).size());
        assertTrue(ReminderStore.list(app).get(0).number.equals("01711000001"));
    }
}
