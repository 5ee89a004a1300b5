/*
 * Stand-in for the operator's middleware server: the API at <apiIp>/api.php that the app's
 * RequestHandler and QuavebexURLConnection talk to, plus what that API points at (HLS playlists
 * and segments, placeholder images, the statistics endpoint, payment, sign-in confirmation and
 * account activation pages). Its data comes from stubs/server/data.json; the devices it learns from
 * Register are kept in a file. Mails and SMS it would send are written to its log instead.
 */
package middleware;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Every request goes through exchange, which routes /api.php to api, /hls/ to hls,
 * /img/<rrggbb>.png to png, /stats to stats and any other path to page, answering 500 on an
 * exception and always closing the exchange. api looks up the id query parameter among the SHA-256
 * hashes that rekey builds for the register login, each learnt device and the email and phone of
 * each active account with a password. It tries the AES key of each identity under that hash until
 * one decrypts the body, then seals the answer from Functions with that same key; if no key fits
 * or Functions returns null, the reply is 403. The idents map is rebuilt only by rekey, so it must
 * run after devices or account logins change, as learnDevice and the activation page do. The
 * shared state is guarded by this object's monitor.
 */
public class MiddlewareServer {

    // the same constants as quavebex.sk.apicomunication.io.RequestHandler
    static final String HASH_SALT_PREFIX = "HASH_SALT_PREFIX_PLACEHOLDER";
    static final String HASH_SALT_SUFFIX = "HASH_SALT_SUFFIX_PLACEHOLDER";
    static final String MD5_SALT_PREFIX = "MD5_SALT_PREFIX_PLACEHOLDER";
    static final String LOGIN = "#register";
    static final String PASSWORD = "PASSWORD_PLACEHOLDER";

    // who a key belongs to, which decides the functions it may call
    static final int REGISTER = 0, DEVICE = 1, USER = 2;

    /** A customer account or an anonymous device, with the packages it holds. */
    static class Holder {
        final JSONObject info;
        String password;
        boolean active = true;
        // {channels_package_id, valid_from_timestamp, valid_to_timestamp, has_order}, seconds
        final List<JSONObject> packages = new ArrayList<>();
        final Set<String> devices = new LinkedHashSet<>();

        Holder(JSONObject info) {
            this.info = info;
        }

        JSONObject data() {
            return info.optJSONObject("account_data");
        }
    }

    static class Ident {
        final int role;
        final SecretKeySpec key;
        final String device;
        final Holder holder;

        Ident(int role, String pass, String device, Holder holder) {
            this.role = role;
            this.key = key(pass);
            this.device = device;
            this.holder = holder;
        }
    }

    static class Order {
        long id;
        Holder holder;
        JSONObject product, interval, entry;
        boolean paid;
    }

    final JSONObject data;
    final JSONObject settings;
    private final int requestedPort;
    private final File devicesFile;
    private HttpServer http;
    private ExecutorService executor;
    private final Functions functions = new Functions(this);
    private final Map<String, List<Ident>> idents = new HashMap<>();
    final Random random = new SecureRandom();

    final Map<String, Holder> devices = new LinkedHashMap<>();
    final List<Holder> accounts = new ArrayList<>();
    final Map<String, Holder> signedIn = new HashMap<>();
    final Map<String, JSONObject> pings = new HashMap<>();
    final Map<String, Holder> activations = new HashMap<>();
    final Map<Long, Order> orders = new LinkedHashMap<>();
    final Map<String, JSONObject> vouchers = new HashMap<>();
    final Map<String, String> pairingCodes = new HashMap<>();
    final Map<String, Set<String>> addons = new HashMap<>();
    final List<JSONObject> feedback = new ArrayList<>();
    final List<JSONObject> switches = new ArrayList<>();
    private final List<String> statistics = new ArrayList<>();
    private final List<String> log = new ArrayList<>();

    /**
     * @param port        port on 127.0.0.1, 0 for a free one
     * @param dataFile    the data file, stubs/server/data.json
     * @param devicesFile where the device ids learnt from Register are kept
     */
    public MiddlewareServer(int port, File dataFile, File devicesFile) throws Exception {
        this.requestedPort = port;
        this.devicesFile = devicesFile;
        this.data = read(dataFile);
        this.settings = data.getJSONObject("settings");
        long now = System.currentTimeMillis() / 1000;
        for (JSONObject a : list(data.getJSONArray("accounts"))) {
            Holder holder = new Holder(a);
            holder.password = a.getString("password");
            for (JSONObject p : list(a.getJSONArray("packages"))) {
                long days = p.optLong("days");
                addPackage(holder, p.getInt("package"), now, days > 0 ? now + days * 86400 : 0, false);
            }
            accounts.add(holder);
        }
        for (JSONObject v : list(data.getJSONArray("vouchers"))) vouchers.put(v.getString("code"), v);
        if (devicesFile.exists()) {
            for (String line : Files.readAllLines(devicesFile.toPath())) {
                if (!line.isEmpty()) devices.put(line, new Holder(new JSONObject()));
            }
        }
        rekey();
    }

    /** Keeps the learnt devices in target/middleware-devices.txt. */
    public MiddlewareServer(int port, File dataFile) throws Exception {
        this(port, dataFile, new File("target/middleware-devices.txt"));
    }

    public MiddlewareServer start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        executor = Executors.newCachedThreadPool();
        http.setExecutor(executor);
        http.createContext("/", this::exchange);
        http.start();
        log("listening on " + getAddress());
        return this;
    }

    public void stop() {
        if (http != null) http.stop(0);
        if (executor != null) executor.shutdownNow();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The address the app takes as its API server (pref "apiIp"). */
    public String getAddress() {
        return "127.0.0.1:" + getPort();
    }

    String base() {
        return "http://" + getAddress();
    }

    /** What the server wrote: mails, SMS codes, confirmation links, orders, pairing codes. */
    public synchronized List<String> getLog() {
        return new ArrayList<>(log);
    }

    /** Lines posted to the statistics endpoint with valid credentials. */
    public synchronized List<String> getStatisticsLines() {
        return new ArrayList<>(statistics);
    }

    public synchronized List<JSONObject> getFeedback() {
        return new ArrayList<>(feedback);
    }

    public synchronized List<JSONObject> getSwitches() {
        return new ArrayList<>(switches);
    }

    /** Test hook: the payment of an order arrived, so its package becomes valid. */
    public synchronized boolean markOrderPaid(long orderId) throws Exception {
        Order order = orders.get(orderId);
        if (order == null || order.paid) return false;
        long now = System.currentTimeMillis() / 1000;
        order.paid = true;
        order.entry.put("has_order", false).put("valid_from_timestamp", now)
                .put("valid_to_timestamp", now + Functions.seconds(order.interval));
        log("order " + orderId + " paid");
        return true;
    }

    synchronized void log(String line) {
        log.add(line);
        System.out.println("[middleware] " + line);
    }

    // ---- identities and keys

    synchronized void rekey() {
        idents.clear();
        addIdent(LOGIN, new Ident(REGISTER, PASSWORD, null, null));
        for (Map.Entry<String, Holder> d : devices.entrySet()) {
            addIdent(d.getKey(), new Ident(DEVICE, md5hex(MD5_SALT_PREFIX + d.getKey()), d.getKey(), d.getValue()));
        }
        for (Holder a : accounts) {
            if (!a.active || a.password == null) continue;
            for (String login : new String[]{a.data().optString("email", null), a.data().optString("phone", null)}) {
                if (login == null) continue;
                addIdent(login, new Ident(USER, a.password, null, a));
            }
        }
    }

    private void addIdent(String id, Ident ident) {
        idents.computeIfAbsent(sha256hex(HASH_SALT_PREFIX + id + HASH_SALT_SUFFIX), k -> new ArrayList<>()).add(ident);
    }

    synchronized void learnDevice(String id) throws IOException {
        if (devices.containsKey(id)) return;
        devices.put(id, new Holder(new JSONObject()));
        if (devicesFile.getParentFile() != null) devicesFile.getParentFile().mkdirs();
        Files.write(devicesFile.toPath(), String.join("\n", devices.keySet()).getBytes(StandardCharsets.UTF_8));
        rekey();
    }

    Holder account(String login) {
        for (Holder a : accounts) {
            if (login != null && (login.equals(a.data().optString("email", null)) || login.equals(a.data().optString("phone", null))))
                return a;
        }
        return null;
    }

    JSONObject addPackage(Holder holder, int packageId, long from, long to, boolean hasOrder) throws Exception {
        JSONObject entry = new JSONObject().put("channels_package_id", packageId).put("valid_from_timestamp", from)
                .put("valid_to_timestamp", to).put("has_order", hasOrder);
        holder.packages.add(entry);
        return entry;
    }

    static SecretKeySpec key(String pass) {
        return new SecretKeySpec(sha256(sha256hex(HASH_SALT_PREFIX + pass + HASH_SALT_SUFFIX).getBytes(StandardCharsets.UTF_8)), "AES");
    }

    static byte[] sha256(byte[] bytes) {
        return digest("SHA-256", bytes);
    }

    static String sha256hex(String text) {
        return hex(sha256(text.getBytes(StandardCharsets.UTF_8)));
    }

    static String md5hex(String text) {
        return hex(digest("MD5", text.getBytes(StandardCharsets.UTF_8)));
    }

    private static byte[] digest(String algorithm, byte[] bytes) {
        try {
            return MessageDigest.getInstance(algorithm).digest(bytes);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /** IV(16) || AES-256-CBC(zlib(JSON)), or null when this key does not open it. */
    static JSONObject open(byte[] body, SecretKeySpec key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(body, 0, 16));
            byte[] zipped = cipher.doFinal(body, 16, body.length - 16);
            InputStream in = new InflaterInputStream(new java.io.ByteArrayInputStream(zipped));
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    static byte[] seal(JSONObject json, SecretKeySpec key, Random random) throws Exception {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(zipped)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        byte[] iv = new byte[16];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(iv);
        out.write(cipher.doFinal(zipped.toByteArray()));
        return out.toByteArray();
    }

    // ---- HTTP

    private void exchange(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.equals("/api.php")) api(ex, query.get("id"), body);
            else if (path.startsWith("/hls/")) hls(ex, path.substring(5).split("/"), query);
            else if (path.startsWith("/img/") && path.endsWith(".png")) send(ex, 200, "image/png", png(path.substring(5, path.length() - 4)));
            else if (path.equals("/stats")) stats(ex, new String(body, StandardCharsets.ISO_8859_1));
            else page(ex, path, query);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String id, byte[] body) throws Exception {
        if (id != null && body.length > 16) {
            synchronized (this) {
                for (Ident ident : idents.getOrDefault(id, Collections.emptyList())) {
                    JSONObject request = open(body, ident.key);
                    if (request == null) continue;
                    JSONObject answer = functions.call(ident, request);
                    if (answer == null) break;
                    send(ex, 200, "application/octet-stream", seal(answer, ident.key, random));
                    return;
                }
            }
        }
        // a request nobody can key, or one its identity may not make: nothing the app can decrypt
        send(ex, 403, "text/plain", "forbidden".getBytes(StandardCharsets.UTF_8));
    }

    private void hls(HttpExchange ex, String[] part, Map<String, String> query) throws Exception {
        // /hls/<content>/<quality>.m3u8, /hls/<content>/<track>/media.m3u8, /hls/<content>/<track>/<n>.ts
        JSONObject channel = functions.content(part[0]);
        if (channel == null || part.length < 2) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        String q = ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery();
        StringBuilder m3u8 = new StringBuilder("#EXTM3U\n");
        if (part.length == 2) {
            int qualityId = Integer.parseInt(part[1].replace(".m3u8", ""));
            JSONArray audio = channel.optJSONArray("audio");
            for (int i = 0; audio != null && i < audio.length(); i++) {
                m3u8.append("#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"audio\",NAME=\"").append(audio.getString(i)).append("\",LANGUAGE=\"")
                        .append(audio.getString(i)).append("\",AUTOSELECT=YES,DEFAULT=").append(i == 0 ? "YES" : "NO")
                        .append(",URI=\"a").append(audio.getString(i)).append("/media.m3u8").append(q).append("\"\n");
            }
            int height = functions.quality(channel, qualityId).optInt("resolution", 576);
            m3u8.append("#EXT-X-STREAM-INF:BANDWIDTH=").append(height * 2500).append(",RESOLUTION=").append(height * 16 / 9).append('x')
                    .append(height).append(audio != null ? ",AUDIO=\"audio\"\n" : "\n").append('v').append(qualityId).append("/media.m3u8").append(q).append('\n');
        } else if (part[2].equals("media.m3u8")) {
            boolean archive = query.containsKey("from");
            long first = archive ? Long.parseLong(query.get("from")) / 10 : System.currentTimeMillis() / 10000 - 2;
            long last = archive ? Long.parseLong(query.get("to")) / 10 : first + 2;
            m3u8.append("#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:").append(first).append('\n')
                    .append(archive ? "#EXT-X-PLAYLIST-TYPE:VOD\n" : "")
                    .append("#EXT-X-KEY:METHOD=AES-128,URI=\"").append(Functions.keyUrl(part[0])).append("\"\n");
            for (long n = first; n <= last; n++) m3u8.append("#EXTINF:10.0,\n").append(n).append(".ts\n");
            if (archive) m3u8.append("#EXT-X-ENDLIST\n");
        } else {
            // a segment of null TS packets, encrypted as HLS AES-128 does it (IV = sequence number)
            long n = Long.parseLong(part[2].replace(".ts", ""));
            byte[] ts = new byte[188 * 7];
            java.util.Arrays.fill(ts, (byte) 0xff);
            byte[] label = (part[0] + "/" + part[1] + "/" + n).getBytes(StandardCharsets.UTF_8);
            for (int i = 0; i < 7; i++) {
                ts[i * 188] = 0x47;
                ts[i * 188 + 1] = 0x1f;
                ts[i * 188 + 3] = 0x10;
                System.arraycopy(label, 0, ts, i * 188 + 4, Math.min(label.length, 184));
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(functions.contentKey(part[0]), "AES"),
                    new IvParameterSpec(ByteBuffer.allocate(16).putLong(8, n).array()));
            send(ex, 200, "video/mp2t", cipher.doFinal(ts));
            return;
        }
        send(ex, 200, "application/vnd.apple.mpegurl", m3u8.toString().getBytes(StandardCharsets.UTF_8));
    }

    private synchronized void stats(HttpExchange ex, String body) throws Exception {
        String credentials = settings.getString("stats_user") + ":" + settings.getString("stats_password");
        String expected = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
        if (!"POST".equals(ex.getRequestMethod()) || !expected.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            send(ex, 401, "text/plain", new byte[0]);
            return;
        }
        for (String line : body.split("\n")) {
            if (line.isEmpty()) continue;
            statistics.add(line);
            log("statistics " + line);
        }
        send(ex, 204, "text/plain", null);
    }

    // the pages the stand-in's links lead to: confirmation of a sign-in, activation of an account, payment
    private synchronized void page(HttpExchange ex, String path, Map<String, String> query) throws Exception {
        String text = null;
        if (path.equals("/confirm") && pings.containsKey(query.get("ping"))) {
            pings.get(query.get("ping")).put("confirmed", true);
            text = "Sign-in confirmed.";
        } else if (path.equals("/activate") && activations.containsKey(query.get("token"))) {
            Holder account = activations.remove(query.get("token"));
            account.active = true;
            rekey();
            text = "Account " + account.data().optString("email") + " activated.";
        } else if (path.equals("/pay") && query.get("order") != null && orders.containsKey(Long.parseLong(query.get("order")))) {
            Order order = orders.get(Long.parseLong(query.get("order")));
            text = "Order " + order.id + ": " + order.product.getString("name") + ", " + order.interval.optString("name") + ", "
                    + order.interval.optDouble("price") + " EUR. "
                    + (order.paid ? "Paid. <a href=\"" + base() + "/pay?order=" + order.id + "&r=OK\">Continue</a>"
                    : "Not paid: this stand-in takes no payments.");
        }
        if (text != null) log("page " + path + " " + query);
        send(ex, text == null ? 404 : 200, "text/html; charset=utf-8",
                ("<html><body><p>" + (text == null ? "Not found." : text) + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    /** A 48x48 PNG of one colour (rrggbb): the placeholder for logos, backgrounds and icons. */
    static byte[] png(String rgb) throws IOException {
        int color = Integer.parseInt(rgb, 16), size = 48;
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < size; y++) {
                out.write(0);
                for (int x = 0; x < size; x++) out.write(new byte[]{(byte) (color >> 16), (byte) (color >> 8), (byte) color});
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2).array());
        chunk(png, "IDAT", pixels.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        png.write(ByteBuffer.allocate(4).putInt(data.length).array());
        png.write(type.getBytes(StandardCharsets.US_ASCII));
        png.write(data);
        png.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    static JSONObject read(File file) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    static List<JSONObject> list(JSONArray array) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) list.add(array.optJSONObject(i));
        return list;
    }

    /** Starts the stand-in alone: port [data file [devices file]]. */
    public static void main(String[] args) throws Exception {
        File dataFile = new File(args.length > 1 ? args[1] : "stubs/server/data.json");
        MiddlewareServer server = args.length > 2 ? new MiddlewareServer(Integer.parseInt(args[0]), dataFile, new File(args[2]))
                : new MiddlewareServer(args.length > 0 ? Integer.parseInt(args[0]) : 0, dataFile);
        server.start();
    }
}
