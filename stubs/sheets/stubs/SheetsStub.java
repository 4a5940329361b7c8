// Stand-in for Google's Sheets v4 and Drive v3 REST services, which can't be reached here: a JDK
// HttpServer on 127.0.0.1 that keeps spreadsheets in memory and serves the requests SheetsClient
// makes (A1 ranges, values get/put/append/batchGet, create, batchUpdate, Drive file look-ups).
// The bearer token names the account (see the sign-in stand-in); its starting spreadsheets come
// from a seed JSON: {"spreadsheets":[{"id","name","owner","tabs":{"<title>":[["A1","B1"],["A2"]]}}]}.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SheetsStub {
    static final int OPEN = Integer.MAX_VALUE;

    static class Tab {
        final int sheetId;
        final List<List<String>> rows = new ArrayList<>();
        final List<JSONObject> formats = new ArrayList<>();
        Tab(int sheetId) { this.sheetId = sheetId; }
    }

    static class Book {
        final String id, name, owner;
        final long created;
        final Map<String, Tab> tabs = new LinkedHashMap<>();
        Book(String id, String name, String owner, long created) {
            this.id = id; this.name = name; this.owner = owner; this.created = created;
        }
        /**
         * Sheet ids here run 0, 1000, 2000 in order of creation. Google also gives the first sheet
         * id 0, but picks its own ids for added sheets.
         */
        Tab add(String title) { Tab t = new Tab(tabs.size() * 1000); tabs.put(title, t); return t; }
    }

    /** An error answered as Google does: {"error":{"code","message","status"}}. */
    static class ApiError extends Exception {
        final int code;
        ApiError(int code, String message) { super(message); this.code = code; }
    }

    private final Map<String, Book> books = new LinkedHashMap<>();
    private final HttpServer server;
    private long clock = 0;

    public SheetsStub(String seedJson) throws Exception {
        JSONArray arr = new JSONObject(seedJson).optJSONArray("spreadsheets");
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject s = arr.getJSONObject(i);
            Book b = new Book(s.getString("id"), s.optString("name", s.getString("id")), s.optString("owner"), ++clock);
            JSONObject tabs = s.optJSONObject("tabs");
            for (java.util.Iterator<String> it = tabs == null ? null : tabs.keys(); it != null && it.hasNext(); ) {
                String title = it.next();
                write(b.add(title), 0, 0, tabs.getJSONArray(title));
            }
            books.put(b.id, b);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the stand-in on the seed file at this path. */
    public static SheetsStub start(String seedPath) throws Exception {
        return new SheetsStub(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8));
    }

    /** The value for the sheets.base setting. */
    public String base() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    /** A tab's rows as stored (row 1 first), for looking at what the app wrote. */
    public synchronized List<List<String>> rows(String spreadsheetId, String title) {
        return books.get(spreadsheetId).tabs.get(title).rows;
    }

    private synchronized void handle(HttpExchange ex) {
        int code = 200;
        JSONObject out;
        try {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            // Any token of the form "Bearer stub.<name>" is accepted, and the text after the
            // prefix is taken as the account. Google checks the OAuth token itself and answers 401
            // for one it rejects.
            if (auth == null || !auth.startsWith("Bearer stub.") || auth.length() <= 12) {
                throw new ApiError(401, "Request had invalid authentication credentials.");
            }
            String user = auth.substring(12);
            String path = ex.getRequestURI().getRawPath();
            Map<String, List<String>> query = parseQuery(ex.getRequestURI().getRawQuery());
            String method = ex.getRequestMethod();
            JSONObject body = "GET".equals(method) ? new JSONObject() : new JSONObject(readBody(ex.getRequestBody()));
            out = route(method, path, query, body, user);
        } catch (ApiError e) {
            code = e.code;
            out = error(e.code, e.getMessage());
        } catch (Exception e) {
            code = 400;
            out = error(400, "Invalid JSON payload received. " + e.getMessage());
        }
        try {
            byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            ex.sendResponseHeaders(code, bytes.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
        } catch (Exception ignored) {
        } finally {
            ex.close();
        }
    }

    private static JSONObject error(int code, String message) {
        try {
            String status = code == 404 ? "NOT_FOUND" : code == 401 ? "UNAUTHENTICATED" : "INVALID_ARGUMENT";
            return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message).put("status", status));
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    private JSONObject route(String method, String path, Map<String, List<String>> query, JSONObject body, String user)
            throws Exception {
        if (path.startsWith("/drive/v3/files")) {
            if (path.equals("/drive/v3/files")) return findByName(first(query, "q"));
            Book b = book(decode(path.substring("/drive/v3/files/".length())));
            return new JSONObject().put("id", b.id).put("name", b.name)
                    .put("mimeType", "application/vnd.google-apps.spreadsheet").put("ownedByMe", user.equals(b.owner));
        }
        if (!path.startsWith("/v4/spreadsheets")) throw new ApiError(404, "Not found: " + path);
        if (path.equals("/v4/spreadsheets") && method.equals("POST")) return create(body, user);
        String rest = path.substring("/v4/spreadsheets/".length());
        int slash = rest.indexOf('/');
        if (slash < 0) {
            if (rest.endsWith(":batchUpdate")) return batchUpdate(book(decode(rest.substring(0, rest.length() - 12))), body);
            return describe(book(decode(rest)));
        }
        Book b = book(decode(rest.substring(0, slash)));
        String values = rest.substring(slash + 1);
        if (values.equals("values:batchGet")) {
            JSONArray vrs = new JSONArray();
            for (String r : query.getOrDefault("ranges", new ArrayList<>())) vrs.put(read(b, r));
            return new JSONObject().put("spreadsheetId", b.id).put("valueRanges", vrs);
        }
        if (!values.startsWith("values/")) throw new ApiError(404, "Not found: " + path);
        String range = values.substring("values/".length());
        if (range.endsWith(":append") && method.equals("POST")) {
            return append(b, decode(range.substring(0, range.length() - 7)), body.getJSONArray("values"));
        }
        // The write starts at the range's top-left cell and ignores both the range's end and
        // valueInputOption, storing each value as the text sent. Google rejects data that
        // overflows the range and, under USER_ENTERED, parses numbers and formulas.
        if (method.equals("PUT")) {
            Range r = parse(b, decode(range));
            write(r.tab, r.r0, r.c0, body.getJSONArray("values"));
            return new JSONObject().put("spreadsheetId", b.id).put("updatedRange", decode(range));
        }
        return read(b, decode(range));
    }

    private Book book(String id) throws ApiError {
        Book b = books.get(id);
        if (b == null) throw new ApiError(404, "Requested entity was not found.");
        return b;
    }

    // ---------------- A1 ranges ----------------

    static class Range {
        Tab tab;
        String title;
        int r0, c0, r1, c1; // zero-based, inclusive; OPEN when the end is not given
    }

    private static final Pattern CELL = Pattern.compile("([A-Za-z]*)([0-9]*)");

    private static Range parse(Book b, String a1) throws ApiError {
        Range r = new Range();
        String ref;
        if (a1.startsWith("'")) {
            StringBuilder t = new StringBuilder();
            int i = 1;
            while (i < a1.length()) {
                char ch = a1.charAt(i);
                if (ch == '\'' && i + 1 < a1.length() && a1.charAt(i + 1) == '\'') { t.append('\''); i += 2; continue; }
                if (ch == '\'') break;
                t.append(ch);
                i++;
            }
            r.title = t.toString();
            String after = i + 1 < a1.length() ? a1.substring(i + 1) : "";
            ref = after.startsWith("!") ? after.substring(1) : after;
        } else {
            int bang = a1.lastIndexOf('!');
            r.title = bang < 0 ? a1 : a1.substring(0, bang);
            ref = bang < 0 ? "" : a1.substring(bang + 1);
        }
        r.tab = b.tabs.get(r.title);
        if (r.tab == null) throw new ApiError(400, "Unable to parse range: " + a1);
        r.r1 = r.c1 = OPEN;
        if (ref.isEmpty()) return r;
        String[] parts = ref.split(":", -1);
        int[] s = cell(parts[0], a1), e = parts.length > 1 ? cell(parts[1], a1) : s;
        if (parts.length > 2) throw new ApiError(400, "Unable to parse range: " + a1);
        r.c0 = Math.max(s[0], 0);
        r.r0 = Math.max(s[1], 0);
        r.c1 = e[0] < 0 ? OPEN : e[0];
        r.r1 = e[1] < 0 ? OPEN : e[1];
        return r;
    }

    /** {column, row}, zero-based, -1 where the reference leaves it out. */
    private static int[] cell(String ref, String a1) throws ApiError {
        Matcher m = CELL.matcher(ref);
        if (ref.isEmpty() || !m.matches()) throw new ApiError(400, "Unable to parse range: " + a1);
        int col = -1;
        for (char ch : m.group(1).toUpperCase().toCharArray()) col = (col + 1) * 26 + (ch - 'A');
        int row = m.group(2).isEmpty() ? -1 : Integer.parseInt(m.group(2)) - 1;
        return new int[]{col, row};
    }

    /** The tab name as Google writes it in a returned range: quoted unless a plain word. */
    private static String quoted(String title) {
        return title.matches("[A-Za-z_][A-Za-z0-9_]*") ? title : "'" + title.replace("'", "''") + "'";
    }

    private static String column(int c) {
        return c < 26 ? String.valueOf((char) ('A' + c)) : column(c / 26 - 1) + (char) ('A' + c % 26);
    }

    private JSONObject read(Book b, String a1) throws Exception {
        Range r = parse(b, a1);
        JSONArray values = new JSONArray();
        int last = -1;
        for (int i = r.r0; i <= Math.min(r.r1, r.tab.rows.size() - 1); i++) {
            List<String> row = r.tab.rows.get(i);
            int end = Math.min(r.c1, row.size() - 1);
            while (end >= r.c0 && row.get(end).isEmpty()) end--; // trailing empty cells are left out
            JSONArray v = new JSONArray();
            for (int c = r.c0; c <= end; c++) v.put(row.get(c));
            values.put(v);
            if (v.length() > 0) last = i - r.r0;
        }
        JSONArray trimmed = new JSONArray(); // and so are trailing empty rows
        for (int i = 0; i <= last; i++) trimmed.put(values.get(i));
        String ref = column(r.c0) + (r.r0 + 1) + ":" + (r.c1 == OPEN ? "Z" : column(r.c1))
                + (r.r1 == OPEN ? Math.max(r.tab.rows.size(), r.r0 + 1) : r.r1 + 1);
        JSONObject out = new JSONObject().put("range", quoted(r.title) + "!" + ref).put("majorDimension", "ROWS");
        if (trimmed.length() > 0) out.put("values", trimmed);
        return out;
    }

    private static void write(Tab t, int r0, int c0, JSONArray values) throws Exception {
        for (int i = 0; i < values.length(); i++) {
            JSONArray v = values.getJSONArray(i);
            while (t.rows.size() <= r0 + i) t.rows.add(new ArrayList<>());
            List<String> row = t.rows.get(r0 + i);
            for (int c = 0; c < v.length(); c++) {
                while (row.size() <= c0 + c) row.add("");
                row.set(c0 + c, v.isNull(c) ? "" : String.valueOf(v.get(c)));
            }
        }
    }

    /** Appends after the last row that holds a value within the range, from its first row on. */
    private JSONObject append(Book b, String a1, JSONArray values) throws Exception {
        Range r = parse(b, a1);
        int target = r.r0;
        for (int i = r.r0; i <= Math.min(r.r1, r.tab.rows.size() - 1); i++) {
            List<String> row = r.tab.rows.get(i);
            for (int c = r.c0; c <= Math.min(r.c1, row.size() - 1); c++) {
                if (!row.get(c).isEmpty()) { target = i + 1; break; }
            }
        }
        write(r.tab, target, r.c0, values);
        return new JSONObject().put("spreadsheetId", b.id).put("updates", new JSONObject()
                .put("updatedRange", quoted(r.title) + "!" + column(r.c0) + (target + 1))
                .put("updatedRows", values.length()));
    }

    // ---------------- spreadsheets ----------------

    private JSONObject describe(Book b) throws Exception {
        JSONArray sheets = new JSONArray();
        int index = 0;
        for (Map.Entry<String, Tab> e : b.tabs.entrySet()) {
            sheets.put(new JSONObject().put("properties", new JSONObject()
                    .put("sheetId", e.getValue().sheetId).put("title", e.getKey()).put("index", index++)));
        }
        return new JSONObject().put("spreadsheetId", b.id)
                .put("properties", new JSONObject().put("title", b.name)).put("sheets", sheets);
    }

    private JSONObject create(JSONObject body, String user) throws Exception {
        JSONObject props = body.optJSONObject("properties");
        String id = "sheet" + Long.toHexString(System.nanoTime()) + books.size();
        Book b = new Book(id, props == null ? "Untitled spreadsheet" : props.optString("title"), user, ++clock);
        JSONArray sheets = body.optJSONArray("sheets");
        for (int i = 0; sheets != null && i < sheets.length(); i++) {
            b.add(sheets.getJSONObject(i).getJSONObject("properties").getString("title"));
        }
        if (b.tabs.isEmpty()) b.add("Sheet1");
        books.put(id, b);
        return describe(b);
    }

    private Tab tabById(Book b, JSONObject holder, int i) throws ApiError {
        int gid = holder == null ? -1 : holder.optInt("sheetId", -1);
        for (Tab t : b.tabs.values()) if (t.sheetId == gid) return t;
        throw new ApiError(400, "Invalid requests[" + i + "]: No grid with id: " + gid);
    }

    /**
     * Requests are applied one at a time, so an error leaves the earlier ones in place; Google
     * applies a batchUpdate all or nothing.
     */
    private JSONObject batchUpdate(Book b, JSONObject body) throws Exception {
        JSONArray reqs = body.getJSONArray("requests");
        JSONArray replies = new JSONArray();
        for (int i = 0; i < reqs.length(); i++) {
            JSONObject req = reqs.getJSONObject(i);
            JSONObject reply = new JSONObject();
            if (req.has("addSheet")) {
                String title = req.getJSONObject("addSheet").getJSONObject("properties").getString("title");
                if (b.tabs.containsKey(title)) {
                    throw new ApiError(400, "Invalid requests[" + i + "].addSheet: A sheet with the name \""
                            + title + "\" already exists. Please enter another name.");
                }
                Tab t = b.add(title);
                reply.put("addSheet", new JSONObject().put("properties",
                        new JSONObject().put("sheetId", t.sheetId).put("title", title)));
            } else if (req.has("deleteDimension")) {
                JSONObject range = req.getJSONObject("deleteDimension").getJSONObject("range");
                Tab t = tabById(b, range, i);
                // Only row deletion is served here, while Google can also delete columns.
                if (!"ROWS".equals(range.optString("dimension"))) throw new ApiError(400, "Only ROWS can be deleted here");
                int start = range.getInt("startIndex"), end = range.getInt("endIndex");
                for (int r = Math.min(end, t.rows.size()) - 1; r >= start; r--) t.rows.remove(r);
            } else if (req.has("updateSheetProperties")) {
                // Sheet-property, cell-format, filter and dimension requests are only recorded in
                // formats; Google applies them to the sheet.
                tabById(b, req.getJSONObject("updateSheetProperties").getJSONObject("properties"), i).formats.add(req);
            } else if (req.has("repeatCell")) {
                tabById(b, req.getJSONObject("repeatCell").getJSONObject("range"), i).formats.add(req);
            } else if (req.has("setBasicFilter")) {
                tabById(b, req.getJSONObject("setBasicFilter").getJSONObject("filter").getJSONObject("range"), i).formats.add(req);
            } else if (req.has("updateDimensionProperties")) {
                tabById(b, req.getJSONObject("updateDimensionProperties").getJSONObject("range"), i).formats.add(req);
            } else {
                throw new ApiError(400, "Invalid requests[" + i + "]: unknown request " + req.keys().next());
            }
            replies.put(reply);
        }
        return new JSONObject().put("spreadsheetId", b.id).put("replies", replies);
    }

    // ---------------- Drive ----------------

    private static final Pattern NAME_Q = Pattern.compile("name = '((?:[^'\\\\]|\\\\.)*)'");

    private JSONObject findByName(String q) throws Exception {
        Matcher m = NAME_Q.matcher(q == null ? "" : q);
        if (!m.find()) throw new ApiError(400, "Invalid Value: q");
        // Only the name = '...' clause of the Drive query is used, and other terms such as
        // mimeType or trashed are ignored, unlike Drive, which applies the whole query.
        String name = m.group(1).replaceAll("\\\\(.)", "$1");
        List<Book> found = new ArrayList<>();
        for (Book b : books.values()) if (b.name.equals(name)) found.add(b);
        found.sort((x, y) -> Long.compare(x.created, y.created));
        JSONArray files = new JSONArray();
        for (Book b : found) {
            // createdTime is the creation counter read as seconds since the epoch, so it keeps the
            // order of creation but not the real time.
            files.put(new JSONObject().put("id", b.id).put("createdTime", Instant.ofEpochSecond(b.created).toString()));
        }
        return new JSONObject().put("files", files);
    }

    // ---------------- HTTP helpers ----------------

    private static String decode(String s) throws Exception { return URLDecoder.decode(s, "UTF-8"); }

    private static String first(Map<String, List<String>> q, String k) {
        List<String> l = q.get(k);
        return l == null || l.isEmpty() ? null : l.get(0);
    }

    private static Map<String, List<String>> parseQuery(String raw) throws Exception {
        Map<String, List<String>> out = new LinkedHashMap<>();
        if (raw == null) return out;
        for (String p : raw.split("&")) {
            int eq = p.indexOf('=');
            String k = decode(eq < 0 ? p : p.substring(0, eq)), v = eq < 0 ? "" : decode(p.substring(eq + 1));
            out.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
        return out;
    }

    private static String readBody(InputStream in) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        in.transferTo(b);
        String s = b.toString(StandardCharsets.UTF_8);
        return s.isEmpty() ? "{}" : s;
    }
}
