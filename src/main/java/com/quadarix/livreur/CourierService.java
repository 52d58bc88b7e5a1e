/*
 * Keeps a courier online as a location-type foreground service. onStartCommand promotes the
 * service, takes a bounded wake lock, registers location listeners on a private HandlerThread and
 * starts pollTask on that thread's handler. Location fixes and the poll loop both feed
 * sendLocation, and the shared lastSentAt timestamp throttles how often it posts. Every poll
 * fetches the courier state, rings once per new offer, cancels notifications for withdrawn offers
 * and refreshes the status notification. All HTTP goes through request, which reuses the WebView
 * session cookies; a missing session, a 401/403 or an off-shift answer ends the service through
 * stopEverything, and onDestroy releases everything.
 */
package com.quadarix.livreur;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Service avant-plan qui maintient le livreur actif :
 *  - partage la position en continu,
 *  - sonne dès qu'une nouvelle course apparaît et que l'appli n'est pas au premier plan,
 *  - s'arrête tout seul quand le livreur est hors service ou que la session a expiré.
 *
 * Les appels API passent par HttpURLConnection qui réutilise le cookie de session
 * stocké par le WebView (CookieManager).
 */
public class CourierService extends Service implements LocationListener {

  /**
   * Sent by CourierPlugin.stop(); onStartCommand checks it before anything else, so a stop command
   * never promotes the service or starts work.
   */
  public static final String ACTION_STOP = "com.quadarix.livreur.STOP";

  // Canaux de notification.
  private static final String CHANNEL_STATUS = "courier_status";
  /**
   * Also used by notifyOnce for the silent session and end-of-shift notices, which set setSilent
   * so they don't ring despite the channel's ringtone.
   */
  private static final String CHANNEL_OFFERS = "courier_offers_v1";
  /**
   * Shared by startForeground and updateStatus, so each status update replaces the foreground
   * notification instead of adding a second one.
   */
  private static final int ID_STATUS = 1;
  /**
   * Serves both as the URL prefix in request and as the URL whose cookies cookies() reads, so the
   * two must stay on the same host.
   */
  private static final String BASE = "https://api.courier.example";

  private static final long SEND_MOVING_MS = 15_000; // fréquence d'envoi si déplacement
  private static final long SEND_IDLE_MS = 30_000;   // fréquence d'envoi si immobile
  private static final long POLL_MS = 10_000;        // fréquence d'interrogation des courses

  /**
   * Static so CourierPlugin can read it without a binding; it also guards onStartCommand against
   * starting the wake lock, listeners and poll loop twice, and stops pollTask from rescheduling
   * once cleared.
   */
  public static volatile boolean running = false;

  private LocationManager locationManager;
  private HandlerThread thread;
  private Handler handler;
  private PowerManager.WakeLock wakeLock;

  /**
   * Written by location callbacks and read by pollTask, both on the handler thread;
   * onLocationChanged and sendLocation copy it to a local before use.
   */
  private volatile Location last;
  private volatile long lastSentAt = 0L;
  /**
   * Holds ids of offers already seen while offered; an id leaves the set once the server stops
   * offering it, so a re-offered id rings again.
   */
  private final Set<String> alerted = new HashSet<>(); // id de course déjà sonnées
  /**
   * Starts empty so the first updateStatus call always posts.
   */
  private String lastStatus = "";

  @Override
  public void onCreate() {
    super.onCreate();
    createChannels();
    // Location callbacks, pollTask and therefore every network call run on this thread, which
    // keeps blocking I/O off the main thread that cookies() depends on.
    thread = new HandlerThread("mcpro-courier");
    thread.start();
    handler = new Handler(thread.getLooper());
    locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // START_STICKY restarts deliver a null intent, which falls through to a normal start.
    if (intent != null && ACTION_STOP.equals(intent.getAction())) {
      stopEverything();
      return START_NOT_STICKY;
    }
    // Before Android Q the service type argument is not used, so 0 is passed.
    int fgsType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
      ? ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
      : 0;
    try {
      // Passe en avant-plan immédiatement (contrainte Android au démarrage).
      ServiceCompat.startForeground(this, ID_STATUS, statusNotification("En service · position partagée"), fgsType);
    } catch (Exception e) {
      // Passage en avant-plan refusé : on s'arrête proprement.
      stopSelf();
      return START_NOT_STICKY;
    }
    // Repeated start commands, such as calling start() twice, still refresh the foreground
    // notification but skip this block while the service is already running.
    if (!running) {
      running = true;
      PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
      if (pm != null) {
        // Borne de sécurité : 15 h max.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mcpro:courier");
        // Not reference-counted, so the single release in onDestroy frees the lock whatever
        // happened before; acquire lasts 54,000,000 ms.
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire(15 * 3600 * 1000L);
      }
      startLocation();
      // The first poll runs as soon as the handler thread is free; pollTask then reschedules
      // itself.
      handler.post(pollTask);
    }
    // Relancé automatiquement par Android s'il est tué.
    return START_STICKY;
  }

  @Override
  public void onDestroy() {
    // Cleared first so that any pollTask already running neither reschedules nor reposts the
    // status notification.
    running = false;
    try {
      if (locationManager != null) locationManager.removeUpdates(this);
    } catch (Exception e) {
      // ignore
    }
    // Passing null removes every pending message, including the next scheduled pollTask.
    if (handler != null) handler.removeCallbacksAndMessages(null);
    if (thread != null) thread.quitSafely();
    // isHeld guards the case where the 15-hour timeout already released the lock.
    if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm != null) {
      // Offer notifications are posted outside the foreground notification, so they are removed
      // one by one using the same id mapping.
      for (String id : alerted) nm.cancel(offerNotificationId(id));
    }
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  private void stopEverything() {
    running = false;
    // Removes the status notification now; onDestroy runs later once stopSelf takes effect.
    ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
    stopSelf();
  }

  // ---------- Localisation ----------

  @SuppressLint("MissingPermission") // demandée côté Capacitor avant le démarrage du service
  private void startLocation() {
    try {
      // A provider disabled at this point is never registered later because onProviderEnabled does
      // nothing; with both disabled, last stays null and no position is sent.
      if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
        // GPS updates at most every 5 s or 10 m, network updates every 10 s or 25 m, all delivered
        // on the handler thread's looper.
        locationManager.requestLocationUpdates(
          LocationManager.GPS_PROVIDER, 5000, 10, this, thread.getLooper()
        );
      }
      if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
        locationManager.requestLocationUpdates(
          LocationManager.NETWORK_PROVIDER, 10000, 25, this, thread.getLooper()
        );
      }
    } catch (SecurityException e) {
      // Permission retirée pendant le service : on arrête proprement.
      stopEverything();
    }
  }

  @Override
  public void onLocationChanged(Location location) {
    // Une fixe réseau ne remplace pas une fixe GPS de moins de 30 s.
    Location cur = last;
    // Example: GPS fix at t=100,000 ms, network fix at t=120,000 ms gives 20,000 < 30,000 and is
    // dropped; a network fix at t=135,000 ms is kept.
    if (cur != null
        && LocationManager.NETWORK_PROVIDER.equals(location.getProvider())
        && LocationManager.GPS_PROVIDER.equals(cur.getProvider())
        && (location.getTime() - cur.getTime()) < 30_000) {
      return;
    }
    last = location;
    long now = System.currentTimeMillis();
    // lastSentAt starts at 0, so the first accepted fix is sent at once; later fixes are sent only
    // once at least 15 s have passed.
    if (now - lastSentAt >= SEND_MOVING_MS) {
      sendLocation();
    }
  }

  @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
  @Override public void onProviderEnabled(String provider) {}
  @Override public void onProviderDisabled(String provider) {
    // Only GPS loss is reported; the next poll's updateStatus call replaces this warning with the
    // normal service text.
    if (LocationManager.GPS_PROVIDER.equals(provider)) {
      updateStatus("⚠ GPS désactivé : réactivez la localisation");
    }
  }

  private void sendLocation() {
    Location loc = last;
    if (loc == null) return;
    // Stamped before the request, so a failed post still waits a full interval before the next
    // attempt.
    lastSentAt = System.currentTimeMillis();
    try {
      JSONObject body = new JSONObject();
      body.put("lat", loc.getLatitude());
      body.put("lng", loc.getLongitude());
      // Accuracy is rounded to whole metres, e.g. 12.6 → 13, and sent as JSON null when the fix
      // has none.
      body.put("accuracy", loc.hasAccuracy() ? Math.round(loc.getAccuracy()) : JSONObject.NULL);
      request("POST", "/api/delivery/courier/location", body.toString());
    } catch (Exception e) {
      // Réseau momentanément indisponible : nouvel essai au prochain envoi.
    }
  }

  // ---------- Boucle des courses ----------

  private final Runnable pollTask = new Runnable() {
    @Override
    public void run() {
      try {
        poll();
        // Rafraîchir aussi la position un peu plus lentement à l'arrêt (économie batterie).
        Location cur = last;
        // While moving, onLocationChanged keeps lastSentAt recent and this check rarely fires;
        // when fixes stop, it resends the last position every 30 s at the 10 s poll granularity.
        if (cur != null && (System.currentTimeMillis() - lastSentAt) >= SEND_IDLE_MS) {
          sendLocation();
        }
      } catch (Exception e) {
        // Ne jamais tuer la boucle : la prochaine itération réessaiera.
      }
      // The loop only ends by clearing running, as stopEverything and onDestroy do.
      if (running && handler != null) handler.postDelayed(this, POLL_MS);
    }
  };

  private void poll() throws Exception {
    Response r = request("GET", "/api/delivery/courier/me", null);
    // Also catches the synthetic 401 that request returns when no session cookie exists.
    if (r.code == 401 || r.code == 403) {
      // Fixed ids 9001 and 9002 mean a repeated notice replaces the previous one instead of
      // stacking.
      notifyOnce(9001, "Session expirée", "Ouvrez MCPRO Livreur et reconnectez-vous pour continuer à recevoir des courses.");
      stopEverything();
      return;
    }
    // Returning here leaves alerted untouched, so a failed poll does not cancel live offer
    // notifications.
    if (r.code != 200) return; // erreur réseau/serveur transitoire
    JSONObject data = new JSONObject(r.body);
    JSONObject courier = data.optJSONObject("courier");
    if (courier == null || !courier.optBoolean("onShift", false)) {
      notifyOnce(9002, "Service terminé", "Vous êtes hors service. Merci pour votre journée !");
      stopEverything();
      return;
    }
    JSONArray deliveries = data.optJSONArray("deliveries");
    int active = 0;
    Set<String> offeredIds = new HashSet<>();
    if (deliveries != null) {
      for (int i = 0; i < deliveries.length(); i++) {
        JSONObject d = deliveries.getJSONObject(i);
        String delStatus = d.optString("status");
        if ("assigned".equals(delStatus) || "picked_up".equals(delStatus)) active++;
        if ("offered".equals(delStatus)) {
          String id = d.optString("id");
          offeredIds.add(id);
          // The id is recorded even when the app is visible, so an offer first seen in the
          // foreground does not ring after the app goes to the background.
          if (!alerted.contains(id)) {
            alerted.add(id);
            // Appli au premier plan : pas de sonnerie.
            if (!MainActivity.visible) alertOffer(d);
          }
        }
      }
    }
    // Oublie les offres qui ne sont plus proposées et retire leur notification.
    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // Iterates over a copy because entries are removed from alerted inside the loop.
    for (String id : new HashSet<>(alerted)) {
      if (!offeredIds.contains(id)) {
        alerted.remove(id);
        if (nm != null) nm.cancel(offerNotificationId(id));
      }
    }
    // Example: active=1 gives "1 livraison en cours", active=3 gives "3 livraisons en cours";
    // updateStatus skips the post when the text is unchanged.
    updateStatus(active == 0
      ? "En service · en attente de courses"
      : ("En service · " + active + " livraison" + (active > 1 ? "s" : "") + " en cours"));
  }

  private void alertOffer(JSONObject d) {
    NumberFormat nf = NumberFormat.getIntegerInstance(Locale.FRANCE);
    JSONObject pickup = d.optJSONObject("pickup");
    JSONObject dropoff = d.optJSONObject("dropoff");
    // The commune is preferred; an empty commune falls back to the city, then to the default name.
    String area = dropoff != null
      ? (dropoff.optString("commune", "").isEmpty() ? dropoff.optString("city", "Abidjan") : dropoff.optString("commune"))
      : "Abidjan";
    String shop = pickup != null ? pickup.optString("name", "Point de retrait") : "Point de retrait";
    long fee = d.optLong("feeXof", 0);
    long collect = d.optLong("collectXof", 0);
    int secondsLeft = d.optInt("secondsLeft", 45);

    // French integer formatting groups thousands, so 1500 is shown as 1 500.
    String title = "Nouvelle course 🛵 +" + nf.format(fee) + " F";
    StringBuilder text = new StringBuilder()
      .append(shop).append(" → ").append(area)
      .append(collect > 0 ? (" · " + nf.format(collect) + " F à encaisser") : "")
      .append(" · ").append(secondsLeft).append(" s pour accepter");

    Notification n = new NotificationCompat.Builder(this, CHANNEL_OFFERS)
      .setSmallIcon(R.drawable.ic_stat_courier)
      .setContentTitle(title)
      .setContentText(text.toString())
      .setStyle(new NotificationCompat.BigTextStyle().bigText(text.toString()))
      .setPriority(NotificationCompat.PRIORITY_MAX)
      .setCategory(NotificationCompat.CATEGORY_ALARM)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setColor(0xFFE85D04)
      .setAutoCancel(true)
      .setTimeoutAfter(Math.max(5, secondsLeft) * 1000L) // auto-effacement à échéance
      .setContentIntent(openAppIntent())
      .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
      .setVibrate(new long[]{0, 600, 300, 600, 300, 600})
      .build();
    // Set on the built Notification so the sound repeats until the user opens it or the timeout
    // removes it.
    n.flags |= Notification.FLAG_INSISTENT; // la sonnerie répète jusqu'à action
    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm != null) nm.notify(offerNotificationId(d.optString("id")), n);
  }

  /**
   * The mask keeps the hash non-negative and below 524,288, so ids fall in 1000–525,287, and the
   * same offer id always maps to the same notification.
   */
  private static int offerNotificationId(String offerId) {
    return 1000 + (offerId.hashCode() & 0x7FFFF);
  }

  // ---------- Notifications ----------

  private void createChannels() {
    // Channels exist from Android O; before that, the builder's own sound, vibration and priority
    // settings apply instead.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return;

    NotificationChannel status = new NotificationChannel(
      CHANNEL_STATUS, "Service livreur", NotificationManager.IMPORTANCE_LOW
    );
    status.setDescription("Affichée pendant votre service : la position est partagée avec MCPRO.");
    status.setShowBadge(false);
    nm.createNotificationChannel(status);

    NotificationChannel offers = new NotificationChannel(
      CHANNEL_OFFERS, "Nouvelles courses", NotificationManager.IMPORTANCE_HIGH
    );
    offers.setDescription("Sonnerie à chaque course proposée.");
    offers.enableVibration(true);
    offers.setVibrationPattern(new long[]{0, 600, 300, 600, 300, 600});
    offers.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    // The sound is set on the channel because from Android O the channel's sound, not the
    // builder's, is used.
    offers.setSound(
      RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
      new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()
    );
    nm.createNotificationChannel(offers);
  }

  private PendingIntent openAppIntent() {
    Intent it = new Intent(this, MainActivity.class);
    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent;
    // FLAG_IMMUTABLE is required from Android 12.
    int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    return PendingIntent.getActivity(this, 0, it, flags);
  }

  private Notification statusNotification(String text) {
    return new NotificationCompat.Builder(this, CHANNEL_STATUS)
      .setSmallIcon(R.drawable.ic_stat_courier)
      .setContentTitle("MCPRO Livreur")
      .setContentText(text)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setColor(0xFFE85D04)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
      .setContentIntent(openAppIntent())
      .build();
  }

  private void updateStatus(String text) {
    // Also blocks a late poll from reposting the status notification after stopEverything removed
    // it.
    if (text.equals(lastStatus) || !running) return;
    lastStatus = text;
    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm != null) nm.notify(ID_STATUS, statusNotification(text));
  }

  private void notifyOnce(int id, String title, String body) {
    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return;
    nm.notify(id, new NotificationCompat.Builder(this, CHANNEL_OFFERS)
      .setSmallIcon(R.drawable.ic_stat_courier)
      .setContentTitle(title)
      .setContentText(body)
      .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
      .setAutoCancel(true)
      .setSilent(true)
      .setContentIntent(openAppIntent())
      .build());
  }

  // ---------- Réseau (session WebView) ----------

  /** Récupère les cookies de la session WebView (lus sur le thread UI). */
  private String cookies() {
    // Defaults to "", so a timeout or a failed read returns an empty jar and request treats it as
    // no session.
    final AtomicReference<String> ref = new AtomicReference<>("");
    final CountDownLatch latch = new CountDownLatch(1);
    // CookieManager is read on the main thread; callers must not run on the main thread, or the
    // wait below lasts the full 3 s and the jar stays empty.
    new Handler(Looper.getMainLooper()).post(() -> {
      try {
        String c = CookieManager.getInstance().getCookie(BASE);
        ref.set(c != null ? c : "");
      } catch (Exception e) {
        // ignore
      }
      latch.countDown();
    });
    try {
      latch.await(3, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      // ignore
    }
    return ref.get();
  }

  private static String cookieValue(String jar, String name) {
    for (String part : jar.split(";")) {
      String p = part.trim();
      // Matching on name plus "=" prevents a longer cookie name such as mcpro_session_x from
      // matching; "a=1; mcpro_session=xyz" yields "xyz".
      if (p.startsWith(name + "=")) return p.substring(name.length() + 1);
    }
    return "";
  }

  private Response request(String method, String path, String jsonBody) throws Exception {
    String jar = cookies();
    if (cookieValue(jar, "mcpro_session").isEmpty()) {
      return new Response(401, ""); // pas de session → comme un 401 serveur
    }
    HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
    c.setRequestMethod(method);
    c.setConnectTimeout(15000);
    c.setReadTimeout(15000);
    c.setRequestProperty("Cookie", jar);
    c.setRequestProperty("X-MCPRO-Client", "1");
    String csrf = cookieValue(jar, "mcpro_csrf");
    if (!csrf.isEmpty()) {
      // The cookie value is URL-decoded before use as a header, e.g. "ab%2Fc" becomes "ab/c".
      c.setRequestProperty("X-MCPRO-CSRF", URLDecoder.decode(csrf, "UTF-8"));
    }
    c.setRequestProperty("Accept", "application/json");
    c.setRequestProperty("User-Agent", "MCPRO-Livreur/" + BuildConfig.VERSION_NAME
      + " (Android " + Build.VERSION.RELEASE + ")");
    try {
      if (jsonBody != null) {
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream os = c.getOutputStream()) {
          os.write(jsonBody.getBytes(StandardCharsets.UTF_8));
        }
      }
      int code = c.getResponseCode();
      // Error bodies come from getErrorStream, which can be null; the body then stays "".
      InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream();
      String body = "";
      if (is != null) {
        try (InputStream in = is) {
          ByteArrayOutputStream bos = new ByteArrayOutputStream();
          byte[] buf = new byte[8192];
          int n;
          while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
          body = bos.toString("UTF-8");
        }
      }
      return new Response(code, body);
    } finally {
      // Also on a timeout or a dropped connection, so no stream or connection is left open.
      c.disconnect();
    }
  }

  /**
   * Plain pair of HTTP status and body text; poll parses the body only when the code is 200.
   */
  private static final class Response {
    final int code;
    final String body;
    Response(int code, String body) {
      this.code = code;
      this.body = body;
    }
  }
}
