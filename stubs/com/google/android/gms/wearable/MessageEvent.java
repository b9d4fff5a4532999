// Stand-in for the Wear Data Layer's MessageEvent: a Message from the watch, its path and bytes.
package com.google.android.gms.wearable;

/**
 * Has no source node or request id.
 */
public class MessageEvent {
  private final String path;
  private final byte[] data;

  MessageEvent(String path, byte[] data) {
    this.path = path;
    this.data = data;
  }

  public String getPath() {
    return path;
  }

  public byte[] getData() {
    return data;
  }
}
