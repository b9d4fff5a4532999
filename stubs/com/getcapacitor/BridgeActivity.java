// Stand-in for Capacitor's BridgeActivity, the host that loads this app's plugins: a plain Activity
// that creates the registered plugins in onCreate, hands them its lifecycle, and is the web page's
// side for calls into them (no WebView, config or JavaScript).
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BridgeActivity extends Activity {
  private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
  private final Map<String, Plugin> plugins = new LinkedHashMap<>();

  public void registerPlugin(Class<? extends Plugin> pluginClass) {
    pluginClasses.add(pluginClass);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    for (Class<? extends Plugin> pluginClass : pluginClasses) {
      Plugin plugin;
      try {
        plugin = pluginClass.getDeclaredConstructor().newInstance();
      } catch (ReflectiveOperationException e) {
        throw new RuntimeException(e);
      }
      plugin.context = this;
      plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
      plugin.load();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    for (Plugin plugin : plugins.values()) plugin.handleOnResume();
  }

  @Override
  protected void onPause() {
    super.onPause();
    for (Plugin plugin : plugins.values()) plugin.handleOnPause();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    for (Plugin plugin : plugins.values()) plugin.handleOnDestroy();
  }

  public Plugin getPlugin(String name) {
    return plugins.get(name);
  }

  /** The web page's Capacitor.Plugins[pluginName][methodName](options). */
  public PluginCall callPlugin(String pluginName, String methodName, JSObject options) throws Exception {
    // The plugin method runs at once on the calling thread, so the call has its result on return;
    // Capacitor runs plugin methods on its own background thread.
    PluginCall call = new PluginCall(options);
    Plugin plugin = plugins.get(pluginName);
    Method method = null;
    for (Method m : plugin == null ? new Method[0] : plugin.getClass().getMethods()) {
      if (m.getName().equals(methodName) && m.isAnnotationPresent(PluginMethod.class)) method = m;
    }
    if (method == null) call.reject(pluginName + "." + methodName + "() is not implemented", null);
    else method.invoke(plugin, call);
    return call;
  }
}
