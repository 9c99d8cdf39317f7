/*
 * Builds one CropView per chosen image on demand through a Gallery adapter. Each view gets a
 * screen-fitted bitmap, which is cached by position in BitmapManager, plus the image's EditParam
 * from imageManager and the chosen paper size. The managers and handset info come from the parent
 * MainTabActivity, so this page only works inside that tab host. Every gesture callback first
 * cancels a pending long press. onPause also cancels it and then empties the bitmap cache, so the
 * next getView calls decode the files again.
 */
package com.vallenor.picflick;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;

import com.vallenor.media.BitmapManager;
import com.vallenor.media.ImageManager;
import com.vallenor.picflick.view.CropView;
import com.vallenor.picflick.view.PageGallery;
import com.vallenor.structure.ImageInfo;
import com.vallenor.utility.HandsetInfo;

import java.util.List;

/**
 * The View/Edit tab: pages through the chosen photos, one CropView a page, each editing the
 * EditParam that sending reads. PageGallery takes every touch, so this activity hands them to the
 * CropView shown: a long press or a second finger starts editing, a tap shows or hides the tab
 * bar and a double tap resets the crop.
 */
public class ImageSwitchActivity extends NavigationActivity {
  /** Paper width and height in inches for each print size; A4 prints on letter paper. */
  private static final float[][] PAPER_SIZES = { { 4, 6 }, { 5, 7 }, { 8.5f, 11 }, { 8.5f, 11 } };

  private ImageManager imageManager;
  private BitmapManager bitmapManager;
  private HandsetInfo handsetInfo;
  private PageGallery pageGallery;
  private List<ImageInfo> images;
  private float[] paperSize;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.photo_switch_layout);
    MainTabActivity parent = getTabActivity();
    imageManager = parent.imageManager;
    bitmapManager = parent.bitmapManager;
    handsetInfo = parent.handsetInfo;
    images = imageManager.getChosenList();
    // The preference must hold an index from 0 to 3 into PAPER_SIZES. For example, index 1 gives
    // paperSize {5, 7}, so every CropView gets 5 by 7 inches.
    paperSize = PAPER_SIZES[getSharedPreferences("help", MODE_PRIVATE).getInt("print_size", HandsetInfo.DEFAULT_SIZE_INDEX)];
    pageGallery = (PageGallery) findViewById(R.id.pageGallery);
    pageGallery.setOnGestureLister(this);
    // Every getView builds a fresh CropView and ignores convertView. A page's state is therefore
    // rebuilt on each call from the cached bitmap and the image's EditParam.
    pageGallery.setAdapter(new BaseAdapter() {
      @Override
      public int getCount() {
        return images.size();
      }

      @Override
      public Object getItem(int position) {
        return images.get(position);
      }

      @Override
      public long getItemId(int position) {
        return position;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        ImageInfo image = images.get(position);
        // A cached bitmap for the position is reused; a miss decodes the file fitted to the screen
        // size.
        Bitmap bitmap = bitmapManager.mediaCache(position);
        if (bitmap == null) {
          bitmap = BitmapManager.getFitBitmap(image.url, handsetInfo.screenWidth, handsetInfo.screenHeight);
          if (bitmap == null) {
            // A file that fails to decode shows the shared bad-thumbnail image. That image is not
            // cached, so the next getView for this position tries the file again.
            bitmap = bitmapManager.getBadThumbLarge();
          } else {
            bitmapManager.cacheMedia(position, bitmap);
          }
        }
        CropView cropView = new CropView(ImageSwitchActivity.this);
        cropView.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        cropView.setPageGallery(pageGallery);
        // Set before layout: the view sizes its paper from them.
        cropView.setParm(imageManager.getEditParam(image.url));
        cropView.setPrinterSize(paperSize[0], paperSize[1]);
        cropView.setOriginBitmap(bitmap);
        return cropView;
      }
    });
    parent.googleAnalytic.trackPageView("EditView");
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Set on every resume, so the value names this page whenever it comes to the front.
    PicFlickApp.caller = "Edit";
  }

  @Override
  protected void onPause() {
    // Cancels the current view's pending long press before the cache is cleared and the page
    // leaves the screen.
    stopWaitForEdit();
    bitmapManager.clearCache();
    super.onPause();
  }

  @Override
  public void onBackPressed() {
    // Shows the tab bar again, which a tap may have hidden, before returning to the library page.
    getTabActivity().hideBar(false);
    jump2Activity(PhotoLibraryActivity.class);
  }

  private CropView currentCropView() {
    // Returns the page the Gallery has selected, or null before the adapter has produced one. The
    // cast holds because getView only returns CropViews.
    return (CropView) pageGallery.getSelectedView();
  }

  private void stopWaitForEdit() {
    CropView cropView = currentCropView();
    if (cropView != null) {
      cropView.stopWaitForEdit();
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    CropView cropView = currentCropView();
    if (cropView != null) {
      // The view sees every event first; the check below runs only after it has handled the lift.
      cropView.onTouchEvent(event);
      int action = event.getActionMasked();
      // A finger lifted before the long press ends is no edit.
      if (!cropView.isEditing() && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
        cropView.stopWaitForEdit();
      }
    }
    // Always consumes the event, whether or not a view is shown.
    return true;
  }

  /**
   * A scroll or a fling turns pages, so a long press waiting under the finger must not go on to
   * start editing.
   */
  public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
    stopWaitForEdit();
    return true;
  }

  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    stopWaitForEdit();
    return true;
  }

  public boolean onSingleTapConfirmed(MotionEvent e) {
    stopWaitForEdit();
    CropView cropView = currentCropView();
    // Toggles the bar only outside editing: hideBar(true) when it is shown, hideBar(false) when it
    // is hidden. A tap during an edit leaves the bar alone.
    if (cropView != null && !cropView.isEditing()) {
      getTabActivity().hideBar(!getTabActivity().isBarHided());
    }
    return true;
  }

  public boolean onDoubleTap(MotionEvent e) {
    stopWaitForEdit();
    CropView cropView = currentCropView();
    if (cropView != null) {
      // Resets the shown crop even while it is being edited.
      cropView.resumeInitState();
    }
    return true;
  }
}
