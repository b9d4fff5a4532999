// Stand-in for the Wear Data Layer's PutDataRequest: the Data Item that DataClient stores.
package com.google.android.gms.wearable;

public class PutDataRequest {
  final String path;
  private final DataMap dataMap;
  private boolean urgent;

  PutDataRequest(String path, DataMap dataMap) {
    this.path = path;
    this.dataMap = dataMap;
  }

  /** Urgent items reach the watch at once instead of in the system's next batch. */
  public PutDataRequest setUrgent() {
    urgent = true;
    return this;
  }

  public boolean isUrgent() {
    return urgent;
  }

  /**
   * Not in the real class, which holds bytes.
   */
  public DataMap getDataMap() {
    return dataMap;
  }
}
