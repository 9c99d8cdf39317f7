/*
 * Sends chosen photos of Trip to frames through the Share tab. One frame is reached over UPnP and
 * is started by the test; a pulse frame is reached by mail through a local mail server. shareTo
 * chooses positions 0 and 2 and opens Share on the named frame. The pulse test first sets up the
 * mail account and frames in settings, then sends, then relaunches to check that the frame
 * persists. The mail server's host and port are passed through system properties, set before
 * launch and cleared afterwards.
 */
package com.vallenor.picflick;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;

import com.vallenor.host.PicFlickHost;
import com.vallenor.host.StandInFrame;
import com.vallenor.host.StandInMailServer;
import com.vallenor.picflick.device.KodakPulseFrame;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareJobTest {
  private MainTabActivity main;

  @Before
  public void boot() {
    PicFlickHost.boot(new File("photos"));
  }

  @After
  public void quit() throws Exception {
    PicFlickHost.quit();
  }

  private static byte[] photo(String name) throws Exception {
    return Files.readAllBytes(new File("photos/Trip/" + name).toPath());
  }

  /** Chooses two photos of Trip, opens Share and taps the frame there, once listed. */
  private FramesActivity shareTo(String frame) throws Exception {
    Steps.choose(Steps.openAlbum(main, "Trip"), 0, 2);
    return Steps.shareTo(main, frame);
  }

  @Test
  public void sendsTheChosenPhotosToAUPnPFrame() throws Exception {
    StandInFrame frame = new StandInFrame("Living room", "uuid:living-room");
    frame.start();
    try {
      main = PicFlickHost.launch();
      FramesActivity page = shareTo("Living room");
      // The chosen frame is remembered by its address.
      assertEquals("127.0.0.1", page.getSharedPreferences("help", 0).getString("chosenFrame", null));
      page.findViewById(R.id.button_frames_send).performClick();

      Steps.waitFor(60, () -> frame.received.size() == 2);
      assertArrayEquals(photo("beach.jpg"), frame.received.get(0));
      assertArrayEquals(photo("lake.jpg"), frame.received.get(1));
      // The frame gets a generated title ending in a six-digit number rather than the photo's file
      // name.
      assertTrue(frame.titles.get(0).matches("KodakPicFlick_\\d{6}\\.jpg"));
    } finally {
      frame.stop();
    }
  }

  private static Dialog dialog(Activity activity, int id) {
    // Dialogs are looked up by id through the shadow on each call, since each step may show a
    // different one.
    return shadowOf(activity).getDialogById(id);
  }

  private static void fill(Dialog dialog, int field, String text) {
    ((EditText) dialog.findViewById(field)).setText(text);
  }

  @Test
  public void pulseFramesAreSetUpInSettingsAndMailedFromTheSenderAccount() throws Exception {
    StandInMailServer mail = new StandInMailServer("me@163.com", "secret");
    System.setProperty("picflick.smtp.host", "127.0.0.1");
    // start returns the port the mail server listens on, and the app is given its SMTP host and
    // port through these properties.
    System.setProperty("picflick.smtp.port", String.valueOf(mail.start()));
    try {
      main = PicFlickHost.launch();
      shadowOf((Activity) main).clickMenuItem(1);
      NewSettingsActivity settings = (NewSettingsActivity) main.getCurrentActivity();
      Steps.tap((ListView) settings.findViewById(R.id.newSettingList), "Pulse frames");
      Dialog account = dialog(settings, 39381);
      fill(account, R.id.edit_email_address, "Me@163.com");
      fill(account, R.id.edit_email_password, "secret");
      account.findViewById(R.id.add_account_ok).performClick();
      // The address was typed with a capital but is stored in lower case under user_name.
      assertEquals("me@163.com", settings.getSharedPreferences("help", 0).getString("user_name", null));

      // Add two frames, rename the first and delete the second.
      for (String name : new String[] { "kitchen", "hall" }) {
        dialog(settings, 39399).findViewById(R.id.button_new_pulseframe_add).performClick();
        fill(dialog(settings, 39395), R.id.frameNameEditText, name + " frame");
        // Only the local part is entered, and the mail below goes to it with a fixed domain
        // appended.
        fill(dialog(settings, 39395), R.id.frameEmailEditText, name);
        dialog(settings, 39395).findViewById(R.id.button_ok).performClick();
      }
      ListView frames = (ListView) dialog(settings, 39399).findViewById(R.id.list_settings_pulseframe);
      // Tapping a frame opens its edit dialog, where save renames it and delete asks for
      // confirmation in another dialog.
      Steps.tap(frames, "kitchen frame");
      fill(dialog(settings, 39396), R.id.frameNameEditText, "Kitchen");
      dialog(settings, 39396).findViewById(R.id.button_save).performClick();
      Steps.tap(frames, "hall frame");
      dialog(settings, 39396).findViewById(R.id.button_delete).performClick();
      dialog(settings, 39398).findViewById(R.id.deleteokbtn).performClick();
      // Two frames were added and one deleted, which leaves one.
      assertEquals(1, main.deviceManager.pulses().size());
      settings.onBackPressed();
      PicFlickHost.idle(200);

      // Share lists the frame under its new display name.
      shareTo("Kitchen").findViewById(R.id.button_frames_send).performClick();
      Steps.waitFor(60, () -> mail.received.size() == 2);
      assertEquals("me@163.com", mail.received.get(0).from);
      assertEquals("kitchen@frame.example", mail.received.get(1).to);
      // Two messages go out for the two chosen photos, from the account to the frame, and the
      // first carries beach.jpg as an attachment.
      assertTrue(new String(mail.received.get(0).data, "UTF-8").contains("filename=\"beach.jpg\""));

      // After a restart the frame keeps its address.
      PicFlickHost.quit();
      main = PicFlickHost.launch();
      // After relaunch the frame is still keyed by its lower-case email part, not by the display
      // name it was renamed to.
      assertEquals("kitchen@frame.example",
          ((KodakPulseFrame) main.deviceManager.pulses().get("kitchen")).getDeviceAccount());
    } finally {
      mail.stop();
      // Clearing the properties keeps later tests from reaching this mail server.
      System.clearProperty("picflick.smtp.host");
      System.clearProperty("picflick.smtp.port");
    }
  }
}
