/*
 * Acts as the abstract base Application that subclasses configure through abstract hooks, and as a
 * process-wide singleton that getInstance returns once onCreate has run. onCreate puts a crash
 * handler in front of the previous default handler, creates the event bus, reads version and label
 * data, calls registerLocalBroadcastReceivers, logs build and device details, and starts analytics
 * and Firebase messaging. The activity lifecycle callbacks update resume, pause, start and stop
 * counters. These counters drive foreground and background detection and the visibility queries.
 */
package com.zalnolin.fmslib;

import android.app.Activity;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import androidx.multidex.MultiDexApplication;

import com.zalnolin.fmslib.analytics.FMSAnalyticsManager;
import com.zalnolin.fmslib.analytics.FMSTelemetryAnalyticsConsumer;
import com.zalnolin.fmslib.net.feedback.FMSFeedbackAttachment;
import com.zalnolin.fmslib.net.webservice.FMSWebservice;
import com.zalnolin.fmslib.ui.FMSEnterFeedbackDialogFragment;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;
import com.squareup.okhttp.OkHttpClient;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

import rxbus.RxBus;

public abstract class FMSApplication extends MultiDexApplication implements android.app.Application.ActivityLifecycleCallbacks {
  /**
   * onCreate overwrites this with getAppId(), so a value set earlier through setAppLogTag is
   * replaced at startup.
   */
  public static String APP_LOG_TAG = "";

  /**
   * Reads the bus from the singleton, which stays null until onCreate stores it.
   */
  public static RxBus getRxBus(Context context) {
    return instance.getRxBus();
  }

  public static void setAppLogTag(String tag) {
    APP_LOG_TAG = tag;
  }

  @Deprecated  // Use getInstance instead.
  public static Context appContext() {
    return getInstance();
  }

  // There is sometimes a need to access the context from static methods or in places where it's not
  // easier to pass the context around as an argument. Obviously you're advised to always prefer
  // passing around the context, but if you need to be lazy, use FMSApplication's instance like this:
  // Context context = FMSApplication.getInstance();

  public static FMSApplication getInstance() {
      if(instance == null)
          throw new RuntimeException("FMSApplication.getInstance returned null. Did you forget to derive your Application class from FMSApplication?");
      return instance;
  }


  /**
   * Hooks each subclass must supply; onCreate calls registerLocalBroadcastReceivers and, while
   * logging, getBuildType, so both must work during startup.
   */
  public abstract void registerLocalBroadcastReceivers();
  public abstract String getApplicationFLAVOR();
  public abstract JSONObject getPushNotificationAppData();
  public abstract String getBuildType();
  public abstract JSONObject getAdditionalTelemetryInformation();

  @Override
  public void onCreate() {
    super.onCreate();

    // The handler reads defaultUEH only when an uncaught exception arrives, and by then onCreate
    // has stored the handler that was installed before this one.
    final Thread.UncaughtExceptionHandler _unCaughtExceptionHandler =
      (thread, ex) -> {
        FMSLog.e("crash message: ", ex);
        Map<String, String> infoMap = new LinkedHashMap<>();
        // 1. Error message
        infoMap.put("Error message", ex.getMessage());

        // 2. Error StackTrace
        final StringWriter result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        ex.printStackTrace(printWriter);

        String stacktrace = result.toString();
        FMSLog.e(stacktrace);

        infoMap.put("Error StackTrace", stacktrace);

        FMSAnalyticsManager.addEntry("UncaughtException", infoMap);
        // Forwards the exception to the previous default handler, so that handler still runs after
        // the analytics entry is recorded.
        defaultUEH.uncaughtException(thread, ex);
      };

    // The current default must be captured before it is replaced, or the new handler would have
    // nothing to forward to.
    defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler(_unCaughtExceptionHandler);


    rxBus = new RxBus();
    instance = this;

    PackageManager mgr = getPackageManager();
    String packageName = getPackageName();

    // If reading the package info fails, version name "0" and code 0 are used instead of aborting
    // startup.
    try {
      PackageInfo info = mgr.getPackageInfo(packageName, 0);
      versionName = info.versionName;
      versionCode = info.versionCode;
    } catch(Throwable e) {
      e.printStackTrace();
      versionName = "0";
      versionCode = 0;
    }

    ApplicationInfo applicationInfo = getApplicationInfo();
    int stringId = applicationInfo.labelRes;
    // A label resource id of 0 means the label is a plain string, so nonLocalizedLabel is used;
    // otherwise the string resource is loaded.
    appName = (stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : getString(stringId));

    APP_LOG_TAG = getAppId();
    this.registerLocalBroadcastReceivers();

    FMSLog.i("Application [" + getAppId() + "] starting");
    FMSLog.i("Application commit id: " + BuildConfig.GIT_COMMIT);
    FMSLog.i("Application build date: " + BuildConfig.BUILD_DATE);
    FMSLog.i("Application build configuration: " + getBuildType());
    FMSLog.i("Application version: " + getFullVersionInfo());
    FMSLog.i("System name: Android");
    FMSLog.i("System version: " + Build.VERSION.RELEASE);
    FMSLog.i("Device model: " + Build.MODEL);
    FMSLog.i("Device interface idiom: " + FMSDevice.getDeviceClass().ordinal());
    FMSLog.i("Device vendor identifier: " + FMSDevice.getSubscriptionId());

    FMSAnalyticsManager.getInstance().register(new FMSTelemetryAnalyticsConsumer());

    FirebaseApp.initializeApp(this);
    FMSFirebaseMessagingService.register();
  }

  /**
   * Example: app id "demo", version 1.2, code 34 on Android 11 gives "demo/1.2-34 (Android 11)".
   */
  public String getUserAgentString() {
    return getAppId() + "/"+ getVersionName() + "-" + getVersionCode() + " (Android " + Build.VERSION.RELEASE + ")";
  }

  @Override
  public void onActivityResumed(Activity activity) {
    resumed++;

    // We need to check if the current value is exactly 100, so we take last value once, and we
    // use it every time we need it.
    int currentState = getApplicationImportance();
    // Fires only on a change into foreground: lastApplicationState starts at 0, so the first
    // resume (resumed=1, paused=0) fires, while later resumes that still see foreground are
    // ignored.
    if(currentState == RunningAppProcessInfo.IMPORTANCE_FOREGROUND && currentState != lastApplicationState) {
      FMSLog.i("APPLICATION IN STATE: IMPORTANCE_FOREGROUND");
      lastApplicationState = currentState;
      FMSAnalyticsManager.addEntry("FMSApplicationDidBecomeActiveNotification");
      applicationDidEnterForeground();
    }
  }

  @Override
  public void onActivityPaused(Activity activity) {
    paused++;

    // Delay the check by a few milliseconds to allow for the next resume event to come through.
    Handler handler = new Handler();
    // Example: switching from activity A to B pauses A (paused=1) and resumes B (resumed=2) before
    // the 500 ms check, which then sees resumed > paused and reports nothing; background fires
    // only once the counts tie.
    handler.postDelayed(() -> {
      int currentState = getApplicationImportance();
      // We need to check if the current value is exactly 400, so we take last value once, and we
      // use it every time we need it.
      if(currentState == RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
        // Storing the background value re-arms onActivityResumed, so its next foreground reading
        // differs and fires again.
        lastApplicationState = currentState;
        FMSLog.i("APPLICATION IN STATE: IMPORTANCE_BACKGROUND");
        FMSAnalyticsManager.addEntry("FMSApplicationWillResignActiveNotification");
        applicationDidEnterBackground();
      }
    }, 500);

    FMSLog.i("application is in foreground: " + (resumed > paused));
  }

  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

  }

  @Override
  public void onActivityStarted(Activity activity) {
    started++;
  }

  @Override
  public void onActivityStopped(Activity activity) {
    stopped++;

    FMSLog.i("test: application is visible: " + (started > stopped));
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

  }

  @Override
  public void onActivityDestroyed(Activity activity) {

  }

  public boolean isApplicationVisible() {
    return started > stopped;
  }

  public boolean isApplicationInForeground() {
    return resumed > paused;
  }

  // No need to worry about keeping track of the background/foreground, it will be called
  // when appropriate.
  protected void applicationDidEnterBackground() {
  }

  /**
   * Invoked from onActivityResumed only on a change into foreground; empty here so subclasses can
   * override it.
   */
  protected void applicationDidEnterForeground() {
  }

  /**
   * Uses only the counters: equal counts give IMPORTANCE_BACKGROUND, more resumes give
   * IMPORTANCE_FOREGROUND, and more pauses leave -1, which neither callback acts on.
   */
  protected int getApplicationImportance() {

    //default value
    int app = -1;

    if (paused == resumed)
      app = RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
    else if (resumed > paused)
      app = RunningAppProcessInfo.IMPORTANCE_FOREGROUND;

    FMSLog.d("getApplicationImportance app:" + app);

    return app;

  }

  public RxBus getRxBus() {
    return rxBus;
  }

  /**
   * Example: version 1.2, code 34 and build type release give "1.2-34 / <commit> [R]", with the
   * commit taken from BuildConfig.
   */
  public String getFullVersionInfo() {
    return getVersionName() + "-" + getVersionCode() + " / " + BuildConfig.GIT_COMMIT +
           " [" + getShortBuildType() + "]";
  }

  /**
   * Matching ignores case: "RELEASE" gives "R", "debug" gives "D", and any other value, such as
   * "staging", gives "?".
   */
  public String getShortBuildType() {
    String buildType = getBuildType();

    if(buildType.equalsIgnoreCase("debug")) {
      return "D";
    } else if(buildType.equalsIgnoreCase("release")) {
      return "R";
    } else {
      return "?";
    }
  }

  public String getVersionName() {
    return versionName;
  }

  public int getVersionCode() {
    return versionCode;
  }

  public String getAppId() {
    String appId = getString(R.string.fms_appid);
    if(appId.equals("FIXME")) {
      throw new RuntimeException("You need to override R.string.fms_appid or FMSApplication.getAppId().");
    }
    return appId;
  }

  public String getAppName() {
    return appName;
  }

  public String getNotificationsListURL() {
    Uri uri = new Uri.Builder()
      .scheme(FMSWebservice.FMSWebserviceProtocol())
      .encodedAuthority(FMSWebservice.FMSWebserviceHostname())
      .appendPath("notifications")
      .appendPath(getAppId())
      .appendPath("1")
      .appendPath("register")
      .build();

    return uri.toString();
  }

  public Uri getNotificationsRegistrationURL() {
    Uri uri = new Uri.Builder()
      .scheme(FMSWebservice.FMSWebserviceProtocol())
      .encodedAuthority(FMSWebservice.FMSWebserviceHostname())
      .appendPath("notifications")
      .appendPath(getAppId())
      .appendPath("1")
      .appendPath("register")
      .build();

    return uri;
  }

  public FMSEnterFeedbackDialogFragment getEnterFeedbackDialogFragment() {
    return new FMSEnterFeedbackDialogFragment();
  }

  /**
   * Returns a new empty list on each call; subclasses override it to attach files to feedback.
   */
  public Collection<FMSFeedbackAttachment> getFeedbackAttachments() {
    ArrayList<FMSFeedbackAttachment> result = new ArrayList<>();
    return result;
  }

  public OkHttpClient sharedHttpClient() {
    if(sharedHttpClient == null) {
      sharedHttpClient = FMSWebservice.newOkHttpClient();
    }
    return sharedHttpClient;
  }

  /**
   * Only logs each key and value of the message data and returns false; an empty data map logs
   * nothing.
   */
  public boolean applicationDidHandleNotification(RemoteMessage notification) {
    Map<String,String> data = notification.getData();

    if(!data.isEmpty()) {
      for(String key : data.keySet()) {
        FMSLog.d(key + " -> " + data.get(key));
      }
    }

    return false;
  }

  private static FMSApplication instance;
  private Thread.UncaughtExceptionHandler defaultUEH;

  private String versionName;
  private int versionCode;
  private String appName;
  /**
   * Holds the last importance acted on: 0 before any transition, then the foreground or background
   * value.
   */
  private int lastApplicationState;
  private int resumed;
  private int paused;
  private int started;
  private int stopped;

  private RxBus rxBus;
  private OkHttpClient sharedHttpClient;

}
