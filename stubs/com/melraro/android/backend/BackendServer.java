/*
 * Stand-in for the app's Node.js backend, which cannot be had: a small HTTP server on 127.0.0.1
 * that keeps its data in memory and answers the requests the app makes. Tests and the start
 * command run it and point the preference key-nodejs-url and WebHelper.REDIRECT_ROOT at it.
 */
package com.melraro.android.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer {

    private final HttpServer mHttp;
    private final String mUrl;
    private int mNextIndex = 1000;

    /** Rows by collection name ("attendance/7", "flowers/7", "sms"), in the order they came. */
    private final Map<String, List<JSONObject>> mRows = new HashMap<>();
    /** Known phones and the number of the last verify code sent to each. */
    private final Map<String, Integer> mVerifyCodes = new HashMap<>();
    private final List<byte[]> mImages = new ArrayList<>();

    private BackendServer() throws IOException {
        mHttp = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mUrl = "http://127.0.0.1:" + mHttp.getAddress().getPort();
        mHttp.createContext("/", this::handle);
        mHttp.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        }));
    }

    /** Starts a server on a free port of 127.0.0.1, with the accounts of Accounts. */
    public static BackendServer start() throws IOException {
        BackendServer server = new BackendServer();
        server.mHttp.start();
        return server;
    }

    public void stop() {
        mHttp.stop(0);
    }

    /** The node URL, what the app keeps as key-nodejs-url. */
    public String url() {
        return mUrl;
    }

    /** What WebHelper.REDIRECT_ROOT points at: GET <root>/<phone> gives the node URL. */
    public String redirectRoot() {
        return mUrl + "/redirect";
    }

    /** Makes the phone known to the server. */
    public synchronized void addPhone(String phone) {
        mVerifyCodes.put(phone, 0);
    }

    public synchronized int addFlower(int baby, String name, String date) {
        return add("flowers/" + baby, "baby_index", baby, "prizetime", date, "prizename", name);
    }

    public synchronized int addAttendance(int baby, int direct, String time, int user, String description) {
        return add("attendance/" + baby, "direct", direct, "punchedtime", time,
                "attendance_user_index", user, "description", description);
    }

    public synchronized int addSms(int target, String content) {
        return add("sms", "type", 1, "target", target, "content", content, "sendtime", now());
    }

    /** A copy of the rows of a collection, oldest first. */
    public synchronized List<JSONObject> rows(String collection) {
        return new ArrayList<>(rowsOf(collection));
    }

    /** Stores an image as an upload would; returns its URL. */
    public synchronized String addImage(byte[] image) {
        mImages.add(image);
        return mUrl + "/image/" + mImages.size() + ".jpg";
    }

    public synchronized int imageCount() {
        return mImages.size();
    }

    private List<JSONObject> rowsOf(String collection) {
        List<JSONObject> rows = mRows.get(collection);
        if (rows == null) {
            rows = new ArrayList<>();
            mRows.put(collection, rows);
        }
        return rows;
    }

    /** Adds a row with a new index to the collection; returns the index. */
    private int add(String collection, Object... namesAndValues) {
        JSONObject row = new JSONObject();
        try {
            row.put("index", ++mNextIndex);
            for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
                row.put((String) namesAndValues[i], namesAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        rowsOf(collection).add(row);
        return mNextIndex;
    }

    /**
     * Newest first: from_index=I gives the rows after I, to_index=I those before I, and count=N
     * at most N of them.
     */
    private static JSONArray page(List<JSONObject> rows, Map<String, String> query) {
        JSONArray out = new JSONArray();
        int count = query.containsKey("count") ? Integer.parseInt(query.get("count")) : Integer.MAX_VALUE;
        List<JSONObject> newestFirst = new ArrayList<>(rows);
        Collections.reverse(newestFirst);
        for (JSONObject row : newestFirst) {
            int index = row.optInt("index");
            if (query.containsKey("from_index") && index <= Integer.parseInt(query.get("from_index"))) continue;
            if (query.containsKey("to_index") && index >= Integer.parseInt(query.get("to_index"))) continue;
            if (out.length() >= count) break;
            out.put(row);
        }
        return out;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String[] path = ex.getRequestURI().getPath().substring(1).split("/");
            Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
            byte[] body = readAll(ex.getRequestBody());
            String contentType = ex.getRequestHeaders().getFirst("Content-Type");
            Map<String, String> form = contentType != null && contentType.startsWith("application/x-www-form-urlencoded")
                    ? parseForm(new String(body, StandardCharsets.UTF_8)) : new HashMap<String, String>();
            synchronized (this) {
                route(ex, method, path, query, form, body, contentType);
            }
        } catch (RuntimeException | JSONException e) {
            send(ex, 500, String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String method, String[] path, Map<String, String> query,
                       Map<String, String> form, byte[] body, String contentType) throws IOException, JSONException {
        String what = path[0];
        boolean get = "GET".equals(method);
        if (what.equals("redirect") && get && path.length == 2) {
            if (mVerifyCodes.containsKey(path[1])) send(ex, 200, mUrl);
            else send(ex, 404, "unknown phone");
        } else if (what.equals("verify_code") && get && path.length == 2) {
            Integer no = mVerifyCodes.get(path[1]);
            if (no == null) {
                send(ex, 404, "unknown phone");
            } else {
                mVerifyCodes.put(path[1], no + 1);
                send(ex, 200, String.valueOf(no + 1));
            }
        } else if ((what.equals("attendance") || what.equals("flowers")) && path.length == 2) {
            String collection = what + "/" + Integer.parseInt(path[1]);
            if (get) {
                send(ex, 200, page(rowsOf(collection), query).toString());
            } else if (what.equals("attendance")) {
                int index = add(collection, "direct", Integer.parseInt(form.get("direct")), "punchedtime", now(),
                        "attendance_user_index", Integer.parseInt(form.get("user")), "description", "");
                send(ex, 200, String.valueOf(index));
            } else {
                send(ex, 405, "");
            }
        } else if (what.equals("master") && path.length == 2 && path[1].equals("sms")) {
            if (get) {
                send(ex, 200, page(rowsOf("sms"), query).toString());
            } else if (form.get("content") == null || form.get("target") == null) {
                send(ex, 400, "type, target and content");
            } else {
                int index = add("sms", "type", Integer.parseInt(form.get("type")),
                        "target", Integer.parseInt(form.get("target")), "content", form.get("content"), "sendtime", now());
                send(ex, 200, String.valueOf(index));
            }
        } else if (what.equals("image") && path.length == 1 && "POST".equals(method)) {
            byte[] image = multipartPart(body, contentType, "upfile");
            if (image == null) {
                send(ex, 400, "no upfile");
            } else {
                send(ex, 200, addImage(image));
            }
        } else if (what.equals("image") && path.length == 2 && get) {
            int n = Integer.parseInt(path[1].replace(".jpg", ""));
            if (n < 1 || n > mImages.size()) {
                send(ex, 404, "");
            } else {
                ex.getResponseHeaders().set("Content-Type", "image/jpeg");
                send(ex, 200, mImages.get(n - 1));
            }
        } else {
            send(ex, 404, "no such request: " + method + " " + ex.getRequestURI());
        }
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        send(ex, code, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream os = ex.getResponseBody();
            os.write(body);
            os.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> parseForm(String s) {
        Map<String, String> map = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return map;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                map.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return map;
    }

    /** The content of the named part of a multipart/form-data body, or null. */
    private static byte[] multipartPart(byte[] body, String contentType, String name) {
        if (contentType == null || !contentType.contains("boundary=")) return null;
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0 || !part.substring(0, headerEnd).contains("name=\"" + name + "\"")) continue;
            String content = part.substring(headerEnd + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            return content.getBytes(StandardCharsets.ISO_8859_1);
        }
        return null;
    }
}
