/*
 * Drives the app as a user would: it taps rows found by their text, picks photo cells and taps
 * tab-bar items, with PicFlickHost.idle run between steps so the main thread and the app's threads
 * catch up. Rows are looked up among the children of an AdapterView, so only rows laid out on
 * screen can be found or tapped. openAlbum and shareTo chain these steps: they tap, take the page
 * that became current in MainTabActivity and wait for its thumbnails or its frame list before
 * returning it. A wait that never comes true fails the test with "timed out".
 */
package com.vallenor.picflick;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.vallenor.host.PicFlickHost;
import com.vallenor.media.BitmapManager;

import java.util.function.BooleanSupplier;

/** What a user does on the phone, step by step. */
class Steps {
  /** Runs the phone until the condition holds. */
  static void waitFor(BooleanSupplier condition) throws InterruptedException {
    // Waits up to 15 seconds.
    waitFor(15, condition);
  }

  static void waitFor(int seconds, BooleanSupplier condition) throws InterruptedException {
    // Each round idles about 50 ms, so 15 seconds allow 15 * 20 = 300 rounds, and the loop stops
    // as soon as the condition holds.
    for (int i = 0; i < seconds * 20 && !condition.getAsBoolean(); i++) {
      PicFlickHost.idle(50);
    }
    // The condition is checked once more after the last idle, so one that turns true in the final
    // round still passes.
    assertTrue("timed out", condition.getAsBoolean());
  }

  /** Taps the row of a list or grid that shows the text. */
  static void tap(AdapterView<?> list, String text) throws InterruptedException {
    // Idling first lets pending layout run, so the rows exist as children when they are searched.
    PicFlickHost.idle(100);
    int position = position(list, text);
    if (position < 0) {
      throw new AssertionError("no row " + text);
    }
    // getChildAt counts only laid-out children, so the adapter position is shifted by the first
    // visible one: position 7 with first visible 5 is child 2.
    list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
        list.getItemIdAtPosition(position));
    PicFlickHost.idle(100);
  }

  /** The position of the row of a list or grid that shows the text, or -1. */
  static int position(AdapterView<?> list, String text) {
    // A row off screen has no child view and is skipped, so it gives -1 just as text that is not
    // there does.
    for (int position = 0; position < list.getCount(); position++) {
      View row = list.getChildAt(position - list.getFirstVisiblePosition());
      if (row != null && findText(row, text) != null) {
        return position;
      }
    }
    return -1;
  }

  private static TextView findText(View view, String text) {
    // The whole text must match, and the search is depth first, so the first matching TextView in
    // child order wins.
    if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
      return (TextView) view;
    }
    if (view instanceof android.view.ViewGroup) {
      for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
        TextView found = findText(((android.view.ViewGroup) view).getChildAt(i), text);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /** Opens the album from the albums page and waits for its thumbnails. */
  static BucketPhotosActivity openAlbum(MainTabActivity main, String album) throws InterruptedException {
    tap((AdapterView<?>) main.getCurrentActivity().findViewById(R.id.photoLibraryGrid), album);
    // The cast takes for granted that the tap has already made the album page current during the
    // idle inside tap.
    final BucketPhotosActivity page = (BucketPhotosActivity) main.getCurrentActivity();
    waitForThumbnails(main, page);
    return page;
  }

  /** Waits until each cell of the album page has its thumbnail. */
  static void waitForThumbnails(MainTabActivity main, BucketPhotosActivity page) throws InterruptedException {
    final AdapterView<?> grid = (AdapterView<?>) page.findViewById(R.id.photoGridView);
    final BitmapManager bitmaps = main.bitmapManager;
    waitFor(() -> {
      for (int i = 0; i < grid.getCount(); i++) {
        // A cell counts as done once its thumbnail is cached or its image is marked bad, so
        // unreadable photos do not hold up the wait; grid position i is used as the BitmapManager
        // index.
        if (bitmaps.photoThumbCache(i) == null && !bitmaps.isPhotoBadAt(i)) {
          return false;
        }
      }
      // An empty grid never counts as done, so an album with no cells ends in a timeout.
      return grid.getCount() > 0;
    });
  }

  /** Taps the photos at the positions of the album page. */
  static void choose(BucketPhotosActivity page, int... positions) throws InterruptedException {
    choose((AdapterView<?>) page.findViewById(R.id.photoGridView), positions);
  }

  /** Taps the cells at the positions of a photo grid. */
  static void choose(AdapterView<?> grid, int... positions) throws InterruptedException {
    for (int position : positions) {
      PicFlickHost.idle(50);
      // The position also serves as the item id, without asking the adapter.
      grid.performItemClick(grid.getChildAt(position - grid.getFirstVisiblePosition()), position, position);
    }
    PicFlickHost.idle(100);
  }

  /** Taps the item of the tab bar at the bottom of the main screen. */
  static void tapTab(MainTabActivity main, int index) throws InterruptedException {
    PicFlickHost.idle(600);
    View toolBar = main.findViewById(R.id.toolbar);
    // The bar is taken as four equal slots and the tap lands in the middle of one: on a 400 px
    // bar, index 2 gives x = 400 * 2.5 / 4 = 250, at y 10.
    float x = toolBar.getWidth() * (index + 0.5f) / 4;
    // Only a down event is sent; no up event follows.
    toolBar.onTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, x, 10, 0));
    PicFlickHost.idle(200);
  }

  /** Opens Share and taps the frame there, once it is listed. */
  static FramesActivity shareTo(MainTabActivity main, String frame) throws InterruptedException {
    // Tab index 2 is the Share page, which must be current before the cast below.
    tapTab(main, 2);
    FramesActivity page = (FramesActivity) main.getCurrentActivity();
    AdapterView<?> list = (AdapterView<?>) page.findViewById(R.id.FramesList);
    // The frames are listed as they are found, so the wait covers the time until the named one
    // shows.
    waitFor(() -> position(list, frame) >= 0);
    tap(list, frame);
    return page;
  }
}
