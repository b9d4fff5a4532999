/*
 * Runs the rest countdown as a foreground service with one ongoing notification. Static fields
 * hold the countdown (end time, total length, running flag) and a single listener, so the plugin
 * can read and subscribe without binding. onStartCommand dispatches START, ADD and everything
 * else, which is handled as a stop. START stores the parameters, creates the silent channel, goes
 * foreground and starts a 250 ms ticker on the main looper. Each tick ends the countdown at the
 * deadline, may fire a one-time beep and vibration inside the warning window, and rebuilds the
 * notification, whose −step, +step and Stop buttons send ADD and STOP intents back to this
 * service.
 */
package ru.velnenor.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

/**
 * Foreground-сервис отсчёта отдыха.
 * Показывает ОДНО живое уведомление с обратным отсчётом (chronometer, без сброса)
 * и тремя кнопками −шаг/+шаг/стоп; канал уведомлений без звука и вибрации.
 */
public class RestService extends Service {
  /**
   * These actions are shared by the plugin's intents and the notification buttons; onStartCommand
   * treats any other action as STOP.
   */
  public static final String ACTION_START = "ru.velnenor.rest.START";
  public static final String ACTION_ADD   = "ru.velnenor.rest.ADD";
  public static final String ACTION_STOP  = "ru.velnenor.rest.STOP";

  private static final String CHANNEL = "rest-live";
  /**
   * startForeground and update both use this ID, so each rebuild replaces the single visible
   * notification instead of adding a new one.
   */
  private static final int    ID = 42;

  // состояние, читаемое плагином (singleton в процессе)
  private static volatile boolean appVisible = true;
  /**
   * The value is zeroed on stop, and currentEndsAt also reports 0 while running is false.
   */
  private static long    endsAt  = 0;
  private static long    totalMs = 0;
  private static boolean running = false;
  private static Listener listener;

  public interface Listener { void onRestChanged(long endsAt, boolean running); }

  /**
   * Only one listener is kept: a new one replaces the previous, and null turns callbacks off.
   */
  public static void setListener(Listener l) { listener = l; }
  public static void setAppVisible(boolean v) { appVisible = v; }
  public static long currentEndsAt() { return running ? endsAt : 0; }

  /**
   * The handler is bound to the main looper, so ticks and tone release run on the same thread as
   * onStartCommand and touch the shared fields one after another.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private Runnable ticker;

  private String title = "Отдых";
  private String text  = "";
  private int    stepSec = 30;
  private int    warnSec = 0;       // 0 — предупреждение выключено
  private boolean warnVibrate = true;
  private boolean warned = false;   // предупреждение уже отстрелило

  @Nullable @Override public IBinder onBind(Intent intent) { return null; }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A sticky service restarted by the system receives a null intent, and its static fields are
    // back at their defaults, so that case is reset like a stop.
    String action = intent == null ? ACTION_STOP : intent.getAction();

    if (ACTION_START.equals(action)) {
      // A repeated START overwrites every parameter and rearms the warning, so calling show again
      // restarts the countdown rather than stacking time.
      endsAt  = intent.getLongExtra("endsAt", 0);
      totalMs = intent.getLongExtra("totalMs", 0);
      title   = intent.getStringExtra("title") != null ? intent.getStringExtra("title") : "Отдых";
      text    = intent.getStringExtra("text") != null ? intent.getStringExtra("text") : "";
      stepSec = intent.getIntExtra("stepSec", 30);
      warnSec = intent.getIntExtra("warnSec", 0);
      warnVibrate = intent.getBooleanExtra("warnVibrate", true);
      warned = false;
      running = true;

      // The channel must exist before the first notification is posted, and startForeground has to
      // follow the plugin's startForegroundService soon.
      ensureChannel();
      startForegroundNow();
      startTicking();
      notifyListener();
      return START_STICKY;
    }

    // An ADD that arrives while nothing is running falls through to the full reset below.
    if (ACTION_ADD.equals(action) && running) {
      long now = System.currentTimeMillis();
      // The new end time never drops below one second from now. Example: with 20 s left and sec =
      // −30, endsAt + (−30000) is 10 s in the past, so now + 1000 wins and 1 s remains.
      endsAt = Math.max(now + 1000, endsAt + intent.getIntExtra("sec", stepSec) * 1000L);
      // The total length is kept at least as long as the time left, so the progress bar never
      // overflows. Example: total 60 s, sec = −30, left 1 s gives max(1000, 30000) = 30000.
      totalMs = Math.max(endsAt - now, totalMs + intent.getIntExtra("sec", stepSec) * 1000L);
      // если сдвинули отсчёт за пределы окна предупреждения — снова вооружаем
      if (endsAt - now > warnSec * 1000L) warned = false;
      update();
      notifyListener();
      return START_STICKY;
    }

    // ACTION_STOP или неизвестно → полный сброс
    stopEverything();
    return START_NOT_STICKY;
  }

  private void ensureChannel() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return;
    // An existing channel is reused as is, so changes to these settings take effect only under a
    // new channel ID.
    if (nm.getNotificationChannel(CHANNEL) == null) {
      NotificationChannel ch = new NotificationChannel(CHANNEL, "Идёт отдых",
        NotificationManager.IMPORTANCE_LOW); // без звука и вибрации
      ch.setDescription("Отсчёт отдыха между подходами");
      ch.setShowBadge(false);
      ch.setSound(null, null);
      ch.enableVibration(false);
      nm.createNotificationChannel(ch);
    }
  }

  private void startForegroundNow() {
    Notification n = build();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      // From Android 14 a foreground service type is passed; this one declares special use.
      startForeground(ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    } else {
      startForeground(ID, n);
    }
  }

  private void startTicking() {
    // Cancelling first keeps a repeated START from leaving two tickers posting at once.
    stopTicking();
    // каждые 250 мс проверяем окончание отсчёта и окно предупреждения
    // и обновляем уведомление
    ticker = new Runnable() {
      @Override public void run() {
        if (!running) return;
        long remaining = endsAt - System.currentTimeMillis();
        // Reaching the deadline tears everything down, and the listener then receives endsAt 0
        // with running false.
        if (remaining <= 0) { stopEverything(); return; }
        maybeWarn(remaining);
        update();
        // The runnable reposts itself, and it stops once running is false or the deadline passes.
        handler.postDelayed(this, 250);
      }
    };
    handler.post(ticker);
  }

  private void maybeWarn(long remainingMs) {
    if (warnSec <= 0 || warned) return;
    // Example: with warnSec 10, a tick at 9750 ms left passes this check; the earlier tick at 10 s
    // or more returned here.
    if (remainingMs > warnSec * 1000L) return;
    // The flag is set before the suppressing checks, so a warning skipped for a short rest or a
    // visible app is not retried on every tick.
    warned = true;
    // короткий отдых целиком в предупреждении — не дёргаем
    if (totalMs <= warnSec * 1000L) return;
    // приложение на переднем плане — не предупреждаем
    if (appVisible) return;
    // короткий звуковой «пинок»
    try {
      ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
      tg.startTone(ToneGenerator.TONE_PROP_BEEP2, 400);
      // гасим генератор с запасом после окончания тона
      handler.postDelayed(tg::release, 700);
    } catch (RuntimeException e) { /* аудио недоступно — не страшно */ }
    if (!warnVibrate) return;
    // короткое вибро-уведомление
    Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
    if (v == null) return;
    // VibrationEffect exists from Android 8; older versions use the duration-only call.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      v.vibrate(VibrationEffect.createOneShot(150, VibrationEffect.DEFAULT_AMPLITUDE));
    } else {
      v.vibrate(150);
    }
  }

  private void stopTicking() {
    // removeCallbacks drops a tick that is already posted, so no update runs after a stop.
    if (ticker != null) handler.removeCallbacks(ticker);
    ticker = null;
  }

  private void update() {
    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm != null) nm.notify(ID, build());
  }

  /**
   * Distinct request codes keep the three PendingIntents apart; the −step and +step buttons share
   * ACTION_ADD and differ only in an extra, so with one code the second would overwrite the
   * first's extra through FLAG_UPDATE_CURRENT.
   */
  private PendingIntent self(String action, int sec, int reqCode) {
    Intent i = new Intent(this, RestService.class).setAction(action);
    // The extra is omitted when sec is 0, so Stop carries none, and an ADD without it falls back
    // to stepSec in onStartCommand.
    if (sec != 0) i.putExtra("sec", sec);
    return PendingIntent.getService(this, reqCode, i,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  private Notification build() {
    // тап по уведомлению — открыть приложение
    Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
    // The launch intent can be null, in which case the notification has no tap action.
    PendingIntent contentIntent = launch == null ? null :
      PendingIntent.getActivity(this, 0, launch, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    // The progress maximum is at least 1. Example: totalMs 0 gives totalSec 1, and min(1,
    // remaining) keeps the bar full rather than past its end.
    int totalSec = (int) Math.max(1, totalMs / 1000);
    // Integer division rounds down, so with 4.9 s left the bar shows 4.
    int remainingSec = (int) Math.max(0, (endsAt - System.currentTimeMillis()) / 1000);

    NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL)
      .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
      .setContentTitle(title)
      .setContentText(text)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setShowWhen(true)
      .setWhen(endsAt)                 // chronometer тикает от конца → ОБРАТНЫЙ отсчёт
      .setUsesChronometer(true)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .setCategory(NotificationCompat.CATEGORY_ALARM)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC) // на экране блокировки
      .setProgress(totalSec, Math.min(totalSec, remainingSec), false) // убывающая полоса
      .addAction(0, "−" + stepSec + " с", self(ACTION_ADD, -stepSec, 1))
      .addAction(0, "+" + stepSec + " с", self(ACTION_ADD, stepSec, 3))
      .addAction(0, "Стоп", self(ACTION_STOP, 0, 2));

    // The countdown direction for the chronometer can only be set from Android 7.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) b.setChronometerCountDown(true);
    if (contentIntent != null) b.setContentIntent(contentIntent);
    return b.build();
  }

  private void notifyListener() {
    // The listener receives 0 for endsAt whenever running is false, the same as currentEndsAt.
    if (listener != null) listener.onRestChanged(running ? endsAt : 0, running);
  }

  private void stopEverything() {
    // The ticker is cancelled before the state is cleared, so no tick rebuilds the notification
    // after it is removed; the listener hears about the stop before the service ends.
    stopTicking();
    running = false;
    endsAt = 0;
    notifyListener();
    // STOP_FOREGROUND_REMOVE drops foreground status and removes the notification together; older
    // versions use the boolean form.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) stopForeground(STOP_FOREGROUND_REMOVE);
    else stopForeground(true);
    stopSelf();
  }

  @Override
  public void onDestroy() {
    // This cancels the posted ticker so it cannot run on a destroyed service, and marks the
    // countdown as not running.
    stopTicking();
    running = false;
    super.onDestroy();
  }
}
