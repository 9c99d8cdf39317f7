/*
 * Boots the phone on the photos folder, launches the app and checks that the first tab page is the
 * album grid with the Facebook tile first.
 */
package com.vallenor.picflick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;
import android.widget.TextView;

import com.vallenor.host.PicFlickHost;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test
  public void startShowsTheAlbumsOfThePhotoFolder() throws Exception {
    PicFlickHost.boot(new File("photos"));
    MainTabActivity main = PicFlickHost.launch();

    assertTrue(main.getCurrentActivity() instanceof PhotoLibraryActivity);
    // The expected count of 3 holds only while the scanned folders give exactly two albums.
    GridView grid = (GridView) main.getCurrentActivity().findViewById(R.id.photoLibraryGrid);
    // The Facebook tile, then one tile an album.
    assertEquals(3, grid.getAdapter().getCount());
    // getView with a null convertView builds a fresh cell, so the label is read from a view that
    // need not be on screen.
    assertEquals("Facebook", ((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.textViewGrid1))
        .getText().toString());
  }
}
