/*
 * Wraps the Google Sheets v4 and Drive v3 REST endpoints with plain HttpURLConnection requests,
 * each built by open, which adds the timeouts and the bearer token and may send the request to
 * another host set in the sheets.base property. Numbers tabs keep a header on row 5 and data in
 * columns A to F from row 6. getRows reads those rows into Row objects, and updateRow writes one
 * back only after checkRowStillMatches confirms that column A still holds the same number.
 * Registry, config, report and log tabs keep a header on row 1, are read from A2 by getReportRows,
 * and grow through the append methods. Each ensure method lists the tabs first and only adds a tab
 * and its header when the tab is missing; an "already exists" error counts as success.
 */
package com.bribemex.status;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static. The only state between calls is the sheets.base system property, which
 * open reads again on each request.
 */
public class SheetsClient {

    /**
     * Connect and read limits in milliseconds, 15 s and 30 s, applied to every connection in open.
     * A slow server makes getResponseCode or the stream read throw a SocketTimeoutException
     * instead of hanging.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    /**
     * Returns a connection that has not been sent yet. Callers set the method, body and content
     * type afterwards, and the request goes out at getOutputStream or getResponseCode.
     */
    private static HttpURLConnection open(URL url, String token) throws Exception {
        // The setting sheets.base (e.g. http://127.0.0.1:8080) sends the request, path and query
        // unchanged, to another server; unset, it goes where the URL says.
        String base = System.getProperty("sheets.base", "");
        if (!base.isEmpty()) url = new URL(base + url.getFile());
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setConnectTimeout(CONNECT_TIMEOUT_MS);
        c.setReadTimeout(READ_TIMEOUT_MS);
        // Every call depends on this header. An expired or wrong token shows up as a non-200 code,
        // which most methods turn into an exception that includes the error body.
        c.setRequestProperty("Authorization", "Bearer " + token);
        return c;
    }

    /**
     * Example: the tab O'Neil becomes 'O''Neil', so a name with spaces or quotes stays one sheet
     * reference inside an A1 range. getValuesBatch reverses this when it reads returned ranges.
     */
    private static String quoteTab(String tab) {
        // ট্যাবের নাম ' দিয়ে ঘিরে দেয়, ভেতরের ' দ্বিগুণ করে (A1 নোটেশন)
        return "'" + tab.replace("'", "''") + "'";
    }

    // ---------------- Tab discovery ----------------

    public static List<String> getTabs(String token, String sheetId) throws Exception {
        // The fields mask limits the response to tab titles, which come back in sheet order.
        // sheetId is put into the path without encoding.
        URL url = new URL("https://sheets.googleapis.com/v4/spreadsheets/" + sheetId + "?fields=sheets.properties.title");
        HttpURLConnection conn = open(url, token);

        int code = conn.getResponseCode();
        if (code != 200) {
            // A failure with no error body still produces a message, because readAll turns a null
            // stream into "".
            throw new Exception("Sheet list load failed: " + code + " " + readAll(conn.getErrorStream()));
        }

        JSONObject json = new JSONObject(readAll(conn.getInputStream()));
        List<String> out = new ArrayList<>();
        // A response without "sheets" yields an empty list. A sheet without properties is skipped,
        // and a missing title is added as "".
        JSONArray sheets = json.optJSONArray("sheets");
        if (sheets != null) {
            for (int i = 0; i < sheets.length(); i++) {
                JSONObject props = sheets.getJSONObject(i).optJSONObject("properties");
                if (props != null) {
                    out.add(props.optString("title"));
                }
            }
        }
        return out;
    }

    /** নামে মেলা প্রথম (সবচেয়ে পুরনো) শীটের ফাইল আইডি নেয়; না পেলে null */
    public static String findSpreadsheetByName(String token, String name) {
        try {
            // Backslashes are escaped before quotes, so the backslashes added for quotes are not
            // doubled again. Example: a'b becomes name = 'a\'b' and trashed = false before URL
            // encoding.
            String q = "name = '" + name.replace("\\", "\\\\").replace("'", "\\'") + "' and trashed = false";
            String encodedQ = URLEncoder.encode(q, "UTF-8");
            // Results are sorted by createdTime ascending, so index 0 is the earliest file with
            // that exact name when there are duplicates.
            URL url = new URL("https://www.googleapis.com/drive/v3/files?q=" + encodedQ + "&orderBy=createdTime&fields=files(id,createdTime)");
            HttpURLConnection conn = open(url, token);
            // A non-200 code, an empty list, a missing id or any exception all give null. Callers
            // cannot tell "not found" from a failed request.
            if (conn.getResponseCode() != 200) return null;
            JSONArray files = new JSONObject(readAll(conn.getInputStream())).optJSONArray("files");
            if (files == null || files.length() == 0) return null;
            return files.getJSONObject(0).optString("id", null);
        } catch (Exception e) {
            return null;
        }
    }

    /** ফাইলটা নিজের (ownedByMe) কি না */
    public static boolean isFileOwnedByMe(String token, String fileId) throws Exception {
        // Unlike the Sheets URLs in this class, the Drive file id is URL-encoded before it goes
        // into the path.
        URL url = new URL("https://www.googleapis.com/drive/v3/files/" + URLEncoder.encode(fileId, "UTF-8") + "?fields=ownedByMe");
        HttpURLConnection conn = open(url, token);
        int code = conn.getResponseCode();
        if (code != 200) {
            throw new Exception("Owner check failed: " + code + " " + readAll(conn.getErrorStream()));
        }
        // If the field is absent from the response, the result is false.
        return new JSONObject(readAll(conn.getInputStream())).optBoolean("ownedByMe", false);
    }

    private static String readAll(InputStream in) throws Exception {
        // getErrorStream can return null when the server sends no body. Callers then get "" and
        // still build their message.
        if (in == null) return "";
        // Closing the reader closes the response stream, which frees the connection.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
            StringBuilder sb = new StringBuilder();
            String line;
            // readLine drops the line breaks, so lines are joined directly. JSON bodies still
            // parse because line breaks there are only whitespace.
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();
        }
    }

    // ---------------- Numbers tab ----------------

    public static List<Row> getRows(String token, String sheetId, String tab) throws Exception {
        // সারি ৬ থেকে A:F (৬টি কলাম) পড়ে — সারি ৫ হেডার
        String range = URLEncoder.encode(quoteTab(tab) + "!A6:F", "UTF-8");
        // The range asks for columns A to F from row 6 downward. The API leaves out trailing empty
        // rows and trailing empty cells, which is why each cell below is checked against the row
        // length.
        URL url = new URL("https://sheets.googleapis.com/v4/spreadsheets/" + sheetId + "/values/" + range);
        HttpURLConnection conn = open(url, token);

        int code = conn.getResponseCode();
        if (code != 200) {
            throw new Exception("Sheet load failed: " + code + " " + readAll(conn.getErrorStream()));
        }

        JSONObject json = new JSONObject(readAll(conn.getInputStream()));
        List<Row> out = new ArrayList<>();
        JSONArray values = json.optJSONArray("values");
        if (values != null) {
            for (int i = 0; i < values.length(); i++) {
                JSONArray v = values.getJSONArray(i);
                // Short rows are padded with "". For example, a row holding only a number and a
                // status gives "" for valid, both remarks and others.
                String number = v.length() > 0 ? v.optString(0) : "";
                String status = v.length() > 1 ? v.optString(1) : "";
                String valid = v.length() > 2 ? v.optString(2) : "";
                String r1 = v.length() > 3 ? v.optString(3) : "";
                String r2 = v.length() > 4 ? v.optString(4) : "";
                String others = v.length() > 5 ? v.optString(5) : "";
                // A row that is blank in all six cells is skipped, but i still counts it, so the
                // sheet row numbers of later rows stay correct.
                if (number.isEmpty() && status.isEmpty() && valid.isEmpty()
                        && r1.isEmpty() && r2.isEmpty() && others.isEmpty()) {
                    continue;
                }
                // Index 0 of the values is sheet row 6. If index 1 is blank and skipped, index 2
                // is still stored as row 8, which updateRow and checkRowStillMatches rely on.
                out.add(new Row(i + 6, number, status, valid, r1, r2, others));
            }
        }
        return out;
    }

    /** একবার কলে একাধিক রেঞ্জ পড়ে — ফল ট্যাবের নাম অনুযায়ী ম্যাপে */
    public static Map<String, List<String[]>> getValuesBatch(String token, String sheetId, List<String> ranges) throws Exception {
        // Each range becomes a repeated ranges= query parameter, "?" for the first and "&" after
        // it. An empty list sends the bare batchGet URL.
        StringBuilder sb = new StringBuilder("https://sheets.googleapis.com/v4/spreadsheets/" + sheetId + "/values:batchGet");
        for (int i = 0; i < ranges.size(); i++) {
            sb.append(i == 0 ? "?" : "&").append("ranges=").append(URLEncoder.encode(ranges.get(i), "UTF-8"));
        }
        URL url = new URL(sb.toString());
        HttpURLConnection conn = open(url, token);
        int code = conn.getResponseCode();
        if (code != 200) {
            throw new Exception("Batch load failed: " + code + " " + readAll(conn.getErrorStream()));
        }
        JSONObject json = new JSONObject(readAll(conn.getInputStream()));
        Map<String, List<String[]>> out = new HashMap<>();
        JSONArray vrs = json.optJSONArray("valueRanges");
        if (vrs != null) {
            for (int i = 0; i < vrs.length(); i++) {
                JSONObject vr = vrs.getJSONObject(i);
                String range = vr.optString("range", "");
                // The returned range looks like 'My Tab'!A6:F20. The text before "!" is the tab,
                // and the quotes and doubled quotes are removed so the map key matches the plain
                // tab name.
                String tab = range.contains("!") ? range.substring(0, range.indexOf('!')) : range;
                if (tab.startsWith("'") && tab.endsWith("'") && tab.length() >= 2) {
                    tab = tab.substring(1, tab.length() - 1).replace("''", "'");
                }
                List<String[]> rows = new ArrayList<>();
                JSONArray values = vr.optJSONArray("values");
                if (values != null) {
                    for (int k = 0; k < values.length(); k++) {
                        JSONArray v = values.getJSONArray(k);
                        // Rows keep their own length. Callers must bounds-check cells, because
                        // trailing empty cells are missing.
                        String[] cells = new String[v.length()];
                        for (int m = 0; m < v.length(); m++) {
                            cells[m] = v.optString(m);
                        }
                        rows.add(cells);
                    }
                }
                // Two ranges on the same tab map to one key, and the later valueRange replaces the
                // earlier one.
                out.put(tab, rows);
            }
        }
        return out;
    }

    /** লাইভ শীটে ঐ রোতে এখনও ঐ নম্বরই আছে কি না — অন্য নম্বর হলে সেভ ঠেকায় */
    private static void checkRowStillMatches(String token, String sheetId, String tab, Row row) throws Exception {
        // Reads only cell A of the stored row number, for example 'Tab'!A9, to compare it with the
        // number loaded earlier.
        String range = URLEncoder.encode(quoteTab(tab) + "!A" + row.row, "UTF-8");
        URL url = new URL("https://sheets.googleapis.com/v4/spreadsheets/" + sheetId + "/values/" + range);
        HttpURLConnection conn = open(url, token);
        int code = conn.getResponseCode();
        if (code != 200) {
            // Unlike the other methods, this message has only the status code and no error body.
            throw new Exception("Sheet check failed: " + code);
        }
        JSONArray values = new JSONObject(readAll(conn.getInputStream())).optJSONArray("values");
        String current = "";
        if (values != null && values.length() > 0) {
            JSONArray v = values.getJSONArray(0);
            if (v.length() > 0) {
                current = v.optString(0);
            }
        }
        // Both sides are trimmed before comparing. Example: row 9 was loaded with a number, then
        // someone deleted row 7, so row 9 now holds a different number; the mismatch throws and
        // the save is refused.
        if (!current.trim().equals(row.number.trim())) {
            throw new Exception("Sheet-e row bodle geche — Refresh kore abar save korun");
        }
    }

    public static void updateRow(String token, String sheetId, String tab, Row row) throws Exception {
        // The check runs before the write, so a failed check throws before any cell changes.
        checkRowStillMatches(token, sheetId, tab, row);
        // Only columns B to F of that row are written, and column A, the number, is never touched.
        // Example: row 9 gives 'Tab'!B9:F9.
        String range = URLEncoder.encode(quoteTab(tab) + "!B" + row.row + ":F" + row.row, "UTF-8");

        URL url = new URL("https://sheets.googleapis.com/v4/spreadsheets/" + sheetId
                + "/values/" + range + "?valueInputOption=RAW");
        HttpURLConnection conn = open(url, token);
        conn.setRequestMethod("PUT");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");

        JSONObject body = new JSONObject();
        JSONArray vals = new JSONArray();
        JSONArray one = new JSONArray();
        // The order here must follow columns B to F: status, valid, remark 1, remark 2, others.
        one.put(row.status);
        one.put(row.valid);
        one.put(row.remark1);
        one.put(row.remark2);
        one.put(row.others);
        vals.put(one);
        body.put("values", vals);

        // Opening the output stream sends the request headers. The body must be complete before
        // getResponseCode reads the reply.
        OutputStream os = conn.getOutputStream();
        os.write(body.toString().getBytes("UTF-8"));
        os.flush();
        os.close();

        int code = conn.getResponseCode();
        if (code != 200) {
            throw new Exception("Sheet save failed: " + code + " " + readAll(conn.getErrorStream()));
        }
    }

    public static Row findRowByNumber(String token, String sheetId, String tab, String normNumber) throws Exception {
        // normNumber must already be in normLogNumber form, because only the sheet side is
        // normalised here. Null or "" returns null without a request.
        if (normNumber == null || normNumber.isEmpty()) return null;
        // Loads the whole numbers tab on each call and returns the first row whose normalised
        // number matches, or null.
        for (Row r : getRows(token, sheetId, tab)) {
            if (normNumber.equals(normLogNumber(r.number))) {
                return r;
            }
        }
        return null;
    }

    // ---------------- Report spreadsheet (per agent) ----------------

    public static String createReportSpreadsheet(String token, String agentId) throws Exception {
        URL url = new URL("https://sheets.googleapis.com/v4/spreadsheets");
        HttpURLConnection conn = open(url, token);
        // A single POST creates the file together with all four tabs. The title includes the agent
        // id, but nothing checks whether such a file already exists.
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");

        JSONObject body = new JSONObject();
        JSONObject props = new JSONObject();
        props.put("title", "Bribemex Report - " + agentId);
        body.put("properties", props);
        JSONArray sheets = new JSONArray();
        for (String t : new String[]{"Registration", "FTD", "Invalid", "Problems"}) {
            JSONObject s = new JSONObject();
            JSONObject p = new JSONObject();
            p.put("title", t);
            s.put("properties", p);
            sheets.put(s);
        }
        body.put("sheets", sheets);

        OutputStream os = conn.getOutputStream();
        os.write(body.toString().getBytes("UTF-8"));
        os.flush();
        os.close();

        int code = conn.getResponseCode();
        if (code != 200) {
            throw new Exception("Report sheet create failed: " + code + " " + readAll(conn.getErrorStream()));
        }
        JSONObject json = new JSONObject(readAll(conn.getInputStream()));
        String id = json.optString("spreadsheetId");
        // A 200 response without an id is treated as a failure.
        if (id.isEmpty()) throw new Exception("Report sheet ID paini");

        // Four more requests, one header per tab. If one fails, the spreadsheet already exists
        // with only some headers, and the id is never returned.
        writeHeader(token, id, "Registration", new String[]{"Date", "Number"});
        writeHeader(token, id, "FTD", new String[]{"Date", "Number", "Amount"});
        writeHeader(token, id, "Invalid", new String[]{"Date", "Number", "Reason"});
        writeHeader(token, id, "Problems", new String[]{"Date", "Problem"});
        return id;
    }

    private static void writeHeader(String token, String sheetId, String tab, String[] header) throws Exception {
        // Writes from A1 to the right, one cell per header entry. The tab name is not passed
        // through quoteTab.
        String range = URLEncoder.encode(tab + "!A1", "UTF-8");
        URL url = new URL("https://sheets.googleapis.com/v4/spreadsheets/" + sheetId
                + "/values/" + range + "?valueInputOption=RAW");
        HttpURLConnection conn = open(url, token);
        conn.setRequestMethod("PUT");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        JSONObject body = new JSONObject();
        JSONArray vals = new JSONArray();
        JSONArray one = new JSONArray();
        for (String h : header) one.put(h);
        vals.put(one);
        body.put("values", vals);
        OutputStream os = conn.getOutputStream();
        os.write(body.toString().getBytes("UTF-8"));
        os.flush();
        os.close();
        int code = conn.getResponseCode();
        if (code != 200) {
            throw new Exception("Header write failed: " + code + " " + readAll(conn.getErrorStream()));
        }
    }

    // ---------------- Status log spreadsheet ----------------

    public static String createStatusLogSpreadsheet(String token, String agentId) throws Exception {
        URL url = new URL("https://sheets.googleapis.com/v4/spreadsheets");
        HttpURLConnection conn = open(url, token);
        // Same creation flow as the report spreadsheet, but with a single "Status Log" tab and a
        // four-column header.
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");

        JSONObject body = new JSONObject();
        JSONObject props = new JSONObject();
        props.put("title", "Bribemex Status Log - " + agentId);
        body.put("properties", props);
        JSONArray sheets = new JSONArray();
        JSONObject s = new JSONObject();
        JSONObject p = new JSONObject();
        p.put("title", "Status Log");
        s.put("properties", p);
        sheets.put(s);
        body.put("sheets", sheets);

        OutputStream os = conn.getOutputStream();
        os.write(body.toString().getBytes("UTF-8"));
        os.flush();
        os.close();

        int code = conn.getResponseCode();
        if (code != 200) {
            throw new Exception("Status log create failed: " + code + " " + readAll(conn.getErrorStream()));
        }
        JSONObject json = new JSONObject(readAll(conn.getInputStream()));
        String id = json.optString("spreadsheetId");
        // A missing spreadsheetId in the response is an error, so callers never receive "".
        if (id.isEmpty()) throw new Exception("Status log ID paini");

        writeHeader(token, id, "Status Log", new String[]{"Date", "Number", "Status", "Valid"});
        return id;
    }

    /** নির্দিষ্ট শীট ট্যাব না থাকলে বানায় + হেডার — আগেরটা ছুঁয়ে না */
    public static void ensureSheetTab(String token, String spreadsheetId, String title) throws Exception {
        // The title comparison is exact and case-sensitive. A tab that differs only in case counts
        // as missing, and the method then tries to add it.
        List<String> tabs = getTabs(token, spreadsheetId);
        for (String t : tabs) {
            if (title.equals(t)) {
                return;
            }
        }
        URL url = new URL("https://sheets.googleapis.com/v4/spreadsheets/" + spreadsheetId + ":batchUpdate");
        HttpURLConnection conn = open(url, token);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");

        JSONObject body = new JSONObject();
        JSONArray reqs = new JSONArray();
        JSONObject req = new JSONObject();
        JSONObject add = new JSONObject();
        JSONObject props = new JSONObject();
        props.put("title", title);
        add.put("properties", props);
        // addSheet adds a tab with only a title, and the API picks its position and id.
        req.put("addSheet", add);
        reqs.put(req);
        body.put("requests", reqs);

        OutputStream os = conn.getOutputStream();
        os.write(body.toString().getBytes("UTF-8"));
        os.flush();
        os.close();

        int code = conn.getResponseCode();
        if (code != 200) {
            String err = readAll(conn.getErrorStream());
            // রেস হলে আগেই বানিয়ে থাকতে পারে — ঠিক আছে
            if (err == null || !err.toLowerCase().contains("already exists")) {
                throw new Exception("Status log tab create failed: " + code + " " + err);
            }
            return;
        }
        // The header goes on row 1 so the formatting that follows can freeze and style it.
        writeHeader(token, spreadsheetId, title, new String[]{"Date", "Number", "Status", "Valid"});
        try {
            formatStatusLogTab(token, spreadsheetId, title);
        } catch (Exception ignored) {
            // ফরম্যাটিং ব্যর্থ হলেও ট্যাব কাজ করবে
        }
    }

    /** Status Log ট্যাবে সুন্দর ফরম্যাট: ফ্রিজ হেডার + গাঢ় হেডার + ফিল্টার + চওড়া কলাম */
    private static void formatStatusLogTab(String token, String spreadsheetId, String title) throws Exception {
        // Formatting requests point to tabs by numeric sheet id, not title, so this costs one
        // extra GET. It throws if the title is not found.
        int gid = getSheetNumericId(token, spreadsheetId, title);
        JSONObject dark = new JSONObject();
        // Sheets colours are fractions from 0 to 1 per channel, not 0 to 255.
        dark.put("red", 0.22);
        dark.put("green", 0.25);
        dark.put("blue", 0.29);
        JSONObject white = new JSONObject();
        white.put("red", 1.0);
        white.put("green", 1.0);
        white.put("blue", 1.0);

        JSONArray reqs = new JSONArray();

        // 1) প্রথম সারি ফ্রিজ
        JSONObject freeze = new JSONObject();
        JSONObject freezeProps = new JSONObject();
        freezeProps.put("sheetId", gid);
        JSONObject grid = new JSONObject();
        // Freezing one row keeps the header visible while scrolling. The fields mask changes only
        // frozenRowCount and leaves the other grid settings as they are.
        grid.put("frozenRowCount", 1);
        freezeProps.put("gridProperties", grid);
        JSONObject freezeReq = new JSONObject();
        freezeReq.put("properties", freezeProps);
        freezeReq.put("fields", "gridProperties.frozenRowCount");
        freeze.put("updateSheetProperties", freezeReq);
        reqs.put(freeze);

        // 2) হেডার ফরম্যাট
        JSONObject fmt = new JSONObject();
        JSONObject range = new JSONObject();
        range.put("sheetId", gid);
        // Row indexes are zero-based and the end is exclusive, so 0 to 1 covers only sheet row 1.
        range.put("startRowIndex", 0);
        range.put("endRowIndex", 1);
        JSONObject cellFmt = new JSONObject();
        cellFmt.put("backgroundColor", dark);
        JSONObject textFmt = new JSONObject();
        textFmt.put("bold", true);
        textFmt.put("foregroundColor", white);
        cellFmt.put("textFormat", textFmt);
        JSONObject cell = new JSONObject();
        cell.put("userEnteredFormat", cellFmt);
        JSONObject repeat = new JSONObject();
        repeat.put("range", range);
        repeat.put("cell", cell);
        // The fields mask limits the change to background and text format, so other formatting on
        // row 1 stays.
        repeat.put("fields", "userEnteredFormat(backgroundColor,textFormat)");
        fmt.put("repeatCell", repeat);
        reqs.put(fmt);

        // 3) ফিল্টার
        JSONObject filter = new JSONObject();
        JSONObject filterRange = new JSONObject();
        filterRange.put("sheetId", gid);
        // Without an end row or column, the filter covers the whole tab from the header down.
        filterRange.put("startRowIndex", 0);
        JSONObject filterObj = new JSONObject();
        filterObj.put("range", filterRange);
        filter.put("filter", filterObj);
        JSONObject filterReq = new JSONObject();
        filterReq.put("setBasicFilter", filter);
        reqs.put(filterReq);

        // 4) কলামের চওড়া
        int[] widths = new int[]{140, 160, 150};
        for (int i = 0; i < widths.length; i++) {
            JSONObject dimRange = new JSONObject();
            dimRange.put("sheetId", gid);
            dimRange.put("dimension", "COLUMNS");
            dimRange.put("startIndex", i);
            dimRange.put("endIndex", i + 1);
            JSONObject dimProps = new JSONObject();
            dimProps.put("pixelSize", widths[i]);
            JSONObject dimReq = new JSONObject();
            dimReq.put("range", dimRange);
            dimReq.put("properties", dimProps);
            dimReq.put("fields", "pixelSize");
            JSONObject dim = new JSONObject();
            dim.put("updateDimensionProperties", dimReq);
            reqs.put(dim);
        }

        // The freeze, colour, filter and width requests all go in one batchUpdate call.
        URL url = new URL("https://sheets.googleapis.com/v4/spreadsheets/" + spreadsheetId + ":batchUpdate");
        HttpURLConnection conn = open(url, token);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        JSONObject body = new JSONObject();
        body.put("requests", reqs);

        OutputStream os = conn.getOutputStream();
        os.write(body.toString().getBytes("UTF-8"));
        os.flush();
        os.close();

        int code = conn.getResponseCode();
        if (code != 200) {
            throw new Exception("Tab format failed: " + code + " " + readAll(conn.getErrorStream()));
        }
    }

    /** রিপোর্ট ট্যাব নিশ্চিত করে (Date, Type, Number, Amount, Note হেডার) */
    public static void ensureReportTab(String token, String spreadsheetId, String title) throws Exception {
        // Same add-if-missing flow as ensureSheetTab, with a five-column header. It reuses the
        // status log formatting: frozen bold header row, filter, and widths on the first three
        // columns.
        List<String> tabs = getTabs(token, spreadsheetId);
        for (String t : tabs) {
            if (title.equals(t)) {
                return;
            }
        }
        URL url = new URL("https://sheets.googleapis.com/v4/spreadsheets/" + spreadsheetId + ":batchUpdate");
        HttpURLConnection conn = open(url, token);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        JSONObject body = new JSONObject();
        JSONArray reqs = new JSONArray();
        JSONObject req = new JSONObject();
        JSONObject add = new JSONObject();
        JSONObject props = new JSONObject();
        props.put("title", title);
        add.put("properties", props);
        req.put("addSheet", add);
        reqs.put(req);
        body.put("requests", reqs);
        OutputStream os = conn.getOutputStream();
        os.write(body.toString().getBytes("UTF-8"));
        os.flush();
        os.close();
        int code = conn.getResponseCode();
        if (code != 200) {
            String err = readAll(conn.getErrorStream());
            if (err == null || !err.toLowerCase().contains("already exists")) {
                throw new Exception("Report tab create failed: " + code + " " + err);
            }
            return;
        }
        writeHeader(token, spreadsheetId, title, new String[]{"Date", "Type", "Number", "Amount", "Note"});
        try {
            // Formatting errors are swallowed, so the tab and header stay usable even if styling
            // fails.
            formatStatusLogTab(token, spreadsheetId, title);
        } catch (Exception ignored) {
        }
    }

    // ---------------- Generic update + SheetConfig registry ----------------

    /** নির্দিষ্ট A1 রেঞ্জে মান লেখে — null সেল ফাঁকা হিসেবে যায় */
    public static void updateCells(String token, String sheetId, String rangePlain, String[][] vals) throws Exception {
        // rangePlain is used as given, so callers must quote tab names themselves.
        // createTeamSpreadsheet, for example, passes quoteTab(t) + "!A5:F5".
        String range = URLEncoder.encode(rangePlain, "UTF-8");
        URL url = new URL("https://sheets.googleapis.com/v4/spreadsheets/" + sheetId
                + "/values/" + range + "?valueInputOption=RAW");
        HttpURLConnection conn = open(url, token);
        conn.setRequestMethod("PUT");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        JSONObject body = new JSONObject();
        JSONArray values = new JSONArray();
        for (String[] row : vals) {
            JSONArray one = new JSONArray();
            // null cells are sent as "" so the JSON array keeps its positions. Otherwise a null
            // would shift or drop the cells after it.
            for (String s : row) one.put(s == null ? "" : s);
            values.put(one);
        }
        body.put("values", values);
        OutputStream os = conn.getOutputStream();
        os.write(body.toString().getBytes("UTF-8"));
        os.flush();
        os.close();
        int code = conn.getResponseCode();
        if (code != 200) {
            throw new Exception("Cell update failed: " + code + " " + readAll(conn.getErrorStream()));
        }
    }

    /**
     * Title of the config tab, used by ensureConfigTab, getConfigRows and appendConfigRow.
     */
    public static final String CONFIG_TAB = "SheetConfig";
    public static final String REGISTRY_TAB = "Registry";

    /** SheetConfig ট্যাব নিশ্চিত করে — হেডার: Store | SheetId | FromDate | Note */
    public static void ensureConfigTab(String token, String spreadsheetId) throws Exception {
        // Same add-if-missing flow as the other ensure methods. The header goes on row 1, so
        // getConfigRows, which starts at A2, never returns it.
        List<String> tabs = getTabs(token, spreadsheetId);
        for (String t : tabs) {
            if (CONFIG_TAB.equals(t)) {
                return;
            }
        }
        URL url = new URL("https://sheets.googleapis.com/v4/spreadsheets/" + spreadsheetId + ":batchUpdate");
        HttpURLConnection conn = open(url, token);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        JSONObject body = new JSONObject();
        JSONArray reqs = new JSONArray();
        JSONObject req = new JSONObject();
        JSONObject add = new JSONObject();
        JSONObject props = new JSONObject();
        props.put("title", CONFIG_TAB);
        add.put("properties", props);
        req.put("addSheet", add);
        reqs.put(req);
        body.put("requests", reqs);
        OutputStream os = conn.getOutputStream();
        os.write(body.toString().getBytes("UTF-8"));
        os.flush();
        os.close();
        int code = conn.getResponseCode();
        if (code != 200) {
            String err = readAll(conn.getErrorStream());
            if (err == null || !err.toLowerCase().contains("already exists")) {
                throw new Exception("Config tab create failed: " + code + " " + err);
            }
            return;
        }
        writeHeader(token, spreadsheetId, CONFIG_TAB, new String[]{"Store", "SheetId", "FromDate", "Note"});
    }

    /** SheetConfig-এর সব সারি (হেডার বাদে) */
    public static List<String[]> getConfigRows(String token, String spreadsheetId) throws Exception {
        // Each array is one config row from A to Z, and trailing empty cells are missing.
        return getReportRows(token, spreadsheetId, CONFIG_TAB);
    }

    /** SheetConfig-এ একটি সারি যোগ করে */
    public static void appendConfigRow(String token, String spreadsheetId, String[] vals) throws Exception {
        // Appends after the last filled row of the config table. The values go in RAW.
        appendReportRow(token, spreadsheetId, CONFIG_TAB, vals);
    }

    /** নতুন টিম স্প্রেডশীট — এক ট্যাব = এক এজেন্ট, হেডার সারি ৫ লেখা */
    public static String createTeamSpreadsheet(String token, String title, List<String> agentTabs, String[] headerRow5) throws Exception {
        // A single POST creates the file with one tab per name in agentTabs. The headers are
        // written afterwards.
        URL url = new URL("https://sheets.googleapis.com/v4/spreadsheets");
        HttpURLConnection conn = open(url, token);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        JSONObject body = new JSONObject();
        JSONObject props = new JSONObject();
        props.put("title", title);
        body.put("properties", props);
        JSONArray sheets = new JSONArray();
        for (String t : agentTabs) {
            JSONObject sh = new JSONObject();
            JSONObject pr = new JSONObject();
            pr.put("title", t);
            sh.put("properties", pr);
            sheets.put(sh);
        }
        body.put("sheets", sheets);
        OutputStream os = conn.getOutputStream();
        os.write(body.toString().getBytes("UTF-8"));
        os.flush();
        os.close();
        int code = conn.getResponseCode();
        if (code != 200) {
            throw new Exception("Team sheet create failed: " + code + " " + readAll(conn.getErrorStream()));
        }
        String id = new JSONObject(readAll(conn.getInputStream())).optString("spreadsheetId");
        if (id.isEmpty()) {
            throw new Exception("Team sheet ID paini");
        }
        // A null or empty header array falls back to the built-in six column titles.
        String[] h = (headerRow5 != null && headerRow5.length > 0)
                ? headerRow5 : new String[]{"MOBILE NUMBER", "CALLING STATUS", "Valid Conversation", "1ST CALL REMARK", "2ND CALL REMAR", "Others number"};
        // Always exactly six cells. A four-entry header gets two "" cells, a longer one is cut at
        // six, and null entries become "".
        String[] row5 = new String[6];
        for (int k = 0; k < 6; k++) {
            row5[k] = (k < h.length && h[k] != null) ? h[k] : "";
        }
        for (String t : agentTabs) {
            // One request per tab writes row 5. A failure here throws after the spreadsheet has
            // already been created.
            updateCells(token, id, quoteTab(t) + "!A5:F5", new String[][]{row5});
        }
        return id;
    }

    /** Admins ট্যাব নিশ্চিত করে (Email | AddedBy | AddedDate হেডার) */
    public static void ensureAdminsTab(String token, String spreadsheetId) throws Exception {
        // Adds an Admins tab with a three-column header only when no tab has that exact title.
        List<String> tabs = getTabs(token, spreadsheetId);
        for (String t : tabs) {
            if ("Admins".equals(t)) {
                return;
            }
        }
        URL url = new URL("https://sheets.googleapis.com/v4/spreadsheets/" + spreadsheetId + ":batchUpdate");
        HttpURLConnection conn = open(url, token);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        JSONObject body = new JSONObject();
        JSONArray reqs = new JSONArray();
        JSONObject req = new JSONObject();
        JSONObject add = new JSONObject();
        JSONObject props = new JSONObject();
        props.put("title", "Admins");
        add.put("properties", props);
        req.put("addSheet", add);
        reqs.put(req);
        body.put("requests", reqs);
        OutputStream os = conn.getOutputStream();
        os.write(body.toString().getBytes("UTF-8"));
        os.flush();
        os.close();
        int code = conn.getResponseCode();
        if (code != 200) {
            String err = readAll(conn.getErrorStream());
            if (err == null || !err.toLowerCase().contains("already exists")) {
                throw new Exception("Admins tab create failed: " + code + " " + err);
            }
            return;
        }
        writeHeader(token, spreadsheetId, "Admins", new String[]{"Email", "AddedBy", "AddedDate"});
    }

    /** Teams ট্যাব নিশ্চিত করে (TeamName | SheetId | CreatedDate | Active হেডার) */
    public static void ensureTeamsTab(String token, String spreadsheetId) throws Exception {
        // Adds a Teams tab with a four-column header only when no tab has that exact title.
        List<String> tabs = getTabs(token, spreadsheetId);
        for (String t : tabs) {
            if ("Teams".equals(t)) {
                return;
            }
        }
        URL url = new URL("https://sheets.googleapis.com/v4/spreadsheets/" + spreadsheetId + ":batchUpdate");
        HttpURLConnection conn = open(url, token);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        JSONObject body = new JSONObject();
        JSONArray reqs = new JSONArray();
        JSONObject req = new JSONObject();
        JSONObject add = new JSONObject();
        JSONObject props = new JSONObject();
        props.put("title", "Teams");
        add.put("properties", props);
        req.put("addSheet", add);
        reqs.put(req);
        body.put("requests", reqs);
        OutputStream os = conn.getOutputStream();
        os.write(body.toString().getBytes("UTF-8"));
        os.flush();
        os.close();
        int code = conn.getResponseCode();
        if (code != 200) {
            String err = readAll(conn.getErrorStream());
            if (err == null || !err.toLowerCase().contains("already exists")) {
                throw new Exception("Teams tab create failed: " + code + " " + err);
            }
            return;
        }
        writeHeader(token, spreadsheetId, "Teams", new String[]{"TeamName", "SheetId", "CreatedDate", "Active"});
    }

    /** নম্বর ট্যাব নিশ্চিত করে — না থাকলে বানায় + হেডার (সারি ৫) */
    public static void ensureNumbersTab(String token, String spreadsheetId, String title, String[] headerRow5) throws Exception {
        // Returns at once if the tab exists, so an existing tab keeps its header.
        List<String> tabs = getTabs(token, spreadsheetId);
        for (String t : tabs) {
            if (title.equals(t)) {
                return;
            }
        }
        URL url = new URL("https://sheets.googleapis.com/v4/spreadsheets/" + spreadsheetId + ":batchUpdate");
        HttpURLConnection conn = open(url, token);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        JSONObject body = new JSONObject();
        JSONArray reqs = new JSONArray();
        JSONObject req = new JSONObject();
        JSONObject add = new JSONObject();
        JSONObject props = new JSONObject();
        props.put("title", title);
        add.put("properties", props);
        req.put("addSheet", add);
        reqs.put(req);
        body.put("requests", reqs);
        OutputStream os = conn.getOutputStream();
        os.write(body.toString().getBytes("UTF-8"));
        os.flush();
        os.close();
        int code = conn.getResponseCode();
        if (code != 200) {
            String err = readAll(conn.getErrorStream());
            if (err == null || !err.toLowerCase().contains("already exists")) {
                throw new Exception("Numbers tab create failed: " + code + " " + err);
            }
            return;
        }
        // Same header fallback and six-cell padding as createTeamSpreadsheet. Row 5 holds the
        // header, so the data added by appendNumbers starts at row 6.
        String[] h = (headerRow5 != null && headerRow5.length > 0)
                ? headerRow5
                : new String[]{"MOBILE NUMBER", "CALLING STATUS", "Valid Conversation", "1ST CALL REMARK", "2ND CALL REMAR", "Others number"};
        String[] row5 = new String[6];
        for (int k = 0; k < 6; k++) {
            row5[k] = (k < h.length && h[k] != null) ? h[k] : "";
        }
        updateCells(token, spreadsheetId, quoteTab(title) + "!A5:F5", new String[][]{row5});
    }

    /** "Reports" ট্যাব নিশ্চিত করে (Date | Agent ID | ... | Generated At হেডার) */
    public static void ensureDailyTab(String token, String spreadsheetId) throws Exception {
        // Looks for the tab titled "Reports", whatever the method name says. The header written
        // below has ten columns.
        List<String> tabs = getTabs(token, spreadsheetId);
        for (String t : tabs) {
            if ("Reports".equals(t)) {
                return;
            }
        }
        URL url = new URL("https://sheets.googleapis.com/v4/spreadsheets/" + spreadsheetId + ":batchUpdate");
        HttpURLConnection conn = open(url, token);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        JSONObject body = new JSONObject();
        JSONArray reqs = new JSONArray();
        JSONObject req = new JSONObject();
        JSONObject add = new JSONObject();
        JSONObject props = new JSONObject();
        props.put("title", "Reports");
        add.put("properties", props);
        req.put("addSheet", add);
        reqs.put(req);
        body.put("requests", reqs);
        OutputStream os = conn.getOutputStream();
        os.write(body.toString().getBytes("UTF-8"));
        os.flush();
        os.close();
        int code = conn.getResponseCode();
        if (code != 200) {
            String err = readAll(conn.getErrorStream());
            if (err == null || !err.toLowerCase().contains("already exists")) {
                throw new Exception("Daily tab create failed: " + code + " " + err);
            }
            return;
        }
        writeHeader(token, spreadsheetId, "Reports",
                new String[]{"Date", "Agent ID", "Total Calls", "Connected", "Registration",
                        "FTD", "Total Amount", "Invalid", "Problems", "Generated At"});
        try {
            // The shared formatting widens only the first three columns of this ten-column header.
            formatStatusLogTab(token, spreadsheetId, "Reports");
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns {report file id, legacy log file id} for the first row whose column A equals
     * agentId, using "" for missing cells.
     */
    public static String[] getRegistryEntry(String token, String spreadsheetId, String agentId) {
        try {
            List<String[]> rows = getReportRows(token, spreadsheetId, "Registry");
            for (String[] r : rows) {
                if (r.length > 0 && agentId.equals(r[0])) {
                    return new String[]{r.length > 1 ? r[1] : "", r.length > 2 ? r[2] : ""};
                }
            }
            // null means the agent was not found. Any error, including a missing Registry tab,
            // also gives null.
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    public static void upsertRegistryEntry(String token, String spreadsheetId, String agentId, String reportId, String legacyId) throws Exception {
        // Makes sure the tab exists first, so the read below cannot fail just because Registry was
        // never created.
        ensureRegistryTab(token, spreadsheetId);
        List<String[]> rows = getReportRows(token, spreadsheetId, "Registry");
        for (int i = 0; i < rows.size(); i++) {
            String[] r = rows.get(i);
            if (r.length > 0 && agentId.equals(r[0])) {
                String oldRep = r.length > 1 ? r[1] : "";
                String oldLeg = r.length > 2 ? r[2] : "";
                // A null or empty argument keeps the stored value, so this method cannot clear a
                // field. Example: stored (R1, L1) with reportId "" and legacyId L2 writes R1, L2.
                String newRep = (reportId != null && !reportId.isEmpty()) ? reportId : oldRep;
                String newLeg = (legacyId != null && !legacyId.isEmpty()) ? legacyId : oldLeg;
                if (newRep.equals(oldRep) && newLeg.equals(oldLeg)) {
                    return; // বদলানো নেই — API কল বাঁচাই
                }
                // List index i is sheet row i + 2, because getReportRows starts at A2. For
                // example, i = 0 updates Registry!B2:C2.
                updateCells(token, spreadsheetId, "Registry!B" + (i + 2) + ":C" + (i + 2),
                        new String[][]{{newRep, newLeg}});
                return;
            }
        }
        // An agent that is not yet listed gets a new row, with null ids stored as "".
        appendReportRow(token, spreadsheetId, "Registry",
                new String[]{agentId, reportId == null ? "" : reportId, legacyId == null ? "" : legacyId});
    }

    /** "Registry" ট্যাব নিশ্চিত করে (Agent ID | Report File ID | Legacy Log File ID হেডার) */
    public static void ensureRegistryTab(String token, String spreadsheetId) throws Exception {
        // Adds the Registry tab, with a header of agent id, report file id and legacy log file id,
        // only when it is missing.
        List<String> tabs = getTabs(token, spreadsheetId);
        for (String t : tabs) {
            if ("Registry".equals(t)) {
                return;
            }
        }
        URL url = new URL("https://sheets.googleapis.com/v4/spreadsheets/" + spreadsheetId + ":batchUpdate");
        HttpURLConnection conn = open(url, token);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        JSONObject body = new JSONObject();
        JSONArray reqs = new JSONArray();
        JSONObject req = new JSONObject();
        JSONObject add = new JSONObject();
        JSONObject props = new JSONObject();
        props.put("title", "Registry");
        add.put("properties", props);
        req.put("addSheet", add);
        reqs.put(req);
        body.put("requests", reqs);
        OutputStream os = conn.getOutputStream();
        os.write(body.toString().getBytes("UTF-8"));
        os.flush();
        os.close();
        int code = conn.getResponseCode();
        if (code != 200) {
            String err = readAll(conn.getErrorStream());
            if (err == null || !err.toLowerCase().contains("already exists")) {
                throw new Exception("Registry tab create failed: " + code + " " + err);
            }
            return;
        }
        writeHeader(token, spreadsheetId, "Registry", new String[]{"Agent ID", "Report File ID", "Legacy Log File ID"});
    }

    public static List<String[]> getReportRows(String token, String sheetId, String tab) throws Exception {
        // Starts at A2 to skip the header and covers columns A to Z. The tab name is not quoted,
        // and callers map index i to sheet row i + 2.
        String range = URLEncoder.encode(tab + "!A2:Z", "UTF-8");
        URL url = new URL("https://sheets.googleapis.com/v4/spreadsheets/" + sheetId + "/values/" + range);
        HttpURLConnection conn = open(url, token);
        int code = conn.getResponseCode();
        if (code != 200) {
            throw new Exception("Report load failed: " + code + " " + readAll(conn.getErrorStream()));
        }
        JSONObject json = new JSONObject(readAll(conn.getInputStream()));
        List<String[]> out = new ArrayList<>();
        JSONArray values = json.optJSONArray("values");
        if (values != null) {
            for (int i = 0; i < values.length(); i++) {
                JSONArray v = values.getJSONArray(i);
                // Each array is as long as that row's last filled cell, so rows can have different
                // lengths.
                String[] row = new String[v.length()];
                for (int k = 0; k < v.length(); k++) {
                    row[k] = v.optString(k);
                }
                out.add(row);
            }
        }
        return out;
    }

    public static void appendReportRow(String token, String sheetId, String tab, String[] vals) throws Exception {
        // ":append" is added after encoding so its colon stays literal. The API finds the table
        // inside A:Z and writes below its last row.
        String range = URLEncoder.encode(tab + "!A:Z", "UTF-8") + ":append";
        URL url = new URL("https://sheets.googleapis.com/v4/spreadsheets/" + sheetId
                + "/values/" + range + "?valueInputOption=RAW");
        HttpURLConnection conn = open(url, token);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        JSONObject body = new JSONObject();
        JSONArray values = new JSONArray();
        JSONArray one = new JSONArray();
        for (String s : vals) one.put(s);
        values.put(one);
        body.put("values", values);
        OutputStream os = conn.getOutputStream();
        os.write(body.toString().getBytes("UTF-8"));
        os.flush();
        os.close();
        int code = conn.getResponseCode();
        if (code != 200) {
            throw new Exception("Report add failed: " + code + " " + readAll(conn.getErrorStream()));
        }
    }

    /** একাধিক সারি একবার কলে যোগ করে */
    public static void appendReportRows(String token, String sheetId, String tab, List<String[]> rows) throws Exception {
        // A null or empty list sends no request.
        if (rows == null || rows.isEmpty()) return;
        String range = URLEncoder.encode(tab + "!A:Z", "UTF-8") + ":append";
        URL url = new URL("https://sheets.googleapis.com/v4/spreadsheets/" + sheetId
                + "/values/" + range + "?valueInputOption=RAW");
        HttpURLConnection conn = open(url, token);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        JSONObject body = new JSONObject();
        JSONArray values = new JSONArray();
        for (String[] vals : rows) {
            JSONArray one = new JSONArray();
            // null cells become "" so the later columns keep their places.
            for (String s : vals) one.put(s == null ? "" : s);
            values.put(one);
        }
        body.put("values", values);
        OutputStream os = conn.getOutputStream();
        os.write(body.toString().getBytes("UTF-8"));
        os.flush();
        os.close();
        int code = conn.getResponseCode();
        if (code != 200) {
            throw new Exception("Report add failed: " + code + " " + readAll(conn.getErrorStream()));
        }
    }

    /** নম্বর ট্যাবের একেবারে নিচে (colA-এ যে সারি পর্যন্ত আছে) নতুন নম্বর যোগ করে */
    public static void appendNumbers(String token, String sheetId, String tab, List<String> numbers) throws Exception {
        // Appending from A6:A makes the API look for the table below the row 5 header. Each number
        // becomes one new row in column A, below the last filled row.
        String range = URLEncoder.encode(quoteTab(tab) + "!A6:A", "UTF-8") + ":append";
        URL url = new URL("https://sheets.googleapis.com/v4/spreadsheets/" + sheetId
                + "/values/" + range + "?valueInputOption=RAW");
        HttpURLConnection conn = open(url, token);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        JSONObject body = new JSONObject();
        JSONArray values = new JSONArray();
        for (String n : numbers) {
            JSONArray one = new JSONArray();
            one.put(n);
            values.put(one);
        }
        body.put("values", values);
        OutputStream os = conn.getOutputStream();
        os.write(body.toString().getBytes("UTF-8"));
        os.flush();
        os.close();
        int code = conn.getResponseCode();
        if (code != 200) {
            throw new Exception("Number add failed: " + code + " " + readAll(conn.getErrorStream()));
        }
    }

    // ---------------- Delete + generic row read ----------------

    public static int getSheetNumericId(String token, String spreadsheetId, String tab) throws Exception {
        // Fetches every sheet's properties to find the numeric sheet id, which batchUpdate
        // requests need in place of the title.
        URL url = new URL("https://sheets.googleapis.com/v4/spreadsheets/" + spreadsheetId + "?fields=sheets.properties");
        HttpURLConnection conn = open(url, token);
        int code = conn.getResponseCode();
        if (code != 200) {
            throw new Exception("Sheet info load failed: " + code + " " + readAll(conn.getErrorStream()));
        }
        JSONArray sheets = new JSONObject(readAll(conn.getInputStream())).optJSONArray("sheets");
        if (sheets != null) {
            for (int i = 0; i < sheets.length(); i++) {
                JSONObject p = sheets.getJSONObject(i).optJSONObject("properties");
                // Returns the first tab whose title matches exactly. No match throws instead of
                // returning a default id.
                if (p != null && tab.equals(p.optString("title"))) {
                    return p.optInt("sheetId");
                }
            }
        }
        throw new Exception("Tab pai ni: " + tab);
    }

    public static String getFirstCell(String token, String sheetId, String tab, String a1) throws Exception {
        // a1 is a cell or range in A1 form. Only the top-left cell of the result is returned, and
        // "" when the range is empty.
        String range = URLEncoder.encode(quoteTab(tab) + "!" + a1, "UTF-8");
        URL url = new URL("https://sheets.googleapis.com/v4/spreadsheets/" + sheetId + "/values/" + range);
        HttpURLConnection conn = open(url, token);
        int code = conn.getResponseCode();
        if (code != 200) {
            throw new Exception("Cell read failed: " + code + " " + readAll(conn.getErrorStream()));
        }
        JSONArray values = new JSONObject(readAll(conn.getInputStream())).optJSONArray("values");
        if (values == null || values.length() == 0) return "";
        JSONArray v = values.getJSONArray(0);
        return v.length() == 0 ? "" : v.optString(0);
    }

    /** ট্যাবের একটি সারি (১-ভিত্তিক sheetRow) মুছে দেয় */
    public static void deleteReportRow(String token, String spreadsheetId, String tab, int sheetRow) throws Exception {
        // Resolves the tab to its numeric id first, which adds one request to every delete.
        int gid = getSheetNumericId(token, spreadsheetId, tab);
        URL url = new URL("https://sheets.googleapis.com/v4/spreadsheets/" + spreadsheetId + ":batchUpdate");
        HttpURLConnection conn = open(url, token);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        JSONObject body = new JSONObject();
        JSONArray reqs = new JSONArray();
        JSONObject req = new JSONObject();
        JSONObject del = new JSONObject();
        JSONObject range = new JSONObject();
        range.put("sheetId", gid);
        range.put("dimension", "ROWS");
        // Converts the one-based row to zero-based indexes with an exclusive end, so sheetRow 5
        // becomes 4 to 5 and removes only row 5. Rows below move up by one.
        range.put("startIndex", sheetRow - 1);
        range.put("endIndex", sheetRow);
        del.put("range", range);
        req.put("deleteDimension", del);
        reqs.put(req);
        body.put("requests", reqs);
        OutputStream os = conn.getOutputStream();
        os.write(body.toString().getBytes("UTF-8"));
        os.flush();
        os.close();
        int code = conn.getResponseCode();
        if (code != 200) {
            throw new Exception("Report delete failed: " + code + " " + readAll(conn.getErrorStream()));
        }
    }

    /** লগ শীটের নম্বর BD ফরমেটে (0 দিয়ে শুরু) আনে */
    public static String normLogNumber(String n) {
        // null becomes "". Only spaces and hyphens are removed, and any other characters stay.
        if (n == null) return "";
        String digits = n.replace(" ", "").replace("-", "");
        // Example: "+880 12-34" becomes "01234", "8801234" becomes "01234", "1234" becomes
        // "01234", and "01234" stays the same. An empty result stays "".
        if (digits.startsWith("+880")) digits = "0" + digits.substring(4);
        else if (digits.startsWith("880")) digits = "0" + digits.substring(3);
        else if (!digits.isEmpty() && !digits.startsWith("0")) digits = "0" + digits;
        return digits;
    }

    public static String[] readRowCells(String token, String sheetId, String tab, int sheetRow) throws Exception {
        // Reads columns A to Z of one sheet row. Trailing empty cells are missing, and a blank row
        // gives an empty array.
        String range = URLEncoder.encode(quoteTab(tab) + "!A" + sheetRow + ":Z" + sheetRow, "UTF-8");
        URL url = new URL("https://sheets.googleapis.com/v4/spreadsheets/" + sheetId + "/values/" + range);
        HttpURLConnection conn = open(url, token);
        int code = conn.getResponseCode();
        if (code != 200) {
            throw new Exception("Row read failed: " + code + " " + readAll(conn.getErrorStream()));
        }
        JSONArray values = new JSONObject(readAll(conn.getInputStream())).optJSONArray("values");
        if (values == null || values.length() == 0) return new String[]{};
        JSONArray v = values.getJSONArray(0);
        String[] out = new String[v.length()];
        for (int k = 0; k < v.length(); k++) out[k] = v.optString(k);
        return out;
    }

    /** এজেন্ট লগ শীট থেকে একই তারিখ+নম্বরের সব সারি মুছে দেয় */
    public static void deleteLogRowsForDateNumber(String token, String sheetId, String tab, String date, String number) throws Exception {
        String norm = normLogNumber(number);
        // A number that normalises to "" deletes nothing and sends no request.
        if (norm.isEmpty()) return;
        List<String[]> rows = getReportRows(token, sheetId, tab);
        List<Integer> toDelete = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            String[] r = rows.get(i);
            String rowDate = r.length > 0 ? r[0] : "";
            String rowNorm = r.length > 1 ? normLogNumber(r[1]) : "";
            // Dates are compared as exact strings against column A, and numbers after normalising
            // both sides.
            if (date.equals(rowDate) && norm.equals(rowNorm)) {
                toDelete.add(i + 2); // row index (A2 থেকে শুরু)
            }
        }
        // Rows are deleted from the bottom up, because each delete moves the rows below it up.
        // Example: matches at rows 4 and 7 delete 7 first, so 4 still points at the right row.
        // Each delete costs two requests.
        for (int k = toDelete.size() - 1; k >= 0; k--) {
            deleteReportRow(token, sheetId, tab, toDelete.get(k));
        }
    }

    /** Registry-তে এজেন্টের Report File ID (কলাম B) সাফ করে */
    public static void clearRegistryReportId(String token, String spreadsheetId, String agentId) throws Exception {
        // Only the first matching agent row is cleared, and only column B. An agent that is not
        // listed leaves the sheet unchanged, and a missing Registry tab throws from the read.
        List<String[]> rows = getReportRows(token, spreadsheetId, "Registry");
        for (int i = 0; i < rows.size(); i++) {
            String[] r = rows.get(i);
            if (r.length > 0 && agentId.equals(r[0])) {
                updateCells(token, spreadsheetId, "Registry!B" + (i + 2), new String[][]{{""}});
                return;
            }
        }
    }

    /**
     * Returns {name, mimeType} from Drive, with "" for either if it is missing. The MIME type lets
     * callers check that the file is a spreadsheet.
     */
    public static String[] getSpreadsheetName(String token, String fileId) throws Exception {
        URL url = new URL("https://www.googleapis.com/drive/v3/files/" + URLEncoder.encode(fileId, "UTF-8")
                + "?fields=id,name,mimeType");
        HttpURLConnection conn = open(url, token);
        int code = conn.getResponseCode();
        if (code != 200) {
            throw new Exception("Sheet info load failed: " + code + " " + readAll(conn.getErrorStream()));
        }
        JSONObject json = new JSONObject(readAll(conn.getInputStream()));
        return new String[]{json.optString("name", ""), json.optString("mimeType", "")};
    }

    /** URL বা raw আইডি থেকে স্প্রেডশীট আইডি বের করে */
    public static String extractSpreadsheetId(String raw) {
        if (raw == null) return "";
        String s = raw.trim();
        // For text containing "/d/", the id is what follows it, cut at the next "/", "?" or "#".
        // Example: ".../spreadsheets/d/ABC/edit#gid=0" gives "ABC". Text without "/d/" is returned
        // trimmed.
        int d = s.indexOf("/d/");
        if (d >= 0) {
            String rest = s.substring(d + 3);
            int slash = rest.indexOf('/');
            if (slash >= 0) rest = rest.substring(0, slash);
            int q = rest.indexOf('?');
            if (q >= 0) rest = rest.substring(0, q);
            int h = rest.indexOf('#');
            if (h >= 0) rest = rest.substring(0, h);
            return rest.trim();
        }
        return s;
    }

    /** ৫ নাম্বার সারির ৬টা সেল — নম্বর ট্যাব বানাতে হেডার নকল করার জন্য */
    public static String[] getHeaderRow5(String token, String sheetId, String tab) throws Exception {
        // Reads the row 5 header of a numbers tab so it can be copied to a new tab with
        // ensureNumbersTab.
        String range = URLEncoder.encode(quoteTab(tab) + "!A5:F5", "UTF-8");
        URL url = new URL("https://sheets.googleapis.com/v4/spreadsheets/" + sheetId + "/values/" + range);
        HttpURLConnection conn = open(url, token);
        int code = conn.getResponseCode();
        if (code != 200) {
            throw new Exception("Header read failed: " + code + " " + readAll(conn.getErrorStream()));
        }
        JSONArray values = new JSONObject(readAll(conn.getInputStream())).optJSONArray("values");
        // Always six cells, padded with "" when the header row is short or empty.
        String[] out = new String[]{"", "", "", "", "", ""};
        if (values != null && values.length() > 0) {
            JSONArray v = values.getJSONArray(0);
            for (int k = 0; k < v.length() && k < 6; k++) {
                out[k] = v.optString(k);
            }
        }
        return out;
    }

}
