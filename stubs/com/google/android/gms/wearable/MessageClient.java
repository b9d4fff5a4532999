// Stand-in for the Wear Data Layer's MessageClient: keeps the phone's listeners and hands each of
// them the Messages that the watch's side sends.
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageClient {
  public interface OnMessageReceivedListener {
    void onMessageReceived(MessageEvent event);
  }

  private final List<OnMessageReceivedListener> listeners = new CopyOnWriteArrayList<>();

  public Task<Void> addListener(OnMessageReceivedListener listener) {
    listeners.add(listener);
    return Tasks.forResult(null);
  }

  public Task<Boolean> removeListener(OnMessageReceivedListener listener) {
    return Tasks.forResult(listeners.remove(listener));
  }

  /** The watch's side: sends a Message, which each listener receives. */
  public void sendFromWatch(String path, byte[] data) {
    MessageEvent event = new MessageEvent(path, data);
    // Listeners run at once on the sender's thread, whereas the real client calls them on the main
    // thread.
    for (OnMessageReceivedListener listener : listeners) listener.onMessageReceived(event);
  }
}
