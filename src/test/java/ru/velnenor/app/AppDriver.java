/*
 * Drives the app under Robolectric as its callers would: the page's plugin calls and listeners,
 * time passing on the main looper, taps on notification buttons, lifecycle steps and messages from
 * the watch. Every action ends in settle(), which runs due main-looper work, feeds each
 * RestService intent the app started to one service controller, and appends started activities,
 * beeps and vibrations to out. Tests and Example read out and clear it themselves, so entries pile
 * up until they do.
 */
package ru.velnenor.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.ShadowVibrator;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Plays the app's callers under Robolectric for the start's example and the tests: Android (launch,
 * lifecycle, RestService's intents), the web page, the notification's user and the watch.
 */
class AppDriver {
  final Application app = RuntimeEnvironment.getApplication();
  final ActivityController<MainActivity> activity;
  /** What the page heard and which activities the app started, in order. */
  final List<String> out = new ArrayList<>();
  ServiceController<RestService> service;

  AppDriver() {
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    // setup() takes the activity through create, start and resume, so plugins can be called right
    // away.
    activity = Robolectric.buildActivity(MainActivity.class, launch).setup();
    settle();
  }

  static long now() {
    // This is Robolectric's clock, which idling the main looper moves forward, so deadlines built
    // from it fall due under pass().
    return ShadowSystem.currentTimeMillis();
  }

  /** The page calls plugin.method(options), where "now+N" is Date.now() + N; returns what came back. */
  String call(String plugin, String method, String options) throws Exception {
    // Only the digits after now+ are replaced: with now() at 5000, {"endsAt":now+30000} becomes
    // {"endsAt":35000}.
    String json = Pattern.compile("now\\+(\\d+)").matcher(options)
      .replaceAll(m -> String.valueOf(now() + Long.parseLong(m.group(1))));
    PluginCall call = activity.get().callPlugin(plugin, method, new JSObject(json));
    settle();
    return call.getResult();
  }

  void listen(String plugin, String event) {
    activity.get().getPlugin(plugin).addListener(event, data -> out.add("event " + event + " " + data));
  }

  void pass(long ms) {
    // idleFor moves the clock by ms and runs the tasks due within it; settle() then handles what
    // those tasks started.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    settle();
  }

  void tap(String title) throws Exception {
    // Finds the button by its title; an unknown title gives index -1 and an exception, and with no
    // notification shown this throws too.
    notification().actions[buttons(notification()).indexOf(title)].actionIntent.send();
    settle();
  }

  void pause() {
    activity.pause();
    settle();
  }

  void resume() {
    activity.resume();
    settle();
  }

  void close() {
    activity.pause().stop().destroy();
    settle();
  }

  void watch(String path, String text) {
    Wearable.getMessageClient(app).sendFromWatch(path, text.getBytes(UTF_8));
    settle();
  }

  Notification notification() {
    // 42 is the id the app posts under, which JobsTest also checks as the foreground id; the
    // result is null when nothing is shown.
    return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(42);
  }

  static List<String> buttons(Notification notification) {
    List<String> titles = new ArrayList<>();
    for (Notification.Action action : notification.actions) titles.add(action.title.toString());
    return titles;
  }

  PutDataRequest watchState() {
    return Wearable.getDataClient(app).getItem("/velnenor/state");
  }

  /**
   * As Android does: runs what fell due on the main looper, delivers each intent that the app started
   * for RestService to its one instance (destroyed once it stops itself), notes each activity started
   * and each beep and vibration.
   */
  void settle() {
    // Repeats until no service intent is left, since a command can post looper work or start
    // further intents; the stop check comes first, so an intent after stopSelf reaches a newly
    // created service.
    for (Intent intent; ; ) {
      shadowOf(Looper.getMainLooper()).idle();
      if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
        service.destroy();
        service = null;
      }
      if ((intent = shadowOf(app).getNextStartedService()) == null) break;
      if (service == null) service = Robolectric.buildService(RestService.class, intent).create();
      service.withIntent(intent).startCommand(0, 0);
    }
    for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
      // Settings screens name the app either as a package: URI or in EXTRA_APP_PACKAGE; the line
      // shows whichever one is set.
      Object target = intent.getData() != null ? intent.getData() : intent.getStringExtra(Settings.EXTRA_APP_PACKAGE);
      out.add("activity " + intent.getAction() + " " + target);
    }
    for (ShadowToneGenerator.Tone tone : ShadowToneGenerator.getPlayedTones()) {
      out.add("beep " + tone.duration().toMillis() + " ms");
    }
    // Tones and the vibration are cleared each time, so every settle reports only what is new.
    ShadowToneGenerator.reset();
    long vibrated = shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds();
    if (vibrated > 0) out.add("vibration " + vibrated + " ms");
    ShadowVibrator.reset();
  }
}
