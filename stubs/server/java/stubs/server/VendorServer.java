// Stands in for the vendor's sign-in and subscription service (app.vendor.example): a plain stand-in.
package stubs.server;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The service answers unpaid: entitled is false and every account has a trial with a quota. The
 * data file (accounts, profiles, subscription tokens) is only read; challenges, sessions and TV
 * pairings live in memory. Mail is the log: e-mail codes are printed to stdout.
 */
public final class VendorServer {
  static final String API = "/api/pay/v1";
  static final String CODE_REJECTED = "Код неверен, истёк или аккаунт недоступен.";
  static final String CODE_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

  /** An error answer: status and JSON body. */
  static final class Reply extends Exception {
    final int status; final JSONObject body;
    Reply(int status, JSONObject body) { super(null, null, false, false); this.status = status; this.body = body; }
    Reply(int status, String code) throws Exception { this(status, obj("code", code)); }
  }

  static final class Pairing {
    final String deviceCode, userCode; final long deadline;
    String status = "pending", session;
    Pairing(String deviceCode, String userCode, long deadline) { this.deviceCode = deviceCode; this.userCode = userCode; this.deadline = deadline; }
    synchronized String status() {
      if ("pending".equals(status) && System.currentTimeMillis() >= deadline) status = "expired";
      return status;
    }
  }

  final JSONObject data;
  final SecureRandom random = new SecureRandom();
  final Map<String, JSONObject> accounts = new ConcurrentHashMap<>();
  final Map<String, String[]> challenges = new ConcurrentHashMap<>();
  final Map<String, String> sessions = new ConcurrentHashMap<>();
  final Map<String, Pairing> pairings = new ConcurrentHashMap<>();
  final Map<String, Integer> catalogRequests = new ConcurrentHashMap<>();

  VendorServer(JSONObject data) throws Exception {
    this.data = data;
    JSONObject known = data.getJSONObject("accounts");
    for (Iterator<String> it = known.keys(); it.hasNext(); ) {
      String email = it.next();
      accounts.put(email, merge(data.getJSONObject("template"), known.getJSONObject(email)));
    }
  }

  public static void main(String[] args) throws Exception {
    System.setProperty("java.awt.headless", "true");
    Map<String, String> options = new HashMap<>(Map.of("--port", "443", "--data", "stubs/server/data.json", "--keystore", "target/stand-in/server.p12"));
    for (int i = 0; i < args.length; i += 2) {
      if (!options.containsKey(args[i]) || i + 1 >= args.length) throw new IllegalArgumentException("usage: --port N --data FILE --keystore FILE");
      options.put(args[i], args[i + 1]);
    }
    VendorServer server = new VendorServer(new JSONObject(Files.readString(Path.of(options.get("--data")))));
    server.listen(Integer.parseInt(options.get("--port")), Path.of(options.get("--keystore")));
  }

  void listen(int port, Path keystore) throws Exception {
    char[] password = "stand-in".toCharArray();
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(keystore)) { store.load(in, password); }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(store, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keys.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", this::handle);
    server.start();
    log("listening on https://127.0.0.1:" + port);
  }

  static synchronized void log(String line) { System.out.println(Instant.now() + " " + line); System.out.flush(); }

  void handle(HttpExchange exchange) {
    String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
    int status;
    try {
      try {
        status = route(exchange, method, path);
      } catch (Reply reply) {
        status = send(exchange, reply.status, "application/json; charset=utf-8", reply.body.toString());
      } catch (Exception failure) {
        log("failure: " + failure);
        status = send(exchange, 500, "application/json; charset=utf-8", obj("code", "SERVER_ERROR").toString());
      }
      log(method + " " + exchange.getRequestURI() + " -> " + status);
    } catch (Exception broken) {
      log(method + " " + path + " failed: " + broken);
    } finally {
      exchange.close();
    }
  }

  int route(HttpExchange exchange, String method, String path) throws Exception {
    if ("GET".equals(method)) {
      if (path.equals("/health")) return json(exchange, obj("ok", true));
      if (path.equals("/tv")) return phone(exchange);
      if (path.startsWith("/sub/")) return subscription(exchange, path.substring(5));
      if (path.equals(API + "/dashboard")) return dashboard(exchange);
      if (path.equals(API + "/catalog")) return catalog(exchange);
      if (path.equals(API + "/egress")) return egress(exchange);
    } else if ("POST".equals(method)) {
      switch (path) {
        case API + "/email/start": return emailStart(exchange, body(exchange));
        case API + "/email/verify": return emailVerify(exchange, body(exchange));
        case API + "/tv/start": return tvStart(exchange, body(exchange));
        case API + "/tv/poll": return tvPoll(exchange, body(exchange));
        case API + "/tv/cancel": return tvCancel(exchange, body(exchange));
        default: break;
      }
    }
    throw new Reply(404, "NOT_FOUND");
  }

  int emailStart(HttpExchange exchange, JSONObject body) throws Exception {
    String email = body.optString("email").trim().toLowerCase();
    if (!email.matches("[^@\\s]+@[^@\\s.]+(\\.[^@\\s.]+)+")) throw new Reply(400, obj("code", "INVALID_EMAIL", "message", "Invalid e-mail address."));
    String challenge = token(), code = String.format("%06d", random.nextInt(1_000_000));
    challenges.put(challenge, new String[] {email, code});
    log("MAIL to " + email + ": code " + code);
    return json(exchange, obj("challenge_id", challenge));
  }

  int emailVerify(HttpExchange exchange, JSONObject body) throws Exception {
    String challenge = body.optString("challenge_id");
    String[] sent = challenges.get(challenge);
    if (sent == null || !sent[1].equals(body.optString("code").trim())) throw new Reply(400, obj("message", CODE_REJECTED));
    challenges.remove(challenge);
    return json(exchange, obj("session", signIn(sent[0])));
  }

  /** A new session for the account; an unknown address signs up with the template trial. */
  String signIn(String email) throws Exception {
    if (!accounts.containsKey(email)) {
      accounts.putIfAbsent(email, merge(data.getJSONObject("template"), new JSONObject()));
      log("signed up " + email);
    }
    String session = token();
    sessions.put(session, email);
    log("session for " + email);
    return session;
  }

  int tvStart(HttpExchange exchange, JSONObject body) throws Exception {
    JSONObject settings = data.getJSONObject("tv_pairing");
    int expiresIn = settings.getInt("expires_in");
    StringBuilder code = new StringBuilder();
    for (int i = 0; i < 8; i++) code.append(i == 4 ? "-" : "").append(CODE_LETTERS.charAt(random.nextInt(CODE_LETTERS.length())));
    Pairing pairing = new Pairing(token(), code.toString(), System.currentTimeMillis() + expiresIn * 1000L);
    pairings.put(pairing.deviceCode, pairing);
    String link = "https://app.vendor.example/tv?code=" + pairing.userCode;
    log("TV pairing for " + body.optString("device", "a TV") + ": " + link);
    return json(exchange, obj("status", "pending", "device_code", pairing.deviceCode, "user_code", pairing.userCode,
        "qr_png", qr(link), "expires_in", expiresIn, "interval", settings.getInt("interval")));
  }

  int tvPoll(HttpExchange exchange, JSONObject body) throws Exception {
    Pairing pairing = pairings.get(body.optString("device_code"));
    if (pairing == null) throw new Reply(404, "PAIRING_NOT_FOUND");
    synchronized (pairing) {
      JSONObject answer = obj("status", pairing.status());
      if (pairing.session != null) answer.put("session", pairing.session);
      return json(exchange, answer);
    }
  }

  int tvCancel(HttpExchange exchange, JSONObject body) throws Exception {
    pairings.remove(body.optString("device_code"));
    return json(exchange, obj("status", "cancelled"));
  }

  /** The phone's part: opening the QR code's link approves the pairing for the TV account, deny=1 denies it. */
  int phone(HttpExchange exchange) throws Exception {
    Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
    String code = query.getOrDefault("code", "").trim().toUpperCase();
    Pairing pairing = null;
    for (Pairing candidate : pairings.values()) if (candidate.userCode.equals(code)) pairing = candidate;
    if (pairing == null) return send(exchange, 404, "text/plain; charset=utf-8", "Unknown code " + code + ".\n");
    synchronized (pairing) {
      String status = pairing.status();
      if (!"pending".equals(status)) return send(exchange, 409, "text/plain; charset=utf-8", "Code " + code + " is " + status + ".\n");
      if ("1".equals(query.get("deny"))) {
        pairing.status = "denied";
        return send(exchange, 200, "text/plain; charset=utf-8", "Denied: the TV stays signed out.\n");
      }
      String email = data.getString("tv_account");
      pairing.session = signIn(email);
      pairing.status = "approved";
      return send(exchange, 200, "text/plain; charset=utf-8", "Approved: the TV is signed in as " + email + ".\n");
    }
  }

  int dashboard(HttpExchange exchange) throws Exception {
    JSONObject account = accounts.get(email(exchange));
    return json(exchange, obj("entitled", false, "expires", "", "home_trial", obj("state", "ACTIVE",
        "waiting_first_connection", account.getBoolean("waiting_first_connection"), "expires", account.getString("expires"),
        "used_bytes", account.getLong("used_bytes"), "total_bytes", account.getLong("total_bytes"))));
  }

  int catalog(HttpExchange exchange) throws Exception {
    String email = email(exchange);
    JSONObject account = accounts.get(email);
    if (catalogRequests.merge(email, 1, Integer::sum) <= account.optInt("preparing")) {
      exchange.getResponseHeaders().set("Retry-After", "1");
      throw new Reply(503, obj("code", "SUBSCRIPTION_NODES_PREPARING", "message", "The nodes are being prepared."));
    }
    JSONObject all = data.getJSONObject("profiles");
    JSONArray profiles = new JSONArray();
    for (Iterator<String> it = all.keys(); it.hasNext(); ) {
      String key = it.next();
      JSONObject profile = all.getJSONObject(key);
      profiles.put(profile.has("awg_config")
          ? obj("name", profile.getString("name"), "kind", "amneziawg", "awg_config", profile.getString("awg_config"), "key", key)
          : obj("name", profile.getString("name"), "kind", "link", "uri", profile.getString("uri"), "key", key));
    }
    return json(exchange, obj("kaa_native_version", 1, "profiles", profiles));
  }

  /** A subscription link: MIME base64 of share links, one a line; a token may answer empty, with no links, or fail. */
  int subscription(HttpExchange exchange, String token) throws Exception {
    JSONObject entry = data.getJSONObject("tokens").optJSONObject(token);
    if (entry == null) throw new Reply(404, "NOT_FOUND");
    String answer = entry.optString("answer", "links");
    if (answer.equals("empty")) return send(exchange, 200, "text/plain; charset=utf-8", "");
    if (answer.equals("error")) throw new Reply(500, "SERVER_ERROR");
    StringBuilder lines = new StringBuilder();
    if (answer.equals("comments")) lines.append("# No configurations yet.\n# Check back later.\n");
    JSONArray keys = entry.optJSONArray("profiles");
    for (int i = 0; keys != null && i < keys.length(); i++) {
      JSONObject profile = data.getJSONObject("profiles").getJSONObject(keys.getString(i));
      if (profile.has("uri"))
        lines.append(profile.getString("uri")).append('#')
            .append(URLEncoder.encode(profile.getString("name"), StandardCharsets.UTF_8).replace("+", "%20")).append('\n');
    }
    return send(exchange, 200, "text/plain; charset=utf-8", Base64.getMimeEncoder().encodeToString(lines.toString().getBytes(StandardCharsets.UTF_8)));
  }

  int egress(HttpExchange exchange) throws Exception {
    InetAddress caller = exchange.getRemoteAddress().getAddress();
    return json(exchange, obj("ip", caller.getHostAddress(), "country_code", caller.isLoopbackAddress() ? data.optString("loopback_country") : ""));
  }

  /** The signed-in e-mail of the request's Bearer session. */
  String email(HttpExchange exchange) throws Exception {
    String header = exchange.getRequestHeaders().getFirst("Authorization");
    String email = header != null && header.startsWith("Bearer ") ? sessions.get(header.substring(7).trim()) : null;
    if (email == null) throw new Reply(401, obj("code", "SESSION_EXPIRED", "message", "Sign in again."));
    return email;
  }

  static JSONObject body(HttpExchange exchange) throws Exception {
    String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
    try {
      return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    } catch (Exception malformed) {
      throw new Reply(400, "BAD_REQUEST");
    }
  }

  static Map<String, String> query(String raw) {
    Map<String, String> out = new HashMap<>();
    if (raw != null)
      for (String pair : raw.split("&")) {
        String[] parts = pair.split("=", 2);
        out.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length == 2 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
      }
    return out;
  }

  static int json(HttpExchange exchange, JSONObject body) throws Exception {
    return send(exchange, 200, "application/json; charset=utf-8", body.toString());
  }

  static int send(HttpExchange exchange, int status, String type, String body) throws Exception {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    if (bytes.length > 0) exchange.getResponseBody().write(bytes);
    return status;
  }

  /** A real QR code of the text as a square PNG of about 300 px, base64. */
  static String qr(String text) throws Exception {
    BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, Map.of(EncodeHintType.MARGIN, 4));
    int scale = Math.max(2, 300 / matrix.getWidth()), size = matrix.getWidth() * scale;
    BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_BYTE_BINARY);
    for (int y = 0; y < size; y++)
      for (int x = 0; x < size; x++) image.setRGB(x, y, matrix.get(x / scale, y / scale) ? 0xFF000000 : 0xFFFFFFFF);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(image, "png", png);
    return Base64.getEncoder().encodeToString(png.toByteArray());
  }

  String token() {
    byte[] bytes = new byte[24];
    random.nextBytes(bytes);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }

  static JSONObject merge(JSONObject base, JSONObject over) throws Exception {
    JSONObject out = new JSONObject(base.toString());
    for (Iterator<String> it = over.keys(); it.hasNext(); ) {
      String key = it.next();
      out.put(key, over.get(key));
    }
    return out;
  }

  static JSONObject obj(Object... keyValues) throws Exception {
    JSONObject out = new JSONObject();
    for (int i = 0; i < keyValues.length; i += 2) out.put((String) keyValues[i], keyValues[i + 1]);
    return out;
  }
}
