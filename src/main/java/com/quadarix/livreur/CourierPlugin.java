package com.quadarix.livreur;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Pont JavaScript ↔ Android pour le service livreur :
 *  - start()  : demande les permissions (localisation puis notifications) et lance
 *               CourierService en foreground.
 *  - stop()   : arrête le service.
 *  - status() : état du service, exemption batterie et version.
 *  - requestBatteryExemption() : ouvre la demande "ne pas optimiser la batterie".
 *
 * Les notifications ne sont pas bloquantes : si l'utilisateur les refuse, le service
 * démarre quand même et la réponse l'indique.
 */
@CapacitorPlugin(
  name = "Courier",
  permissions = {
    @Permission(alias = "location", strings = {
      Manifest.permission.ACCESS_FINE_LOCATION,
      Manifest.permission.ACCESS_COARSE_LOCATION
    }),
    @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS })
  }
)
public class CourierPlugin extends Plugin {

  // Runtime notification permission exists only from API 33; below that this is always false, so
  // notifications never block start().
  private boolean needsNotificationPermission() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && getPermissionState("notifications") != PermissionState.GRANTED;
  }

  @PluginMethod
  public void start(PluginCall call) {
    // Only aliases not yet granted are requested; when everything is granted the service starts
    // without a prompt.
    List<String> missing = new ArrayList<>();
    if (getPermissionState("location") != PermissionState.GRANTED) {
      missing.add("location");
    }
    if (needsNotificationPermission()) {
      missing.add("notifications");
    }
    if (!missing.isEmpty()) {
      requestPermissionForAliases(missing.toArray(new String[0]), call, "permissionsAnswered");
      return;
    }
    startService(call);
  }

  // Runs once the user has answered. Only a location refusal rejects; a notification refusal still
  // starts the service.
  @PermissionCallback
  private void permissionsAnswered(PluginCall call) {
    // La localisation est indispensable ; le refus de notifications, non.
    if (getPermissionState("location") != PermissionState.GRANTED) {
      call.reject(
        "Autorisez la localisation pour recevoir les courses proches de vous.",
        "LOCATION_DENIED"
      );
      return;
    }
    startService(call);
  }

  private void startService(PluginCall call) {
    Context ctx = getContext();
    ContextCompat.startForegroundService(ctx, new Intent(ctx, CourierService.class));
    JSObject res = new JSObject();
    res.put("running", true);
    // True below API 33 or when the permission is granted. The JS side learns about a refusal here
    // rather than through an error.
    res.put("notifications", !needsNotificationPermission());
    call.resolve(res);
  }

  @PluginMethod
  public void stop(PluginCall call) {
    Context ctx = getContext();
    Intent it = new Intent(ctx, CourierService.class);
    it.setAction(CourierService.ACTION_STOP);
    // The call always resolves with running false, whether or not a stop order was sent.
    if (CourierService.running) {
      // L'ordre d'arrêt n'est envoyé qu'à un service qui tourne.
      ctx.startService(it);
    }
    JSObject res = new JSObject();
    res.put("running", false);
    call.resolve(res);
  }

  @PluginMethod
  public void status(PluginCall call) {
    JSObject res = new JSObject();
    res.put("running", CourierService.running);
    res.put("batteryExempt", isBatteryExempt());
    res.put("version", BuildConfig.VERSION_NAME);
    call.resolve(res);
  }

  @PluginMethod
  public void requestBatteryExemption(PluginCall call) {
    JSObject res = new JSObject();
    // startActivity returns before the user answers, so the batteryExempt sent back below usually
    // still shows the old state. "asked" is absent when already exempt or below API 23.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !isBatteryExempt()) {
      try {
        Intent it = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        it.setData(Uri.parse("package:" + getContext().getPackageName()));
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(it);
        res.put("asked", true);
      } catch (Exception e) {
        // Demande impossible à ouvrir : on le signale simplement.
        res.put("asked", false);
      }
    }
    res.put("batteryExempt", isBatteryExempt());
    call.resolve(res);
  }

  private boolean isBatteryExempt() {
    // Before API 23 there is no battery optimisation, so the app counts as exempt. A null
    // PowerManager counts as not exempt.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
    PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
    return pm != null && pm.isIgnoringBatteryOptimizations(getContext().getPackageName());
  }
}
