// Stand-in for Capacitor's PluginCall: one call from the web page, its JSON options and how it ended.
package com.getcapacitor;

public class PluginCall {
  private final JSObject data;
  private String result;

  public PluginCall(JSObject data) {
    this.data = data;
  }

  public JSObject getData() {
    return data;
  }

  public String getString(String name, String defaultValue) {
    return data.optString(name, defaultValue);
  }

  public int getInt(String name, int defaultValue) {
    return data.optInt(name, defaultValue);
  }

  public long getLong(String name, long defaultValue) {
    return data.optLong(name, defaultValue);
  }

  public boolean getBoolean(String name, boolean defaultValue) {
    return data.optBoolean(name, defaultValue);
  }

  public void resolve() {
    resolve(new JSObject());
  }

  public void resolve(JSObject value) {
    result = "resolve " + value;
  }

  public void reject(String message, Exception e) {
    // The exception is ignored here, while Capacitor logs it with the message.
    result = "reject " + message;
  }

  /** What the web page got back: "resolve {json}" or "reject message"; null while pending. */
  public String getResult() {
    return result;
  }
}
