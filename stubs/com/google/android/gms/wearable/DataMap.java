// Stand-in for the Wear Data Layer's DataMap: named values of a Data Item.
package com.google.android.gms.wearable;

import java.util.Map;
import java.util.TreeMap;

public class DataMap {
  private final Map<String, Object> values = new TreeMap<>();

  public void putBoolean(String key, boolean value) {
    values.put(key, value);
  }

  public void putString(String key, String value) {
    values.put(key, value);
  }

  public void putInt(String key, int value) {
    values.put(key, value);
  }

  public void putLong(String key, long value) {
    values.put(key, value);
  }

  @Override
  public String toString() {
    return values.toString();
  }
}
