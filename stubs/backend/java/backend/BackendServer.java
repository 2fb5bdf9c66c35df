/*
 * Stand-in for the module's backend, which cannot be had here (not the real server).
 *
 * A small HTTP server on the JDK's com.sun.net.httpserver and Gson that does the work of every
 * endpoint the app calls: users with encoded passwords, captchas, tokens,
 * tasks, app configs by name, per-user backups, donations, the update info and ping. Everything is
 * kept in memory; the starting content is backend-data.json (stubs/backend, on the test class path).
 *
 * Every reply is the app's envelope {"code", "message", "data"} with HTTP 200, since the app reads
 * the body whatever the status: 200 = success, 403 = not logged in (missing, unknown or expired
 * token), 511 = wrong captcha, any other code = a failure whose message the app shows.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BackendServer {

    private static final long TOKEN_TTL_MS = 7L * 24 * 60 * 60 * 1000;
    private static final long CAPTCHA_TTL_MS = 5L * 60 * 1000;
    private static final String[] STATE_NAMES = {"未审核", "已审核", "已停用"};
    /** Task fields a client may set; the server sets id, uploader, state name and times. */
    private static final String[] TASK_FIELDS = {"name", "description", "taskLogic", "taskMethodParam",
            "exeCount", "taskResult", "cron", "callback", "type", "createBy", "parameters"};

    /** 5x7 digit glyphs for the captcha image (drawn without fonts, so no font is needed). */
    private static final String[] DIGITS = {
            "01110100011001110101110011000101110", "00100011000010000100001000010001110",
            "01110100010000100010001000100011111", "11111000100010000010000011000101110",
            "00010001100101010010111110001000010", "11111100001111000001000011000101110",
            "00110010001000011110100011000101110", "11111000010001000100010000100001000",
            "01110100011000101110100011000101110", "01110100011000101111000010001001100"};

    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    private final ExecutorService executor;

    private final Set<String> admins = new HashSet<>();
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Captcha> captchas = new HashMap<>();
    private final Map<String, JsonElement> configs = new LinkedHashMap<>();
    private final Map<String, JsonObject> tasks = new LinkedHashMap<>();
    private final Map<String, String> backups = new HashMap<>();
    private final JsonArray donations;
    private long nextTaskId = 1;
    private String lastCaptchaCode;
    private final List<String> requests = new ArrayList<>();

    private record Session(String userId, long expiresAt) {}

    private record Captcha(String code, long expiresAt) {}

    private record Reply(int code, String message, JsonElement data) {}

    private BackendServer(JsonObject seed) throws IOException {
        seed.getAsJsonArray("admins").forEach(e -> admins.add(e.getAsString()));
        seed.getAsJsonObject("configs").entrySet().forEach(e -> configs.put(e.getKey(), e.getValue()));
        for (JsonElement e : seed.getAsJsonArray("tasks")) {
            JsonObject task = e.getAsJsonObject();
            String id = task.get("id").getAsString();
            tasks.put(id, task);
            nextTaskId = Math.max(nextTaskId, Long.parseLong(id) + 1);
        }
        donations = seed.getAsJsonArray("donations");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /** Starts a server with the content of backend-data.json on 127.0.0.1 and a free port. */
    public static BackendServer start() throws IOException {
        try (InputStream in = BackendServer.class.getResourceAsStream("/backend-data.json")) {
            if (in == null) throw new IOException("backend-data.json is not on the class path");
            JsonObject seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            BackendServer backend = new BackendServer(seed);
            backend.server.start();
            return backend;
        }
    }

    /** The base URL the app joins paths to, ending in "/". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The code shown in the last captcha image issued (a test plays the user reading it). */
    public synchronized String lastCaptchaCode() {
        return lastCaptchaCode;
    }

    /** Every request received so far, as "METHOD /path?query" (a test checks what the app sent). */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** Runs the server by hand: prints its URL and serves until the process ends. */
    public static void main(String[] args) throws Exception {
        System.out.println(start().url());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            String method = ex.getRequestMethod();
            if (path.equals("common/ping") && (method.equals("HEAD") || method.equals("GET"))) {
                ex.sendResponseHeaders(200, -1);
                return;
            }
            Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Reply reply;
            try {
                synchronized (this) {
                    requests.add(method + " " + ex.getRequestURI());
                    reply = route(method, path, query, body, ex.getRequestHeaders());
                }
            } catch (RuntimeException e) {
                reply = fail(400, "请求数据有误");
            } catch (IOException e) {
                reply = fail(500, "服务器错误：" + e.getMessage());
            }
            JsonObject envelope = new JsonObject();
            envelope.addProperty("code", reply.code());
            envelope.addProperty("message", reply.message());
            envelope.add("data", reply.data() == null ? JsonNull.INSTANCE : reply.data());
            byte[] bytes = gson.toJson(envelope).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        } finally {
            ex.close();
        }
    }

    private Reply route(String method, String path, Map<String, String> query, String body, Headers headers)
            throws IOException {
        switch (path) {
            case "auth/captcha":
                return method.equals("GET") ? captcha() : notAllowed();
            case "auth/login":
                return method.equals("POST") ? login(parseObject(body)) : notAllowed();
            case "user/register":
                return method.equals("POST") ? register(parseObject(body)) : notAllowed();
            case "task/list": case "task/add": case "task/delete":
            case "config/app": case "config/user/config": case "donate/list":
                break;
            default:
                return fail(404, "接口不存在：" + path);
        }
        String userId = authorize(headers.getFirst("authorization"));
        if (userId == null) return fail(403, "登录已失效，请重新登录");
        switch (path + " " + method) {
            case "task/list GET": return ok(listTasks(userId, query.get("type")));
            case "task/list POST": return ok(tasksByIds(userId, parseObject(body).getAsJsonArray("ids")));
            case "task/add POST": return addTask(userId, parseObject(body));
            case "task/delete DELETE": return deleteTask(userId, deleteId(query, body));
            case "config/app GET": return getConfig(query.get("name"));
            case "config/app POST": return putConfig(userId, query.get("name"), body);
            case "config/user/config GET": return ok(backups.containsKey(userId)
                    ? gson.toJsonTree(backups.get(userId)) : null);
            case "config/user/config POST": return putBackup(userId, body);
            case "donate/list GET": return ok(sortedDonations());
            default: return notAllowed();
        }
    }

    // ---------------------------------------------------------------- login, register, captcha

    private Reply captcha() throws IOException {
        long now = now();
        captchas.values().removeIf(c -> c.expiresAt() < now);
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 4; i++) code.append(random.nextInt(10));
        String key = randomHex(16);
        captchas.put(key, new Captcha(code.toString(), now + CAPTCHA_TTL_MS));
        lastCaptchaCode = code.toString();
        JsonObject data = new JsonObject();
        data.addProperty("key", key);
        data.addProperty("image", Base64.getEncoder().encodeToString(drawCaptcha(code.toString())));
        return ok(data);
    }

    /** Checks a captcha answer; a key is used up by any check, right or wrong. */
    private boolean captchaMatches(String key, String answer) {
        Captcha captcha = key == null ? null : captchas.remove(key);
        return captcha != null && captcha.expiresAt() >= now() && answer != null
                && captcha.code().equalsIgnoreCase(answer.trim());
    }

    private Reply register(JsonObject in) {
        if (!captchaMatches(stringOf(in, "captchaId"), stringOf(in, "captcha"))) return fail(511, "验证码错误");
        String userId = stringOf(in, "userId");
        String password = stringOf(in, "password");
        if (isBlank(userId) || isBlank(password)) return fail(400, "用户名和密码不能为空");
        if (users.containsKey(userId)) return fail(500, "用户已存在");
        JsonObject user = new JsonObject();
        user.addProperty("userId", userId);
        user.addProperty("password", password);
        user.addProperty("displayName", userId);
        user.addProperty("nickName", userId);
        user.addProperty("account", userId);
        user.add("headImageUrl", JsonNull.INSTANCE);
        user.addProperty("accountMode", 0);
        users.put(userId, user);
        return ok(gson.toJsonTree(userId));
    }

    /**
     * Body {userId, password, captcha, captchaId} (captcha = the typed code, captchaId = the key), or
     * {username, password, verificationCode, captcha} (captcha = the key). Without a captcha key the
     * stored credentials alone log in (the app's automatic re-login has no captcha).
     */
    private Reply login(JsonObject in) {
        String userId = in.has("userId") ? stringOf(in, "userId") : stringOf(in, "username");
        String key = in.has("verificationCode") ? stringOf(in, "captcha") : stringOf(in, "captchaId");
        String answer = in.has("verificationCode") ? stringOf(in, "verificationCode") : stringOf(in, "captcha");
        if (!isBlank(key) && !captchaMatches(key, answer)) return fail(511, "验证码错误");
        JsonObject user = userId == null ? null : users.get(userId);
        String password = stringOf(in, "password");
        if (user == null || password == null || !password.equals(stringOf(user, "password"))) {
            return fail(500, "用户名或密码错误");
        }
        long now = now();
        sessions.values().removeIf(s -> s.expiresAt() < now);
        String token = randomHex(24);
        sessions.put(token, new Session(userId, now + TOKEN_TTL_MS));
        JsonObject data = new JsonObject();
        data.addProperty("token", token);
        data.addProperty("userId", userId);
        data.addProperty("urIds", "");
        data.add("userInfo", user.deepCopy());
        return ok(data);
    }

    /** The user of a live token, or null (missing, empty, unknown or expired). */
    private String authorize(String token) {
        Session session = isBlank(token) ? null : sessions.get(token);
        if (session == null) return null;
        if (session.expiresAt() < now()) {
            sessions.remove(token);
            return null;
        }
        return session.userId();
    }

    // ---------------------------------------------------------------- tasks

    /** Reviewed tasks for everyone; an uploader also sees their own, an admin sees all. */
    private boolean visible(String userId, JsonObject task) {
        return admins.contains(userId) || userId.equals(stringOf(task, "uploadUserId"))
                || intOf(task, "state", 0) == 1;
    }

    private JsonArray listTasks(String userId, String type) {
        JsonArray list = new JsonArray();
        for (JsonObject task : tasks.values()) {
            if ((type == null || type.equals(stringOf(task, "type"))) && visible(userId, task)) {
                list.add(task.deepCopy());
            }
        }
        return list;
    }

    private JsonArray tasksByIds(String userId, JsonArray ids) {
        JsonArray list = new JsonArray();
        if (ids == null) return list;
        for (JsonElement id : ids) {
            JsonObject task = tasks.get(id.getAsString());
            if (task != null && visible(userId, task)) list.add(task.deepCopy());
        }
        return list;
    }

    /** Creates a task (no id) or updates one (its uploader or an admin); only an admin sets the state. */
    private Reply addTask(String userId, JsonObject in) {
        boolean admin = admins.contains(userId);
        String id = stringOf(in, "id");
        JsonObject task;
        long now = now();
        if (isBlank(id)) {
            id = String.valueOf(nextTaskId++);
            task = new JsonObject();
            task.addProperty("id", id);
            task.addProperty("type", "user");
            task.addProperty("createBy", "user");
            task.addProperty("state", 0);
            JsonObject uploader = users.get(userId);
            task.addProperty("uploadUserId", userId);
            task.addProperty("nickName", uploader == null ? userId : stringOf(uploader, "nickName"));
            task.add("headImageUrl", uploader == null ? JsonNull.INSTANCE : uploader.get("headImageUrl"));
            task.addProperty("createTime", now);
        } else {
            task = tasks.get(id);
            if (task == null) return fail(500, "任务不存在");
            if (!admin && !userId.equals(stringOf(task, "uploadUserId"))) return fail(500, "无权修改该任务");
        }
        for (String field : TASK_FIELDS) {
            JsonElement value = in.get(field);
            if (value != null && !value.isJsonNull()) task.add(field, value.deepCopy());
        }
        JsonElement state = in.has("state") ? in.get("state") : in.get("status");
        if (admin && state != null && !state.isJsonNull()) task.addProperty("state", state.getAsInt());
        int stateCode = intOf(task, "state", 0);
        task.addProperty("stateName", stateCode >= 0 && stateCode < STATE_NAMES.length
                ? STATE_NAMES[stateCode] : String.valueOf(stateCode));
        task.addProperty("updateTime", now);
        tasks.put(id, task);
        return ok(gson.toJsonTree(Integer.parseInt(id)));
    }

    /** The task id of a delete: from the query, a JSON body or a form body. */
    private static String deleteId(Map<String, String> query, String body) {
        if (query.containsKey("id")) return query.get("id");
        String text = body.trim();
        if (text.startsWith("{")) return stringOf(JsonParser.parseString(text).getAsJsonObject(), "id");
        return parseForm(text).get("id");
    }

    private Reply deleteTask(String userId, String id) {
        JsonObject task = id == null ? null : tasks.get(id);
        if (task == null) return fail(500, "任务不存在");
        if (!admins.contains(userId) && !userId.equals(stringOf(task, "uploadUserId"))) {
            return fail(500, "无权删除该任务");
        }
        tasks.remove(id);
        return ok(gson.toJsonTree(id));
    }

    // ---------------------------------------------------------------- configs, backups, donations

    /** By name: the stored JSON ([] when there is none); without a name: every config as {name, data: text}. */
    private Reply getConfig(String name) {
        if (name != null) {
            JsonElement value = configs.get(name);
            return ok(value == null ? new JsonArray() : value.deepCopy());
        }
        JsonArray list = new JsonArray();
        configs.forEach((key, value) -> {
            JsonObject row = new JsonObject();
            row.addProperty("name", key);
            row.addProperty("data", gson.toJson(value));
            list.add(row);
        });
        return ok(list);
    }

    /** Replaces an app-wide config; only an admin may (the developer menu's uploads). */
    private Reply putConfig(String userId, String name, String body) {
        if (!admins.contains(userId)) return fail(401, "没有权限");
        if (isBlank(name)) return fail(400, "缺少配置名称");
        configs.put(name, JsonParser.parseString(body));
        return ok(gson.toJsonTree("保存成功"));
    }

    private Reply putBackup(String userId, String body) {
        if (isBlank(body)) return fail(400, "备份数据为空");
        JsonParser.parseString(body);
        backups.put(userId, body);
        return ok(gson.toJsonTree("备份成功"));
    }

    private JsonArray sortedDonations() {
        List<JsonObject> list = new ArrayList<>();
        donations.forEach(e -> list.add(e.getAsJsonObject().deepCopy()));
        list.sort(Comparator.comparingLong((JsonObject d) -> d.get("dateTime").getAsLong()).reversed());
        JsonArray out = new JsonArray();
        list.forEach(out::add);
        return out;
    }

    // ---------------------------------------------------------------- helpers

    private static Reply ok(JsonElement data) {
        return new Reply(200, "success", data);
    }

    private static Reply fail(int code, String message) {
        return new Reply(code, message, null);
    }

    private static Reply notAllowed() {
        return fail(405, "不支持的请求方法");
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static JsonObject parseObject(String body) {
        return JsonParser.parseString(body).getAsJsonObject();
    }

    private static String stringOf(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static int intOf(JsonObject o, String key, int fallback) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? fallback : e.getAsInt();
    }

    private static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }

    /** A 100x40 PNG of the code: scaled 5x7 glyphs with jitter, on a light background with noise lines. */
    private byte[] drawCaptcha(String code) throws IOException {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        BufferedImage image = new BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xF2F2F2));
        g.fillRect(0, 0, 100, 40);
        for (int i = 0; i < 6; i++) {
            g.setColor(new Color(150 + random.nextInt(80), 150 + random.nextInt(80), 150 + random.nextInt(80)));
            g.drawLine(random.nextInt(100), random.nextInt(40), random.nextInt(100), random.nextInt(40));
        }
        for (int i = 0; i < code.length(); i++) {
            String glyph = DIGITS[code.charAt(i) - '0'];
            g.setColor(new Color(random.nextInt(120), random.nextInt(120), random.nextInt(120)));
            int x0 = 10 + i * 22 + random.nextInt(4);
            int y0 = 5 + random.nextInt(8);
            for (int p = 0; p < 35; p++) {
                if (glyph.charAt(p) == '1') g.fillRect(x0 + (p % 5) * 3, y0 + (p / 5) * 3, 3, 3);
            }
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
