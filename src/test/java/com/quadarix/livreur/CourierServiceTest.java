package com.quadarix.livreur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.webkit.CookieManager;

import deliveryapi.DeliveryApiStub;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/** CourierService started by its start command, against the delivery API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CourierServiceTest {

  private static final String API = "https://api.courier.example";
  private static final String GPS = LocationManager.GPS_PROVIDER;
  private static final String NETWORK = LocationManager.NETWORK_PROVIDER;

  private Application app;
  private LocationManager locations;
  private NotificationManager notifications;
  private DeliveryApiStub api;
  private DeliveryApiStub.Courier courier;
  private ServiceController<CourierService> controller;

  @Before
  public void setUp() throws Exception {
    MainActivity.visible = false; // an activity launched by an earlier test is not in front here
    app = RuntimeEnvironment.getApplication();
    // Location is granted up front because no permission prompt runs in these tests, and the
    // service registers location listeners on start.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    locations = app.getSystemService(LocationManager.class);
    // With only GPS enabled, the listener checks expect exactly one GPS listener and none on the
    // network provider.
    shadowOf(locations).setProviderEnabled(GPS, true);
    shadowOf(locations).setProviderEnabled(NETWORK, false);
    notifications = app.getSystemService(NotificationManager.class);
    api = new DeliveryApiStub("target/api.p12", "changeit");
    // The server stores the csrf as "t+1" while the cookie holds "t%2B1", its percent-encoded
    // form, and posts are refused with 403 unless the X-MCPRO-CSRF header equals "t+1" exactly.
    courier = api.addCourier("s1", "t+1");
    login("s1", "t%2B1");
  }

  @After
  public void tearDown() {
    // controller is null when a test has already destroyed the service itself, as the offer test
    // does.
    if (controller != null) controller.destroy();
    api.stop();
  }

  /** What the page's login leaves in the WebView's cookie store (kept across app starts). */
  private void login(String session, String csrf) {
    // The Expires attribute makes both cookies persistent rather than session cookies.
    String kept = "; Expires=Fri, 01 Jan 2100 00:00:00 GMT";
    CookieManager.getInstance().setCookie(API, "mcpro_session=" + session + kept);
    CookieManager.getInstance().setCookie(API, "mcpro_csrf=" + csrf + kept);
  }

  private void start() {
    // Flags 0 and start id 1; later commands in the same test pass start id 2.
    controller = Robolectric.buildService(CourierService.class).create().startCommand(0, 1);
    settle();
  }

  /** Runs the main looper (the service reads cookies there) until the worker has done its work. */
  private void settle() {
    // Reads the service's private field "handler" by name, so renaming that field breaks every
    // test here. A posted Runnable runs after the messages already due on that handler, so done
    // means that work has finished.
    Handler worker = ReflectionHelpers.getField(controller.get(), "handler");
    AtomicBoolean done = new AtomicBoolean();
    // post returns false once the worker's looper has quit, for example after the service stopped
    // itself; nothing is awaited then.
    if (worker.post(() -> done.set(true))) MainActivityTest.await(done::get);
  }

  private void advance(int seconds) {
    // Moving the shadow clock makes delayed messages due; 10 s matches one poll tick, since each
    // advance(10) adds one poll in the first test.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
    settle();
  }

  private static String text(Notification n) {
    return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
  }

  private static String title(Notification n) {
    return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
  }

  private String status() {
    // The notification with id 1 carries the status line in every test that reads it.
    return text(shadowOf(notifications).getNotification(1));
  }

  private Notification offer(String title) {
    // Offers are matched by title prefix; null means no such notification is posted, for example
    // after it was cancelled.
    for (Notification n : shadowOf(notifications).getAllNotifications()) {
      if (title(n).startsWith(title)) return n;
    }
    return null;
  }

  private void fix(String provider, double lat, double lng, float accuracy, long time) {
    Location l = new Location(provider);
    l.setLatitude(lat);
    l.setLongitude(lng);
    l.setAccuracy(accuracy);
    l.setTime(time);
    // Elapsed realtime is stamped from the shadow clock at the moment of the fix, so the fix is as
    // fresh as the clock says.
    l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    // Delivers the fix to the listeners registered for that provider; settle then waits for the
    // worker to handle it.
    shadowOf(locations).simulateLocation(l);
    settle();
  }

  @Test
  public void startGoesForegroundHoldsAWakeLockAndRunsOnePollLoop() {
    start();
    Notification fg = shadowOf(controller.get()).getLastForegroundNotification();
    assertEquals("En service · position partagée", text(fg));
    assertEquals(R.drawable.ic_stat_courier, fg.getSmallIcon().getResId());
    PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
    assertTrue(lock.isHeld());
    assertEquals("mcpro:courier", shadowOf(lock).getTag());
    assertEquals(1, shadowOf(locations).getLocationUpdateListeners(GPS).size());
    assertTrue(shadowOf(locations).getLocationUpdateListeners(NETWORK).isEmpty());
    // The first poll happens during start, before the clock moves.
    assertEquals(1, courier.polls);

    // A second start command must not add a loop or a listener: after 10 s polls is 2, not 3, and
    // GPS still has one listener.
    controller.startCommand(0, 2);
    settle();
    advance(10);
    assertEquals(2, courier.polls);
    assertEquals(1, shadowOf(locations).getLocationUpdateListeners(GPS).size());
  }

  @Test
  public void locationIsSharedAtMostEvery15sAndResentWhenIdle() throws Exception {
    shadowOf(locations).setProviderEnabled(NETWORK, true);
    ShadowSystemClock.advanceBy(Duration.ofMinutes(1)); // a phone's clock is far past "never sent" (0)
    start();
    long t0 = System.currentTimeMillis();
    // The first fix is sent at once. Accuracy 8.4 is read with getInt, which truncates, so 8
    // passes whether 8 or 8.4 was sent.
    fix(GPS, 5.36, -4.01, 8.4f, t0);
    assertEquals(1, courier.locations.size());
    JSONObject sent = courier.locations.get(0);
    assertEquals(5.36, sent.getDouble("lat"), 1e-9);
    assertEquals(-4.01, sent.getDouble("lng"), 1e-9);
    assertEquals(8, sent.getInt("accuracy"));
    assertEquals("MCPRO-Livreur/1.1.1 (Android 15)", sent.getString("userAgent"));

    advance(5);
    fix(GPS, 5.37, -4.02, 6f, t0 + 5_000); // moving, 5 s after the last send: kept, not sent
    fix(NETWORK, 5.40, -4.10, 40f, t0 + 25_000); // less than 30 s after the GPS fix: dropped
    assertEquals(1, courier.locations.size());

    // The clock is now 15 s and then 25 s after the first send, and nothing is resent. At 35 s,
    // the first tick past 30 s, the last kept GPS fix (5.37) goes out rather than the dropped
    // network fix (5.40).
    advance(10);
    advance(10);
    assertEquals(1, courier.locations.size());
    advance(10); // 30 s without a send: the poll loop sends the last GPS fix again
    assertEquals(2, courier.locations.size());
    assertEquals(5.37, courier.locations.get(1).getDouble("lat"), 1e-9);
  }

  @Test
  public void statusCountsAssignedAndPickedUpDeliveries() throws Exception {
    start();
    assertEquals("En service · en attente de courses", status());
    // Offered deliveries are not counted: d1 (assigned) and d2 (picked_up) make 2, while d3 stays
    // offered.
    api.offer(courier, "d1", "Chez Awa", "Cocody", "Abidjan", 1500, 0, 45);
    api.offer(courier, "d2", "Maquis", "Yopougon", "Abidjan", 1000, 0, 45);
    api.offer(courier, "d3", "Pharmacie", "Plateau", "Abidjan", 800, 0, 45);
    api.setStatus(courier, "d1", "assigned");
    api.setStatus(courier, "d2", "picked_up");
    advance(10);
    assertEquals("En service · 2 livraisons en cours", status());
    // A delivered job leaves the count, and the text switches to the singular form for 1.
    api.setStatus(courier, "d2", "delivered");
    advance(10);
    assertEquals("En service · 1 livraison en cours", status());
  }

  @Test
  public void newOfferRingsOnceOnlyInBackgroundAndIsCancelledWhenGone() throws Exception {
    // The offer exists before start, so the very first poll rings it; 12000 is the amount to
    // collect.
    api.offer(courier, "d1", "Chez Awa", "", "Bouaké", 1500, 12000, 45);
    start();
    Notification rung = offer("Nouvelle course");
    assertEquals("Nouvelle course 🛵 +1\u202F500 F", title(rung));
    assertEquals("Chez Awa → Bouaké · 12\u202F000 F à encaisser · 45 s pour accepter", text(rung));
    advance(10);
    // The same Notification object after another poll shows the offer was not posted again.
    assertSame(rung, offer("Nouvelle course"));

    // Launching sets MainActivity.visible, so d2 arrives while the app is in front. After the
    // pause, d2 still does not ring, because it was already seen while in front.
    ActivityController<MainActivity> activity = MainActivityTest.launch();
    api.offer(courier, "d2", "Maquis", "Yopougon", "Abidjan", 2000, 0, 30);
    advance(10);
    activity.pause();
    advance(10);
    assertNull(offer("Nouvelle course 🛵 +2"));

    // Once dispatch withdraws d1, the next poll cancels its notification.
    api.withdraw(courier, "d1");
    advance(10);
    assertNull(offer("Nouvelle course 🛵 +1"));

    // Offers that are new while the app is in the background ring again. Destroying the service
    // then removes every offer notification.
    api.offer(courier, "d3", "Pharmacie", "Plateau", "Abidjan", 800, 0, 30);
    advance(10);
    assertNotNull(offer("Nouvelle course 🛵 +800"));
    controller.destroy();
    controller = null;
    assertNull(offer("Nouvelle course"));
  }

  @Test
  public void expiredOrMissingSessionStopsWithNotice() {
    // An unknown session makes the server answer 401, which leads to notice 9001.
    login("unknown", "x");
    start();
    assertStopped(9001, "Session expirée");

    // Clearing every cookie leaves the service no session at all and gives the same notice.
    CookieManager.getInstance().removeAllCookies(null);
    start();
    assertStopped(9001, "Session expirée");
  }

  @Test
  public void offShiftStopsWithServiceEnded() {
    // onShift false reaches the service through the courier object in the /me reply.
    courier.onShift = false;
    start();
    assertStopped(9002, "Service terminé");
  }

  private void assertStopped(int id, String title) {
    Notification notice = shadowOf(notifications).getNotification(id);
    assertEquals(title, title(notice));
    // Stopped by itself, with running cleared, not stopped from outside.
    assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    assertFalse(CourierService.running);
    // Destroying the service and cancelling its notices lets a second start in the same test begin
    // clean, as the expired-session test needs.
    controller.destroy();
    notifications.cancelAll();
  }

  @Test
  public void stopActionAndGpsOff() {
    start();
    // Disabling the provider is reported to the service's listener, and settle lets the status
    // line update.
    shadowOf(locations).setProviderEnabled(GPS, false);
    settle();
    assertEquals("⚠ GPS désactivé : réactivez la localisation", status());

    // The stop action removes the foreground notification, stops the service and clears running
    // within that one start command.
    controller.withIntent(new Intent(CourierService.ACTION_STOP)).startCommand(0, 2);
    assertTrue(shadowOf(controller.get()).isForegroundStopped());
    assertTrue(shadowOf(controller.get()).getNotificationShouldRemoved());
    assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    assertFalse(CourierService.running);
  }
}
