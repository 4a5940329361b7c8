/*
 * Calls SheetsClient directly against the in-memory sheet server. It covers creating spreadsheets
 * with their tabs, headers and owner, adding only missing tabs, upserting registry and config
 * rows, appending, reading and deleting rows, batch reads with quoted titles, and the messages of
 * failed calls. Each test takes a bearer token from ReminderSheetSync.getToken and checks results
 * through SheetsClient's own reads or the stored rows.
 */
package com.bribemex.status;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class SheetsClientTest extends Fixture {

    private String token() { return ReminderSheetSync.getToken(app); }

    /**
     * fail throws an AssertionError, which is not an Exception and so escapes the catch; the
     * helper therefore passes only when the call throws an exception whose message contains
     * expected.
     */
    private static void assertFails(String expected, ThrowingRunnable r) {
        try {
            r.run();
            fail("no error");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains(expected));
        }
    }

    interface ThrowingRunnable { void run() throws Exception; }

    @Test
    public void createdSpreadsheetsHaveTheirTabsHeadersAndOwner() throws Exception {
        String tok = token();
        String rep = SheetsClient.createReportSpreadsheet(tok, "A101");
        assertEquals(Arrays.asList("Registration", "FTD", "Invalid", "Problems"), SheetsClient.getTabs(tok, rep));
        assertEquals(Arrays.asList("Date", "Number", "Amount"), row(rep, "FTD", 1));
        assertEquals(rep, SheetsClient.findSpreadsheetByName(tok, "Bribemex Report - A101"));
        SheetsClient.createReportSpreadsheet(tok, "A101");
        // A second create under the same name leaves the Drive name look-up on the first file.
        assertEquals(rep, SheetsClient.findSpreadsheetByName(tok, "Bribemex Report - A101"));
        // The apostrophe has to survive the Drive query; when no file has that name, the result is
        // null.
        assertNull(SheetsClient.findSpreadsheetByName(tok, "it's missing"));
        assertArrayEquals(new String[]{"Bribemex Report - A101", "application/vnd.google-apps.spreadsheet"},
                SheetsClient.getSpreadsheetName(tok, rep));
        assertTrue(SheetsClient.isFileOwnedByMe(tok, rep));

        String log = SheetsClient.createStatusLogSpreadsheet(tok, "A101");
        assertEquals(Arrays.asList("Date", "Number", "Status", "Valid"), row(log, "Status Log", 1));

        String team = SheetsClient.createTeamSpreadsheet(tok, "Team B", Arrays.asList("B1", "Agent's 2"), new String[]{"Num", null, "V"});
        // Each listed agent gets a tab with the given header on row 5, where null becomes an empty
        // cell; each tab then holds five rows.
        assertEquals(Arrays.asList("Num", "", "V", "", "", ""), row(team, "Agent's 2", 5));
        assertEquals(5, stub.rows(team, "B1").size());

        // A different signed-in account gives a token for another owner, so the same file is no
        // longer owned by the caller.
        System.setProperty("google.account", "other@example.com");
        assertFalse(SheetsClient.isFileOwnedByMe(token(), rep));
    }

    @Test
    public void ensureTabsAddOnlyMissingTabsWithTheirHeaders() throws Exception {
        String tok = token(), id = "rep";
        SheetsClient.ensureSheetTab(tok, id, "B202");
        SheetsClient.ensureReportTab(tok, id, "Agent 3");
        SheetsClient.ensureConfigTab(tok, id);
        SheetsClient.ensureAdminsTab(tok, id);
        SheetsClient.ensureTeamsTab(tok, id);
        SheetsClient.ensureNumbersTab(tok, id, "N1", null);
        SheetsClient.ensureDailyTab(tok, id);
        SheetsClient.ensureRegistryTab(tok, id);
        // rep already has A101, so only the other tabs are added, at the end in call order and
        // each with its own header.
        assertEquals(Arrays.asList("A101", "B202", "Agent 3", "SheetConfig", "Admins", "Teams", "N1", "Reports", "Registry"),
                SheetsClient.getTabs(tok, id));
        assertEquals(Arrays.asList("Date", "Number", "Status", "Valid"), row(id, "B202", 1));
        assertEquals(Arrays.asList("Date", "Type", "Number", "Amount", "Note"), row(id, "Agent 3", 1));
        assertEquals(Arrays.asList("Store", "SheetId", "FromDate", "Note"), row(id, "SheetConfig", 1));
        assertEquals(Arrays.asList("Email", "AddedBy", "AddedDate"), row(id, "Admins", 1));
        assertEquals(Arrays.asList("TeamName", "SheetId", "CreatedDate", "Active"), row(id, "Teams", 1));
        assertEquals("MOBILE NUMBER", SheetsClient.getHeaderRow5(tok, id, "N1")[0]);
        assertEquals("Generated At", row(id, "Reports", 1).get(9));
        assertEquals(Arrays.asList("Agent ID", "Report File ID", "Legacy Log File ID"), row(id, "Registry", 1));

        SheetsClient.appendReportRow(tok, id, "B202", new String[]{"d", "n", "s", "v"});
        SheetsClient.ensureSheetTab(tok, id, "B202");
        // Calling again after a data row adds neither a tab nor a second header.
        assertEquals(2, stub.rows(id, "B202").size());
    }

    @Test
    public void registryAndConfigRowsAreUpsertedReadAndCleared() throws Exception {
        String tok = token(), id = "YOUR_CONFIG_SPREADSHEET_ID";
        SheetsClient.upsertRegistryEntry(tok, id, "A101", "rep1", null);
        SheetsClient.upsertRegistryEntry(tok, id, "B202", "rep2", "leg2");
        SheetsClient.upsertRegistryEntry(tok, id, "A101", "", "leg1");
        // An empty or null field in an upsert leaves the stored value alone, so A101 keeps rep1
        // and gains leg1.
        assertArrayEquals(new String[]{"rep1", "leg1"}, SheetsClient.getRegistryEntry(tok, id, "A101"));
        SheetsClient.clearRegistryReportId(tok, id, "B202");
        // Clearing blanks only the report id. An agent that is not listed, or a spreadsheet
        // without a Registry tab, gives null.
        assertArrayEquals(new String[]{"", "leg2"}, SheetsClient.getRegistryEntry(tok, id, "B202"));
        assertNull(SheetsClient.getRegistryEntry(tok, id, "C303"));
        assertNull(SheetsClient.getRegistryEntry(tok, "nums", "A101"));

        SheetsClient.appendConfigRow(tok, id, new String[]{"NUMBERS", "n2", "2030-01-01"});
        List<String[]> cfg = SheetsClient.getConfigRows(tok, id);
        assertEquals(4, cfg.size());
        assertArrayEquals(new String[]{"NUMBERS", "n2", "2030-01-01"}, cfg.get(3));
    }

    @Test
    public void appendsReadsAndDeletes() throws Exception {
        String tok = token();
        SheetsClient.appendNumbers(tok, "nums", "A101", Arrays.asList("01711000005", "01711000006"));
        // Numbers are appended one per row after the last used row, so the second lands on row 11.
        assertEquals(Arrays.asList("01711000006"), row("nums", "A101", 11));
        Row r = SheetsClient.findRowByNumber(tok, "nums", "A101", "01711000003");
        assertEquals(8, r.row);
        assertEquals("call connected", r.status);
        assertEquals("01811000004", SheetsClient.readRowCells(tok, "nums", "A101", 9)[5]);
        // A row above the data reads as an empty array, and an empty cell reads as "".
        assertEquals(0, SheetsClient.readRowCells(tok, "nums", "A101", 3).length);
        assertEquals("আগে ফোন বন্ধ", SheetsClient.getFirstCell(tok, "nums", "A101", "D7"));
        assertEquals("", SheetsClient.getFirstCell(tok, "nums", "A101", "E7"));

        SheetsClient.appendReportRows(tok, "log", "A101", Arrays.asList(new String[]{"d1", "n1"}, new String[]{"d2", null}));
        assertEquals(Arrays.asList("d2", ""), row("log", "A101", 6));
        SheetsClient.deleteReportRow(tok, "log", "A101", 2);
        // Deleting row 2 shifts the later rows up, so the old row 3 becomes row 2.
        assertEquals("+8801711000003", row("log", "A101", 2).get(1));
        SheetsClient.deleteLogRowsForDateNumber(tok, "log", "A101", today, "1711000003");
        // Log rows are matched on the date and on the number in log form, so "1711000003" also
        // removes today's +880 row and d1 moves up to row 3.
        assertEquals(Arrays.asList("d1", "n1"), row("log", "A101", 3));
        assertEquals(0, SheetsClient.getSheetNumericId(tok, "log", "A101"));

        Map<String, List<String[]>> b = SheetsClient.getValuesBatch(tok, "nums", Arrays.asList("A101!A1", "'A101'!A6:B7"));
        assertEquals(1, b.size());
        // Both ranges name A101, so the map has one key, the unquoted title. That key holds the
        // later range's rows, whose second entry is sheet row 7.
        assertArrayEquals(new String[]{"01711000002"}, b.get("A101").get(1));
        SheetsClient.ensureSheetTab(tok, "nums", "It's 2");
        SheetsClient.appendReportRow(tok, "nums", "It's 2", new String[]{"x"});
        // An apostrophe inside a quoted title is doubled, and the key comes back as the plain
        // title.
        b = SheetsClient.getValuesBatch(tok, "nums", Arrays.asList("'It''s 2'!A2:A"));
        assertArrayEquals(new String[]{"x"}, b.get("It's 2").get(0));
    }

    @Test
    public void errorsComeBackAsExceptions() {
        String tok = token();
        // Failures carry the call's own prefix and the HTTP status: 404 for an unknown
        // spreadsheet, 400 for an unknown tab, 401 without a token.
        assertFails("Sheet load failed: 404", () -> SheetsClient.getRows(tok, "nope", "A101"));
        assertFails("Report load failed: 400", () -> SheetsClient.getReportRows(tok, "nums", "Z999"));
        assertFails("Sheet list load failed: 401", () -> SheetsClient.getTabs(null, "nums"));
        assertFails("Tab pai ni", () -> SheetsClient.getSheetNumericId(tok, "nums", "Z999"));
        assertFails("bodle geche", () -> SheetsClient.updateRow(tok, "nums", "A101",
                new Row(7, "01711000004", "x", "", "", "", "")));
        // The refused update writes nothing, so row 7 keeps its empty status cell.
        assertEquals("", row("nums", "A101", 7).get(1));
    }
}
