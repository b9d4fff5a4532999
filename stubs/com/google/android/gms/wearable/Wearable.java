// Stand-in for the Wear Data Layer's entry point (Google Play services talking to a paired watch):
// one in-process Data Layer per application, shared by the phone's side and the watch's side.
package com.google.android.gms.wearable;

import android.content.Context;

import java.util.Map;
import java.util.WeakHashMap;

public final class Wearable {
  private static final Map<Context, DataClient> dataClients = new WeakHashMap<>();
  private static final Map<Context, MessageClient> messageClients = new WeakHashMap<>();

  private Wearable() {}

  public static synchronized DataClient getDataClient(Context context) {
    return dataClients.computeIfAbsent(context.getApplicationContext(), c -> new DataClient());
  }

  public static synchronized MessageClient getMessageClient(Context context) {
    return messageClients.computeIfAbsent(context.getApplicationContext(), c -> new MessageClient());
  }
}
