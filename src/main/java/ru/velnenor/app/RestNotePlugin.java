/*
 * Connects the JavaScript side to the rest countdown service. show and hide send START or STOP
 * intents to RestService, state reads the service's static end time, and the service reports
 * changes back through the Listener interface, which are re-emitted as restChanged events. The
 * lifecycle hooks tell the service whether the app is in the foreground, which it uses to mute its
 * warning. Two more methods report and open system settings for notifications, exact alarms and
 * battery optimization.
 */
package ru.velnenor.app;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Плагин на Android — обёртка над RestService.
 *
 *  - show({ endsAt, totalMs?, warnSec?, warnVibrate?, title?, text?, stepSec? })
 *  - hide()
 *  - state() → { endsAt: number|0 }
 * Событие `restChanged` → { endsAt, running }.
 */
@CapacitorPlugin(name = "RestNote")
public class RestNotePlugin extends Plugin implements RestService.Listener {

  @Override
  public void load() {
    // The service holds a single static listener, so loading this plugin replaces any earlier one.
    RestService.setListener(this);
    // приложение на переднем плане при первой загрузке Bridge
    RestService.setAppVisible(true);
  }

  @Override
  protected void handleOnResume() {
    // Resume and pause keep the service's visibility flag in step with the activity, so the
    // warning beep only sounds while the app is in the background.
    RestService.setAppVisible(true);
  }

  @Override
  protected void handleOnPause() {
    RestService.setAppVisible(false);
  }

  @Override
  protected void handleOnDestroy() {
    // Clearing the listener stops the service from calling notifyListeners on a plugin whose
    // bridge is gone.
    RestService.setListener(null);
  }

  @PluginMethod
  public void show(PluginCall call) {
    long endsAt = call.getData().optLong("endsAt", 0);
    // A missing endsAt reads as 0, so a missing or already past end time stops any running
    // countdown instead of starting one.
    if (endsAt <= System.currentTimeMillis()) {
      hideNow();
      call.resolve();
      return;
    }
    // These defaults match the service's own fallbacks, so an option omitted here behaves the same
    // as an extra absent on the service side.
    Intent svc = new Intent(getContext(), RestService.class)
      .setAction(RestService.ACTION_START)
      .putExtra("endsAt", endsAt)
      .putExtra("totalMs", call.getData().optLong("totalMs", 0))
      .putExtra("warnSec", call.getInt("warnSec", 0))
      .putExtra("warnVibrate", call.getBoolean("warnVibrate", true))
      .putExtra("title", call.getString("title", "Отдых"))
      .putExtra("text", call.getString("text", ""))
      .putExtra("stepSec", call.getInt("stepSec", 30));
    // A foreground start is required because the START path calls startForeground. The call
    // resolves without waiting for the service, and restChanged reports when the countdown
    // actually begins.
    ContextCompat.startForegroundService(getContext(), svc);
    call.resolve();
  }

  @PluginMethod
  public void hide(PluginCall call) {
    hideNow();
    call.resolve();
  }

  @PluginMethod
  public void state(PluginCall call) {
    JSObject out = new JSObject();
    // The value is 0 when no countdown is running, because currentEndsAt hides the stored time
    // once running is false.
    out.put("endsAt", RestService.currentEndsAt());
    call.resolve(out);
  }

  // --- Пермишены и настройки (живое оповещение) ---

  /** Состояние разрешений: уведомления, точные будильники, оптимизация батареи. */
  @PluginMethod
  public void permissions(PluginCall call) {
    Context ctx = getContext();
    JSObject out = new JSObject();

    boolean notifications = NotificationManagerCompat.from(ctx).areNotificationsEnabled();
    out.put("notifications", notifications);

    // точные будильники — проверяются только на Android 12+
    boolean exact = true;
    // canScheduleExactAlarms exists only from Android 12, so earlier versions report true because
    // they need no such permission.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
      exact = am != null && am.canScheduleExactAlarms();
    }
    out.put("exactAlarms", exact);

    // приложение исключено из оптимизации батареи
    boolean ignoring = false;
    PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
    // If the power service is unavailable, battery is reported as false, meaning not exempt.
    if (pm != null) ignoring = pm.isIgnoringBatteryOptimizations(ctx.getPackageName());
    out.put("battery", ignoring);

    call.resolve(out);
  }

  /** Открыть системный экран настройки нужного разрешения для этого приложения. */
  @PluginMethod
  public void openSettings(PluginCall call) {
    Context ctx = getContext();
    String pkg = ctx.getPackageName();
    String kind = call.getString("kind", "app");
    Intent intent;

    // Each kind needs a minimum OS version, and an unknown kind or an older OS falls to the app
    // details screen; for example, "exactAlarms" on Android 11 opens app details.
    if ("notifications".equals(kind) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, pkg);
    } else if ("exactAlarms".equals(kind) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + pkg));
    } else if ("battery".equals(kind)) {
      intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + pkg));
    } else {
      intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + pkg));
    }

    // NEW_TASK is needed because the activity is started from a plugin context rather than
    // directly from an activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try {
      // startActivity throws when no activity handles the intent, so the catch below retries with
      // the general app details screen.
      ctx.startActivity(intent);
    } catch (Exception e) {
      // подстраховка: если целевого экрана нет — открываем общий экран приложения
      Intent fb = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + pkg));
      fb.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      ctx.startActivity(fb);
    }
    call.resolve();
  }

  private void hideNow() {
    // A plain startService is enough here because the STOP path never calls startForeground; the
    // service resets its state and stops itself.
    Intent svc = new Intent(getContext(), RestService.class).setAction(RestService.ACTION_STOP);
    getContext().startService(svc);
  }

  @Override
  public void onRestChanged(long endsAt, boolean running) {
    JSObject data = new JSObject();
    data.put("endsAt", endsAt);
    data.put("running", running);
    notifyListeners("restChanged", data);
  }
}
