/*
 * Stand-in for the servers the app talks to, none of which can be had here: the advice and banner
 * service (hi.service.example: /iC/AdviceInfos, /iC/banner), the user service (hi.example:
 * /iC/User, /iC/User/<udid>/TroubleInfo, /iC/UserTestInfo, /iC/UserTreatmentRecorder), the page
 * host (hi.example: about, refer, introduction, advice and banner pages) and the two image hosts
 * (img.healthtips.example, img.images.example: step, banner and alert images).
 *
 * One JDK com.sun.net.httpserver server answers for every host name (stubs/hosts points them all
 * at 127.0.0.1):
 * - /iC/... requests must carry the headers that HttpHelper adds: X-TELVENOR-APPNAME (not empty),
 *   X-TELVENOR-USERNAME "appuser" and X-TELVENOR-PASSWORD, the lower-case hex MD5 of the raw form
 *   body followed by "YOUR_SIGN_SALT" (of "YOUR_SIGN_SALT" alone for a GET). A bad one gets 403
 *   with {"status":"0"}.
 * - The four POSTs answer {"status":"1"} and keep the form when every field UserApi sends is
 *   present and not empty, else {"status":"0"}.
 * - GET /iC/AdviceInfos answers data/advice.json; GET /iC/banner?app=N&device=2 answers the entry
 *   for N in data/banner.json ({} when there is none).
 * - Any other GET or HEAD is the file data/<host>/<path> (query ignored), 404 when it is missing.
 *
 * Run alone: java stubs/server/StubServer.java [port, default 80] [dataDir, default stubs/server/data]
 * In a test: StubServer server = StubServer.start(port, dataDir); ... server.stop();
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

    private static final String SALT = "YOUR_SIGN_SALT";
    private static final String OK = "{\"status\":\"1\"}";
    private static final String FAIL = "{\"status\":\"0\"}";
    private static final Pattern TROUBLE_INFO = Pattern.compile("/iC/User/([^/]+)/TroubleInfo");

    /**
     * Every request and its answer, in order, as printed: "POST /iC/User UDID=...&suid=...&createTime=...
     * -> 200 {"status":"1"}", "GET /iC/AdviceInfos -> 403 {"status":"0"} (bad signature)",
     * "GET hi.example/pages/about.html -> 200".
     */
    public final List<String> received = new CopyOnWriteArrayList<String>();
    /** Every accepted POST, in order: "POST /iC/User {UDID=..., suid=..., createTime=...}". */
    public final List<String> accepted = new CopyOnWriteArrayList<String>();

    private final File dataDir;
    private HttpServer server;
    private ExecutorService executor;

    private StubServer(File dataDir) {
        this.dataDir = dataDir;
    }

    /** Starts a server on 127.0.0.1:port that serves from dataDir. */
    public static StubServer start(int port, File dataDir) throws IOException {
        final StubServer stub = new StubServer(dataDir.getCanonicalFile());
        stub.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        stub.server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    stub.handle(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        stub.executor = Executors.newCachedThreadPool();
        stub.server.setExecutor(stub.executor);
        stub.server.start();
        System.out.println("StubServer on 127.0.0.1:" + port + " serving " + stub.dataDir);
        return stub;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        File dir = new File(args.length > 1 ? args[1] : "stubs/server/data");
        start(port, dir);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);

        String line;
        if (path.startsWith("/iC/")) {
            line = method + " " + path + (query != null ? "?" + query : "") + (body.isEmpty() ? "" : " " + body);
            if (!signatureOk(exchange, method, body)) {
                send(exchange, 403, "application/json", FAIL.getBytes(StandardCharsets.UTF_8));
                line = line + " -> 403 " + FAIL + " (bad signature)";
            } else {
                line = line + " -> " + answerApi(exchange, method, path, body);
            }
        } else {
            line = method + " " + host + path + " -> " + answerFile(exchange, method, host, path);
        }
        received.add(line);
        System.out.println(line);
    }

    private boolean signatureOk(HttpExchange exchange, String method, String body) {
        String appName = exchange.getRequestHeaders().getFirst("X-TELVENOR-APPNAME");
        String userName = exchange.getRequestHeaders().getFirst("X-TELVENOR-USERNAME");
        String password = exchange.getRequestHeaders().getFirst("X-TELVENOR-PASSWORD");
        String input = "POST".equals(method) ? body + SALT : SALT;
        return appName != null && !appName.isEmpty()
                && "appuser".equals(userName)
                && md5(input).equals(password);
    }

    /** Answers an /iC/ request; returns its status and what was answered, for the log. */
    private String answerApi(HttpExchange exchange, String method, String path, String body) throws IOException {
        if ("POST".equals(method)) {
            String[] required = null;
            Matcher troubleInfo = TROUBLE_INFO.matcher(path);
            if (path.equals("/iC/User")) {
                required = new String[] {"UDID", "suid", "createTime"};
            } else if (troubleInfo.matches()) {
                required = new String[] {"troubleID", "addTime"};
            } else if (path.equals("/iC/UserTestInfo")) {
                required = new String[] {"UDID", "troubleID", "testTime", "tagIDs", "score", "treatments", "status"};
            } else if (path.equals("/iC/UserTreatmentRecorder")) {
                required = new String[] {"UDID", "troubleID", "doTime", "treatmentID", "status"};
            }
            if (required != null) {
                Map<String, String> form = parseForm(body);
                boolean ok = !troubleInfo.matches() || !troubleInfo.group(1).equals("null");
                for (String name : required) {
                    String value = form.get(name);
                    if (value == null || value.isEmpty()) {
                        ok = false;
                    }
                }
                if (ok) {
                    accepted.add("POST " + path + " " + form);
                }
                String answer = ok ? OK : FAIL;
                return send(exchange, 200, "application/json", answer.getBytes(StandardCharsets.UTF_8)) + " " + answer;
            }
        } else if ("GET".equals(method)) {
            if (path.equals("/iC/AdviceInfos")) {
                File file = new File(dataDir, "advice.json");
                return send(exchange, 200, "application/json", Files.readAllBytes(file.toPath())) + " advice.json";
            } else if (path.equals("/iC/banner")) {
                String app = parseForm(exchange.getRequestURI().getRawQuery()).get("app");
                File file = new File(dataDir, "banner.json");
                String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                String entry = app == null ? null : jsonMember(json, app);
                return send(exchange, 200, "application/json",
                        (entry == null ? "{}" : entry).getBytes(StandardCharsets.UTF_8))
                        + (entry == null ? " {}" : " banner.json[" + app + "]");
            }
        }
        return "" + send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    private int answerFile(HttpExchange exchange, String method, String host, String path) throws IOException {
        File file = new File(new File(dataDir, host), path).getCanonicalFile();
        boolean found = ("GET".equals(method) || "HEAD".equals(method)) && !host.isEmpty()
                && file.getPath().startsWith(dataDir.getPath() + File.separator) && file.isFile();
        if (!found) {
            return send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        String type = contentType(file.getName());
        if ("HEAD".equals(method)) {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, -1);
            return 200;
        }
        return send(exchange, 200, type, bytes);
    }

    private static int send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(status, -1);
            return status;
        }
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
        return status;
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".html") || lower.endsWith(".htm")) return "text/html; charset=utf-8";
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".gif")) return "image/gif";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".json")) return "application/json";
        if (lower.endsWith(".apk")) return "application/vnd.android.package-archive";
        return "application/octet-stream";
    }

    /** Decodes an x-www-form-urlencoded string (form body or query) as UTF-8, keeping the order. */
    private static Map<String, String> parseForm(String text) throws IOException {
        Map<String, String> form = new LinkedHashMap<String, String>();
        if (text == null || text.isEmpty()) {
            return form;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return form;
    }

    /**
     * The text of the object member {@code "key": {...}} at the top level of a JSON object, found by
     * brace matching (banner.json holds one object per app value), or null.
     */
    private static String jsonMember(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\\{").matcher(json);
        if (!m.find()) {
            return null;
        }
        int start = m.end() - 1;
        int depth = 0;
        boolean inString = false;
        for (int i = start; i < json.length(); i++) {
            char c = json.charAt(i);
            if (inString) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '{') {
                depth++;
            } else if (c == '}') {
                depth--;
                if (depth == 0) {
                    return json.substring(start, i + 1);
                }
            }
        }
        return null;
    }

    private static String md5(String input) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
