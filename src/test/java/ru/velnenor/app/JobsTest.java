/*
 * Checks each job of the app end to end through AppDriver: plugin calls from the page, intents
 * from notification buttons, the activity lifecycle, and the watch's messages and Data Items.
 * JUnit makes a new instance for each test, so each test gets a freshly launched activity and an
 * empty out. Tests that start a rest mostly end by tapping Стоп, which notificationButtons shows
 * removes the notification and reports running false.
 */
package ru.velnenor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** One test a job of the app, each through MainActivity as the page, Android and the watch reach it. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
  private final AppDriver app = new AppDriver();

  @Test
  public void start() throws Exception {
    assertEquals(MainActivity.class.getName(), app.activity.getIntent().getComponent().getClassName());
    assertEquals("resolve {\"endsAt\":0}", app.call("RestNote", "state", "{}"));
    // load is the plugin's lifecycle hook, not a method marked as callable, so the call is
    // rejected.
    assertEquals("reject RestNote.load() is not implemented", app.call("RestNote", "load", "{}"));
    app.listen("RestNote", "restChanged");
    app.listen("WatchBridge", "watchAction");
    // hide with nothing running still reports the stopped state to listeners.
    app.call("RestNote", "hide", "{}");
    app.watch("/velnenor/action", "next");
    assertEquals(List.of("event restChanged {\"endsAt\":0,\"running\":false}",
      "event watchAction {\"action\":\"next\"}"), app.out);
  }

  @Test
  public void lifecycle() throws Exception {
    app.listen("RestNote", "restChanged");
    app.listen("WatchBridge", "watchAction");
    // This is 30 s of rest with a warning in its last 10 s; after 21 s while paused, 9 s remain,
    // inside the window, so a beep is heard.
    app.call("RestNote", "show", "{\"endsAt\":now+30000,\"totalMs\":30000,\"warnSec\":10}");
    app.pause();
    app.pass(21000);
    assertTrue(app.out.contains("beep 400 ms"));
    app.resume();
    // The +30 s step moves the end to 39 s away. After 30 more seconds, now resumed, the rest is
    // back inside the window, yet nothing is heard, unlike the paused cases.
    app.tap("+30 с");
    app.out.clear();
    app.pass(30000);
    assertEquals(List.of(), app.out);
    // After close, neither the watch's message nor the Стоп tap reaches the page's listeners.
    app.close();
    app.watch("/velnenor/action", "next");
    app.tap("Стоп");
    assertEquals(List.of(), app.out);
  }

  @Test
  public void show() throws Exception {
    app.listen("RestNote", "restChanged");
    long endsAt = AppDriver.now() + 60000;
    assertEquals("resolve {}", app.call("RestNote", "show",
      "{\"endsAt\":" + endsAt + ",\"totalMs\":90000,\"title\":\"Присед\",\"text\":\"2/5\",\"stepSec\":15}"));
    assertEquals(List.of("event restChanged {\"endsAt\":" + endsAt + ",\"running\":true}"), app.out);
    // The service runs in the foreground under the same id 42 that notification() reads.
    assertEquals(42, shadowOf(app.service.get()).getLastForegroundNotificationId());
    Notification n = app.notification();
    NotificationChannel channel = app.app.getSystemService(NotificationManager.class).getNotificationChannel("rest-live");
    assertEquals("rest-live", n.getChannelId());
    assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
    assertNull(channel.getSound());
    assertEquals("Присед", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("2/5", n.extras.getString(Notification.EXTRA_TEXT));
    assertEquals(endsAt, n.when);
    assertTrue(n.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
    assertTrue(n.extras.getBoolean(Notification.EXTRA_CHRONOMETER_COUNT_DOWN));
    assertEquals(90, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
    assertEquals(60, n.extras.getInt(Notification.EXTRA_PROGRESS));
    assertEquals("[−15 с, +15 с, Стоп]", AppDriver.buttons(n).toString());
    assertEquals(MainActivity.class.getName(),
      shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    app.tap("Стоп");
  }

  @Test
  public void hide() throws Exception {
    app.call("RestNote", "show", "{\"endsAt\":now+60000}");
    app.listen("RestNote", "restChanged");
    assertEquals("resolve {}", app.call("RestNote", "hide", "{}"));
    assertNull(app.notification());
    // The service stopped itself and settle() destroyed it.
    assertNull(app.service);
    assertEquals(List.of("event restChanged {\"endsAt\":0,\"running\":false}"), app.out);
  }

  @Test
  public void state() throws Exception {
    long endsAt = AppDriver.now() + 60000;
    app.call("RestNote", "show", "{\"endsAt\":" + endsAt + "}");
    assertEquals("resolve {\"endsAt\":" + endsAt + "}", app.call("RestNote", "state", "{}"));
    app.tap("Стоп");
  }

  @Test
  public void notificationButtons() throws Exception {
    long endsAt = AppDriver.now() + 60000;
    app.call("RestNote", "show", "{\"endsAt\":" + endsAt + ",\"totalMs\":60000}");
    app.listen("RestNote", "restChanged");
    app.tap("+30 с");
    // Steps default to 30 s, and +30 s also raises the progress maximum from 60 to 90 s.
    assertEquals(endsAt + 30000, app.notification().when);
    assertEquals(90, app.notification().extras.getInt(Notification.EXTRA_PROGRESS_MAX));
    app.tap("−30 с");
    assertEquals(endsAt, app.notification().when);
    app.tap("Стоп");
    assertNull(app.notification());
    assertEquals(List.of("event restChanged {\"endsAt\":" + (endsAt + 30000) + ",\"running\":true}",
      "event restChanged {\"endsAt\":" + endsAt + ",\"running\":true}",
      "event restChanged {\"endsAt\":0,\"running\":false}"), app.out);
  }

  @Test
  public void countdownEndsOnTime() throws Exception {
    app.call("RestNote", "show", "{\"endsAt\":now+10000}");
    app.listen("RestNote", "restChanged");
    // Nothing happens at 9999 ms, and the end must be noticed within the next 250 ms, when the
    // notification and the service are gone.
    app.pass(9999);
    assertEquals(List.of(), app.out);
    app.pass(250);
    assertNull(app.notification());
    assertNull(app.service);
    assertEquals(List.of("event restChanged {\"endsAt\":0,\"running\":false}"), app.out);
  }

  @Test
  public void warningInBackground() throws Exception {
    app.call("RestNote", "show", "{\"endsAt\":now+60000,\"totalMs\":60000,\"warnSec\":10}");
    app.pause();
    // At 49 s, 11 s remain and there is no warning yet. At 50 s the 10 s window opens with one
    // beep and one vibration, and the next 9 s bring no repeat.
    app.pass(49000);
    assertEquals(List.of(), app.out);
    app.pass(1000);
    assertEquals(List.of("beep 400 ms", "vibration 150 ms"), app.out);
    app.out.clear();
    app.pass(9000);
    assertEquals(List.of(), app.out);
    app.tap("Стоп");
  }

  @Test
  public void permissions() throws Exception {
    // Under Robolectric, notifications start enabled while exact alarms and the battery exemption
    // start off; the shadows then flip all three.
    assertEquals("resolve {\"notifications\":true,\"exactAlarms\":false,\"battery\":false}",
      app.call("RestNote", "permissions", "{}"));
    shadowOf(app.app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
    shadowOf(app.app.getSystemService(AlarmManager.class)).setCanScheduleExactAlarms(true);
    shadowOf(app.app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations("ru.velnenor.app", true);
    assertEquals("resolve {\"notifications\":false,\"exactAlarms\":true,\"battery\":true}",
      app.call("RestNote", "permissions", "{}"));
  }

  @Test
  public void openSettings() throws Exception {
    for (String kind : new String[] {"notifications", "exactAlarms", "battery", "other"}) {
      assertEquals("resolve {}", app.call("RestNote", "openSettings", "{\"kind\":\"" + kind + "\"}"));
    }
    // The notification screen names the app by EXTRA_APP_PACKAGE and the others by a package: URI;
    // an unknown kind opens the app's details.
    assertEquals(List.of("activity android.settings.APP_NOTIFICATION_SETTINGS ru.velnenor.app",
      "activity android.settings.REQUEST_SCHEDULE_EXACT_ALARM package:ru.velnenor.app",
      "activity android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS package:ru.velnenor.app",
      "activity android.settings.APPLICATION_DETAILS_SETTINGS package:ru.velnenor.app"), app.out);
  }

  @Test
  public void setState() throws Exception {
    assertEquals("resolve {}", app.call("WatchBridge", "setState", "{\"active\":true,\"exercise\":\"Присед\","
      + "\"setIndex\":2,\"setTotal\":5,\"line\":\"60 × 8\",\"restEndsAt\":5000}"));
    assertTrue(app.watchState().isUrgent());
    // DataMap keys print sorted, and updatedAt carries the clock at the time of the call.
    assertEquals("{active=true, exercise=Присед, line=60 × 8, restEndsAt=5000, setIndex=2, setTotal=5, updatedAt="
      + AppDriver.now() + "}", app.watchState().getDataMap().toString());
  }

  @Test
  public void clear() throws Exception {
    app.call("WatchBridge", "setState", "{\"active\":true}");
    assertEquals("resolve {}", app.call("WatchBridge", "clear", "{}"));
    // clear removes the Data Item entirely rather than publishing an inactive state.
    assertNull(app.watchState());
  }

  @Test
  public void watchAction() throws Exception {
    app.listen("WatchBridge", "watchAction");
    app.watch("/velnenor/action", "pause");
    // Only the /velnenor/action path reaches watchAction; other paths are ignored.
    app.watch("/velnenor/other", "skip");
    assertEquals(List.of("event watchAction {\"action\":\"pause\"}"), app.out);
  }
}
