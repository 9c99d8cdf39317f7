package com.vallenor.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.Images;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the phone's media store (authority "media"): the external images are the image
 * files found under the given folders, each folder of files a bucket, as the phone's scanner would
 * list them. A row's image is served as its own file.
 */
public class MediaStoreStandIn extends ContentProvider {
  private static final String[] COLUMNS = { Images.Media._ID, Images.Media.DATA, Images.Media.DISPLAY_NAME,
      Images.Media.MIME_TYPE, Images.Media.BUCKET_ID, Images.Media.BUCKET_DISPLAY_NAME, Images.Media.DATE_MODIFIED,
      Images.Media.DATE_ADDED };

  /** The folders scanned, set by the host before the app starts. */
  public static final List<File> folders = new ArrayList<File>();
  /** Each image's id, given when it is first listed and kept for the run, as a phone's store keeps it. */
  private static final Map<File, Long> ids = new HashMap<File, Long>();

  @Override
  public boolean onCreate() {
    return true;
  }

  private static List<File> images() {
    List<File> images = new ArrayList<File>();
    for (File folder : folders) {
      collect(folder, images);
    }
    Collections.sort(images);
    return images;
  }

  private static synchronized long id(File image) {
    return ids.computeIfAbsent(image.getAbsoluteFile(), file -> ids.size() + 1L);
  }

  private static void collect(File file, List<File> images) {
    File[] files = file.listFiles();
    if (files != null) {
      for (File child : files) {
        collect(child, images);
      }
    } else if (mimeType(file) != null) {
      images.add(file);
    }
  }

  private static String mimeType(File file) {
    String name = file.getName().toLowerCase();
    return name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg" : name.endsWith(".png") ? "image/png" : null;
  }

  private static Object[] row(File image, long id) {
    File bucket = image.getParentFile();
    return new Object[] { id, image.getAbsolutePath(), image.getName(), mimeType(image),
        String.valueOf(bucket.getAbsolutePath().toLowerCase().hashCode()), bucket.getName(),
        String.valueOf(image.lastModified() / 1000), image.lastModified() / 1000 };
  }

  /** The external images, sorted by the order's column, "ASC" or "DESC". Other volumes are empty. */
  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    // Projection, selection and its arguments are ignored here: every column of every matching
    // image comes back, where the phone's store applies them.
    if (!uri.getPathSegments().contains("external")) {
      return null;
    }
    List<File> images = images();
    List<Object[]> rows = new ArrayList<Object[]>();
    for (File image : images) {
      rows.add(row(image, id(image)));
    }
    if (sortOrder != null) {
      String[] order = sortOrder.trim().split("\\s+");
      final int column = Arrays.asList(COLUMNS).indexOf(order[0]);
      final int sign = order.length > 1 && order[1].equalsIgnoreCase("DESC") ? -1 : 1;
      if (column >= 0) {
        Collections.sort(rows, new Comparator<Object[]>() {
          @SuppressWarnings({ "unchecked", "rawtypes" })
          @Override
          public int compare(Object[] a, Object[] b) {
            return sign * ((Comparable) a[column]).compareTo(b[column]);
          }
        });
      }
    }
    MatrixCursor cursor = new MatrixCursor(COLUMNS);
    for (Object[] row : rows) {
      if (uri.getLastPathSegment().equals("media") || uri.getLastPathSegment().equals(String.valueOf(row[0]))) {
        cursor.addRow(row);
      }
    }
    return cursor;
  }

  private static File image(Uri uri) throws FileNotFoundException {
    for (File image : images()) {
      if (id(image) == ContentUris.parseId(uri)) {
        return image;
      }
    }
    throw new FileNotFoundException(uri.toString());
  }

  @Override
  public String getType(Uri uri) {
    try {
      return mimeType(image(uri));
    } catch (FileNotFoundException e) {
      return null;
    }
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    return ParcelFileDescriptor.open(image(uri), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    // The phone's store adds a row on insert; here it always throws.
    throw new UnsupportedOperationException("the media store is read from the folders");
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    // Nothing is removed and 0 is returned, where the phone's store deletes the matching rows.
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    // Nothing changes and 0 is returned, where the phone's store updates the matching rows.
    return 0;
  }
}
