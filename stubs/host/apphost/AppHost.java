/*
 * The host's part, not the app's: a small driver that plays Android's role for the README's start command.
 * Robolectric stands in for the device: it creates the Application that the manifest names and launches the
 * manifest's launcher activity through its lifecycle. The driver lets the main looper and the app's background
 * requests run until the screen settles, prints the visible texts and buttons top to bottom, saves a screenshot, and
 * plays a person's steps at the screen. It holds no app logic.
 *
 * Steps (system property apphost.steps, separated by ';'):
 *   tap:TEXT  tap:#id  type:#id=TEXT  type:HINT=TEXT  back  wait:MS  show
 */
package apphost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
  private static final File OUT = new File(System.getProperty("apphost.out", "target/apphost"));
  private Activity activity;
  private int shots;

  @Test
  public void run() throws Exception {
    start();
    show();
    String steps = System.getProperty("apphost.steps", "");
    for (String step : steps.split(";")) {
      if (!step.trim().isEmpty()) {
        try {
          step(step.trim());
        } catch (IllegalArgumentException e) {
          System.out.println("! " + e.getMessage());
        }
      }
    }
    if (!steps.trim().endsWith("show")) {
      show();
    }
  }

  /** Starts the stand-in server and the app's launcher activity, and lets the screen settle. */
  public Activity start() throws Exception {
    StubServer.ensureStarted();
    Application app = RuntimeEnvironment.getApplication();
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    Class<? extends Activity> launcher =
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
    ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch);
    activity = controller.setup().get();
    settle(20000);
    return activity;
  }

  /** Plays one step, then lets the screen settle. */
  public void step(String step) throws Exception {
    System.out.println("> " + step);
    if (step.equals("show")) {
      show();
      return;
    } else if (step.equals("back")) {
      Dialog dialog = ShadowDialog.getLatestDialog();
      if (dialog != null && dialog.isShowing()) {
        dialog.onBackPressed();
      } else {
        activity.onBackPressed();
      }
    } else if (step.startsWith("wait:")) {
      settle(Long.parseLong(step.substring(5)));
    } else if (step.startsWith("tap:")) {
      tap(find(step.substring(4), false));
    } else if (step.startsWith("type:")) {
      int eq = step.indexOf('=');
      TextView field = (TextView) find(step.substring(5, eq), true);
      field.requestFocus();
      field.setText(step.substring(eq + 1));
    } else {
      throw new IllegalArgumentException("unknown step: " + step);
    }
    settle(20000);
  }

  /** Runs the main looper and waits for background work until the screen stays the same for a while. */
  public void settle(long maxMillis) throws InterruptedException {
    long end = System.currentTimeMillis() + maxMillis;
    long stableSince = System.currentTimeMillis();
    String last = null;
    while (System.currentTimeMillis() < end) {
      ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
      Thread.sleep(40);
      String now = screenText();
      if (!now.equals(last) || !shadowOf(Looper.getMainLooper()).isIdle()) {
        last = now;
        stableSince = System.currentTimeMillis();
      } else if (System.currentTimeMillis() - stableSince > 1500) {
        return;
      }
    }
  }

  /** Prints what the screen shows and saves a screenshot. */
  public String show() throws Exception {
    String text = screenText();
    OUT.mkdirs();
    File png = new File(OUT, "screen-" + (++shots) + ".png");
    try (FileOutputStream out = new FileOutputStream(png)) {
      screenshot().compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    try (FileWriter log = new FileWriter(new File(OUT, "screens.txt"), shots > 1)) {
      log.write("== screen " + shots + " (" + png.getPath() + ")\n" + text);
    }
    System.out.println("== screen " + shots + " (" + png.getPath() + ")\n" + text);
    return text;
  }

  /** The visible texts and buttons of every window, top to bottom. */
  public String screenText() {
    StringBuilder out = new StringBuilder();
    for (View root : windows()) {
      List<View> views = new ArrayList<>();
      collect(root, views);
      views.sort((a, b) -> {
        Rect ra = bounds(a);
        Rect rb = bounds(b);
        return ra.top != rb.top ? Integer.compare(ra.top, rb.top) : Integer.compare(ra.left, rb.left);
      });
      for (View view : views) {
        String line = describe(view);
        if (line != null) {
          out.append(line).append('\n');
        }
      }
    }
    return out.toString();
  }

  private static List<View> windows() {
    List<View> roots = new ArrayList<>();
    WindowManagerGlobal global = WindowManagerGlobal.getInstance();
    for (String name : global.getViewRootNames()) {
      View root = global.getRootView(name);
      if (root != null && root.isShown()) {
        roots.add(root);
      }
    }
    return roots;
  }

  private static void collect(View view, List<View> views) {
    // Robolectric lays a WebView out with no height, so a shown one counts as visible.
    if (view.getVisibility() != View.VISIBLE
        || !(view.getGlobalVisibleRect(new Rect()) || view instanceof WebView && view.isShown())) {
      return;
    }
    views.add(view);
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        collect(group.getChildAt(i), views);
      }
    }
  }

  private static Rect bounds(View view) {
    Rect rect = new Rect();
    view.getGlobalVisibleRect(rect);
    return rect;
  }

  private static String describe(View view) {
    String id = view.getId() > 0 && view.getResources() != null ? idName(view) : "";
    if (view instanceof EditText) {
      EditText field = (EditText) view;
      String hint = field.getHint() == null ? "" : " (" + field.getHint() + ")";
      return "[field" + id + "]" + hint + " " + field.getText();
    } else if (view instanceof CompoundButton) {
      return "[" + (((CompoundButton) view).isChecked() ? "x" : " ") + id + "] " + ((TextView) view).getText();
    } else if (view instanceof Button) {
      return "[button" + id + "] " + ((TextView) view).getText();
    } else if (view instanceof TextView) {
      CharSequence text = ((TextView) view).getText();
      return text.length() == 0 ? null : (view.isClickable() ? "[button" + id + "] " : "") + text;
    } else if (view instanceof WebView) {
      return "[web page" + id + "] " + ((WebView) view).getUrl();
    } else if (view instanceof ImageView && view.isClickable()) {
      CharSequence label = view.getContentDescription();
      return "[image button" + id + "]" + (label == null ? "" : " " + label);
    }
    return null;
  }

  private static String idName(View view) {
    try {
      return " #" + view.getResources().getResourceEntryName(view.getId());
    } catch (RuntimeException e) {
      return "";
    }
  }

  /** A visible view by #id, by its text (or a field's hint), the topmost window first; exact text before part. */
  private View find(String key, boolean field) {
    List<View> windows = windows();
    for (int exact = 1; exact >= 0; exact--) {
      for (int w = windows.size() - 1; w >= 0; w--) {
        List<View> views = new ArrayList<>();
        collect(windows.get(w), views);
        for (View view : views) {
          if (field && !(view instanceof EditText)) {
            continue;
          }
          if (key.startsWith("#")) {
            if ((" " + key).equals(view.getId() > 0 ? idName(view) : "")) {
              return view;
            }
          } else if (view instanceof TextView) {
            TextView text = (TextView) view;
            String value = field && text.getHint() != null ? text.getHint().toString() : text.getText().toString();
            if (exact == 1 ? value.equalsIgnoreCase(key) : value.toLowerCase().contains(key.toLowerCase())) {
              return view;
            }
          }
        }
      }
    }
    throw new IllegalArgumentException("nothing on the screen matches: " + key);
  }

  /** Taps a view as a finger would: the nearest clickable view, or the list row that holds it. */
  private static void tap(View view) {
    for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
      if (v.isClickable()) {
        v.performClick();
        return;
      }
      if (v.getParent() instanceof AdapterView) {
        AdapterView<?> list = (AdapterView<?>) v.getParent();
        int position = list.getPositionForView(v);
        list.performItemClick(v, position, list.getItemIdAtPosition(position));
        return;
      }
    }
    view.performClick();
  }

  /** All windows drawn into one picture, dialogs centred over the activity with a dimmed backdrop. */
  private Bitmap screenshot() {
    List<View> windows = windows();
    View main = activity.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(Math.max(1, main.getWidth()), Math.max(1, main.getHeight()),
        Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    canvas.drawColor(Color.WHITE);
    main.draw(canvas);
    for (View root : windows) {
      if (root != main) {
        canvas.drawColor(0x80000000);
        canvas.save();
        canvas.translate((bitmap.getWidth() - root.getWidth()) / 2f, (bitmap.getHeight() - root.getHeight()) / 2f);
        root.draw(canvas);
        canvas.restore();
      }
    }
    return bitmap;
  }
}
