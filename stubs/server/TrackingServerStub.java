// Stand-in for the tracking server that the app talks to (the real one can't be had here): a small
// HTTPS server on this machine that speaks the app's protocol and keeps real state in memory:
// sessions, their points by index and their POIs with the image bytes. It prints one line for each
// request that changed something.
//   java stubs/server/TrackingServerStub.java PORT KEYSTORE.p12 PASSWORD
package cry.app.tracks.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class TrackingServerStub {
  /** One tracking session as the server holds it. */
  public static final class Session {
    public final String id, secret, name, user;
    public final boolean isPublic;
    public volatile boolean finished;
    /** Points by their index "i", each as the JSON object that was sent. */
    public final Map<Long, Map<String, Object>> points = new TreeMap<>();
    public final List<Poi> pois = new ArrayList<>();

    Session(String id, String secret, String name, String user, boolean isPublic) {
      this.id = id;
      this.secret = secret;
      this.name = name;
      this.user = user;
      this.isPublic = isPublic;
    }
  }

  /** One point of interest; image is null when none was sent. */
  public static final class Poi {
    public final Map<String, String> query;
    public final byte[] image;

    Poi(Map<String, String> query, byte[] image) {
      this.query = query;
      this.image = image;
    }
  }

  private final Map<String, Session> sessions = new LinkedHashMap<>();
  private final SecureRandom random = new SecureRandom();
  private final HttpsServer server;
  private int lastId;

  /** Starts serving on localhost:port (0 picks a free port) with the key in the PKCS12 keystore. */
  public TrackingServerStub(int port, String keystore, String password) throws Exception {
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(keystore)) {
      keys.load(in, password.toCharArray());
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keys, password.toCharArray());
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/api/", this::handle);
    server.start();
  }

  public int port() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  public synchronized Session session(String id) {
    return sessions.get(id);
  }

  public static void main(String[] args) throws Exception {
    TrackingServerStub stub = new TrackingServerStub(Integer.parseInt(args[0]), args[1], args[2]);
    System.out.println("tracking server stub on https://localhost:" + stub.port());
  }

  private void handle(HttpExchange exchange) throws IOException {
    try (exchange) {
      byte[] body = exchange.getRequestBody().readAllBytes();
      String[] reply = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
          query(exchange.getRequestURI().getRawQuery()), body);
      int status = Integer.parseInt(reply[0]);
      byte[] out = reply[1].getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(status, status == 204 ? -1 : out.length);
      if (status != 204) exchange.getResponseBody().write(out);
    }
  }

  private synchronized String[] route(String method, String path, Map<String, String> query, byte[] body) {
    String[] parts = path.substring(1).split("/");
    if (parts.length == 2 && parts[1].equals("ping") && method.equals("GET")) {
      return new String[] {"200", "pong"};
    }
    if (parts.length < 2 || !parts[1].equals("sessions")) return new String[] {"404", "no such call"};
    try {
      if (parts.length == 2 && method.equals("PUT")) return create(body);
      if (parts.length < 3 || parts.length > 4) return new String[] {"404", "no such call"};
      Session session = sessions.get(parts[2]);
      if (session == null) return new String[] {"404", "unknown session"};
      String call = method + (parts.length == 4 ? " " + parts[3] : "");
      String secret = call.equals("POST") ? (String) json(body).get("secret") : query.get("secret");
      if (!session.secret.equals(secret)) return new String[] {"403", "wrong secret"};
      switch (call) {
        case "POST": return points(session, json(body));
        case "POST poi": return poi(session, query, body);
        case "POST finish":
          session.finished = true;
          System.out.println("session " + session.id + ": finished");
          return new String[] {"204", ""};
        case "DELETE":
          sessions.remove(session.id);
          System.out.println("session " + session.id + ": deleted");
          return new String[] {"204", ""};
        default: return new String[] {"405", "no such call"};
      }
    } catch (RuntimeException e) {
      return new String[] {"400", "bad request: " + e.getMessage()};
    }
  }

  private String[] create(byte[] body) {
    Map<String, Object> request = json(body);
    String id = String.valueOf(++lastId);
    String secret = String.format("%016x", random.nextLong());
    Session session = new Session(id, secret, (String) request.get("name"), (String) request.get("user"),
        Boolean.TRUE.equals(request.get("public")));
    sessions.put(id, session);
    System.out.println("session " + id + ": created (" + session.name + ", " + session.user
        + (session.isPublic ? ", public)" : ")"));
    return new String[] {"201", "{\"id\":\"" + id + "\",\"secret\":\"" + secret + "\"}"};
  }

  @SuppressWarnings("unchecked")
  private String[] points(Session session, Map<String, Object> request) {
    if (session.finished) return new String[] {"409", "session is finished"};
    int stored = 0;
    for (Object item : (List<Object>) request.get("points")) {
      Map<String, Object> point = (Map<String, Object>) item;
      List<Object> location = (List<Object>) point.get("l");
      if (!(point.get("t") instanceof String) || location.size() != 2) {
        return new String[] {"400", "a point needs t and l"};
      }
      if (session.points.putIfAbsent(((Number) point.get("i")).longValue(), point) == null) stored++;
    }
    System.out.println("session " + session.id + ": " + stored + " points stored, "
        + session.points.size() + " in all");
    return new String[] {"204", ""};
  }

  private String[] poi(Session session, Map<String, String> query, byte[] body) {
    if (session.finished) return new String[] {"409", "session is finished"};
    for (String key : new String[] {"lat", "lng", "kind", "time"}) {
      if (query.get(key) == null) return new String[] {"400", "missing " + key};
    }
    Double.parseDouble(query.get("lat"));
    Double.parseDouble(query.get("lng"));
    session.pois.add(new Poi(query, body.length == 0 ? null : body));
    System.out.println("session " + session.id + ": POI " + query.get("kind") + " stored"
        + (body.length == 0 ? "" : " with a " + body.length + "-byte image") + ", "
        + session.pois.size() + " in all");
    return new String[] {"201", ""};
  }

  private static Map<String, String> query(String raw) {
    Map<String, String> query = new HashMap<>();
    if (raw == null) return query;
    for (String pair : raw.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }
    return query;
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Object> json(byte[] body) {
    Json parser = new Json(new String(body, StandardCharsets.UTF_8));
    Object value = parser.value();
    if (!(value instanceof Map)) throw new IllegalArgumentException("expected a JSON object");
    return (Map<String, Object>) value;
  }

  /** A small reader of JSON text into maps, lists, strings, numbers, booleans and null. */
  private static final class Json {
    private final String text;
    private int at;

    Json(String text) {
      this.text = text;
    }

    Object value() {
      skip();
      char c = text.charAt(at);
      if (c == '{') {
        Map<String, Object> map = new LinkedHashMap<>();
        at++;
        if (peek() == '}') { at++; return map; }
        do {
          skip();
          String key = string();
          if (peek() != ':') throw new IllegalArgumentException("expected : at " + at);
          at++;
          map.put(key, value());
        } while (more('}'));
        return map;
      }
      if (c == '[') {
        List<Object> list = new ArrayList<>();
        at++;
        if (peek() == ']') { at++; return list; }
        do list.add(value()); while (more(']'));
        return list;
      }
      if (c == '"') return string();
      for (String word : new String[] {"true", "false", "null"}) {
        if (text.startsWith(word, at)) {
          at += word.length();
          return word.equals("null") ? null : Boolean.valueOf(word);
        }
      }
      int start = at;
      while (at < text.length() && "+-.eE0123456789".indexOf(text.charAt(at)) >= 0) at++;
      return Double.valueOf(text.substring(start, at));
    }

    private String string() {
      if (text.charAt(at) != '"') throw new IllegalArgumentException("expected a string at " + at);
      StringBuilder out = new StringBuilder();
      for (at++; text.charAt(at) != '"'; at++) {
        char c = text.charAt(at);
        if (c == '\\') {
          c = text.charAt(++at);
          switch (c) {
            case 'n': out.append('\n'); break;
            case 't': out.append('\t'); break;
            case 'r': out.append('\r'); break;
            case 'b': out.append('\b'); break;
            case 'f': out.append('\f'); break;
            case 'u': out.append((char) Integer.parseInt(text.substring(at + 1, at + 5), 16)); at += 4; break;
            default: out.append(c);
          }
        } else {
          out.append(c);
        }
      }
      at++;
      return out.toString();
    }

    private boolean more(char close) {
      char c = peek();
      at++;
      if (c == ',') return true;
      if (c == close) return false;
      throw new IllegalArgumentException("expected , or " + close + " at " + (at - 1));
    }

    private char peek() {
      skip();
      return text.charAt(at);
    }

    private void skip() {
      while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
    }
  }
}
