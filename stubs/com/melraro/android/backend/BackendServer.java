/*
 * Stand-in for the app's Node.js backend, which cannot be had: a small HTTP server on 127.0.0.1
 * that keeps its data in memory and answers the requests the app makes, with a socket.io endpoint
 * (netty-socketio, reached through this server's /socket.io/) that pushes what another account's
 * request changes for an account. It also answers WeChat's OAuth token request. Tests and the
 * start command run it and point the preference key-nodejs-url and WebHelper.REDIRECT_ROOT at it.
 */
package com.melraro.android.backend;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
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
    /** Accounts by phone: {"password":..., "user": what the login's "content" holds}. */
    private final Map<String, JSONObject> mAccounts = new LinkedHashMap<>();
    /** Phones by session id. */
    private final Map<String, String> mSessions = new HashMap<>();
    /** WeChat authorization codes, and the openid each stands for. */
    private final Map<String, String> mWechatCodes = new HashMap<>();
    private final Map<String, SocketIOClient> mSockets = new ConcurrentHashMap<>();
    private final SocketIOServer mSocketIO;
    private final int mSocketPort;

    private BackendServer() throws IOException {
        mHttp = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mUrl = "http://127.0.0.1:" + mHttp.getAddress().getPort();
        mHttp.createContext("/", this::handle);
        mHttp.createContext("/socket.io/", this::proxySocketIO);
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            mSocketPort = free.getLocalPort();
        }
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(mSocketPort);
        mSocketIO = new SocketIOServer(config);
        mSocketIO.addConnectListener(client -> {
            String phone = sessionPhone(client.getHandshakeData().getSingleUrlParam("sessionId"));
            if (phone != null) {
                mSockets.put(phone, client);
            }
        });
        mSocketIO.addDisconnectListener(client -> mSockets.values().remove(client));
        seed();
        mHttp.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        }));
    }

    /** Starts a server on free ports of 127.0.0.1, with a parent, a teacher and a master. */
    public static BackendServer start() throws IOException {
        BackendServer server = new BackendServer();
        server.mHttp.start();
        server.mSocketIO.start();
        return server;
    }

    public void stop() {
        mHttp.stop(0);
        // netty takes a while to shut down quietly; nothing waits for it.
        Thread socketIOStop = new Thread(mSocketIO::stop, "backend-stop");
        socketIOStop.setDaemon(true);
        socketIOStop.start();
    }

    /** The node URL, what the app keeps as key-nodejs-url. */
    public String url() {
        return mUrl;
    }

    /** What WebHelper.REDIRECT_ROOT points at: GET <root>/<phone> gives the node URL. */
    public String redirectRoot() {
        return mUrl + "/redirect";
    }

    /** One kindergarten: a parent with a baby and its family, a teacher and a master. */
    private void seed() {
        try {
            JSONObject school = new JSONObject().put("school_index", 1).put("school_name", "阳光幼儿园")
                    .put("class_index", 11).put("class_name", "小一班");
            JSONArray family = new JSONArray()
                    .put(new JSONObject().put("index", 101).put("name", "王芳").put("relation", "妈妈").put("photourl", ""))
                    .put(new JSONObject().put("index", 102).put("name", "李强").put("relation", "爸爸").put("photourl", ""));
            JSONObject baby = new JSONObject(school.toString()).put("index", 201).put("name", "小明").put("photourl", "")
                    .put("birthdate", "2022-05-01").put("sex", "男").put("hobby", "画画").put("family", family);
            addAccount("13800000001", "123456", new JSONObject(school.toString()).put("index", 101).put("name", "王芳")
                    .put("role", "parent").put("babies", new JSONArray().put(baby)));
            addAccount("13800000002", "123456", new JSONObject(school.toString()).put("index", 301).put("name", "张老师")
                    .put("role", "teacher"));
            addAccount("13800000003", "123456", new JSONObject(school.toString()).put("index", 401).put("name", "刘园长")
                    .put("role", "master").put("class_index", 0).put("class_name", ""));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void addAccount(String phone, String password, JSONObject user) throws JSONException {
        user.put("app_info_url", "").put("photourl", "");
        mAccounts.put(phone, new JSONObject().put("password", password).put("user", user));
        addPhone(phone);
    }

    /** The account's user, by its index, or null. */
    private JSONObject userOf(int index) {
        for (JSONObject account : mAccounts.values()) {
            if (account.optJSONObject("user").optInt("index") == index) return account.optJSONObject("user");
        }
        return null;
    }

    private JSONObject babyOf(int index) {
        for (JSONObject account : mAccounts.values()) {
            JSONArray babies = account.optJSONObject("user").optJSONArray("babies");
            for (int i = 0; babies != null && i < babies.length(); i++) {
                if (babies.optJSONObject(i).optInt("index") == index) return babies.optJSONObject(i);
            }
        }
        return null;
    }

    private synchronized String sessionPhone(String sessionId) {
        return sessionId == null ? null : mSessions.get(sessionId);
    }

    /** The user of the account, as the server keeps it. */
    public synchronized JSONObject user(String phone) {
        JSONObject account = mAccounts.get(phone);
        return account == null ? null : account.optJSONObject("user");
    }

    public synchronized boolean hasSession(String sessionId) {
        return mSessions.containsKey(sessionId);
    }

    /** Whether a socket of that account is connected. */
    public boolean isConnected(String phone) {
        return mSockets.containsKey(phone);
    }

    /** A WeChat authorization code for the openid, as WeChat would hand it to the app. */
    public synchronized void addWechatCode(String code, String openid) {
        mWechatCodes.put(code, openid);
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
        } else if (what.equals("login") && "POST".equals(method)) {
            JSONObject account = mAccounts.get(form.get("phone"));
            if (account == null || !account.getString("password").equals(form.get("password"))) {
                send(ex, 401, "wrong phone or password");
            } else {
                // A socket still connected for this phone belongs to an earlier login elsewhere.
                SocketIOClient earlier = mSockets.get(form.get("phone"));
                if (earlier != null) {
                    earlier.sendEvent("action-logined-by-other-device");
                }
                String session = UUID.randomUUID().toString();
                mSessions.put(session, form.get("phone"));
                ex.getResponseHeaders().add("Set-Cookie", "sid=" + session + "; Path=/");
                JSONObject content = new JSONObject(account.getJSONObject("user").toString()).put("sessionId", session);
                send(ex, 200, new JSONObject().put("node_url", mUrl).put("content", content).toString());
            }
        } else if (what.equals("logout") && "POST".equals(method)) {
            String cookie = ex.getRequestHeaders().getFirst("Cookie");
            mSessions.keySet().removeIf(session -> cookie != null && cookie.contains("sid=" + session));
            send(ex, 200, "");
        } else if (what.equals("user") && path.length == 2) {
            int index = Integer.parseInt(path[1]);
            JSONObject user = userOf(index);
            if (user == null) {
                send(ex, 404, "no such user");
            } else if ("DELETE".equals(method)) {
                for (Iterator<Map.Entry<String, JSONObject>> it = mAccounts.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<String, JSONObject> account = it.next();
                    if (account.getValue().getJSONObject("user") == user) {
                        it.remove();
                        mVerifyCodes.remove(account.getKey());
                    }
                }
                send(ex, 200, "");
            } else {
                user.put("profile_background", form.containsKey("profile_background") ? form.get("profile_background") : "");
                send(ex, 200, "");
            }
        } else if (what.equals("baby") && get && (path.length == 2 || path.length == 3 && path[2].equals("events"))) {
            JSONObject baby = babyOf(Integer.parseInt(path[1]));
            if (baby == null) {
                send(ex, 404, "no such baby");
            } else if (path.length == 2) {
                send(ex, 200, baby.toString());
            } else {
                String year = new SimpleDateFormat("yyyy").format(new Date());
                JSONObject birthday = new JSONObject().put("type", "birthday").put("baby_index", baby.getInt("index"))
                        .put("date", year + baby.getString("birthdate").substring(4)).put("url", "");
                send(ex, 200, new JSONArray().put(birthday).toString());
            }
        } else if (what.equals("sns") && get) {
            // Any GET whose path begins with sns is answered as WeChat's OAuth token request, and
            // the appid, secret and grant_type parameters are never read, whereas WeChat checks
            // them and answers with an error code when they are wrong.
            String openid = mWechatCodes.remove(query.get("code"));
            if (openid == null) {
                send(ex, 200, new JSONObject().put("errcode", 40029).put("errmsg", "invalid code").toString());
            } else {
                // A good code yields only openid, access_token and expires_in here; WeChat's own
                // token answer also carries refresh_token and scope.
                send(ex, 200, new JSONObject().put("openid", openid).put("access_token", UUID.randomUUID().toString())
                        .put("expires_in", 7200).toString());
            }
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
                int target = Integer.parseInt(form.get("target"));
                int index = add("sms", "type", Integer.parseInt(form.get("type")),
                        "target", target, "content", form.get("content"), "sendtime", now());
                notifySchool(target, index, form.get("content"));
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

    /** Pushes a school's message to the connected accounts of that school, as a notification. */
    private void notifySchool(int school, int index, String content) {
        Map<String, Object> row = new HashMap<>();
        row.put("index", index);
        row.put("title", "短信");
        row.put("content", content);
        row.put("sendtime", now());
        for (Map.Entry<String, SocketIOClient> socket : mSockets.entrySet()) {
            JSONObject user = user(socket.getKey());
            if (user != null && user.optInt("school_index") == school) {
                socket.getValue().sendEvent("action-received-notification", row);
            }
        }
    }

    /** Forwards socket.io's long polling to the netty-socketio endpoint; websockets are not offered. */
    private void proxySocketIO(HttpExchange ex) throws IOException {
        try {
            if (ex.getRequestURI().getRawQuery() != null && ex.getRequestURI().getRawQuery().contains("transport=websocket")) {
                send(ex, 400, "polling only");
                return;
            }
            URL url = new URL("http://127.0.0.1:" + mSocketPort + ex.getRequestURI());
            HttpURLConnection c = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
            c.setRequestMethod(ex.getRequestMethod());
            c.setReadTimeout(90000);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null) c.setRequestProperty("Content-Type", type);
            byte[] body = readAll(ex.getRequestBody());
            if ("POST".equals(ex.getRequestMethod())) {
                c.setDoOutput(true);
                c.getOutputStream().write(body);
            }
            int code = c.getResponseCode();
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            byte[] answer = in == null ? new byte[0] : readAll(in);
            if (c.getContentType() != null) ex.getResponseHeaders().set("Content-Type", c.getContentType());
            send(ex, code, answer);
        } finally {
            ex.close();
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
