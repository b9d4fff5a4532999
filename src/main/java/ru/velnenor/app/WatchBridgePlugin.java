package ru.velnenor.app;

import android.net.Uri;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

/**
 * Связка приложения с часами через Wear Data Layer.
 *
 * Канал «телефон → часы»: Data Item по пути /velnenor/state.
 *
 * Канал «часы → телефон»: текстовые команды Message по пути
 * /velnenor/action; пробрасываются в JS событием watchAction.
 */
@CapacitorPlugin(name = "WatchBridge")
public class WatchBridgePlugin extends Plugin implements MessageClient.OnMessageReceivedListener {
  /**
   * These paths must match those used on the watch side.
   */
  private static final String PATH_STATE = "/velnenor/state";
  private static final String PATH_ACTION = "/velnenor/action";

  @Override
  public void load() {
    // ловим команды, прилетевшие с часов
    Wearable.getMessageClient(getContext()).addListener(this);
  }

  @Override
  protected void handleOnDestroy() {
    // Without removal, the Wearable client would keep this plugin as a listener after destroy.
    Wearable.getMessageClient(getContext()).removeListener(this);
  }

  /** Опубликовать состояние для подключённых часов. */
  @PluginMethod
  public void setState(PluginCall call) {
    PutDataMapRequest request = PutDataMapRequest.create(PATH_STATE);
    request.getDataMap().putBoolean("active", call.getBoolean("active", false));
    request.getDataMap().putString("exercise", call.getString("exercise", ""));
    request.getDataMap().putInt("setIndex", call.getInt("setIndex", 0));
    request.getDataMap().putInt("setTotal", call.getInt("setTotal", 0));
    request.getDataMap().putString("line", call.getString("line", ""));
    request.getDataMap().putLong("restEndsAt", call.getLong("restEndsAt", 0L));
    // таймштамп, чтобы одинаковое состояние всё равно создало новый DataItem
    request.getDataMap().putLong("updatedAt", System.currentTimeMillis());

    // Urgent items are sent at once instead of being batched by the system.
    PutDataRequest dataRequest = request.asPutDataRequest().setUrgent();
    Wearable.getDataClient(getContext())
      .putDataItem(dataRequest)
      .addOnSuccessListener(item -> call.resolve())
      .addOnFailureListener(e -> call.reject("Не удалось отправить состояние на часы", e));
  }

  /** Удалить опубликованное состояние. */
  @PluginMethod
  public void clear(PluginCall call) {
    // The URI has no host, so it matches the state item from every node.
    Uri uri = new Uri.Builder().scheme("wear").path(PATH_STATE).build();
    Wearable.getDataClient(getContext())
      .deleteDataItems(uri)
      .addOnSuccessListener(result -> call.resolve())
      .addOnFailureListener(e -> call.resolve()); // ошибку удаления игнорируем
  }

  /** Команда прилетела с часов → событие watchAction в JS. */
  @Override
  public void onMessageReceived(MessageEvent event) {
    // Messages on any other path are ignored.
    if (!PATH_ACTION.equals(event.getPath())) return;
    JSObject data = new JSObject();
    // The bytes are decoded with the platform default charset, which is UTF-8 on Android.
    data.put("action", new String(event.getData()));
    notifyListeners("watchAction", data);
  }
}
