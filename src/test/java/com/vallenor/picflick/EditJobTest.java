/*
 * Drives the View/Edit page under Robolectric with photo files from a 'photos' directory. Each
 * test starts with photos from the album Trip chosen and the second tab shown. Synthetic touch
 * events go straight to the activity and the gallery. Results are read from the shared EditParam,
 * a print task's values and its rendered image, and the toolbar's visibility.
 */
package com.vallenor.picflick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.MotionEvent;

import com.vallenor.host.PicFlickHost;
import com.vallenor.media.BitmapManager;
import com.vallenor.picflick.device.KodakAiOPrinter;
import com.vallenor.picflick.provider.PicFlick;
import com.vallenor.picflick.task.EKTaskBase;
import com.vallenor.picflick.view.CropView;
import com.vallenor.picflick.view.PageGallery;
import com.vallenor.structure.EditParam;
import com.vallenor.structure.ImageInfo;
import com.vallenor.utility.Util;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditJobTest {
  private MainTabActivity main;
  private ImageSwitchActivity edit;

  @Before
  public void openViewEdit() throws Exception {
    PicFlickHost.boot(new File("photos"));
    main = PicFlickHost.launch();
    Steps.choose(Steps.openAlbum(main, "Trip"), 2, 0);
    Steps.tapTab(main, 1);
    // The cast holds only while tab 1 shows ImageSwitchActivity.
    edit = (ImageSwitchActivity) main.getCurrentActivity();
  }

  private static MotionEvent touch(int action, float... xy) {
    // xy holds one x,y pair per pointer, with pointer ids 0, 1 and so on in that order; an odd
    // trailing value is ignored.
    int count = xy.length / 2;
    MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
    MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
    for (int i = 0; i < count; i++) {
      properties[i] = new MotionEvent.PointerProperties();
      properties[i].id = i;
      coords[i] = new MotionEvent.PointerCoords();
      coords[i].x = xy[2 * i];
      coords[i].y = xy[2 * i + 1];
      coords[i].pressure = 1;
      coords[i].size = 1;
    }
    // Times, meta and button state, device, edge flags, source and flags are all 0, and precision
    // is 1; only the action, pointers and positions matter here.
    return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
  }

  /** A long press, then a second finger that turns by {@code turn} radians and moves out by {@code spread}. */
  private void twist(CropView crop, double turn, float spread) throws Exception {
    edit.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 250, 500));
    // The long press starts editing only after a delay, so the test waits for it before adding the
    // second finger.
    Steps.waitFor(crop::isEditing);
    // Pointer index 1 goes into the bits above the action (1 << 8), marking the second finger as
    // the one that went down.
    edit.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 250, 500, 550, 500));
    // This move puts the second finger 400 from the first, the radius the turn starts from.
    edit.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 250, 500, 650, 500));
    float x = 650, y = 500;
    // Twelve moves of turn/12 each, which for a half turn is 15 degrees per move. That stays far
    // from the 180-degree seam, so every delta has the intended sign. The radius grows to 400 +
    // spread; for example, spread 200 gives 600, 1.5 times the starting 400.
    for (int step = 1; step <= 12; step++) {
      double angle = turn * step / 12;
      float radius = 400 + spread * step / 12f;
      x = 250 + (float) (radius * Math.cos(angle));
      y = 500 + (float) (radius * Math.sin(angle));
      edit.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 250, 500, x, y));
    }
    // The second finger lifts, then the first, which ends the edit.
    edit.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << 8), 250, 500, x, y));
    edit.onTouchEvent(touch(MotionEvent.ACTION_UP, 250, 500));
    Steps.waitFor(() -> !crop.isEditing());
  }

  @Test
  public void pagesThroughTheChosenPhotosAndPinchAndTurnEditTheirCrop() throws Exception {
    PageGallery gallery = (PageGallery) edit.findViewById(R.id.pageGallery);
    // Two chosen photos, one page each.
    assertEquals(2, gallery.getAdapter().getCount());
    // Set by the page's onResume.
    assertEquals("Edit", PicFlickApp.caller);
    ImageInfo lake = main.imageManager.getChosenAt(0);
    assertEquals("lake.jpg", lake.displayName);
    CropView crop = (CropView) gallery.getSelectedView();
    EditParam param = main.imageManager.getEditParam(lake.url);

    // A long press starts editing; then a second finger turns by 180 degrees and spreads.
    twist(crop, Math.PI, 200);

    assertTrue(param.isValid());
    // 600 over 400 from the twist's spread.
    assertEquals(1.5f, param.scale, 0.01f);
    // A half turn can come out as 180 or -180, so only the size is checked.
    assertEquals(180, Math.abs(Util.getDegree(param.matrix)), 1);

    // The task image is the crop on letter paper: turned round, the dark bottom of the lake is
    // on top.
    EKTaskBase task = PicFlick.Task.create(lake, param, new KodakAiOPrinter(null), null, 2);
    Bitmap printed = BitmapFactory.decodeFile(BitmapManager.generateTaskImage(task, 1 << 20));
    // 8.5 by 11 inch paper gives a width-to-height ratio of 8.5/11 = 17/22.
    assertEquals(17 / 22f, printed.getWidth() / (float) printed.getHeight(), 0.01f);
    // Samples the centre column at a quarter and at three quarters of the height.
    int top = printed.getPixel(printed.getWidth() / 2, printed.getHeight() / 4);
    int bottom = printed.getPixel(printed.getWidth() / 2, printed.getHeight() * 3 / 4);
    assertTrue(Color.blue(top) < Color.blue(bottom));
    assertTrue(Color.red(top) < 60);

    // A double tap puts the photo back as it was.
    gallery.onDoubleTap(touch(MotionEvent.ACTION_UP, 250, 500));
    assertFalse(param.isValid());
    assertEquals(1, param.scale, 0);
  }

  @Test
  public void aTaskKeepsItsRotation() throws Exception {
    ImageInfo lake = main.imageManager.getChosenAt(0);
    EditParam param = main.imageManager.getEditParam(lake.url);
    // The task is created once, and the loop then changes param, so each contentValues call must
    // read the rotation from param.
    EKTaskBase task = PicFlick.Task.create(lake, param, new KodakAiOPrinter(null), null, 2);
    // Angles within -180 to 180, negative ones included, come back unchanged through the matrix.
    for (float degree : new float[] { 120, -120, 170, -30 }) {
      param.matrix = Util.getRotateMatrix(degree);
      assertEquals(degree, task.contentValues().getAsFloat("rotate"), 0.01f);
    }

    // A quarter turn each way, as a twist on the crop view makes it.
    param.matrix.reset();
    CropView crop = (CropView) ((PageGallery) edit.findViewById(R.id.pageGallery)).getSelectedView();
    twist(crop, Math.PI / 2, 0);
    assertEquals(90, task.contentValues().getAsFloat("rotate"), 0.1f);
    // Half a turn back from 90 ends at -90, which shows that turns accumulate on the same param.
    twist(crop, -Math.PI, 0);
    assertEquals(-90, task.contentValues().getAsFloat("rotate"), 0.1f);
  }

  @Test
  public void aTapShowsAndHidesTheTabBar() throws Exception {
    PageGallery gallery = (PageGallery) edit.findViewById(R.id.pageGallery);
    // The first tap hides the bar, so the bar starts out shown.
    gallery.onSingleTapConfirmed(touch(MotionEvent.ACTION_UP, 250, 500));
    // idle lets posted UI work run before the check.
    PicFlickHost.idle(100);
    assertEquals(android.view.View.GONE, main.findViewById(R.id.toolbar).getVisibility());
    gallery.onSingleTapConfirmed(touch(MotionEvent.ACTION_UP, 250, 500));
    PicFlickHost.idle(100);
    assertEquals(android.view.View.VISIBLE, main.findViewById(R.id.toolbar).getVisibility());
    // A tap must not leave the page.
    assertSame(edit, main.getCurrentActivity());
  }
}
