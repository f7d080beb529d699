/*
 * Stand-in for the app's API server, which can't be had here. JDK only:
 *   java stubs/ApiServer.java PORT [MIN_VERSION [LATEST_VERSION]]
 * MIN_VERSION (default 1) is the lowest own_version that member_login lets in; LATEST_VERSION
 * (default 1.0.0) is the version home_update offers. The app reaches it as a proxy
 * (http.proxyHost=127.0.0.1, http.proxyPort=PORT), so it takes the app's absolute URLs: the API
 * at /index.php and the images and download its replies link to.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

public class ApiServer {
    static final String HOST = "http://api.example";
    final int minVersion;
    final String latestVersion;
    final List<Map<String, Object>> rows = new ArrayList<>();
    final List<Map<String, Object>> ads = new ArrayList<>();
    final Map<String, List<String>> categories = new HashMap<>();
    final Map<String, String> tokens = new HashMap<>();
    final Map<String, Integer> uids = new HashMap<>();
    final Map<String, Integer> seenRows = new HashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 1,
                args.length > 2 ? args[2] : "1.0.0");
        System.out.println("ApiServer on port " + server.getAddress().getPort());
    }

    /** Starts a server on port (0: any free one) with its seed rows. */
    public static HttpServer start(int port, int minVersion, String latestVersion) throws IOException {
        ApiServer api = new ApiServer(minVersion, latestVersion);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", api::handle);
        server.start();
        return server;
    }

    ApiServer(int minVersion, String latestVersion) {
        this.minVersion = minVersion;
        this.latestVersion = latestVersion;
        categories.put("xiaogif", List.of("搞笑", "萌宠"));
        categories.put("xiaohua", List.of("冷笑话", "校园"));
        String[][] seed = {
            {"xiaogif", "搞笑", "摔跤的猫", "猫从沙发上滑了下去"}, {"xiaogif", "萌宠", "打哈欠的狗", "狗狗一个大哈欠"},
            {"xiaogif", "搞笑", "倒着走的人", "他倒着走进了电梯"}, {"xiaogif", "萌宠", "追尾巴", "小狗追了自己的尾巴十圈"},
            {"xiaogif", "搞笑", "被风吹走的伞", "伞先走了一步"},
            {"xiaohua", "冷笑话", "冷笑话一则", "为什么海是蓝的？因为鱼在水里吐泡泡：blue blue blue"},
            {"xiaohua", "校园", "上课", "老师：你为什么迟到？学生：因为铃响得太早了"},
            {"xiaohua", "冷笑话", "数学", "一个零对八说：胖就胖呗，还系什么腰带"},
            {"xiaohua", "校园", "考试", "考试时我和题目互相不认识"}};
        for (int i = 0; i < seed.length; i++) {
            addRow(seed[i][0], seed[i][1], seed[i][2], seed[i][3]);
        }
        ads.add(Map.of("id", "1", "name", "每日一笑", "content", "每天推送一则新笑话"));
        ads.add(Map.of("id", "2", "name", "动图合集", "content", "最新最全的搞笑动图"));
    }

    void addRow(String kind, String cate, String title, String content) {
        int id = rows.size() + 1;
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("id", String.valueOf(id));
        row.put("kind", kind);
        row.put("cate_name", cate);
        row.put("title", title);
        row.put("content", content);
        row.put("image", HOST + "/img/" + id + ".gif");
        row.put("width", "120");
        row.put("height", "90");
        row.put("zan1", 0);
        row.put("zan2", 0);
        row.put("create_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        rows.add(row);
    }

    synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body;
        String type = "application/json; charset=utf-8";
        if (path.startsWith("/img/")) {
            type = path.endsWith(".png") ? "image/png" : "image/gif";
            body = image(type.substring(6), path.hashCode());
        } else if (path.startsWith("/download/")) {
            type = "application/vnd.android.package-archive";
            body = apk();
        } else {
            body = json(api(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))))
                    .getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** The reply to a form with "u" and one field named after the method. */
    Map<String, Object> api(Map<String, String> form) {
        Map<String, Object> u = parse(form.getOrDefault("u", "{}"));
        for (Map.Entry<String, String> field : form.entrySet()) {
            if (!field.getKey().equals("u")) {
                Object result = call(field.getKey(), parse(field.getValue()), String.valueOf(u.get("uuid")));
                return result instanceof Refusal ? Map.of("error", Map.of("code", ((Refusal) result).code, "str",
                        ((Refusal) result).str)) : Map.of(field.getKey(), result);
            }
        }
        return Map.of("error", Map.of("code", "E0001", "str", "没有请求方法"));
    }

    record Refusal(String code, String str) {
    }

    Object call(String method, Map<String, Object> req, String uuid) {
        switch (method) {
            case "member_login": {
                if (number(req.get("own_version")) < minVersion) {
                    return new Refusal("E0014", "请更新版本");
                }
                if (req.containsKey("token") && !req.get("token").equals(tokens.get(uuid))) {
                    return new Refusal("E0004", "登录已失效");
                }
                Map<String, Object> login = new LinkedHashMap<>();
                login.put("token", tokens.computeIfAbsent(uuid, k -> UUID.randomUUID().toString()));
                login.put("uid", String.valueOf(uids.computeIfAbsent(uuid, k -> uids.size() + 1)));
                login.put("sso_id", 0);
                login.put("cate_gif", cates("xiaogif"));
                login.put("cate_xiaohua", cates("xiaohua"));
                login.put("ad_info1", ads.get(0));
                login.put("ad_info2", ads.get(1));
                return login;
            }
            case "home_update":
                if (compareVersions(String.valueOf(req.get("now_version")), latestVersion) >= 0) {
                    return Map.of("status", "no");
                }
                return Map.of("status", "yes", "title", "发现新版本 " + latestVersion, "content",
                        "新版本修复了已知问题", "link", HOST + "/download/app-" + latestVersion + ".apk");
            case "home_getallnumnew": {
                int seen = seenRows.getOrDefault(uuid, 0);
                seenRows.put(uuid, rows.size());
                return Map.of("new_num", String.valueOf(rows.size() - seen));
            }
            case "home_getxiaogif":
            case "home_getxiaohua": {
                String kind = method.substring("home_get".length());
                String cate = String.valueOf(req.getOrDefault("cate_name", ""));
                List<Map<String, Object>> found = new ArrayList<>();
                for (Map<String, Object> row : rows) {
                    if (row.get("kind").equals(kind) && (cate.isEmpty() || row.get("cate_name").equals(cate))) {
                        found.add(row);
                    }
                }
                int offset = Math.min((int) number(req.get("offset")), found.size());
                int end = Math.min(offset + (int) number(req.get("limit")), found.size());
                return Map.of("list", found.subList(offset, end));
            }
            case "home_zan": {
                String zan = String.valueOf(req.get("zan"));
                for (Map<String, Object> row : rows) {
                    if (row.get("id").equals(String.valueOf(req.get("id"))) && row.containsKey(zan)) {
                        row.put(zan, (Integer) row.get(zan) + 1);
                        return Map.of("id", row.get("id"), zan, row.get(zan));
                    }
                }
                return new Refusal("E0002", "没有这条内容");
            }
            case "home_getwxinfo": {
                String code = String.valueOf(req.getOrDefault("code", ""));
                if (code.isEmpty() || code.equals("null")) {
                    return Map.of("success", "no", "str", "微信授权失败");
                }
                return Map.of("success", "yes", "nickname", "微信用户" + code, "avatar",
                        HOST + "/img/avatar-" + code + ".png");
            }
            case "home_getappinfo":
                for (Map<String, Object> ad : ads) {
                    if (ad.get("id").equals(String.valueOf(req.get("id")))) {
                        return ad;
                    }
                }
                return new Refusal("E0002", "没有这条内容");
            default:
                return new Refusal("E0001", "未知的方法 " + method);
        }
    }

    List<Map<String, Object>> cates(String kind) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (String name : categories.get(kind)) {
            list.add(Map.of("name", name));
        }
        return list;
    }

    static double number(Object value) {
        try {
            return Double.parseDouble(String.valueOf(value));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Compares dotted versions part by part as numbers: 1.0.9 is below 1.0.10. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Double.compare(i < x.length ? number(x[i]) : 0, i < y.length ? number(y[i]) : 0);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    static byte[] image(String format, int seed) throws IOException {
        BufferedImage img = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = img.getGraphics();
        g.setColor(new Color(Color.HSBtoRGB((seed & 0xff) / 255f, 0.5f, 0.9f)));
        g.fillRect(0, 0, 120, 90);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }

    byte[] apk() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("version.txt"));
            zip.write(latestVersion.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    static Map<String, String> form(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    /** Reads a flat JSON object: string, number, true, false and null values. */
    static Map<String, Object> parse(String json) {
        Map<String, Object> map = new LinkedHashMap<>();
        int[] at = {json.indexOf('{') + 1};
        while (true) {
            skip(json, at);
            if (at[0] >= json.length() || json.charAt(at[0]) != '"') {
                return map;
            }
            String key = string(json, at);
            skip(json, at);
            at[0]++;
            skip(json, at);
            Object value;
            if (json.charAt(at[0]) == '"') {
                value = string(json, at);
            } else {
                int end = at[0];
                while (end < json.length() && ",}".indexOf(json.charAt(end)) < 0) {
                    end++;
                }
                String word = json.substring(at[0], end).trim();
                value = word.equals("null") ? null : word;
                at[0] = end;
            }
            map.put(key, value);
            skip(json, at);
            at[0]++;
        }
    }

    static void skip(String s, int[] at) {
        while (at[0] < s.length() && Character.isWhitespace(s.charAt(at[0]))) {
            at[0]++;
        }
    }

    static String string(String s, int[] at) {
        StringBuilder out = new StringBuilder();
        for (int i = at[0] + 1; ; i++) {
            char c = s.charAt(i);
            if (c == '"') {
                at[0] = i + 1;
                return out.toString();
            }
            if (c == '\\') {
                c = s.charAt(++i);
                if (c == 'u') {
                    c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
                    i += 4;
                } else {
                    c = "\"\\/\b\f\n\r\t".charAt("\"\\/bfnrt".indexOf(c));
                }
            }
            out.append(c);
        }
    }

    static String json(Object value) {
        if (value instanceof Map) {
            StringBuilder out = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                out.append(out.length() > 1 ? "," : "").append(json(e.getKey())).append(':').append(json(e.getValue()));
            }
            return out.append('}').toString();
        }
        if (value instanceof List) {
            StringBuilder out = new StringBuilder("[");
            for (Object item : (List<?>) value) {
                out.append(out.length() > 1 ? "," : "").append(json(item));
            }
            return out.append(']').toString();
        }
        if (value instanceof Number) {
            return value.toString();
        }
        StringBuilder out = new StringBuilder("\"");
        for (char c : String.valueOf(value).toCharArray()) {
            out.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return out.append('"').toString();
    }
}
