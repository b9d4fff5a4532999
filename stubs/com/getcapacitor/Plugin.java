// Stand-in for Capacitor's Plugin base class: the lifecycle hooks that BridgeActivity calls, the
// context, and events to the web page's listeners.
package com.getcapacitor;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class Plugin {
  private final Map<String, List<Consumer<JSObject>>> listeners = new HashMap<>();
  Context context;

  public void load() {}

  protected void handleOnResume() {}

  protected void handleOnPause() {}

  protected void handleOnDestroy() {}

  public Context getContext() {
    return context;
  }

  /** The web page's addListener(eventName, callback). */
  public void addListener(String eventName, Consumer<JSObject> listener) {
    // Takes a Java callback here, whereas Capacitor's addListener is a plugin method the page
    // calls with a PluginCall.
    listeners.computeIfAbsent(eventName, k -> new ArrayList<>()).add(listener);
  }

  /** Sends the event to the web page's listeners; with none, it is dropped. */
  protected void notifyListeners(String eventName, JSObject data) {
    for (Consumer<JSObject> listener : listeners.getOrDefault(eventName, List.of())) {
      listener.accept(data);
    }
  }
}
