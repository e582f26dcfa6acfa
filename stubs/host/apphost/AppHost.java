/*
 * The host's part, not the app's: a small driver that plays Android's role for the README's start command.
 * Robolectric stands in for the device: it creates the Application that the manifest names and launches the
 * manifest's launcher activity through its lifecycle. The driver lets the main looper and the app's background
 * requests run until the screen settles, prints the visible texts and buttons top to bottom, saves a screenshot, and
 * plays a person's steps at the screen. It holds no app logic.
 *
 * Steps (system property apphost.steps, separated by ';'):
 *   tap:TEXT  tap:#id  tap:@DRAWABLE  type:#id=TEXT  type:HINT=TEXT  type:#id=N (stars)  back  wait:MS  show
 *   open:URL  push:TITLE|BODY  swipe:left  swipe:right  drag:X1,Y1,X2,Y2  allow  deny  location:LAT,LNG  relaunch
 *   js:METHOD  js:METHOD=ARG
 * Around the steps it plays the rest of the device: it prints toasts, the intents handed to other apps and print jobs
 * ([toast], [started], [printed]), launches the app's own activities, and gives the device free storage, a dialer and
 * a media engine (ShadowVideoView and ShadowPrintManager beside it stand in for the video and print services).
 */
package apphost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
  private static final File OUT = new File(System.getProperty("apphost.out", "target/apphost"));
  /** The app's activities, the top one last. */
  private final List<ActivityController<? extends Activity>> tasks = new ArrayList<>();
  private Activity activity;
  private Intent firstIntent;
  /** The run of the start command, whose stand-in keeps its store from one start to the next. */
  private boolean startCommand;
  /** The app's last activity has finished: the device shows its home screen. */
  private boolean ended;
  private PermissionsRequest answered;
  /** What the device showed besides the screen during the last step: toasts, started intents, print jobs. */
  private String news = "";
  private int shots;
  private int toasts;

  @Test
  public void run() throws Exception {
    List<String> steps = new ArrayList<>();
    for (String step : System.getProperty("apphost.steps", "").split(";")) {
      if (!step.trim().isEmpty()) {
        steps.add(step.trim());
      }
    }
    if (!steps.isEmpty() && steps.get(0).startsWith("open:")) {
      step(steps.remove(0));
    }
    startCommand = true;
    start();
    show();
    for (String step : steps) {
      try {
        step(step);
      } catch (IllegalArgumentException e) {
        System.out.println("! " + e.getMessage());
      }
    }
    if (steps.isEmpty() || !steps.get(steps.size() - 1).equals("show")) {
      show();
    }
  }

  /**
   * Starts the stand-in server and the app's launcher activity (or, after a first step open:URL, the activity for
   * that link), and lets the screen settle.
   */
  public Activity start() throws Exception {
    StubServer.ensureStarted(startCommand);
    phone();
    launch(firstIntent != null ? firstIntent : launcherIntent());
    firstIntent = null;
    settle(20000);
    return activity;
  }

  /** What a phone has and Robolectric lacks: free storage, a dialer, a media engine. */
  private static void phone() throws Exception {
    ShadowStatFs.registerStats("/", 4_000_000, 2_000_000, 2_000_000);
    ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    ComponentName dialer = new ComponentName("com.android.dialer", "com.android.dialer.DialtactsActivity");
    packages.addActivityIfNotPresent(dialer);
    for (String scheme : new String[] {null, "tel"}) {
      IntentFilter dial = new IntentFilter(Intent.ACTION_DIAL);
      dial.addCategory(Intent.CATEGORY_DEFAULT);
      if (scheme != null) {
        dial.addDataScheme(scheme);
      }
      packages.addIntentFilterForActivity(dialer, dial);
    }
    // Every media source reports a 60000 ms duration and is prepared after 100 ms, whatever the
    // file holds.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 100));
  }

  private static Intent launcherIntent() {
    Application app = RuntimeEnvironment.getApplication();
    return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
  }

  /** Starts one of the app's activities on top of the others, as Android does. */
  private void launch(Intent intent) throws Exception {
    Class<? extends Activity> type =
        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    ActivityController<? extends Activity> below = tasks.isEmpty() ? null : tasks.get(tasks.size() - 1);
    if (below != null) {
      below.pause();
    }
    // A new instance always goes on top, because intent flags such as FLAG_ACTIVITY_CLEAR_TOP and
    // the manifest's launchMode, which Android obeys, are never read.
    ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
    tasks.add(controller);
    ended = false;
    activity = controller.setup().get();
    if (below != null) {
      shown(below.stop(), false);
    }
  }

  /** Closes finished activities, the one below coming back to the top; after the last, the app has ended. */
  private void closeFinished() {
    for (int i = tasks.size() - 1; i >= 0; i--) {
      ActivityController<? extends Activity> controller = tasks.get(i);
      if (controller.get().isFinishing()) {
        boolean top = i == tasks.size() - 1;
        tasks.remove(i);
        if (top) {
          controller.pause();
          if (tasks.isEmpty()) {
            news += "[app ended]\n";
            ended = true;
            activity = null;
          } else {
            // The activity below gets no onActivityResult here, where Android delivers the
            // finished activity's result to it.
            activity = shown(tasks.get(tasks.size() - 1).restart().resume(), true).get();
          }
        }
        shown(controller.stop(), false).destroy();
      }
    }
  }

  /** An activity's window goes out of sight when it stops and comes back when it restarts, as on Android. */
  private static ActivityController<? extends Activity> shown(ActivityController<? extends Activity> c, boolean on) {
    c.get().getWindow().getDecorView().setVisibility(on ? View.VISIBLE : View.INVISIBLE);
    return c;
  }

  /** Plays one step, then lets the screen settle. */
  public void step(String step) throws Exception {
    System.out.println("> " + step);
    Application app = RuntimeEnvironment.getApplication();
    Map<String, String> page = null;
    news = "";
    if (ended && step.matches("back|swipe:.*|drag:.*|js:.*")) {
      throw new IllegalArgumentException("the app has ended; relaunch opens it again");
    } else if (step.equals("show")) {
      show();
      return;
    } else if (step.startsWith("open:")) {
      Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(step.substring(5)))
          .addCategory(Intent.CATEGORY_BROWSABLE).setPackage(app.getPackageName());
      link.setComponent(new ComponentName(app, app.getPackageManager().resolveActivity(link, 0).activityInfo.name));
      if (tasks.isEmpty() && !ended) {   // before start(): the app starts from the link
        firstIntent = link;
        return;
      } else if (tasks.isEmpty()) {
        launch(link);
      } else {
        tasks.get(tasks.size() - 1).newIntent(link);
      }
    } else if (step.startsWith("push:")) {
      String[] message = step.substring(5).split("\\|", 2);
      Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName())
          .putExtra("gcm.notification.title", message[0])
          .putExtra("gcm.notification.body", message.length > 1 ? message[1] : null);
      String service = app.getPackageManager().resolveService(push, 0).serviceInfo.name;
      // The push is delivered the same way whether the app is in front or not, while on a device
      // FCM shows a notification message for a background app in the tray without calling
      // onMessageReceived.
      Robolectric.buildService(Class.forName(service).asSubclass(Service.class), push).create().startCommand(0, 1);
    } else if (step.startsWith("swipe:")) {
      View root = activity.getWindow().getDecorView();
      float from = root.getWidth() * (step.equals("swipe:left") ? 0.8f : 0.2f);
      stroke(root, from, root.getHeight() / 2f, root.getWidth() - from, root.getHeight() / 2f);
    } else if (step.startsWith("drag:")) {
      String[] xy = step.substring(5).split(",");
      stroke(activity.getWindow().getDecorView(), Float.parseFloat(xy[0]), Float.parseFloat(xy[1]),
          Float.parseFloat(xy[2]), Float.parseFloat(xy[3]));
    } else if (step.equals("allow") || step.equals("deny")) {
      answer(step.equals("allow"));
    } else if (step.startsWith("location:")) {
      String[] latLng = step.substring(9).split(",");
      ShadowLocationManager locations = shadowOf(app.getSystemService(LocationManager.class));
      locations.setLocationEnabled(true);
      for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
        Location fix = new Location(provider);
        fix.setLatitude(Double.parseDouble(latLng[0]));
        fix.setLongitude(Double.parseDouble(latLng[1]));
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locations.setProviderEnabled(provider, true);
        locations.setLastKnownLocation(provider, fix);
        locations.simulateLocation(fix);
      }
    } else if (step.equals("relaunch")) {
      // Only the activities are destroyed and the process lives on, so static fields and the
      // in-memory Realm stores keep their data.
      for (int i = tasks.size() - 1; i >= 0; i--) {
        shown(tasks.get(i).pause().stop(), false).destroy();
      }
      tasks.clear();
      shadowOf(app).clearNextStartedActivities();
      launch(launcherIntent());
    } else if (step.startsWith("js:")) {
      page = pageState();
      script(step.substring(3));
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
      tap(reveal(find(step.substring(4), false)), step.substring(4));
    } else if (step.startsWith("type:")) {
      int eq = step.indexOf('=');
      View view = reveal(find(step.substring(5, eq), !step.startsWith("type:#")));
      if (view instanceof RatingBar) {
        stars((RatingBar) view, Float.parseFloat(step.substring(eq + 1)));
      } else {
        TextView field = (TextView) view;
        field.requestFocus();
        field.setText(step.substring(eq + 1));
      }
    } else {
      throw new IllegalArgumentException("unknown step: " + step);
    }
    settle(20000);
    if (page != null && hasWebView()) {   // the call may have left the page (a form's preview)
      Map<String, String> now = pageState();
      for (Map.Entry<String, String> entry : now.entrySet()) {
        if (entry.getValue() != null && !entry.getValue().equals(page.get(entry.getKey()))) {
          news += "[page " + entry.getKey() + "] " + entry.getValue() + "\n";
        }
      }
    }
    System.out.print(news);
  }

  /** A finger stroke in window pixels: DOWN, several MOVEs and UP through the window's touch dispatch. */
  private static void stroke(View root, float x1, float y1, float x2, float y2) {
    long down = SystemClock.uptimeMillis();
    for (int i = 0; i <= 11; i++) {
      int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
      float part = Math.min(i, 10) / 10f;
      MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x1 + (x2 - x1) * part,
          y1 + (y2 - y1) * part, 0);
      event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
      root.dispatchTouchEvent(event);
      event.recycle();
      ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
    }
  }

  /** A finger lifted on the N-th star of a rating bar. */
  private static void stars(RatingBar bar, float n) {
    float width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
    float x = bar.getPaddingLeft() + width * Math.max(0, n - 0.5f) / bar.getNumStars();
    long down = SystemClock.uptimeMillis();
    for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
      MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, bar.getHeight() / 2f, 0);
      event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
      bar.dispatchTouchEvent(event);
      event.recycle();
    }
  }

  /** The user's answer to the pending runtime-permission request, delivered as Android's permission dialog does. */
  private void answer(boolean allow) {
    PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    if (request == null || request == answered) {
      throw new IllegalArgumentException("no permission request is pending");
    }
    answered = request;
    // One answer covers every permission in the request, where Android's dialog asks about each
    // permission group in turn; the array starts as 0, which is PERMISSION_GRANTED, so allow
    // leaves it as it is.
    int[] results = new int[request.requestedPermissions.length];
    if (allow) {
      shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
    } else {
      shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(request.requestedPermissions);
      Arrays.fill(results, PackageManager.PERMISSION_DENIED);
    }
    Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
    shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
        Activity.RESULT_OK, data);
  }

  /** The shown web page's script calling METHOD(ARG) on the app's JavaScript interface, from a background thread. */
  private void script(String call) throws Exception {
    int eq = call.indexOf('=');
    String name = eq < 0 ? call : call.substring(0, eq);
    Map<String, Object> interfaces = ReflectionHelpers.getField(shadowOf(webView()), "javascriptInterfaces");
    for (Object target : interfaces.values()) {
      for (Method method : target.getClass().getMethods()) {
        // Any public method with that name and argument count is called, including ones without
        // @JavascriptInterface, which Android keeps from the page since API 17.
        if (method.getName().equals(name) && method.getParameterCount() == (eq < 0 ? 0 : 1)) {
          Object[] result = new Object[1];
          Thread thread = new Thread(() -> {
            try {
              result[0] = eq < 0 ? method.invoke(target) : method.invoke(target, call.substring(eq + 1));
            } catch (ReflectiveOperationException e) {
              throw new RuntimeException(e);
            }
          });
          thread.start();
          while (thread.isAlive()) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            thread.join(40);
          }
          if (result[0] != null) {
            System.out.println("[returned] " + result[0]);
          }
          return;
        }
      }
    }
    throw new IllegalArgumentException("the page's script interface has no " + name);
  }

  private WebView webView() {
    List<View> windows = windows();
    for (int w = windows.size() - 1; w >= 0; w--) {
      List<View> views = new ArrayList<>();
      collect(windows.get(w), views);
      for (View view : views) {
        if (view instanceof WebView) {
          return (WebView) view;
        }
      }
    }
    throw new IllegalArgumentException("no web page is shown");
  }

  private boolean hasWebView() {
    try {
      return webView() != null;
    } catch (IllegalArgumentException none) {
      return false;
    }
  }

  /** What the app last loaded into the shown web page. */
  private Map<String, String> pageState() {
    ShadowWebView web = shadowOf(webView());
    Map<String, String> state = new TreeMap<>();
    state.put("url", web.getLastLoadedUrl());
    state.put("script", web.getLastEvaluatedJavascript());
    state.put("data", web.getLastLoadDataWithBaseURL() == null ? null : web.getLastLoadDataWithBaseURL().data);
    return state;
  }

  /** Runs the main looper and waits for background work until the screen stays the same for a while. */
  public void settle(long maxMillis) throws InterruptedException {
    long end = System.currentTimeMillis() + maxMillis;
    long stableSince = System.currentTimeMillis();
    String last = null;
    while (System.currentTimeMillis() < end) {
      ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
      Thread.sleep(40);
      device(RuntimeEnvironment.getApplication());
      String now = screenText();
      if (!now.equals(last) || !shadowOf(Looper.getMainLooper()).isIdle()) {
        last = now;
        stableSince = System.currentTimeMillis();
      } else if (System.currentTimeMillis() - stableSince > 1500) {
        return;
      }
    }
  }

  /**
   * The device's part around the screen: the app's own activities are launched, finished ones closed; toasts,
   * permission dialogs, intents handed to other apps (for a chooser, the one inside) and print jobs go to the news.
   */
  private void device(Application app) {
    try {
      for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
        if (started.getComponent() != null && app.getPackageName().equals(started.getComponent().getPackageName())) {
          launch(started);
          continue;
        }
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) {
          news += "[permission request] " + String.join(", ",
              started.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)) + "\n";
          continue;
        }
        Intent inner = started.getParcelableExtra(Intent.EXTRA_INTENT);
        Intent shown = Intent.ACTION_CHOOSER.equals(started.getAction()) && inner != null ? inner : started;
        StringBuilder extras = new StringBuilder();
        Bundle bundle = shown.getExtras();
        for (String key : bundle == null ? new TreeSet<String>() : new TreeSet<>(bundle.keySet())) {
          extras.append(extras.length() == 0 ? "" : ", ").append(key).append('=').append(bundle.get(key));
        }
        // The other app never runs, so no result or data comes back to the caller.
        news += "[started] " + shown.getAction() + " " + shown.getData() + ", " + shown.getType() + ", {" + extras
            + "}\n";
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    closeFinished();
    if (ShadowToast.shownToastCount() > toasts) {
      toasts = ShadowToast.shownToastCount();
      news += "[toast] " + ShadowToast.getTextOfLatestToast() + "\n";
    }
    for (String job; (job = ShadowPrintManager.printed.poll()) != null; ) {
      news += "[printed] " + job + "\n";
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
    if (ended) {
      return "[app ended]\n";
    }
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
    return out.append(news).toString();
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
    } else if (view.isClickable() && (view instanceof ImageView || imageName(view) != null)) {
      CharSequence label = view.getContentDescription();
      String image = imageName(view);
      return "[image button" + (image == null ? "" : " @" + image) + id + "]" + (label == null ? "" : " " + label);
    }
    return null;
  }

  /** The drawable resource of the one image that is a view's only visible content (no text, no other button). */
  private static String imageName(View view) {
    List<View> inside = new ArrayList<>();
    collect(view, inside);
    String name = null;
    for (View v : inside) {
      if (v != view && v.isClickable() || v instanceof TextView && ((TextView) v).getText().length() > 0) {
        return null;
      } else if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) {
        int res = shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
        if (name != null || res <= 0) {
          return null;
        }
        name = v.getResources().getResourceEntryName(res);
      }
    }
    return name;
  }

  private static String idName(View view) {
    try {
      return " #" + view.getResources().getResourceEntryName(view.getId());
    } catch (RuntimeException e) {
      return "";
    }
  }

  /**
   * A visible view (or one below the fold of a scrolling container) by #id, by @image, by its text (or a field's
   * hint), the topmost window first; exact text before part.
   */
  private View find(String key, boolean field) {
    List<View> windows = windows();
    for (int exact = 1; exact >= 0; exact--) {
      for (int w = windows.size() - 1; w >= 0; w--) {
        List<View> views = new ArrayList<>();
        collect(windows.get(w), views);
        belowFold(windows.get(w), views);
        for (View view : views) {
          if (field && !(view instanceof EditText)) {
            continue;
          }
          if (key.startsWith("@")) {
            if (view.isClickable() && key.substring(1).equals(imageName(view))) {
              return view;
            }
          } else if (key.startsWith("#")) {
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

  /** Adds the shown views that a scrolling container holds out of sight. */
  private static void belowFold(View view, List<View> views) {
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (!views.contains(view) && view.isShown() && inScroller(view)) {
      views.add(view);
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        belowFold(((ViewGroup) view).getChildAt(i), views);
      }
    }
  }

  private static boolean inScroller(View view) {
    for (Object p = view.getParent(); p instanceof View; p = ((View) p).getParent()) {
      View parent = (View) p;
      if (parent.canScrollVertically(1) || parent.canScrollVertically(-1) || parent.canScrollHorizontally(1)
          || parent.canScrollHorizontally(-1)) {
        return true;
      }
    }
    return false;
  }

  /** Scrolls a view that lies out of sight in a scrolling container into view. */
  private static View reveal(View view) {
    Rect visible = new Rect();
    if (!view.getGlobalVisibleRect(visible) || visible.height() < view.getHeight()) {
      view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
      ShadowLooper.idleMainLooper();
    }
    return view;
  }

  /** Taps a view as a finger would: the nearest clickable view, or the list row that holds it; not a disabled one. */
  private static void tap(View view, String key) {
    for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
      if (v.isClickable()) {
        if (v.isEnabled()) {
          // performClick calls the click listener only, so touch listeners and pressed states that
          // a finger would trigger never see the tap.
          v.performClick();
        } else {
          System.out.println("! disabled: " + key);
        }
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
    if (ended) {   // the home screen: none of the app's
      DisplayMetrics phone = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
      Bitmap home = Bitmap.createBitmap(phone.widthPixels, phone.heightPixels, Bitmap.Config.ARGB_8888);
      home.eraseColor(Color.BLACK);
      return home;
    }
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
        // Each extra window is centred whatever its gravity, so a bottom sheet or popup is drawn
        // in the middle, and each one adds another dim layer.
        canvas.translate((bitmap.getWidth() - root.getWidth()) / 2f, (bitmap.getHeight() - root.getHeight()) / 2f);
        root.draw(canvas);
        canvas.restore();
      }
    }
    return bitmap;
  }
}
