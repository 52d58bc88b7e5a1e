/*
 * Launches MainActivity under Robolectric and checks what launching sets up: the Courier plugin on
 * the bridge, the bar colours, and the static visible flag following resume and pause. launch and
 * await are package-level helpers shared with the other two test classes.
 */
package com.quadarix.livreur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.Window;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /** Launches MainActivity as Android does; Robolectric's WebView is given a provider package. */
  static ActivityController<MainActivity> launch() {
    // Robolectric has no current WebView package unless one is set, so a package with a version
    // name is put in place before the activity builds its bridge.
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0.0.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    // setup runs the whole launch through resume, so visible is already true when this returns.
    return Robolectric.buildActivity(MainActivity.class).setup();
  }

  /** Runs the main looper until the condition holds; work from other threads comes back there. */
  static void await(BooleanSupplier condition) {
    // At most 1000 rounds with a 5 ms sleep each, about 5 s, after which the final assertTrue
    // fails the test.
    for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
      // Idling runs everything queued on the main looper, including results that worker or server
      // threads posted back to it.
      shadowOf(Looper.getMainLooper()).idle();
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    assertTrue(condition.getAsBoolean());
  }

  @Test
  public void launchRegistersCourierAndColoursTheBars() {
    MainActivity activity = launch().get();
    assertNotNull(activity.getBridge().getPlugin("Courier"));
    Window window = activity.getWindow();
    assertEquals(0xFF2B1A18, window.getStatusBarColor());
    assertEquals(0xFFFFFFFF, window.getNavigationBarColor());
    // The light navigation-bar flag goes with the white navigation bar set above.
    assertTrue((window.getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR) != 0);
  }

  @Test
  public void visibleOnlyBetweenResumeAndPause() {
    ActivityController<MainActivity> controller = launch();
    assertTrue(MainActivity.visible);
    controller.pause();
    assertFalse(MainActivity.visible);
    controller.resume();
    assertTrue(MainActivity.visible);
  }
}
