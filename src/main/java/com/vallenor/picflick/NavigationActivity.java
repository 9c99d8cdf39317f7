/*
 * Every jump clears the tab container and starts or returns the target page through the parent's
 * LocalActivityManager, using its class name as the id. That page's window then becomes the
 * container's only child. Next, the parallel tables below supply the tab, the page index and the
 * toolbar item for MainTabActivity, and the bar is refreshed. A class missing from PAGES is still
 * shown, but the recorded state stays unchanged.
 */
package com.vallenor.picflick;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.vallenor.picflick.MainTabActivity.TAB;

/**
 * Base of the pages that run inside MainTabActivity. A jump swaps the page shown in the tab
 * container, records the tab and page for MainTabActivity and highlights the matching toolbar item.
 */
public class NavigationActivity extends Activity {
  /** The pages a jump records, with their tab, page index and toolbar item (4 selects none). */
  private static final Class<?>[] PAGES = { PhotoLibraryActivity.class, BucketPhotosActivity.class,
      ImageSwitchActivity.class, QueueListActivity.class, TaskDetailActivity.class, SendingTaskDetailActivity.class,
      FacebookProfileActivity.class, FacebookAlbumActivity.class, FacebookPhotoActivity.class };
  /**
   * PAGE_TABS, PAGE_INDEXES and PAGE_ITEMS must have the same length as PAGES and follow its
   * order. For example, index 2 (ImageSwitchActivity) gives TAB.ViewEdit, page 0 and item 1.
   */
  private static final TAB[] PAGE_TABS = { TAB.PhotoAlum, TAB.PhotoAlum, TAB.ViewEdit, TAB.Send, TAB.Send, TAB.Send,
      TAB.Facebook, TAB.Facebook, TAB.Facebook };
  private static final int[] PAGE_INDEXES = { 0, 1, 0, 0, 1, 3, 0, 1, 2 };
  private static final int[] PAGE_ITEMS = { 0, 0, 1, 4, 4, 4, 0, 0, 0 };

  /** Message that a page's handler shows. */
  protected String errorMSG;

  public MainTabActivity getTabActivity() {
    // Works only for a page running inside the tab host; anywhere else the cast fails or gives
    // null.
    return (MainTabActivity) getParent();
  }

  public void jump2Activity(Class<?> cls) {
    jump2ActivityWithExtras(cls, null);
  }

  public void jump2ActivityWithExtras(Class<?> cls, Bundle extras) {
    MainTabActivity tabActivity = getTabActivity();
    Intent intent = new Intent(tabActivity, cls).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    if (extras != null) {
      intent.putExtras(extras);
    }
    tabActivity.container.removeAllViews();
    // The class name is the page's id in the LocalActivityManager, so each class has at most one
    // page there.
    tabActivity.container.addView(tabActivity.getLocalActivityManager().startActivity(cls.getName(), intent)
        .getDecorView());
    // Each class appears once in PAGES, so at most one match updates the state.
    for (int i = 0; i < PAGES.length; i++) {
      if (PAGES[i] == cls) {
        tabActivity.updateMainTabSate(PAGE_TABS[i], PAGE_INDEXES[i], extras);
        tabActivity.setItem(PAGE_ITEMS[i]);
        tabActivity.updateBar();
      }
    }
  }
}
