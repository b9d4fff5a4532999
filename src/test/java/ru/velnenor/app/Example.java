/*
 * Runs the app once from a script file named by the input system property. A line whose first word
 * holds a dot calls that plugin method, with the rest of the line as options, and prints the
 * result. Any other line is echoed and then performed as a command through AppDriver. After each
 * line the script prints and clears what AppDriver logged, so each block of output sits under the
 * line that caused it.
 */
package ru.velnenor.app;

import android.app.Notification;
import android.os.Bundle;

import com.google.android.gms.wearable.PutDataRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;

/** The start: launches the app and plays its callers from the file named by -Dinput (see README). */
@RunWith(RobolectricTestRunner.class)
public class Example {
  @Test
  public void run() throws Exception {
    AppDriver app = new AppDriver();
    print(app);
    for (String line : Files.readAllLines(Path.of(System.getProperty("input")))) {
      // The limit of 3 keeps the rest of the line in the last word, so "listen RestNote
      // restChanged" gives three words, the last being the event.
      String[] words = line.trim().split(" ", 3);
      if (words[0].contains(".")) {
        String[] name = words[0].split("\\.");
        String options = line.substring(words[0].length()).trim();
        String result = app.call(name[0], name[1], options.isEmpty() ? "{}" : options);
        System.out.println(words[0] + " -> " + result);
        print(app);
        continue;
      }
      if (!line.isBlank()) System.out.println(line);
      switch (words[0]) {
        case "listen": app.listen(words[1], words[2]); break;
        case "wait": app.pass(Long.parseLong(words[1])); break;
        // Cuts "tap " off the line so that a title with a space, like "+30 с", stays whole, which
        // words[1] would not.
        case "tap": app.tap(line.trim().substring(4)); break;
        case "pause": app.pause(); break;
        case "resume": app.resume(); break;
        case "close": app.close(); break;
        case "watch": app.watch(words[1], words[2]); break;
        case "notification": System.out.println("  " + describe(app.notification())); break;
        case "watchstate":
          PutDataRequest state = app.watchState();
          System.out.println("  " + (state == null ? "none" : (state.isUrgent() ? "urgent " : "") + state.getDataMap()));
          break;
        default: break;
      }
      print(app);
    }
  }

  private static void print(AppDriver app) {
    for (String line : app.out) System.out.println("  " + line);
    app.out.clear();
  }

  private static String describe(Notification n) {
    if (n == null) return "none";
    Bundle extras = n.extras;
    // getInt gives 0 where no progress was set.
    return "title " + extras.get(Notification.EXTRA_TITLE) + ", text '" + extras.get(Notification.EXTRA_TEXT)
      + "', when " + n.when + ", progress " + extras.getInt(Notification.EXTRA_PROGRESS) + "/"
      + extras.getInt(Notification.EXTRA_PROGRESS_MAX) + ", buttons " + AppDriver.buttons(n);
  }
}
