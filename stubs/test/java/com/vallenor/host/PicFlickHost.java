package com.vallenor.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.android.sdksandbox.flags.FeatureFlags;
import com.android.sdksandbox.flags.Flags;
import com.vallenor.picflick.MainTabActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.time.Duration;

import org.cybergarage.net.HostInterface;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the phone that runs the app, with Robolectric as its host. It serves the phone's
 * media store from a folder of image files, starts the launcher activity of the manifest, answers
 * the first-run opt-in as a user pressing OK would, lets the splash hand over to the main screen,
 * prints which screen shows and saves a screenshot of it under target/.
 *
 * Start: mvn -q test -Dtest=PicFlickHost -Dphotos=FOLDER
 */
@RunWith(RobolectricTestRunner.class)
public class PicFlickHost {

  /**
   * Boots the phone: no SDK sandbox, so that tab pages start; the network on 127.0.0.1 alone; and
   * mounted storage whose media store serves the image files under the folders.
   */
  public static void boot(File... folders) {
    ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", Proxy.newProxyInstance(
        FeatureFlags.class.getClassLoader(), new Class<?>[] { FeatureFlags.class }, (proxy, method, args) -> false));
    // Native code that one of the app's threads starts first finds its classes set up.
    Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
    HostInterface.USE_LOOPBACK_ADDR = true;
    HostInterface.USE_ONLY_IPV4_ADDR = true;
    HostInterface.setInterface("127.0.0.1");
    MediaStoreStandIn.folders.clear();
    for (File folder : folders) {
      MediaStoreStandIn.folders.add(folder);
    }
    // The card is as after a fresh install, with 1 GB free; the media store lists its images too.
    deleteTree(new File(CARD, "kodakTmp"));
    MediaStoreStandIn.folders.add(new File(CARD));
    Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 18, 1 << 18, 1 << 18);
  }

  /** Where the app finds the phone's storage card. */
  private static final String CARD = "/mnt/sdcard";

  private static void deleteTree(File file) {
    File[] children = file.listFiles();
    for (File child : children == null ? new File[0] : children) {
      deleteTree(child);
    }
    file.delete();
  }

  /** Sends a system broadcast to the receivers that the manifest registers for it. */
  public static void broadcast(Intent intent) {
    // Receivers run at once on the calling thread, one after another, where the phone delivers a
    // broadcast later on the main thread.
    for (BroadcastReceiver receiver : shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(intent)) {
      receiver.onReceive(RuntimeEnvironment.getApplication(), intent);
    }
  }

  /** Runs the main thread, its clock and frames, for the given time, while the app's threads work. */
  public static void idle(long millis) throws InterruptedException {
    long end = System.currentTimeMillis() + millis;
    do {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
      Thread.sleep(20);
    } while (System.currentTimeMillis() < end);
  }

  /** Starts the launcher activity and returns the main screen it hands over to. */
  public static MainTabActivity launch() throws InterruptedException {
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    Activity splash = Robolectric.buildActivity(activityClass(launch), launch).setup().get();
    System.out.println("Screen: " + splash.getClass().getSimpleName());
    Dialog optIn = ShadowDialog.getLatestDialog();
    if (optIn instanceof AlertDialog && optIn.isShowing()) {
      System.out.println("Dialog: the analytics opt-in; pressing OK");
      ((AlertDialog) optIn).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
    Intent next = null;
    for (int i = 0; i < 200 && next == null; i++) {
      idle(50);
      next = shadowOf(splash).getNextStartedActivity();
    }
    mainScreen = Robolectric.buildActivity(MainTabActivity.class, next).setup();
    idle(1500);
    return mainScreen.get();
  }

  private static ActivityController<MainTabActivity> mainScreen;

  /** Brings the main screen back with the intent, as the phone does for a singleTask activity. */
  public static void deliver(Intent intent) throws InterruptedException {
    mainScreen.newIntent(intent);
    idle(200);
  }

  /** Pauses the main screen and resumes it, as when the phone's screen is locked and unlocked. */
  public static void pauseAndResume() throws InterruptedException {
    mainScreen.pause().resume();
    idle(200);
  }

  /** Closes the main screen as Back at its root does, ending the app's work. */
  public static void quit() throws InterruptedException {
    mainScreen.pause().stop().destroy();
    idle(100);
  }

  @SuppressWarnings("unchecked")
  private static Class<? extends Activity> activityClass(Intent intent) {
    try {
      return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Draws the activity's window into a PNG file. */
  public static void screenshot(Activity activity, File file) throws Exception {
    View root = activity.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    file.getParentFile().mkdirs();
    OutputStream out = new FileOutputStream(file);
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    out.close();
  }

  @Test
  public void start() throws Exception {
    boot(new File(System.getProperty("photos", "photos")));
    MainTabActivity main = launch();
    Activity page = main.getCurrentActivity();
    System.out.println("Screen: " + main.getClass().getSimpleName() + " showing " + page.getClass().getSimpleName());
    File file = new File("target/screen.png");
    screenshot(main, file);
    System.out.println("Screenshot: " + file.getAbsolutePath());
  }
}
