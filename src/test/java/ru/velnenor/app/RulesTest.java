/*
 * Covers the edge rules the jobs depend on: clamping a step near the end, and intents reaching
 * RestService with no rest running. It also covers when the background warning fires, defaults and
 * stops in show, the settings fallback and a Data Layer that is not connected. Each test gets a
 * fresh AppDriver, as in JobsTest.
 */
package ru.velnenor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;

import com.google.android.gms.wearable.Wearable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/** The rules, branches and error paths that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
  private final AppDriver app = new AppDriver();

  @Test
  public void minusStepNearTheEndKeepsOneSecond() throws Exception {
    app.call("RestNote", "show", "{\"endsAt\":now+20000,\"totalMs\":60000}");
    // With 20 s left, a 30 s step back would end in the past, so the end is held 1 s away and the
    // total drops from 60 to 30 s.
    app.tap("−30 с");
    assertEquals(AppDriver.now() + 1000, app.notification().when);
    assertEquals(30, app.notification().extras.getInt(Notification.EXTRA_PROGRESS_MAX));
    app.tap("Стоп");
  }

  @Test
  public void stepWhileStoppedAndStickyRestartStop() throws Exception {
    app.listen("RestNote", "restChanged");
    // An add step sent straight to the service with nothing running only reports the stopped
    // state.
    app.app.startService(new Intent(app.app, RestService.class).setAction(RestService.ACTION_ADD));
    app.settle();
    assertEquals(List.of("event restChanged {\"endsAt\":0,\"running\":false}"), app.out);
    ServiceController<RestService> restarted = Robolectric.buildService(RestService.class).create();
    // A null intent, as after a sticky restart, gets START_NOT_STICKY back and the service stops
    // itself.
    assertEquals(Service.START_NOT_STICKY, restarted.get().onStartCommand(null, 0, 1));
    assertTrue(shadowOf(restarted.get()).isStoppedBySelf());
  }

  private List<String> warningsAfter(String options, long ms) throws Exception {
    app.call("RestNote", "show", options);
    app.pause();
    app.pass(ms);
    // The log is copied before Стоп so that what stopping causes is not counted.
    List<String> heard = new ArrayList<>(app.out);
    app.tap("Стоп");
    return heard;
  }

  @Test
  public void warningIsSkippedForShortRestsOrWhenOffAndVibratesOnlyIfAsked() throws Exception {
    // A 10 s rest with a 10 s window gives no warning, and neither does a rest without warnSec;
    // warnVibrate false keeps the beep but drops the vibration.
    assertEquals(List.of(), warningsAfter("{\"endsAt\":now+10000,\"totalMs\":10000,\"warnSec\":10}", 1000));
    assertEquals(List.of(), warningsAfter("{\"endsAt\":now+60000,\"totalMs\":60000}", 55000));
    assertEquals(List.of("beep 400 ms"),
      warningsAfter("{\"endsAt\":now+60000,\"totalMs\":60000,\"warnSec\":10,\"warnVibrate\":false}", 55000));
  }

  @Test
  public void plusStepOutOfTheWindowArmsTheWarningAgain() throws Exception {
    app.call("RestNote", "show", "{\"endsAt\":now+60000,\"totalMs\":60000,\"warnSec\":10}");
    app.pause();
    app.pass(55000);
    // At 55 s the warning has sounded with 5 s left. The +30 s step leaves 35 s, outside the
    // window, and 30 s later the warning sounds again.
    app.tap("+30 с");
    app.out.clear();
    app.pass(30000);
    assertEquals(List.of("beep 400 ms", "vibration 150 ms"), app.out);
    app.tap("Стоп");
  }

  @Test
  public void showWithoutAFutureEndStopsAndDefaultsReachTheNotification() throws Exception {
    app.call("RestNote", "show", "{\"endsAt\":now+60000}");
    Notification n = app.notification();
    // Without title, text or stepSec, the notification shows Отдых, no text and 30 s steps.
    assertEquals("Отдых", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("", n.extras.getString(Notification.EXTRA_TEXT));
    assertEquals("[−30 с, +30 с, Стоп]", AppDriver.buttons(n).toString());
    // An endsAt that is not in the future stops the rest, as does show without endsAt.
    app.call("RestNote", "show", "{\"endsAt\":" + AppDriver.now() + "}");
    assertEquals("resolve {\"endsAt\":0}", app.call("RestNote", "state", "{}"));
    app.call("RestNote", "show", "{\"endsAt\":now+60000}");
    app.call("RestNote", "show", "{}");
    assertEquals(null, app.notification());
  }

  @Test
  public void settingsScreenThatFailsToOpenFallsBackToAppDetails() throws Exception {
    ResolveInfo settings = new ResolveInfo();
    settings.activityInfo = new ActivityInfo();
    Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:ru.velnenor.app"));
    shadowOf(app.app.getPackageManager()).addResolveInfoForIntent(details, settings);
    // checkActivities makes startActivity throw for intents that no activity resolves. Only the
    // app details intent resolves, so the battery screen fails and the fallback opens.
    shadowOf(app.app).checkActivities(true);
    app.call("RestNote", "openSettings", "{\"kind\":\"battery\"}");
    assertEquals(List.of("activity android.settings.APPLICATION_DETAILS_SETTINGS package:ru.velnenor.app"), app.out);
  }

  @Test
  public void unavailableDataLayerRejectsSetStateButClearResolves() throws Exception {
    Wearable.getDataClient(app.app).setUnavailable(true);
    // With the Data Layer down, setState rejects while clear still resolves.
    assertEquals("reject Не удалось отправить состояние на часы", app.call("WatchBridge", "setState", "{}"));
    assertEquals("resolve {}", app.call("WatchBridge", "clear", "{}"));
  }
}
