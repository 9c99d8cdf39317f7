/*
 * Maps each storage broadcast it receives to one of three codes in a static field that other code
 * polls. Scanner-finished gives 7003; mounted and scanner-started both give 7002. Any other action
 * delivered here falls to 7001.
 */
package com.vallenor.picflick;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Records the state of the external storage for ImageManager: 7001 ejected, 7002 mounted and
 * waiting for the scan, 7003 scan completed. Storage that is mounted at start sends no broadcast,
 * so the state starts at 7003.
 */
public class MediaStateReceiver extends BroadcastReceiver {
  /**
   * volatile, so a write made here is seen by readers on other threads without locking.
   */
  public static volatile int MEDIA_STATE = 7003;

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) {
      MEDIA_STATE = 7003;
    } else if (Intent.ACTION_MEDIA_MOUNTED.equals(action) || Intent.ACTION_MEDIA_SCANNER_STARTED.equals(action)) {
      MEDIA_STATE = 7002;
    } else {
      MEDIA_STATE = 7001;
    }
  }
}
