/*
 * Stand-in for the delivery API (https://api.courier.example), which can't be had here: a small
 * working HTTPS server on 127.0.0.1:443 holding couriers by session cookie and their deliveries.
 * It serves what CourierService calls (GET /api/delivery/courier/me, POST
 * /api/delivery/courier/location) and lets a test act as the dispatch side.
 */
package deliveryapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DeliveryApiStub {

  /** A courier's session, shift, deliveries, and what the app sent. */
  public static final class Courier {
    final String csrf;
    public volatile boolean onShift = true;
    final Map<String, JSONObject> deliveries = new LinkedHashMap<>();
    final Map<String, Long> deadlines = new LinkedHashMap<>();
    public final List<JSONObject> locations = new CopyOnWriteArrayList<>();
    public volatile int polls;

    Courier(String csrf) {
      this.csrf = csrf;
    }
  }

  private final Map<String, Courier> couriers = new LinkedHashMap<>();
  private final HttpsServer server;

  /** Serves HTTPS with the key in the given PKCS12 keystore. */
  public DeliveryApiStub(String keystore, String password) throws Exception {
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(keystore)) {
      ks.load(in, password.toCharArray());
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, password.toCharArray());
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/api/delivery/courier/", this::handle);
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  public synchronized Courier addCourier(String session, String csrf) {
    Courier c = new Courier(csrf);
    couriers.put(session, c);
    return c;
  }

  /** Dispatch offers a delivery to the courier, to accept within the given seconds. */
  public synchronized void offer(Courier c, String id, String shop, String commune, String city,
      long feeXof, long collectXof, int seconds) throws Exception {
    JSONObject d = new JSONObject()
        .put("id", id)
        .put("status", "offered")
        .put("pickup", new JSONObject().put("name", shop))
        .put("dropoff", new JSONObject().put("commune", commune).put("city", city))
        .put("feeXof", feeXof)
        .put("collectXof", collectXof);
    c.deliveries.put(id, d);
    c.deadlines.put(id, System.currentTimeMillis() + seconds * 1000L);
  }

  /** Moves a delivery on: "assigned", "picked_up", "delivered"... */
  public synchronized void setStatus(Courier c, String id, String status) throws Exception {
    c.deliveries.get(id).put("status", status);
  }

  /** Dispatch takes the offer back. */
  public synchronized void withdraw(Courier c, String id) {
    c.deliveries.remove(id);
    c.deadlines.remove(id);
  }

  private void handle(HttpExchange ex) {
    try {
      int code;
      String body = "";
      synchronized (this) {
        Courier c = couriers.get(cookie(ex.getRequestHeaders().getFirst("Cookie"), "mcpro_session"));
        String path = ex.getRequestURI().getPath();
        boolean post = "POST".equals(ex.getRequestMethod());
        if (c == null) {
          code = 401;
        } else if (post && !c.csrf.equals(ex.getRequestHeaders().getFirst("X-MCPRO-CSRF"))) {
          code = 403;
        } else if (post && path.equals("/api/delivery/courier/location")) {
          JSONObject in = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
          c.locations.add(new JSONObject()
              .put("lat", in.getDouble("lat"))
              .put("lng", in.getDouble("lng"))
              .put("accuracy", in.opt("accuracy"))
              .put("userAgent", ex.getRequestHeaders().getFirst("User-Agent")));
          code = 200;
          body = "{\"ok\":true}";
        } else if (!post && path.equals("/api/delivery/courier/me")) {
          c.polls++;
          code = 200;
          body = me(c).toString();
        } else {
          code = 404;
        }
      }
      byte[] out = body.getBytes(StandardCharsets.UTF_8);
      ex.getResponseHeaders().set("Content-Type", "application/json");
      ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
      try (OutputStream os = ex.getResponseBody()) {
        os.write(out);
      }
    } catch (Exception e) {
      ex.close();
    }
  }

  private static JSONObject me(Courier c) throws Exception {
    JSONArray list = new JSONArray();
    long now = System.currentTimeMillis();
    for (JSONObject d : c.deliveries.values()) {
      long left = Math.max(0, c.deadlines.get(d.getString("id")) - now);
      list.put(new JSONObject(d.toString()).put("secondsLeft", (int) Math.ceil(left / 1000.0)));
    }
    return new JSONObject()
        .put("courier", new JSONObject().put("onShift", c.onShift))
        .put("deliveries", list);
  }

  private static String cookie(String header, String name) {
    if (header == null) return null;
    for (String part : header.split(";")) {
      String p = part.trim();
      if (p.startsWith(name + "=")) return p.substring(name.length() + 1);
    }
    return null;
  }
}
