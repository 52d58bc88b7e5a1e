/*
 * Drives the Courier plugin through the WebView's "androidBridge" JavaScript interface, the way
 * page script calls it, and reads each reply from the last JavaScript the bridge evaluated in the
 * WebView. Each test first launches MainActivity with MainActivityTest.launch. It then posts a
 * message under a fresh callback id and runs the main looper until a reply carrying that id shows
 * up. Calls to start also need the runtime permission prompt answered through
 * onRequestPermissionsResult before they reply. Service effects are read from the shadow
 * application's queue of started services. The static CourierService.running flag is shared with
 * the plugin, so it is cleared after every test.
 */
package com.quadarix.livreur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Calls the Courier plugin as the web page does: a message on the bridge's JavaScript interface. */
@RunWith(RobolectricTestRunner.class)
public class CourierPluginTest {

  private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
  private static final String COARSE = Manifest.permission.ACCESS_COARSE_LOCATION;
  private static final String NOTIFY = Manifest.permission.POST_NOTIFICATIONS;

  private MainActivity activity;
  private Application app;
  /**
   * Counter behind the callback ids cb1, cb2, ..., so answer() can tell a reply from an earlier
   * one; JUnit builds a new instance per test, so ids restart at cb1.
   */
  private int callbacks;

  @Before
  public void launch() {
    activity = MainActivityTest.launch().get();
    app = RuntimeEnvironment.getApplication();
  }

  @After
  public void reset() {
    // running is static and outlives the test, so a test that sets it true would otherwise make
    // stop and status in later tests see a running service.
    CourierService.running = false;
  }

  /** Posts the call as the page's JavaScript does; returns its callback id. */
  private String post(String method) throws Exception {
    WebView webView = activity.getBridge().getWebView();
    // The object registered under "androidBridge" is cast to Capacitor's MessageHandler, so the
    // test can post without running any page script.
    MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    String id = "cb" + (++callbacks);
    // The message carries type, callbackId, pluginId, methodName and an empty options object; the
    // pluginId must be "Courier" for the bridge to route the call to the plugin.
    handler.postMessage(new JSONObject().put("type", "message").put("callbackId", id).put("pluginId", "Courier")
        .put("methodName", method).put("options", new JSONObject()).toString());
    return id;
  }

  private JSONObject call(String method) throws Exception {
    return answer(post(method));
  }

  /** Waits for the answer that the bridge hands back to the WebView. */
  private JSONObject answer(String id) throws Exception {
    WebView webView = activity.getBridge().getWebView();
    // Matches the literal key and value text, for example "callbackId":"cb2", so a reply still
    // left from cb1 is not taken for cb2.
    String callback = "\"callbackId\":\"" + id + "\"";
    // The reply may only be evaluated after queued main-thread work runs, so this polls through
    // MainActivityTest.await instead of reading once.
    MainActivityTest.await(() -> {
      String js = shadowOf(webView).getLastEvaluatedJavascript();
      return js != null && js.contains(callback);
    });
    String js = shadowOf(webView).getLastEvaluatedJavascript();
    // The evaluated script passes the result object as an argument, so it is cut from the first
    // '{' up to, but not including, the last ')'; text such as f({...}) leaves {...}.
    return new JSONObject(js.substring(js.indexOf('{'), js.lastIndexOf(')')));
  }

  /** Waits for the permission prompt, then answers it as the user would. */
  private JSONObject answerPrompt(String id, String... granted) throws Exception {
    // The request exists only once the plugin has asked, so reading it before this wait could give
    // null.
    MainActivityTest.await(() -> shadowOf(activity).getLastRequestedPermission() != null);
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    // Compared as sets, so the order in which the plugin lists fine location, coarse location and
    // notifications does not matter, only that all three are asked together.
    assertEquals(new HashSet<>(Arrays.asList(FINE, COARSE, NOTIFY)), new HashSet<>(Arrays.asList(request.requestedPermissions)));
    // Granting on the shadow application makes later permission checks pass, which is why a second
    // start in the same test replies without a prompt.
    shadowOf(app).grantPermissions(granted);
    int[] results = new int[request.requestedPermissions.length];
    // Results follow the request's own order; with only NOTIFY granted and the order FINE, COARSE,
    // NOTIFY, this gives DENIED, DENIED, GRANTED.
    for (int i = 0; i < results.length; i++) {
      boolean yes = Arrays.asList(granted).contains(request.requestedPermissions[i]);
      results[i] = yes ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
    }
    // Hands the result to the activity as the system would after the dialog closes, which lets the
    // pending start call finish.
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    return answer(id);
  }

  private JSONObject startAndAnswer(String... granted) throws Exception {
    return answerPrompt(post("start"), granted);
  }

  private Intent startedService() {
    // Each call removes one intent from the queue and gives null when none is left, so consecutive
    // calls check consecutive starts.
    return shadowOf(app).getNextStartedService();
  }

  @Test
  public void startAsksForLocationAndNotificationsThenStartsTheService() throws Exception {
    JSONObject res = startAndAnswer(FINE, COARSE, NOTIFY);
    assertTrue(res.getBoolean("success"));
    assertTrue(res.getJSONObject("data").getBoolean("running"));
    assertTrue(res.getJSONObject("data").getBoolean("notifications"));
    assertEquals(CourierService.class.getName(), startedService().getComponent().getClassName());

    // Everything granted now: the next start answers with no prompt to answer.
    assertTrue(call("start").getJSONObject("data").getBoolean("running"));
    // A second intent is queued even with every permission already held, so start reaches the
    // service again.
    assertEquals(CourierService.class.getName(), startedService().getComponent().getClassName());
  }

  @Test
  public void startRejectsWhenLocationIsRefused() throws Exception {
    JSONObject res = startAndAnswer(NOTIFY);
    assertFalse(res.getBoolean("success"));
    assertEquals("LOCATION_DENIED", res.getJSONObject("error").getString("code"));
    // Refusing location rejects the call with code LOCATION_DENIED and queues no service intent at
    // all.
    assertNull(startedService());
  }

  @Test
  public void startStillStartsWhenOnlyNotificationsAreRefused() throws Exception {
    // Only location is required: running is true while notifications reports false.
    JSONObject res = startAndAnswer(FINE, COARSE);
    assertTrue(res.getJSONObject("data").getBoolean("running"));
    assertFalse(res.getJSONObject("data").getBoolean("notifications"));
    assertEquals(CourierService.class.getName(), startedService().getComponent().getClassName());
  }

  @Test
  public void stopSendsTheStopActionOnlyToARunningService() throws Exception {
    // With running false, stop starts nothing. With it true, stop sends an ACTION_STOP intent, and
    // in both cases the reply reports running false.
    assertFalse(call("stop").getJSONObject("data").getBoolean("running"));
    assertNull(startedService());

    CourierService.running = true;
    assertFalse(call("stop").getJSONObject("data").getBoolean("running"));
    assertEquals(CourierService.ACTION_STOP, startedService().getAction());
  }

  @Test
  public void statusFollowsTheServiceAndBatteryOptimisation() throws Exception {
    JSONObject data = call("status").getJSONObject("data");
    assertFalse(data.getBoolean("running"));
    assertFalse(data.getBoolean("batteryExempt"));
    // The same version appears in the user agent that CourierServiceTest expects on location
    // sends.
    assertEquals("1.1.1", data.getString("version"));

    CourierService.running = true;
    exempt();
    data = call("status").getJSONObject("data");
    assertTrue(data.getBoolean("running"));
    assertTrue(data.getBoolean("batteryExempt"));
  }

  @Test
  public void batteryExemptionIsAskedOnlyWhenNotExempt() throws Exception {
    JSONObject data = call("requestBatteryExemption").getJSONObject("data");
    assertTrue(data.getBoolean("asked"));
    Intent asked = shadowOf(app).getNextStartedActivity();
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.getAction());
    // The request names the app's own package as a package: URI.
    assertEquals("package:com.quadarix.livreur", asked.getDataString());

    exempt();
    data = call("requestBatteryExemption").getJSONObject("data");
    // Once exempt, the reply has no "asked" key and starts no activity, which the null from the
    // started-activity queue confirms.
    assertFalse(data.has("asked"));
    assertTrue(data.getBoolean("batteryExempt"));
    assertNull(shadowOf(app).getNextStartedActivity());
  }

  private void exempt() {
    PowerManager pm = app.getSystemService(PowerManager.class);
    // The shadow PowerManager answers isIgnoringBatteryOptimizations with true for this package
    // from here on.
    shadowOf(pm).setIgnoringBatteryOptimizations("com.quadarix.livreur", true);
  }
}
