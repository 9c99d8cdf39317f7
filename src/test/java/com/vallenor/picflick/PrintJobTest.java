/*
 * Prints chosen photos through the Print tab to a printer started by the test, then follows the
 * job into the sending page, the queue and the notification. openPrint is the shared path: it
 * chooses positions 0 and 2 of Trip, opens tab 3 and taps the one printer once discovery lists it.
 * The printer records each photo's bytes and each job's attributes. Its state field decides
 * whether jobs succeed, which the tests use to check a successful print, a cancel, a printer that
 * vanishes and a retry after a restart.
 */
package com.vallenor.picflick;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.vallenor.host.PicFlickHost;
import com.vallenor.host.StandInPrinter;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrintJobTest {
  private StandInPrinter printer;
  private MainTabActivity main;

  @Before
  public void start() throws Exception {
    PicFlickHost.boot(new File("photos"));
    // Started before launch in every test. The offline test stops and restarts it itself.
    printer = new StandInPrinter("Office printer", "Kodak", "uuid:office-printer");
    printer.start();
    main = PicFlickHost.launch();
  }

  @After
  public void stop() throws Exception {
    PicFlickHost.quit();
    printer.stop();
  }

  /** Chooses two photos of Trip and opens Print, where the printer is listed. */
  private PrintersActivity openPrint() throws Exception {
    Steps.choose(Steps.openAlbum(main, "Trip"), 0, 2);
    Steps.tapTab(main, 3);
    PrintersActivity page = (PrintersActivity) main.getCurrentActivity();
    ListView list = (ListView) page.findViewById(R.id.PrintersList);
    // Waits until discovery lists exactly one printer before tapping it.
    Steps.waitFor(() -> list.getCount() == 1);
    Steps.tap(list, "Office printer");
    return page;
  }

  private static byte[] photo(String name) throws Exception {
    // Reads the original file so the received bytes can be compared with it unchanged.
    return Files.readAllBytes(new File("photos/Trip/" + name).toPath());
  }

  private String queueRow(int row, int id) {
    // getChildAt reaches only rows that are laid out, and the queue must be the current activity.
    ListView queue = (ListView) main.getCurrentActivity().findViewById(R.id.queueListView);
    return ((TextView) queue.getChildAt(row).findViewById(id)).getText().toString();
  }

  @Test
  public void printsTheChosenPhotosWithTheirCopiesAndSizeAndQueuesThemAsSent() throws Exception {
    PrintersActivity page = openPrint();
    // The chosen printer is remembered by its address.
    assertEquals("127.0.0.1", page.getSharedPreferences("help", 0).getString("chosenPrinter", null));

    ListView list = (ListView) page.findViewById(R.id.PrintersList);
    list.getChildAt(0).findViewById(R.id.printer_setting_icon).performClick();
    Dialog settings = shadowOf((Activity) page).getDialogById(8);
    // One press of increase raises the copies from 1 to 2, as the text below shows.
    settings.findViewById(R.id.increaseCopies).performClick();
    ((Spinner) settings.findViewById(R.id.printerSize)).setSelection(0);
    // The idle lets the spinner's selection be handled before OK is pressed.
    PicFlickHost.idle(100);
    settings.findViewById(R.id.button_ok_printer_setting).performClick();
    PicFlickHost.idle(100);
    assertEquals("Copies: 2", ((TextView) list.getChildAt(0).findViewById(R.id.print_copy_text)).getText().toString());

    page.findViewById(R.id.button_printers_print).performClick();
    PicFlickHost.idle(200);
    assertTrue(main.getCurrentActivity() instanceof SendingTaskDetailActivity);

    Steps.waitFor(60, () -> printer.received.size() == 2 && main.getCurrentActivity() instanceof QueueListActivity);
    // Positions 0 and 2 of Trip are beach.jpg and lake.jpg, and they arrive in that order. The
    // copies and the media size from spinner position 0 are sent with the jobs.
    assertArrayEquals(photo("beach.jpg"), printer.received.get(0));
    assertArrayEquals(photo("lake.jpg"), printer.received.get(1));
    assertEquals("2", printer.jobs.get(0).get("Copies"));
    assertEquals("na_index4x6_4x6in", printer.jobs.get(1).get("MediaSize"));
    PicFlickHost.idle(300);
    // The queue row counts the two photos sent.
    assertEquals("Sent (2)", queueRow(0, R.id.StatusText));
    assertEquals("Sent to Office printer", queueRow(0, R.id.DeviceText));

    // The notification counts the photos sent and brings the queue back.
    NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.NOTIFICATION_SERVICE);
    Steps.waitFor(() -> shadowOf(notifications).getNotification(main.notification_id) != null);
    Notification notification = shadowOf(notifications).getNotification(main.notification_id);
    // The notification's remote views are inflated into a throwaway layout so that their text can
    // be read.
    View shown = notification.contentView.apply(main, new FrameLayout(main));
    assertEquals("Done", ((TextView) shown.findViewById(R.id.notification_status_text)).getText().toString());
    // Leaving the queue first means the delivered intent must reopen the queue itself.
    Steps.tapTab(main, 0);
    PicFlickHost.deliver(shadowOf(notification.contentIntent).getSavedIntent());
    assertTrue(main.getCurrentActivity() instanceof QueueListActivity);

    // The sent photos can be sent again from their task page.
    PicFlickHost.idle(300);
    Steps.tap((ListView) main.getCurrentActivity().findViewById(R.id.queueListView), "Sent (2)");
    main.getCurrentActivity().findViewById(R.id.button_resend_task).performClick();
    // Resending the sent task delivers both photos again, making four in all.
    Steps.waitFor(60, () -> printer.received.size() == 4);
  }

  @Test
  public void cancelAllOnTheSendingPageLeavesTheQueueEmpty() throws Exception {
    openPrint().findViewById(R.id.button_printers_print).performClick();
    PicFlickHost.idle(200);
    // Cancel on the sending page stops the job and goes to the queue, where no task remains.
    main.getCurrentActivity().findViewById(R.id.bt_sending_cancel).performClick();
    PicFlickHost.idle(300);
    assertTrue(main.getCurrentActivity() instanceof QueueListActivity);
    assertEquals(View.VISIBLE, main.getCurrentActivity().findViewById(R.id.no_task_in_queue).getVisibility());
    assertEquals(0, main.taskManager.getSendingTasksNumber());
  }

  @Test
  public void aPrinterThatLeavesGivesTheOfflineDialogAndDisappearsUntilRefreshFindsIt() throws Exception {
    PrintersActivity page = openPrint();
    printer.stop();
    // The print is tried only after the device manager has dropped the printer.
    Steps.waitFor(() -> main.deviceManager.printers().size() == 0);
    page.findViewById(R.id.button_printers_print).performClick();
    // Printing to a missing printer shows dialog 3 and adds no sending task.
    assertTrue(shadowOf((Activity) main).getDialogById(3).isShowing());
    assertEquals(0, main.taskManager.getSendingTasksNumber());
    ListView list = (ListView) page.findViewById(R.id.PrintersList);
    // The printer's row also leaves the list without a refresh.
    Steps.waitFor(() -> list.getChildCount() == 0);

    // Refresh finds the printer again once it is back.
    printer.start();
    page.findViewById(R.id.refresh_button).performClick();
    Steps.waitFor(() -> list.getChildCount() == 1);
  }

  @Test
  public void aFailedPrintIsKeptAcrossARestartAndPrintsWhenRetried() throws Exception {
    // In the stopped state the printer fails the jobs, which gives Failed (2).
    printer.state = "stopped";
    PrintersActivity page = openPrint();
    page.findViewById(R.id.button_printers_print).performClick();
    Steps.waitFor(60, () -> main.getCurrentActivity() instanceof QueueListActivity);
    PicFlickHost.idle(300);
    assertEquals("Failed (2)", queueRow(0, R.id.StatusText));

    PicFlickHost.quit();
    // The relaunch must keep the failed task, so menu item 2 shows the same row.
    main = PicFlickHost.launch();
    shadowOf((Activity) main).clickMenuItem(2);
    PicFlickHost.idle(300);
    assertEquals("Failed (2)", queueRow(0, R.id.StatusText));

    printer.state = "idle";
    Steps.tap((ListView) main.getCurrentActivity().findViewById(R.id.queueListView), "Failed (2)");
    // Resending once the printer is idle delivers the photos, with beach.jpg first.
    main.getCurrentActivity().findViewById(R.id.button_resend_task).performClick();
    Steps.waitFor(60, () -> printer.received.size() == 2 && main.getCurrentActivity() instanceof QueueListActivity);
    assertArrayEquals(photo("beach.jpg"), printer.received.get(0));

    // Clear queue empties it.
    PicFlickHost.idle(300);
    // On the queue page, menu item 2 opens confirm dialog 4, and its positive button empties the
    // queue.
    shadowOf((Activity) main).clickMenuItem(2);
    ((android.app.AlertDialog) shadowOf((Activity) main).getDialogById(4)).getButton(
        android.content.DialogInterface.BUTTON_POSITIVE).performClick();
    Steps.waitFor(() -> main.getCurrentActivity().findViewById(R.id.no_task_in_queue).getVisibility() == View.VISIBLE);
  }
}
