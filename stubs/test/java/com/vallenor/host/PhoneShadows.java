package com.vallenor.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Part of the phone stand-in: activities behave as on a phone where Robolectric's own shadows
 * differ. An activity in an ActivityGroup has the group as its parent and the group knows its
 * current activity; managed dialogs are created before they are prepared; the media scanner
 * reports each file it is given as scanned, the media store listing what is on the card.
 */
public class PhoneShadows {
  @ForType(Activity.class)
  interface ActivityDirect {
    @Direct
    boolean showDialog(int id, Bundle args);

    @Direct
    void dismissDialog(int id);

    @Direct
    void removeDialog(int id);

    @Accessor("mManagedDialogs")
    SparseArray<?> getManagedDialogs();
  }

  @Implements(Activity.class)
  public static class Child extends ShadowActivity {
    @Implementation
    @Override
    protected Activity getParent() {
      return ReflectionHelpers.getField(realActivity, "mParent");
    }

    @Implementation
    @Override
    protected void showDialog(int id) {
      reflector(ActivityDirect.class, realActivity).showDialog(id, null);
    }

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
      return reflector(ActivityDirect.class, realActivity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
      reflector(ActivityDirect.class, realActivity).dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
      reflector(ActivityDirect.class, realActivity).removeDialog(id);
    }

    /** The managed dialog of the id, once shown. */
    @Override
    public Dialog getDialogById(int id) {
      SparseArray<?> dialogs = reflector(ActivityDirect.class, realActivity).getManagedDialogs();
      Object managed = dialogs == null ? null : dialogs.get(id);
      return managed == null ? null : (Dialog) ReflectionHelpers.getField(managed, "mDialog");
    }
  }

  @Implements(MediaScannerConnection.class)
  public static class Scanner {
    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
        MediaScannerConnection.OnScanCompletedListener callback) {
      for (String path : paths) {
        if (callback != null) {
          // The callback gets the file's own file: URI and nothing is added to any store, where
          // the phone's scanner reports the media store's content: URI; the MIME types are
          // ignored.
          callback.onScanCompleted(path, Uri.fromFile(new File(path)));
        }
      }
    }
  }

  @Implements(ActivityGroup.class)
  public static class Group extends Child {
    @Implementation
    protected Activity getCurrentActivity() {
      return ((ActivityGroup) realActivity).getLocalActivityManager().getCurrentActivity();
    }
  }
}
