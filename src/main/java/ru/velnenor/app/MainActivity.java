/*
 * Hosts the Capacitor web app and registers the watch bridge and rest notification plugins before
 * the bridge initializes.
 */
package ru.velnenor.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // регистрируем плагины ДО super.onCreate()
    registerPlugin(WatchBridgePlugin.class);
    registerPlugin(RestNotePlugin.class);
    super.onCreate(savedInstanceState);
  }
}
