/*
 * Checks the phone-photo side of the app: the splash screen and opt-in, the albums grid, choosing
 * and sorting photos, the options menu, the Wi-Fi prompt and storage broadcasts. Each test boots
 * the host on the photos folder, where the phone albums are Home and Trip. It then drives
 * activities, built by Robolectric or launched through PicFlickHost, and checks views, drawn
 * pixels and the help preferences. The chosen state lives in main.imageManager, and the album
 * cells, the counts and the menu badge all reflect it.
 */
package com.vallenor.picflick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.vallenor.host.PicFlickHost;
import com.vallenor.picflick.view.CircleView;
import com.vallenor.structure.ImageInfo;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PhotoJobsTest {
  @Before
  public void boot() {
    PicFlickHost.boot(new File("photos"));
  }

  private static SharedPreferences help() {
    // The opt-in, print size, sort order and Wi-Fi choice are all read from the help preferences,
    // opened with private mode.
    return RuntimeEnvironment.getApplication().getSharedPreferences("help", 0);
  }

  @Test
  public void splashShowsItsImageAsksTheOptInSeedsThePrintSizeAndOpensTheMainScreen() throws Exception {
    SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
    View root = splash.getWindow().getDecorView();
    // The decor view is drawn into a bitmap of its own size so that a pixel of the splash image
    // can be read.
    Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(screen));
    // The point halfway across and a third of the way down must be covered by the splash image in
    // this colour.
    assertEquals(0xFF1E88E5, screen.getPixel(screen.getWidth() / 2, screen.getHeight() / 3));
    assertEquals("Version 1.0", ((TextView) splash.findViewById(R.id.verTextView)).getText().toString());
    // The print size is already seeded to 2 before the user has chosen anything.
    assertEquals(2, PicFlickApp.getPrintSize());

    AlertDialog optIn = (AlertDialog) ShadowDialog.getLatestDialog();
    ((CheckBox) optIn.findViewById(R.id.helpcb)).setChecked(false);
    optIn.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // The main screen is started after the dialog is answered, not at once, so the test waits for
    // the started intent.
    Steps.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);

    assertFalse(help().getBoolean("ishelp", true));
    Intent next = shadowOf(splash).getNextStartedActivity();
    assertEquals(MainTabActivity.class.getName(), next.getComponent().getClassName());
    // The main screen gets the StatusBarHeight extra, and the splash finishes so that back does
    // not return to it.
    assertTrue(next.hasExtra("StatusBarHeight"));
    assertTrue(splash.isFinishing());
  }

  @Test
  public void theOptInClosedWithBackAfterATurnStillOpensTheMainScreen() throws Exception {
    ActivityController<SplashScreenActivity> controller = Robolectric.buildActivity(SplashScreenActivity.class).setup();
    // Recreate rebuilds the activity as a turn of the screen does, and the opt-in of the new
    // instance must still work.
    controller.recreate();
    SplashScreenActivity splash = controller.get();
    ShadowDialog.getLatestDialog().cancel();
    Steps.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
    // Cancelling writes no answer, so the key stays absent while the main screen still opens.
    assertFalse(help().contains("ishelp"));
  }

  @Test
  public void albumsShowTheFacebookTileFirstAndEachAlbumsChosenCount() throws Exception {
    MainTabActivity main = PicFlickHost.launch();
    Steps.choose(Steps.openAlbum(main, "Trip"), 0, 2);
    main.onBackPressed();
    // The idle lets the albums grid redraw with the new counts after going back.
    PicFlickHost.idle(300);

    GridView albums = (GridView) main.getCurrentActivity().findViewById(R.id.photoLibraryGrid);
    // The Facebook tile comes first, before the phone albums.
    assertEquals("Facebook", ((TextView) albums.getChildAt(0).findViewById(R.id.textViewGrid1)).getText());
    View home = albums.getChildAt(1);
    View trip = albums.getChildAt(2);
    assertEquals("Home", ((TextView) home.findViewById(R.id.textViewGrid1)).getText());
    // A circle shows only on an album with chosen photos, and its num is their count. Positions 0
    // and 2 of Trip were chosen, so the count is 2.
    assertEquals(View.INVISIBLE, home.findViewById(R.id.circle1).getVisibility());
    assertEquals(View.VISIBLE, trip.findViewById(R.id.circle1).getVisibility());
    assertEquals(2, ((CircleView) trip.findViewById(R.id.circle1)).num);
  }

  @Test
  public void choosingPhotosMarksAndCountsThemAndEnablesViewEdit() throws Exception {
    MainTabActivity main = PicFlickHost.launch();
    BucketPhotosActivity album = Steps.openAlbum(main, "Trip");
    Steps.tapTab(main, 1);
    // With nothing chosen, tab 1 does nothing and the album stays the current activity.
    assertSame(album, main.getCurrentActivity());

    Steps.choose(album, 0, 1, 2);
    // Choosing position 1 again unchooses it. So 0, 1 and 2, then 1 again, leaves 0 and 2 chosen,
    // as the marks show.
    Steps.choose(album, 1);
    GridView grid = (GridView) album.findViewById(R.id.photoGridView);
    assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.checkMark).getVisibility());
    assertEquals(View.INVISIBLE, grid.getChildAt(1).findViewById(R.id.checkMark).getVisibility());
    assertEquals(2, main.imageManager.getChosenCount());
    assertEquals(2, main.pictureBarItem.getPendingNum());

    Steps.tapTab(main, 1);
    // Once photos are chosen, the same tab opens ImageSwitchActivity.
    assertTrue(main.getCurrentActivity() instanceof ImageSwitchActivity);
  }

  @Test
  public void sortReordersTheAlbumAndKeepsTheChoice() throws Exception {
    MainTabActivity main = PicFlickHost.launch();
    BucketPhotosActivity album = Steps.openAlbum(main, "Trip");
    Steps.choose(album, 0, 1);
    // Menu item 4 opens the sort dialog, which has id 5. The mask is waited out because it stays
    // shown until the resort finishes.
    shadowOf((Activity) main).clickMenuItem(4);
    Dialog sort = shadowOf((Activity) main).getDialogById(5);
    Steps.tap((ListView) sort.findViewById(R.id.printsizelv), "Name Z to A");
    Steps.waitFor(() -> main.findViewById(R.id.mask).getVisibility() == View.INVISIBLE);
    PicFlickHost.idle(300);

    // Name Z to A is stored as index 3.
    assertEquals(3, help().getInt("SORT_TYPE_INDEX", 0));
    AdapterView<?> grid = (AdapterView<?>) album.findViewById(R.id.photoGridView);
    // The bucket at index 1 is the one with three photos on screen. After the resort, lake.jpg
    // comes first and beach.jpg last.
    String bucketId = main.imageManager.buckets().keyAt(1);
    assertEquals("lake.jpg", main.imageManager.getBucket(bucketId).valueAt(0).displayName);
    assertEquals("beach.jpg", main.imageManager.getBucket(bucketId).valueAt(2).displayName);
    assertEquals(3, grid.getCount());

    // Each cell shows its own photo and its own chosen mark.
    Steps.waitForThumbnails(main, album);
    for (int i = 0; i < 3; i++) {
      ImageInfo photo = main.imageManager.getBucket(bucketId).valueAt(i);
      View cell = grid.getChildAt(i);
      Bitmap shown = ((BitmapDrawable) ((ImageView) cell.findViewById(R.id.bucketItemImageView)).getDrawable()).getBitmap();
      assertTrue(photo.displayName, shown.sameAs(photo.getThumbnail(main.getContentResolver(), true)));
      // Each cell must match both the photo now at its position and that photo's own chosen flag,
      // so the marks move with their photos instead of staying on the old positions.
      assertEquals(photo.isChosenInBucket ? View.VISIBLE : View.INVISIBLE, cell.findViewById(R.id.checkMark).getVisibility());
    }
  }

  @Test
  public void menuShowsAboutOpensQueueAndSettingsAndCountsTheChosenPhotos() throws Exception {
    MainTabActivity main = PicFlickHost.launch();
    Steps.choose(Steps.openAlbum(main, "Home"), 0, 1);
    Menu menu = new RoboMenu(main);
    main.onCreateOptionsMenu(menu);
    main.onPrepareOptionsMenu(menu);
    Bitmap icon = ((BitmapDrawable) menu.findItem(2).getIcon()).getBitmap();
    // With photos chosen, the menu gets a new icon bitmap rather than the plain icon_task one.
    assertNotSame(((BitmapDrawable) main.getResources().getDrawable(R.drawable.icon_task)).getBitmap(), icon);
    int badge = icon.getPixel(icon.getWidth() - 2, icon.getHeight() / 4);
    // A pixel near the right edge, a quarter of the way down, must be mostly green, which is where
    // the badge is drawn.
    assertTrue(Color.green(badge) > 150 && Color.red(badge) < 100);

    shadowOf((Activity) main).clickMenuItem(3);
    // Menu item 3 opens the about dialog, which has id 1.
    TextView about = (TextView) shadowOf((Activity) main).getDialogById(1).findViewById(R.id.msgtv);
    assertTrue(about.getText().toString().startsWith("PicFlick 1.0"));

    shadowOf((Activity) main).clickMenuItem(2);
    assertTrue(main.getCurrentActivity() instanceof QueueListActivity);
    // Back from the queue returns to the album, a lock and unlock of the screen on the way too.
    PicFlickHost.pauseAndResume();
    main.getCurrentActivity().onBackPressed();
    assertTrue(main.getCurrentActivity() instanceof BucketPhotosActivity);
    shadowOf((Activity) main).clickMenuItem(1);
    assertTrue(main.getCurrentActivity() instanceof NewSettingsActivity);
  }

  @Test
  public void wifiOffPromptsAndKeepsDontShowAgain() throws Exception {
    WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.WIFI_SERVICE);
    // Wi-Fi is turned off before launch so that the main screen shows the prompt when it starts.
    wifi.setWifiEnabled(false);
    MainTabActivity main = PicFlickHost.launch();
    Dialog prompt = shadowOf((Activity) main).getDialogById(MainTabActivity.DIALOG_ENABLE_WIFI);
    assertTrue(prompt.isShowing());
    ((CheckBox) prompt.findViewById(R.id.notShowCheckBox)).setChecked(true);
    // Ticking the box stores the choice at once, before any button is pressed.
    assertTrue(help().getBoolean("ENABLE_WIFI_PREFERENCE", false));
  }

  @Test
  public void storageBroadcastsHoldAndThenStartThePhotoLoad() throws Exception {
    Uri storage = Uri.parse("file:///sdcard");
    PicFlickHost.broadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, storage));
    // Each storage broadcast sets the static MEDIA_STATE to its own code.
    assertEquals(7001, MediaStateReceiver.MEDIA_STATE);
    PicFlickHost.broadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_STARTED, storage));
    assertEquals(7002, MediaStateReceiver.MEDIA_STATE);

    MainTabActivity main = PicFlickHost.launch();
    GridView albums = (GridView) main.getCurrentActivity().findViewById(R.id.photoLibraryGrid);
    // While the scanner runs, only the Facebook tile is listed and the mask covers the screen.
    assertEquals(1, albums.getAdapter().getCount());
    assertEquals(View.VISIBLE, main.findViewById(R.id.mask).getVisibility());

    PicFlickHost.broadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, storage));
    // The finish broadcast starts the photo load. One Facebook tile plus the Home and Trip albums
    // gives 3 entries, and the mask is then hidden.
    Steps.waitFor(() -> albums.getAdapter().getCount() == 3);
    assertEquals(View.INVISIBLE, main.findViewById(R.id.mask).getVisibility());
  }
}
