// Stand-in for the Wear Data Layer's DataClient: keeps this phone's Data Items in memory, where the
// watch's side reads them; answers with the real Task, whose listeners run on the main looper.
package com.google.android.gms.wearable;

import android.net.Uri;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class DataClient {
  /** This phone's node id: the host in a Data Item's wear:// URI. */
  public static final String LOCAL_NODE = "phone";

  private final Map<String, PutDataRequest> items = new HashMap<>();
  private boolean unavailable;

  /** Stores the request's DataMap under its path, replacing what was there. */
  public Task<DataMap> putDataItem(PutDataRequest request) {
    if (unavailable) return Tasks.forException(notConnected());
    items.put(request.path, request);
    // Answers with the DataMap, whereas the real client's Task holds a DataItem.
    return Tasks.forResult(request.getDataMap());
  }

  /** Deletes the item at the URI's path; a URI without a host matches every node. */
  public Task<Integer> deleteDataItems(Uri uri) {
    if (unavailable) return Tasks.forException(notConnected());
    boolean thisNode = uri.getHost() == null || LOCAL_NODE.equals(uri.getHost());
    return Tasks.forResult(thisNode && items.remove(uri.getPath()) != null ? 1 : 0);
  }

  /** The watch's side: the item stored at the path, or null. */
  public PutDataRequest getItem(String path) {
    return items.get(path);
  }

  /** For a test's own call: Play services are not connected, so put and delete fail. */
  public void setUnavailable(boolean unavailable) {
    this.unavailable = unavailable;
  }

  private static ApiException notConnected() {
    return new ApiException(new Status(CommonStatusCodes.API_NOT_CONNECTED));
  }
}
