package com.quadarix.livreur;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  /** true quand l'appli est au premier plan (le service ne sonne alors pas). */
  public static volatile boolean visible = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Capacitor builds its bridge in super.onCreate, so plugins must be registered before that
    // call.
    registerPlugin(CourierPlugin.class);
    super.onCreate(savedInstanceState);
    getWindow().setStatusBarColor(Color.parseColor("#2B1A18"));
    getWindow().setNavigationBarColor(Color.WHITE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Boutons sombres sur la barre de nav blanche.
      getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Read by the service's worker thread, hence volatile. It is true only between onResume and
    // onPause.
    visible = true;
  }

  @Override
  public void onPause() {
    visible = false;
    super.onPause();
  }
}
