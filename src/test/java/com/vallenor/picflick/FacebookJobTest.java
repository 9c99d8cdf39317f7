/*
 * Drives the Facebook side of the app end to end through the real activities under Robolectric. It
 * works against a Graph server and a photo frame that are started inside the test. Each test boots
 * the host on the photos folder and a new graph, launches MainTabActivity, then taps through
 * screens and reads results from views, shared preferences and the graph's request records.
 * openFacebook is the shared entry step: it signs in and waits for the people grid. Sessions are
 * cleared in setup, so every test starts signed out and any token seen was issued during that
 * test.
 */
package com.vallenor.picflick;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;

import com.vallenor.controller.facebook.FBObject;
import com.vallenor.controller.facebook.FBWrapper;
import com.vallenor.controller.facebook.IRetriveListener;
import com.vallenor.host.PicFlickHost;
import com.vallenor.host.StandInFrame;
import com.vallenor.host.StandInGraph;
import com.vallenor.media.ImageManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FacebookJobTest {
  private StandInGraph graph;
  private MainTabActivity main;

  @Before
  public void start() throws Exception {
    PicFlickHost.boot(new File("photos"));
    // A new process: no session in memory.
    FBWrapper.facebook.setAccessToken(null);
    FBWrapper.facebook.setAccessExpires(0);
    // A new graph is built for each test, so nothing an earlier test added to its broken, revoked
    // or removed sets, or to its request counts, carries over.
    graph = new StandInGraph(new File("facebook"), "Ann");
    graph.start();
  }

  @After
  public void stop() throws Exception {
    PicFlickHost.quit();
    graph.stop();
  }

  /** Taps the Facebook tile, which signs in and lists the user and the friends. */
  private GridView openFacebook() throws Exception {
    Steps.tap((AdapterView<?>) main.getCurrentActivity().findViewById(R.id.photoLibraryGrid), "Facebook");
    // The grid is fetched again after the tap, so the reference is whatever grid the current
    // activity shows once sign-in has run.
    GridView people = (GridView) main.getCurrentActivity().findViewById(R.id.photoLibraryGrid);
    // Two tiles are expected: the signed-in user and the one friend the graph lists. Fewer tiles
    // mean sign-in or retrieval has not finished yet.
    Steps.waitFor(() -> people.getChildCount() == 2);
    return people;
  }

  private String storedToken() {
    // Reads the token persisted under FBTAG with private mode. Null means no token is stored,
    // which these tests treat as signed out.
    return main.getSharedPreferences("FBTAG", 0).getString("access_token", null);
  }

  @Test
  public void signsInBrowsesChoosesFacebookPhotosAndSendsThemToAFrameThenSignsOut() throws Exception {
    StandInFrame frame = new StandInFrame("Living room", "uuid:living-room");
    frame.start();
    try {
      main = PicFlickHost.launch();
      GridView people = openFacebook();
      String token = FBWrapper.facebook.getAccessToken();
      // Sign-in must both set the token in memory and persist it, so the two values must match.
      assertEquals(token, storedToken());

      Steps.tap(people, "Ann");
      GridView albums = (GridView) main.getCurrentActivity().findViewById(R.id.photoLibraryGrid);
      Steps.waitFor(() -> Steps.position(albums, "Beach day") >= 0);
      Steps.tap(albums, "Beach day");
      FacebookPhotoActivity album = (FacebookPhotoActivity) main.getCurrentActivity();
      GridView photos = (GridView) album.findViewById(R.id.photoLibraryGrid);
      // Reads the activity's private bitmaps list by reflection. The wait treats a null entry as a
      // thumbnail not yet loaded, so it needs all three present and non-null.
      List<Bitmap> thumbnails = ReflectionHelpers.getField(album, "bitmaps");
      Steps.waitFor(() -> thumbnails.size() == 3 && !thumbnails.contains(null));
      Steps.choose(photos, 0, 2);
      // Also waits for the static pathNum to reach 0, so the assertions below run only after that
      // counter has settled, not just after the chosen count reaches 2.
      Steps.waitFor(() -> main.imageManager.getChosenCount() == 2 && FacebookPhotoActivity.pathNum == 0);
      assertEquals(2, main.pictureBarItem.getPendingNum());
      // A reload of the phone's photos, as after a lock and unlock, keeps the count of the chosen
      // Facebook photos.
      PicFlickHost.pauseAndResume();
      // The idle gives the reload started by pause and resume time to finish before the counts are
      // read. facebookPhotoNum is the static count that must survive it.
      PicFlickHost.idle(1500);
      assertEquals(2, main.imageManager.getChosenCount());
      assertEquals(2, ImageManager.facebookPhotoNum);

      Steps.shareTo(main, "Living room").findViewById(R.id.button_frames_send).performClick();
      Steps.waitFor(60, () -> frame.received.size() == 2);
      // The first photo the frame gets must match the copy kept in the app's tmp folder, so the
      // check also proves the Facebook photo was stored locally before it was sent.
      assertArrayEquals(Files.readAllBytes(new File("/mnt/sdcard/kodakTmp/tmp/ann_beach_day_ball_jpg.jpg").toPath()),
          frame.received.get(0));

      // Sign out in Settings; the Facebook tile then signs in anew.
      Steps.tapTab(main, 0);
      // Menu item 1 opens NewSettingsActivity, reached here from the first tab.
      shadowOf((Activity) main).clickMenuItem(1);
      NewSettingsActivity settings = (NewSettingsActivity) main.getCurrentActivity();
      Steps.tap((ListView) settings.findViewById(R.id.newSettingList), "Facebook");
      // With a session in place, the Facebook row opens this dialog. Its log button signs out,
      // which clears the stored token and invalidates the session.
      shadowOf((Activity) settings).getDialogById(39384).findViewById(R.id.bt_facebook_log).performClick();
      Steps.waitFor(() -> storedToken() == null);
      assertFalse(FBWrapper.sharedWrapper().isFBSessionValid(main));
      settings.onBackPressed();
      PicFlickHost.idle(200);
      openFacebook();
      // Opening Facebook again must run a fresh sign-in, shown by a token that differs from the
      // one issued before sign-out.
      assertNotEquals(token, FBWrapper.facebook.getAccessToken());
    } finally {
      frame.stop();
    }
  }

  @Test
  public void aFriendsPictureThatAnswersAnErrorIsAskedForOnce() throws Exception {
    // The graph answers with an error for this friend's picture.
    graph.brokenPictures.add("Bob");
    main = PicFlickHost.launch();
    openFacebook();
    PicFlickHost.idle(2000);
    // After two seconds of idling there must be exactly one request, so the failed picture is not
    // asked for again.
    assertEquals(1, (int) graph.requests.get("image/missing_bob"));
  }

  @Test
  public void aRefusedListOfPeopleIsReportedAndTheRetrievalEnds() throws Exception {
    main = PicFlickHost.launch();
    // A copy-on-write list is used because the callbacks may run on threads other than the one
    // making the assertions.
    List<Integer> errors = new CopyOnWriteArrayList<Integer>();
    // No session: the Graph API refuses both the user and the friends.
    Thread retrieval = new Thread(() -> FBWrapper.sharedWrapper().retriveUsers(new IRetriveListener() {
      public void onStart() {
      }

      public void onError(int errorCode) {
        errors.add(errorCode);
      }

      public void onComplete(ArrayList<FBObject> response, Boolean fromLocal) {
        errors.add(0);
      }
    }));
    retrieval.start();
    retrieval.join(15000);
    assertFalse(retrieval.isAlive());
    // Each refused request reports one error and nothing completes. onComplete would add 0, so the
    // set must be exactly the two codes and the list exactly two long.
    assertEquals(Set.of(259, 260), new HashSet<Integer>(errors));
    assertEquals(2, errors.size());
  }

  @Test
  public void aRefusedTokenSignsOutAndInAgainAndARefreshDropsAVanishedAlbum() throws Exception {
    main = PicFlickHost.launch();
    openFacebook();
    String refused = FBWrapper.facebook.getAccessToken();
    // Marking the current token revoked makes the graph refuse it on the next request, which the
    // refresh below sends.
    graph.revoked.add(refused);
    main.getCurrentActivity().findViewById(R.id.refresh_button).performClick();
    // Success needs a stored token that is neither null nor the refused one, so the app must have
    // signed out and signed in again by itself.
    Steps.waitFor(() -> !refused.equals(storedToken()) && storedToken() != null);
    GridView people = (GridView) main.getCurrentActivity().findViewById(R.id.photoLibraryGrid);
    Steps.waitFor(() -> people.getChildCount() == 2);

    // An album that nothing was chosen from leaves the grid and the stored list once it is gone.
    Steps.tap(people, "Ann");
    GridView albums = (GridView) main.getCurrentActivity().findViewById(R.id.photoLibraryGrid);
    Steps.waitFor(() -> Steps.position(albums, "Beach day") >= 0);
    graph.removedAlbums.add("Beach day");
    main.getCurrentActivity().findViewById(R.id.refresh_button).performClick();
    // Refresh must drop the vanished album from the grid and also from the stored per-user album
    // list.
    Steps.waitFor(() -> albums.getChildCount() == 0);
    assertTrue(PicFlickApp.getUserAlbums().get("ann").isEmpty());
  }

  @Test
  public void settingsKeepThePrintSizeAndOptInSignInClearTheCacheAndGoBack() throws Exception {
    main = PicFlickHost.launch();
    // An album is opened first, so going back from settings must return to it.
    Steps.openAlbum(main, "Home");
    // A file is placed in the tmp folder so that Clear cache has something to delete.
    File stale = new File("/mnt/sdcard/kodakTmp/tmp/stale.thumb");
    stale.getParentFile().mkdirs();
    stale.createNewFile();
    shadowOf((Activity) main).clickMenuItem(1);
    NewSettingsActivity settings = (NewSettingsActivity) main.getCurrentActivity();
    ListView list = (ListView) settings.findViewById(R.id.newSettingList);

    Steps.tap(list, "Print size");
    Steps.tap((ListView) shadowOf((Activity) settings).getDialogById(39382).findViewById(R.id.printsizelv), "5x7");
    // Picking 5x7 stores index 1. The default given to getInt is 2, so a missing write would fail
    // this check.
    assertEquals(1, settings.getSharedPreferences("help", 0).getInt("print_size", 2));
    assertEquals(1, PicFlickApp.getPrintSize());

    Steps.tap(list, "Send usage data");
    AlertDialog optIn = (AlertDialog) shadowOf((Activity) settings).getDialogById(39394);
    ((CheckBox) optIn.findViewById(R.id.helpcb)).setChecked(false);
    optIn.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    PicFlickHost.idle(100);
    assertFalse(settings.getSharedPreferences("help", 0).getBoolean("ishelp", true));
    assertFalse(main.handsetInfo.isHelpUs);

    Steps.tap(list, "Facebook");
    // With no session, the Facebook row signs in rather than offering sign-out.
    Steps.waitFor(() -> storedToken() != null);
    assertTrue(FBWrapper.sharedWrapper().isFBSessionValid(main));

    Steps.tap(list, "Clear cache");
    ((AlertDialog) shadowOf((Activity) settings).getDialogById(39401)).getButton(DialogInterface.BUTTON_POSITIVE)
        .performClick();
    PicFlickHost.idle(100);
    assertFalse(stale.exists());

    settings.onBackPressed();
    PicFlickHost.idle(200);
    assertTrue(main.getCurrentActivity() instanceof BucketPhotosActivity);
  }
}
