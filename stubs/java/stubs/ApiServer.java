package stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.jalrania.platyFramework.ptyUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's API server, which is not part of this repository and cannot be had here.
 * A small working HTTPS server on TLS sockets (one request a connection): its state is held in
 * memory and seeded from stubs/data/api-data.json (app config, boards board1, board2 and notice,
 * notice categories, a member account) and the placeholder images in stubs/data/images. It takes
 * requests as the app's HttpClient sends them (GET with query parameters, multipart POST, the
 * session in a cookie) and answers in JSON with ret true, or ret false and alertMsg. Mail and SMS
 * that would carry passwords and codes are logged and kept in {@link #messages}; shares in
 * {@link #shares}, opened share links in {@link #visits}; crash, error and device reports in
 * {@link #reports}.
 *
 * Settings (system properties): stub.dir (the stubs folder), stub.keystore (a PKCS12 key store
 * with the certificate for 127.0.0.1 and localhost, password changeit), stub.encodeKey (the
 * manifest's platyEncodeKey; the data file's encodeKey by default).
 */
public class ApiServer {
    public static final String SESSION_COOKIE = "GPSESSION";
    private static final Pattern COOKIE = Pattern.compile(SESSION_COOKIE + "=([A-Za-z0-9-]+)");

    private final File dataDir;
    private final ServerSocket serverSocket;
    private final ExecutorService workers = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "api-stand-in-worker");
        t.setDaemon(true);
        return t;
    });
    private final String base;
    private final String encodeKey;

    private JSONObject data, config;
    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, List<JSONObject>> boards = new LinkedHashMap<>();
    private final Map<String, Set<String>> likes = new HashMap<>();
    private final Map<String, List<String>> favorites = new HashMap<>();
    private final Map<String, List<JSONObject>> comments = new HashMap<>();
    private final Map<String, byte[]> profileImages = new HashMap<>();
    public final List<JSONObject> shares = Collections.synchronizedList(new ArrayList<>());
    public final List<JSONObject> visits = Collections.synchronizedList(new ArrayList<>());
    public final List<JSONObject> reports = Collections.synchronizedList(new ArrayList<>());
    public final List<String> messages = Collections.synchronizedList(new ArrayList<>());
    /** Each request as "METHOD /path" plus "?query" when it has one, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** Paths that answer as a broken server does: not found, with no JSON. */
    public final Set<String> broken = Collections.synchronizedSet(new HashSet<>());
    private int nextId;

    private static class Session {
        String userKey;
        final Map<String, String> codes = new HashMap<>();
        String verifiedPhone;
    }

    /** Starts on 127.0.0.1 at that port (0: any free port). */
    public ApiServer(int port) throws Exception {
        dataDir = new File(System.getProperty("stub.dir", "stubs"), "data");
        serverSocket = sslContext(System.getProperty("stub.keystore")).getServerSocketFactory()
                .createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        reset();
        encodeKey = System.getProperty("stub.encodeKey", data.optString("encodeKey"));
        base = "https://127.0.0.1:" + serverSocket.getLocalPort();
        Thread acceptor = new Thread(this::acceptLoop, "api-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
        log("listening at " + base);
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                workers.execute(() -> handle(socket));
            } catch (IOException e) {
                if (!serverSocket.isClosed()) log("accept failed: " + e);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        new CountDownLatch(1).await(); // serves until the process is stopped
    }

    private static SSLContext sslContext(String keystore) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        // Under Robolectric, Conscrypt serves TLS; the JDK's own TLS cannot start beside it.
        Provider conscrypt = Security.getProvider("Conscrypt");
        SSLContext context = conscrypt != null ? SSLContext.getInstance("TLS", conscrypt) : SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /** The URL the app is pointed at, e.g. https://127.0.0.1:8443. */
    public String baseUrl() {
        return base;
    }

    /** The app config that getMobileAppConfig serves; changes show in the next reply. */
    public JSONObject config() {
        return config;
    }

    /** The user with that id as the server keeps it, or null. */
    public synchronized JSONObject user(String userId) {
        return users.get(userId.toLowerCase());
    }

    /** Back to the state of the data file. */
    public synchronized void reset() throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(new File(dataDir, "api-data.json").toPath()), StandardCharsets.UTF_8));
        config = data.getJSONObject("mobileAppConfig");
        users.clear(); sessions.clear(); boards.clear(); likes.clear(); favorites.clear(); comments.clear();
        profileImages.clear(); shares.clear(); visits.clear(); reports.clear(); messages.clear(); requests.clear(); broken.clear();
        nextId = 1;
        JSONObject seededBoards = data.getJSONObject("boards");
        for (Iterator<String> it = seededBoards.keys(); it.hasNext(); ) {
            String board = it.next();
            List<JSONObject> posts = new ArrayList<>();
            JSONArray items = seededBoards.getJSONArray(board);
            for (int i = 0; i < items.length(); i++) {
                JSONObject post = new JSONObject(items.getJSONObject(i).toString());
                posts.add(post.put("id", String.valueOf(nextId++)).put("board", board).put("snsShareCount", 0));
            }
            boards.put(board, posts);
        }
        JSONArray seededUsers = data.getJSONArray("users");
        for (int i = 0; i < seededUsers.length(); i++) {
            JSONObject u = seededUsers.getJSONObject(i);
            newUser(u.getString("userId"), u.getString("password"), u.getString("nickName"), 0).put("email", u.optString("email"))
                    .put("point", u.optInt("point")).put("pushReceived", u.optInt("pushReceived"));
        }
    }

    private JSONObject newUser(String userId, String password, String nickName, int isGuest) throws JSONException {
        JSONObject user = new JSONObject().put("id", String.valueOf(nextId++)).put("userId", userId).put("password", password)
                .put("nickName", nickName).put("email", "").put("point", 0).put("pushReceived", 1).put("isGuest", isGuest)
                .put("profileImageUrl", "");
        users.put(userId.toLowerCase(), user);
        return user;
    }

    private static void log(String line) {
        System.out.println("[api stand-in] " + line);
    }

    // == HTTP/1.1, one request a connection ==========================================================

    /** One request and its reply. */
    private static class Exchange {
        String method, path, query, cookie, contentType, setCookie;
        byte[] body;
    }

    private void handle(Socket socket) {
        try (Socket s = socket; InputStream in = new BufferedInputStream(s.getInputStream()); OutputStream out = s.getOutputStream()) {
            Exchange ex = read(in);
            if (ex == null) return;
            byte[] reply;
            String type;
            int status = 200;
            try {
                Object[] result = respond(ex);
                type = (String) result[0];
                reply = (byte[]) result[1];
                if (reply == null) {
                    status = 404;
                    reply = new byte[0];
                }
            } catch (Exception e) {
                log("error: " + e);
                type = "application/json; charset=utf-8";
                reply = "{\"ret\":false,\"alertMsg\":\"서버 오류입니다\"}".getBytes(StandardCharsets.UTF_8);
            }
            String head = "HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\nContent-Type: " + type
                    + "\r\nContent-Length: " + reply.length + "\r\nConnection: close\r\n"
                    + (ex.setCookie != null ? "Set-Cookie: " + ex.setCookie + "\r\n" : "") + "\r\n";
            out.write(head.getBytes(StandardCharsets.ISO_8859_1));
            out.write(reply);
            out.flush();
        } catch (IOException e) {
            log("connection failed: " + e);
        }
    }

    private static Exchange read(InputStream in) throws IOException {
        String requestLine = readLine(in);
        if (requestLine == null || requestLine.isEmpty()) return null;
        Exchange ex = new Exchange();
        String[] parts = requestLine.split(" ");
        ex.method = parts[0];
        String target = parts[1];
        ex.path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
        ex.query = target.contains("?") ? target.substring(target.indexOf('?') + 1) : null;
        int length = 0;
        for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
            String name = line.substring(0, line.indexOf(':')).trim().toLowerCase();
            String value = line.substring(line.indexOf(':') + 1).trim();
            if (name.equals("content-length")) length = Integer.parseInt(value);
            if (name.equals("cookie")) ex.cookie = value;
            if (name.equals("content-type")) ex.contentType = value;
        }
        ex.body = in.readNBytes(length);
        return ex;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) return line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
            if (c != '\r') line.write(c);
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    /** The reply's content type and body; a null body is not found. */
    private Object[] respond(Exchange ex) throws Exception {
        String path = ex.path.replaceAll("/{2,}", "/");
        if (!path.endsWith("/") && !path.contains(".")) path += "/";
        log(ex.method + " " + path);
        requests.add(ex.method + " " + path + (ex.query != null ? "?" + ex.query : ""));
        if (broken.contains(path)) return new Object[]{"text/html", null};
        Map<String, String> params = parseQuery(ex.query);
        Map<String, byte[]> files = new HashMap<>();
        if (ex.contentType != null && ex.contentType.contains("boundary=")) {
            parseMultipart(ex.body, ex.contentType.substring(ex.contentType.indexOf("boundary=") + 9), params, files);
        }

        if (path.startsWith("/images/")) return new Object[]{"image/png", image(path.substring("/images/".length()))};
        if (path.startsWith("/store/")) {
            return html("<html><body><h1>" + params.get("id") + "</h1><div itemprop=\"softwareVersion\">"
                    + data.optString("marketVersion") + "</div><p>" + "-".repeat(120) + "</p></body></html>");
        }
        if (path.startsWith("/app/terms/")) {
            return html("<html><body><h3>" + ("signup".equals(params.get("type")) ? "회원가입 약관" : "이용약관")
                    + "</h3><p>서비스 이용에 관한 약관입니다.</p></body></html>");
        }
        if (path.startsWith("/app/share/in/")) {
            JSONObject visit = new JSONObject(params);
            visits.add(visit);
            log("shared link opened: " + visit);
            return html("<html><body><p>공유된 글입니다.</p></body></html>");
        }
        if (path.startsWith("/report/")) {
            JSONObject report = new JSONObject(params).put("kind", path.split("/")[2]);
            for (Map.Entry<String, byte[]> file : files.entrySet()) report.put("file:" + file.getKey(), file.getValue().length);
            reports.add(report);
            log("report " + report.optString("kind") + ": " + report.optString("title", report.optString("callStack")));
            return json(ok());
        }
        Session session = session(ex);
        boolean encoded = params.containsKey("encoded");
        if (encoded) params = toMap(new JSONObject(ptyUtils.aes256hmac.decode(params.get("encoded"), encodeKey)));
        JSONObject reply;
        synchronized (this) {
            reply = api(path, params, files, session);
        }
        return json(encoded ? new JSONObject().put("encoded", ptyUtils.aes256hmac.encode(reply.toString(), encodeKey)) : reply);
    }

    private static Object[] html(String text) {
        return new Object[]{"text/html; charset=utf-8", text.getBytes(StandardCharsets.UTF_8)};
    }

    private static Object[] json(JSONObject json) {
        return new Object[]{"application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8)};
    }

    private synchronized Session session(Exchange ex) {
        Matcher m = COOKIE.matcher(ex.cookie == null ? "" : ex.cookie);
        if (m.find() && sessions.containsKey(m.group(1))) return sessions.get(m.group(1));
        String id = UUID.randomUUID().toString();
        sessions.put(id, new Session());
        ex.setCookie = SESSION_COOKIE + "=" + id + "; Path=/";
        return sessions.get(id);
    }

    private byte[] image(String name) throws IOException {
        synchronized (this) {
            if (profileImages.containsKey(name)) return profileImages.get(name);
        }
        File file = new File(new File(dataDir, "images"), name);
        return file.isFile() && !name.contains("..") ? Files.readAllBytes(file.toPath()) : null;
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        if (query == null) return params;
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    /**
     * Text parts go to params by name; file parts, which HttpClient names by filename only, to files.
     * As a strict server does, it refuses a body with a part that has no name or ends without the
     * closing boundary.
     */
    static void parseMultipart(byte[] body, String boundary, Map<String, String> params, Map<String, byte[]> files) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        for (int pos = indexOf(body, delimiter, 0); pos >= 0; ) {
            int start = pos + delimiter.length;
            if (body.length >= start + 2 && body[start] == '-' && body[start + 1] == '-') return;
            int next = indexOf(body, delimiter, start);
            int end = next < 0 ? body.length : next;
            int headers = indexOf(body, headerEnd, start);
            if (headers < 0 || headers >= end) throw new IllegalArgumentException("multipart part without headers");
            String head = new String(body, start, headers - start, StandardCharsets.UTF_8);
            int dataStart = headers + headerEnd.length;
            int dataEnd = end >= dataStart + 2 && body[end - 2] == '\r' && body[end - 1] == '\n' ? end - 2 : end;
            Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(head);
            Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (name.find()) params.put(name.group(1), new String(body, dataStart, dataEnd - dataStart, StandardCharsets.UTF_8));
            else if (filename.find()) files.put(filename.group(1), Arrays.copyOfRange(body, dataStart, dataEnd));
            else throw new IllegalArgumentException("multipart part without a name");
            pos = next;
        }
        throw new IllegalArgumentException("multipart body without its closing boundary");
    }

    private static int indexOf(byte[] haystack, byte[] needle, int from) {
        outer:
        for (int i = from; i <= haystack.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (haystack[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static Map<String, String> toMap(JSONObject json) {
        Map<String, String> map = new LinkedHashMap<>();
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String key = it.next();
            map.put(key, json.optString(key));
        }
        return map;
    }

    // == API =======================================================================================

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("ret", true);
    }

    private static JSONObject fail(String alertMsg) throws JSONException {
        return new JSONObject().put("ret", false).put("alertMsg", alertMsg);
    }

    private String absolute(String url) {
        return url.startsWith("/") ? base + url : url;
    }

    /** The user as the app receives it: without the password, with absolute URLs. */
    private JSONObject userJson(JSONObject user) throws JSONException {
        JSONObject json = new JSONObject(user.toString());
        json.remove("password");
        json.put("profileImageUrl", absolute(user.optString("profileImageUrl")));
        return json.put("ret", true);
    }

    private JSONObject login(Session session, JSONObject user, Map<String, String> p) throws JSONException {
        session.userKey = user.getString("userId").toLowerCase();
        if (p.containsKey("androidPushToken")) user.put("androidPushToken", p.get("androidPushToken"));
        return userJson(user);
    }

    private String code(Session session, String purpose, String to) {
        String code = String.format("%06d", new SecureRandom().nextInt(1000000));
        session.codes.put(purpose, code + "|" + to);
        messages.add("to " + to + ": 인증번호 " + code);
        log("message to " + to + ": code " + code);
        return code;
    }

    /** The address the code was sent to, when authCode is the code of that purpose; else null. */
    private static String verify(Session session, String purpose, String authCode) {
        String sent = session.codes.get(purpose);
        if (sent == null || authCode == null || !sent.startsWith(authCode + "|")) return null;
        session.codes.remove(purpose);
        return sent.substring(sent.indexOf('|') + 1);
    }

    private JSONObject post(String board, String id) {
        for (JSONObject post : boards.getOrDefault(board, Collections.emptyList())) {
            if (post.optString("id").equals(id)) return post;
        }
        return null;
    }

    private JSONObject decorate(JSONObject post, JSONObject user) throws JSONException {
        String key = post.getString("board") + ":" + post.getString("id");
        Set<String> liked = likes.getOrDefault(key, Collections.emptySet());
        boolean favorite = user != null && favorites.getOrDefault(user.getString("id"), Collections.emptyList()).contains(key);
        JSONObject item = new JSONObject(post.toString());
        item.put("likeCount", post.optInt("likeCount") + liked.size());
        item.put("user_liked", user != null && liked.contains(user.getString("id")) ? 1 : 0);
        item.put("user_favorite", favorite ? 1 : 0);
        item.put("isNew", post.optInt("hoursAgo") < 24 ? 1 : 0);
        item.put("previewImageUrl", post.has("previewImage") ? base + "/images/" + post.getString("previewImage") : "");
        item.put("shortUrl", base + "/s/" + post.getString("board") + "/" + post.getString("id"));
        item.put("commentCount", comments.getOrDefault(key, Collections.emptyList()).size());
        return item;
    }

    private JSONObject api(String path, Map<String, String> p, Map<String, byte[]> files, Session session) throws Exception {
        JSONObject user = session.userKey == null ? null : users.get(session.userKey);
        switch (path) {
            case "/app/api/getMobileAppConfig/": {
                JSONObject item = new JSONObject();
                for (Iterator<String> it = config.keys(); it.hasNext(); ) {
                    String key = it.next();
                    item.put(key, absolute(config.getString(key)));
                }
                return ok().put("item", item);
            }
            case "/app/advertise/getFullAdvertiseUrl/": {
                JSONObject ad = data.getJSONObject("fullAdvertise");
                return ok().put("imageUrl", absolute(ad.getString("imageUrl"))).put("linkUrl", absolute(ad.getString("linkUrl")));
            }
            case "/app/share/out/": {
                JSONObject share = new JSONObject(p).put("id", shares.size() + 1).put("user", user == null ? "" : user.getString("userId"));
                shares.add(share);
                return ok().put("id", share.getInt("id"));
            }
            case "/user/api/signMobileAppGuest/": {
                String userId = p.getOrDefault("userId", "");
                if (!userId.startsWith("GUEST_")) return fail("잘못된 게스트 아이디입니다");
                if (users.containsKey(userId.toLowerCase())) return fail("이미 가입된 아이디입니다");
                newUser(userId, userId, "손님" + userId.substring(6, 10), 1);
                return ok();
            }
            case "/user/api/login/": {
                JSONObject found = users.get(p.getOrDefault("userId", "").toLowerCase());
                if (found == null || !found.getString("password").equals(p.get("userPassword"))) {
                    return fail("아이디 또는 비밀번호가 일치하지 않습니다");
                }
                return login(session, found, p);
            }
            case "/user/api/logout/":
                session.userKey = null;
                return ok();
            case "/user/api/isLogin/":
                return user == null ? fail("로그인 상태가 아닙니다") : ok().put("userId", user.getString("userId"));
            case "/user/api/signMobileAppEmailNickName/": {
                String userId = p.getOrDefault("userId", "").trim(), nickName = p.getOrDefault("nickName", "").trim();
                String password = p.getOrDefault("password1", "");
                if (!userId.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return fail("이메일 주소를 확인해 주세요");
                if (nickName.isEmpty()) return fail("닉네임을 입력해 주세요");
                if (password.length() < 4) return fail("비밀번호는 4자 이상이어야 합니다");
                if (!password.equals(p.get("password2"))) return fail("비밀번호가 서로 다릅니다");
                if (users.containsKey(userId.toLowerCase())) return fail("이미 가입된 아이디입니다");
                JSONObject created = newUser(userId, password, nickName, 0).put("email", p.getOrDefault("email", userId));
                return login(session, created, p);
            }
            case "/user/api/resetPasswordAndSendEmail/": {
                for (JSONObject u : users.values()) {
                    if (!u.getString("email").isEmpty() && u.getString("email").equalsIgnoreCase(p.getOrDefault("email", ""))
                            && u.getString("nickName").equals(p.get("nickName"))) {
                        String password = String.format("%08d", new SecureRandom().nextInt(100000000));
                        u.put("password", password);
                        messages.add("to " + u.getString("email") + ": 임시 비밀번호 " + password);
                        log("mail to " + u.getString("email") + ": temporary password " + password);
                        return ok().put("alertMsg", "임시 비밀번호를 이메일로 보냈습니다");
                    }
                }
                return fail("일치하는 회원 정보가 없습니다");
            }
            case "/user/api/loginMobileKakao/": {
                String kakaoId = p.getOrDefault("userId", "");
                if (kakaoId.isEmpty()) return fail("카카오 계정 정보가 없습니다");
                JSONObject found = users.get(("KAKAO_" + kakaoId).toLowerCase());
                if (found == null) found = newUser("KAKAO_" + kakaoId, "pwd_kakao_" + kakaoId, p.getOrDefault("nickName", ""), 0);
                found.put("email", p.getOrDefault("email", "")).put("profileImageUrl", p.getOrDefault("profileImageUrl", ""));
                if (!p.getOrDefault("nickName", "").isEmpty()) found.put("nickName", p.get("nickName"));
                return login(session, found, p);
            }
            case "/user/api/signInBySocial/": {
                String provider = p.getOrDefault("provider", "").toUpperCase();
                String social = p.getOrDefault("socialData", "");
                if (provider.isEmpty() || social.isEmpty()) return fail("소셜 계정 정보가 없습니다");
                String socialId = social.startsWith("{") ? new JSONObject(social).optString("id", social) : social;
                String userId = provider + "_" + socialId;
                JSONObject found = users.get(userId.toLowerCase());
                if (found == null) found = newUser(userId, "pwd_social_" + userId, provider + " 회원", 0);
                return login(session, found, p);
            }
            case "/user/api/signSendPhoneAuthCode/":
                code(session, "signPhone", p.getOrDefault("phoneNumber", ""));
                return ok();
            case "/user/api/signVerifyPhoneAuthCode/": {
                String phone = verify(session, "signPhone", p.get("authCode"));
                if (phone == null) return fail("인증번호가 일치하지 않습니다");
                session.verifiedPhone = phone;
                return ok();
            }
            default:
                return user == null ? fail("로그인 후 이용해 주세요") : memberApi(path, p, session, user);
        }
    }

    private JSONObject memberApi(String path, Map<String, String> p, Session session, JSONObject user) throws Exception {
        switch (path) {
            case "/user/api/getUserInfo/":
                return userJson(user);
            case "/user/api/updateNickName/": {
                String nickName = p.getOrDefault("nickName", "").trim();
                if (nickName.isEmpty()) return fail("닉네임을 입력해 주세요");
                user.put("nickName", nickName);
                return ok();
            }
            case "/user/api/updateBirthday/":
            case "/user/api/updateAge/":
            case "/user/api/updateMarried/": {
                String field = path.substring("/user/api/update".length(), path.length() - 1).toLowerCase();
                user.put(field, p.getOrDefault("value", ""));
                return ok();
            }
            case "/user/api/updatePushReceived/":
                user.put("pushReceived", "1".equals(p.get("value")) ? 1 : 0);
                return ok();
            case "/user/api/updateEmail_sendAuthCode/":
                code(session, "email", p.getOrDefault("email", ""));
                return ok();
            case "/user/api/updateEmail_verifyAuthCode/": {
                String email = verify(session, "email", p.get("authCode"));
                if (email == null) return fail("인증번호가 일치하지 않습니다");
                user.put("email", email);
                return ok();
            }
            case "/user/api/updatePhoneNumberByAuth/":
                if (session.verifiedPhone == null) return fail("휴대폰 인증을 먼저 해 주세요");
                user.put("phoneNumber", session.verifiedPhone);
                return ok();
            case "/user/api/updatePhoneNumber_sendAuthCode/":
                code(session, "phone", p.getOrDefault("phoneNumber", ""));
                return ok();
            case "/user/api/updatePhoneNumber_verifyAuthCode/": {
                String phone = verify(session, "phone", p.get("authCode"));
                if (phone == null) return fail("인증번호가 일치하지 않습니다");
                user.put("phoneNumber", phone);
                return ok();
            }
            case "/user/api/updateSomething/": {
                String nickName = p.getOrDefault("nickName", "").trim();
                if (nickName.isEmpty()) return fail("닉네임을 입력해 주세요");
                String password = p.getOrDefault("newPassword1", "");
                if (!password.isEmpty()) {
                    JSONObject failed = changePassword(user, p.get("oldPassword"), password, p.get("newPassword2"));
                    if (failed != null) return failed;
                }
                user.put("nickName", nickName);
                return ok().put("alertMsg", "변경되었습니다");
            }
            case "/user/api/updatePassword/": {
                JSONObject failed = changePassword(user, p.get("oldPassword"), p.getOrDefault("password1", ""), p.get("password2"));
                return failed != null ? failed : ok().put("alertMsg", "비밀번호가 변경되었습니다");
            }
            case "/user/api/leave/":
                if (!user.getString("password").equals(p.get("oldPassword"))) return fail("비밀번호가 일치하지 않습니다");
                users.remove(session.userKey);
                session.userKey = null;
                return ok();
            case "/user/api/updateAppConfig/":
                if (p.getOrDefault("type", "").isEmpty()) return fail("설정 이름이 없습니다");
                user.put("appConfig_" + p.get("type"), p.getOrDefault("value", ""));
                return ok();
            case "/user/api/updateProfileImage/": {
                byte[] png = Base64.getDecoder().decode(p.getOrDefault("buffer", ""));
                if (png.length == 0) return fail("이미지가 없습니다");
                String name = "profile-" + user.getString("id") + "-" + (nextId++) + ".png";
                profileImages.put(name, png);
                user.put("profileImageUrl", "/images/" + name);
                return ok().put("alertMsg", "프로필 사진이 변경되었습니다").put("profileImageUrl", base + "/images/" + name);
            }
            default:
                return boardApi(path, p, user);
        }
    }

    private static JSONObject changePassword(JSONObject user, String oldPassword, String password1, String password2) throws JSONException {
        if (!user.getString("password").equals(oldPassword)) return fail("현재 비밀번호가 일치하지 않습니다");
        if (password1.length() < 4) return fail("비밀번호는 4자 이상이어야 합니다");
        if (!password1.equals(password2)) return fail("새 비밀번호가 서로 다릅니다");
        user.put("password", password1);
        return null;
    }

    private JSONObject boardApi(String path, Map<String, String> p, JSONObject user) throws Exception {
        if (path.equals("/board/api/getItems/")) {
            List<JSONObject> posts = new ArrayList<>();
            if ("1".equals(p.get("favorite"))) {
                List<String> keys = new ArrayList<>(favorites.getOrDefault(user.getString("id"), Collections.emptyList()));
                Collections.reverse(keys);
                for (String key : keys) posts.add(post(key.split(":")[0], key.split(":")[1]));
            } else {
                posts.addAll(boards.getOrDefault(p.getOrDefault("board", ""), Collections.emptyList()));
            }
            int size = data.getInt("pageSize");
            int page = Math.max(1, Integer.parseInt(p.getOrDefault("page", "1")));
            JSONArray items = new JSONArray();
            for (int i = (page - 1) * size; i < Math.min(posts.size(), page * size); i++) items.put(decorate(posts.get(i), user));
            return ok().put("items", items).put("page", page);
        }
        if (path.equals("/board/api/getBoardCategories/")) {
            JSONArray items = new JSONArray();
            JSONArray categories = data.getJSONArray("noticeCategories");
            for (int i = 0; i < categories.length(); i++) items.put(new JSONObject().put("category", categories.getString(i)));
            return ok().put("items", "notice".equals(p.get("board")) ? items : new JSONArray());
        }
        if (path.equals("/board/api/getBoardItems/")) {
            JSONArray items = new JSONArray();
            String category = p.getOrDefault("category", "");
            for (JSONObject post : boards.getOrDefault(p.getOrDefault("board", ""), Collections.emptyList())) {
                if (!category.isEmpty() && !category.equals(post.optString("category"))) continue;
                JSONObject item = decorate(post, user);
                if (!"1".equals(p.get("includeContent"))) item.remove("content");
                items.put(item);
            }
            return ok().put("items", items);
        }
        if (path.equals("/board/api/resetHideComments/")) {
            if (user.optInt("isGuest") == 1) return new JSONObject().put("ret", false).put("msg", "회원만 이용할 수 있습니다");
            user.remove("hiddenComments");
            return ok();
        }

        JSONObject post = post(p.getOrDefault("board", ""), p.getOrDefault("id", ""));
        if (post == null) return fail("게시물이 없습니다");
        String key = post.getString("board") + ":" + post.getString("id");
        switch (path) {
            case "/board/api/getItem/":
                return ok().put("item", decorate(post, user));
            case "/board/api/getComments/": {
                JSONArray items = new JSONArray();
                for (JSONObject comment : comments.getOrDefault(key, Collections.emptyList())) items.put(comment);
                return ok().put("items", items);
            }
            case "/board/api/writeComment/": {
                String content = p.getOrDefault("content", "").trim();
                if (content.isEmpty()) return fail("댓글 내용을 입력해 주세요");
                JSONObject comment = new JSONObject().put("id", String.valueOf(nextId++)).put("parentId", p.getOrDefault("parentId", "0"))
                        .put("content", content).put("nickName", user.getString("nickName")).put("userId", user.getString("userId"))
                        .put("hasImage", !p.getOrDefault("attachBuffer1", "").isEmpty() ? 1 : 0);
                comments.computeIfAbsent(key, k -> new ArrayList<>()).add(comment);
                return ok().put("item", comment);
            }
            case "/board/api/toggleLike/": {
                Set<String> liked = likes.computeIfAbsent(key, k -> new LinkedHashSet<>());
                if (!liked.remove(user.getString("id"))) liked.add(user.getString("id"));
                JSONObject item = decorate(post, user);
                return ok().put("user_liked", item.getString("user_liked")).put("likeCount", item.getString("likeCount"));
            }
            case "/board/api/toggleFavorite/": {
                List<String> list = favorites.computeIfAbsent(user.getString("id"), k -> new ArrayList<>());
                if (!list.remove(key)) list.add(key);
                return ok().put("user_favorite", list.contains(key) ? "1" : "0");
            }
            case "/board/api/increaseSnsShareCount/":
                post.put("snsShareCount", post.optInt("snsShareCount") + 1);
                return ok().put("snsShareCount", post.getInt("snsShareCount")).put("snsType", p.getOrDefault("snsType", ""));
            default:
                return fail("알 수 없는 요청입니다: " + path);
        }
    }
}
