/*
 * One synchronized handler serves every request. It maps the SJZD cookie to a user id, parses a
 * JSON or multipart body, and sends auth.php actions to auth and everything else to api, which
 * needs a session and trip membership. Any thrown Refused or other exception becomes a JSON error
 * with its status. Tests read and edit the public seed, chat, photos and sessions directly.
 * Holding this object's monitor delays every answer, because handle and chatSend both lock it.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the trip server, which is not to be had here. It serves what the app's ApiClient
 * asks of it: auth.php and api.php with ?action=, JSON bodies, a session cookie, and errors as a
 * non-2xx status with {"error": "…"}. Users, the trip and its members come from a seed file; chat,
 * photos, track points and sessions live in memory. Each request is printed as one line.
 * Start: mvn test-compile exec:java -Dexec.args="PORT [SEED]"
 */
public class TripServer {
    public final JSONObject seed;
    public final List<JSONObject> chat = new ArrayList<>();
    public final List<JSONObject> photos = new ArrayList<>();
    public final List<JSONObject> points = new ArrayList<>();
    public final Map<String, Integer> sessions = new HashMap<>();
    private HttpServer http;

    /** A refused request: its status and message. */
    private static class Refused extends Exception {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public TripServer(JSONObject seed) {
        this.seed = seed;
    }

    public static void main(String[] args) throws Exception {
        String seedFile = args.length > 1 ? args[1] : "stubs/seed.json";
        String text = new String(Files.readAllBytes(Paths.get(seedFile)), StandardCharsets.UTF_8);
        int port = new TripServer(new JSONObject(text)).start(Integer.parseInt(args[0]));
        System.out.println("trip server stand-in on http://127.0.0.1:" + port + "/ with " + seedFile);
        Thread.currentThread().join();
    }

    /** Listens on 127.0.0.1 (port 0 picks a free one) and returns the port. */
    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        byte[] raw = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Matcher sid = Pattern.compile("SJZD=([^;]+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Cookie")));
        String token = sid.find() ? sid.group(1) : null;
        Integer uid = sessions.get(token);
        String action = q.getOrDefault("action", "");
        int status = 200;
        JSONObject out;
        String in = "";
        try {
            JSONObject body = new JSONObject();
            if (type.startsWith("multipart/form-data")) body = multipart(type, raw);
            else if (raw.length > 0) body = new JSONObject(new String(raw, StandardCharsets.UTF_8));
            in = body.toString();
            if (ex.getRequestURI().getPath().endsWith("/auth.php")) {
                out = auth(action, body, uid, token, ex);
            } else {
                if (uid == null) throw new Refused(401, "请先登录");
                out = api(action, q, body, uid);
            }
        } catch (Refused r) {
            status = r.status;
            out = new JSONObject(Map.of("error", r.getMessage()));
        } catch (Exception e) {
            status = 400;
            out = new JSONObject(Map.of("error", "请求无效：" + e.getMessage()));
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " uid=" + uid + " " + in + " -> " + status + " " + out);
        byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private JSONObject auth(String action, JSONObject body, Integer uid, String token, HttpExchange ex) throws Refused, JSONException {
        switch (action) {
            case "login":
                for (JSONObject u : list(seed.getJSONArray("users"))) {
                    if (u.getString("username").equals(body.optString("username"))
                            && u.getString("password").equals(body.optString("password"))) {
                        String t = UUID.randomUUID().toString();
                        sessions.put(t, u.getInt("id"));
                        ex.getResponseHeaders().add("Set-Cookie", "SJZD=" + t + "; Path=/; HttpOnly");
                        return new JSONObject().put("user", publicUser(u));
                    }
                }
                throw new Refused(401, "账号或密码错误");
            case "logout":
                sessions.remove(token);
                ex.getResponseHeaders().add("Set-Cookie", "SJZD=; Path=/; Max-Age=0");
                return new JSONObject();
        }
        if (uid == null) throw new Refused(401, "请先登录");
        JSONObject u = user(uid);
        switch (action) {
            case "update_profile":
                u.put("display_name", body.getString("display_name"));
                return new JSONObject().put("user", publicUser(u));
            case "change_password":
                if (!u.getString("password").equals(body.optString("old_password"))) throw new Refused(400, "当前密码不正确");
                if (body.optString("new_password").length() < 6) throw new Refused(400, "新密码至少 6 位");
                u.put("password", body.getString("new_password"));
                return new JSONObject();
        }
        throw new Refused(404, "未知操作 " + action);
    }

    private JSONObject api(String action, Map<String, String> q, JSONObject body, int uid) throws Refused, JSONException {
        JSONObject trip = seed.getJSONObject("trip");
        JSONObject me = member(uid);
        switch (action) {
            case "app_version":
                return seed.getJSONObject("app_version");
            case "trip":
                if (me == null) return new JSONObject().put("trip", JSONObject.NULL);
                return new JSONObject().put("trip", new JSONObject()
                        .put("id", trip.getInt("id"))
                        .put("name", trip.getString("name"))
                        .put("is_owner", "owner".equals(me.getString("role")))
                        .put("is_tracker", uid == trip.getInt("tracker_id"))
                        .put("can_finance", me.getBoolean("can_finance"))
                        .put("track_user_name", name(trip.getInt("tracker_id")))
                        .put("tracking", trip.optBoolean("tracking", false)));
        }
        String tripId = q.containsKey("trip_id") ? q.get("trip_id") : body.optString("trip_id");
        if (me == null || !String.valueOf(trip.getInt("id")).equals(tripId)) throw new Refused(403, "不是该行程的成员");
        switch (action) {
            case "members": {
                JSONArray items = new JSONArray();
                for (JSONObject m : list(trip.getJSONArray("members"))) {
                    JSONObject u = user(m.getInt("user_id"));
                    items.put(new JSONObject(m.toString())
                            .put("display_name", u.getString("display_name"))
                            .put("username", u.getString("username"))
                            .put("is_tracker", m.getInt("user_id") == trip.getInt("tracker_id")));
                }
                return new JSONObject().put("items", items);
            }
            case "member_finance": {
                if (!"owner".equals(me.getString("role"))) throw new Refused(403, "仅车主可设置财务权限");
                JSONObject m = member(body.getInt("user_id"));
                if (m == null) throw new Refused(404, "成员不存在");
                m.put("can_finance", body.getBoolean("on"));
                return new JSONObject();
            }
            case "tracking":
                trip.put("tracking", body.getBoolean("on"));
                return new JSONObject();
            case "track_batch":
                for (JSONObject p : list(body.getJSONArray("points"))) points.add(p.put("user_id", uid));
                return new JSONObject().put("saved", body.getJSONArray("points").length());
            case "chat_send":
                if (body.optString("body").trim().isEmpty()) throw new Refused(400, "消息为空");
                return new JSONObject().put("id", chatSend(uid, body.getString("body")));
            case "chat_list": {
                JSONArray items = new JSONArray();
                long after = Long.parseLong(q.getOrDefault("after_id", "0"));
                for (JSONObject m : chat) {
                    if (m.getLong("id") <= after) continue;
                    items.put(new JSONObject(m.toString()).put("name", name(m.getInt("user_id"))).put("is_me", m.getInt("user_id") == uid));
                }
                return new JSONObject().put("items", items);
            }
            case "photo_upload": {
                if (!body.has("file_size")) throw new Refused(400, "没有照片");
                JSONObject p = new JSONObject()
                        .put("name", body.getString("filename"))
                        .put("size", body.getInt("file_size"))
                        .put("user_id", uid)
                        .put("taken_at", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")))
                        .put("lat", Double.parseDouble(body.getString("lat")))
                        .put("lng", Double.parseDouble(body.getString("lng")))
                        .put("note", body.optString("note"));
                photos.add(p);
                return new JSONObject().put("photo", p);
            }
            case "photo_list":
                return new JSONObject().put("items", new JSONArray(photos));
        }
        throw new Refused(404, "未知操作 " + action);
    }

    /** Stores a message of this member in the trip's chat and returns its id. */
    public synchronized long chatSend(int uid, String text) throws JSONException {
        long id = chat.size() + 1;
        chat.add(new JSONObject().put("id", id).put("user_id", uid).put("body", text)
                .put("created_at", LocalTime.now().truncatedTo(ChronoUnit.MINUTES).toString()));
        return id;
    }

    private JSONObject user(int id) throws JSONException {
        for (JSONObject u : list(seed.getJSONArray("users"))) if (u.getInt("id") == id) return u;
        return null;
    }

    private JSONObject member(int uid) throws JSONException {
        for (JSONObject m : list(seed.getJSONObject("trip").getJSONArray("members"))) {
            if (m.getInt("user_id") == uid) return m;
        }
        return null;
    }

    /** A member's name in the trip: nickname, else display name, else username. */
    private String name(int uid) throws JSONException {
        JSONObject m = member(uid);
        JSONObject u = user(uid);
        if (m != null && !m.optString("nickname").isEmpty()) return m.getString("nickname");
        return u.getString("display_name").isEmpty() ? u.getString("username") : u.getString("display_name");
    }

    private static JSONObject publicUser(JSONObject u) throws JSONException {
        return new JSONObject().put("id", u.getInt("id")).put("username", u.getString("username"))
                .put("display_name", u.getString("display_name"));
    }

    private static List<JSONObject> list(JSONArray a) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) out.add(a.getJSONObject(i));
        return out;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    /** A multipart/form-data body as fields; the file part gives "filename" and "file_size". */
    private static JSONObject multipart(String type, byte[] raw) throws JSONException {
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        JSONObject fields = new JSONObject();
        for (String part : new String(raw, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("; name=\"([^\"]*)\"").matcher(part);
            if (head < 0 || !name.find() || name.start() > head) continue;
            String value = part.substring(head + 4, part.length() - 2);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, head));
            if (file.find()) {
                fields.put("filename", file.group(1)).put("file_size", value.length());
            } else {
                fields.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }
}
