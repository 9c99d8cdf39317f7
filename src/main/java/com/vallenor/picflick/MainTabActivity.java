/*
 * Hosts the app's screens as child activities inside one container view, using the local activity
 * manager, and swaps them on bottom toolbar clicks, options menu choices, dialog buttons and a
 * notification tap. onCreate builds the image, device, bitmap and task managers that every
 * lifecycle callback then forwards to, so it must run before any other method here. Selected
 * photos go out through sendPictures or sharePictures, which check the chosen devices, queue tasks
 * in the task manager and then show the sending screen. Work from other threads reaches the UI
 * through two handlers: one for the toolbar, mask and device restart, one for the progress
 * notification. A wifi receiver registered in onCreate and unregistered in onDestroy restarts the
 * device manager when the network reconnects.
 */
package com.vallenor.picflick;

import android.app.ActivityGroup;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.vallenor.media.BitmapManager;
import com.vallenor.media.ImageManager;
import com.vallenor.picflick.device.DeviceManager;
import com.vallenor.picflick.device.KodakDevice;
import com.vallenor.picflick.task.TaskManager;
import com.vallenor.picflick.view.BarButtonItem;
import com.vallenor.picflick.view.SendBarButtonItem;
import com.vallenor.picflick.view.ToolBar;
import com.vallenor.structure.EditParam;
import com.vallenor.structure.ImageInfo;
import com.vallenor.structure.SortableHashMap;
import com.vallenor.structure.TaskClassify;
import com.vallenor.utility.GoogleAnalytic;
import com.vallenor.utility.HandsetInfo;
import com.vallenor.utility.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Tab container activity hosting the photo library and the other pages.
 */
public class MainTabActivity extends ActivityGroup implements ImageManager.MediaObserver {
  /**
   * Log tag for lifecycle messages; TAG further down holds the same simple class name, and the two
   * are used interchangeably.
   */
  private static final String tag = MainTabActivity.class.getSimpleName();

  /** Options menu ids */
  private static final int MENU_ITEM_SETTEINGS = 1;
  /**
   * Ids given to menu.add and matched in onOptionsItemSelected; MENU_ITEM_QUEUE is also looked up
   * in onPrepareOptionsMenu, where its icon and title are swapped.
   */
  private static final int MENU_ITEM_QUEUE = 2;
  private static final int MENU_ITEM_ABOUT = 3;
  private static final int MENU_ITEM_SORT = 4;

  /** Dialog ids */
  private static final int DIALOG_ABOUT_MESSAGE = 1;
  /**
   * Ids for showDialog; onCreateDialog builds each dialog the first time its id is shown, and
   * onPrepareDialog runs before every showing.
   */
  private static final int DIALOG_PICTURE_DELETED = 2;
  private static final int DIALOG_DEVICE_NOT_ONLINE = 3;
  private static final int DIALOG_CLEAR_QUEUE = 4;
  private static final int DIALOG_SORT_PHOTO = 5;
  /**
   * Public so other code can ask for the enable-wifi prompt by the same id.
   */
  public static final int DIALOG_ENABLE_WIFI = 6;

  /**
   * Message codes for handler, posted so that device restarts and toolbar changes run on the UI
   * thread whichever thread asks for them.
   */
  private static final int MSG_WIFI_CHANGED = 3001;
  private static final int MSG_HIDE_BAR = 3002;
  private static final int MSG_SHOW_BAR = 3003;
  private static final int MSG_UPDATE_BAR = 3004;
  /**
   * Values for checkWifiState, which onCreateDialog reads to choose the text of the enable-wifi
   * prompt.
   */
  public static final int WIFI_FACEBOOK = 2000;
  public static final int WIFI_SETTING = 2001;
  public static final int WIFI_LIBRARY = 2002;
  /**
   * Position in the sort_type string array. onCreate loads it from the "help" preferences and then
   * from saved state; the sort dialog writes it back when a different entry is picked.
   */
  public static int sortTypeIndex = 0;
  /**
   * Read only when the enable-wifi dialog is first built, so changing it later does not change a
   * dialog that has already been created.
   */
  public static int checkWifiState = WIFI_LIBRARY;
  /**
   * versionCode of the installed package, left at 0 when the lookup fails; also sent as the event
   * value of the Sort analytics event.
   */
  public int APP_VERSION;
  /** Member references */
  public ImageManager imageManager;
  public DeviceManager deviceManager;
  public BitmapManager bitmapManager;
  public TaskManager taskManager;
  /**
   * Short-lived task manager that the notification code builds only to read the current sending
   * count, then drops.
   */
  private TaskManager nTaskManager;
  public GoogleAnalytic googleAnalytic;
  /**
   * Created together with the activity, so it is never null when onSaveInstanceState checks it;
   * onCreate fills in screen size, bar heights, memory class, phone id and the help flag.
   */
  public HandsetInfo handsetInfo = new HandsetInfo();
  private WifiManager wifiManager;

  /**
   * Return values of checkDeviceType; PRINTER means one of the two printer types, FRAME means any
   * other type.
   */
  private static int PRINTER = 0;
  private static int FRAME = 1;

  /**
   * Toolbar items that carry a pending count: pictureBarItem is tab 0, shareBarItem tab 2 and
   * sendBarItem tab 3; tab 1 is a plain view/edit item.
   */
  public SendBarButtonItem pictureBarItem;
  public SendBarButtonItem sendBarItem;
  public SendBarButtonItem shareBarItem;
  /**
   * Set by dealWithSendTab and dealWithShareTab just before a send or share. It is cleared once
   * the single-device type check passes, and left true when that check sends the user to a
   * selection screen instead.
   */
  public static boolean willSend = false;
  /**
   * Static, so it covers every instance: startNotificationThread sets it before starting the
   * thread, and it is cleared when the notification finishes or is cancelled.
   */
  public static boolean hasNotification = false; // if notification thread started.
  public NotificationManager notificationManager;
  private Notification notification;
  private Intent intent;
  private PendingIntent pendingIntent;
  /**
   * Number of update messages handled since the notification started; the notification shows it as
   * sentNumber/(sentNumber + taskNumber).
   */
  private int sentNumber;

  // true shows the settings screen, false the printer selection screen
  private boolean showSettingScreen;

  /**
   * Page family being shown; updateMainTabSate records it and backToPreStateForSettings uses it to
   * rebuild the view. The Facebook value is never set by this class.
   */
  public static enum TAB {
    PhotoAlum, ViewEdit, Send, Facebook
  };

  /**
   * Last recorded screen. childDisplayPage means page 0 = library and 1 = bucket under PhotoAlum,
   * and 0 = queue list, 1 = task detail and 3 = sending detail under Send; extras are the bundle
   * that page was started with.
   */
  public class MainTabState {
    public TAB selectedTab;
    public int childDisplayPage;
    public Bundle extras;
  }

  /**
   * Starts with a null selectedTab, so the first updateMainTabSate call always counts as a change.
   */
  private MainTabState state = new MainTabState();

  private SharedPreferences sharedPreferences;

  /**
   * mask is made visible while media loads or sorts and hidden again when that ends.
   */
  private ToolBar toolBar;
  private Button mask;

  /**
   * Holds the decor view of the one child activity on screen; every screen switch calls
   * removeAllViews before adding the new one.
   */
  public RelativeLayout container = null;

  /**
   * Records the last request to hideBar; the toolbar's visibility only changes when handler
   * processes the matching message.
   */
  private boolean hideBar = false;
  /**
   * Wifi tracking: ssid is the last network name seen, wifiDisabled is set when wifi turns off,
   * and firstConnect stays true until the first CONNECTED broadcast.
   */
  private PicFlickWifiReceiver picFlickWifiReceiver = new PicFlickWifiReceiver();
  private String ssid = null;
  private boolean wifiDisabled = false;
  private boolean firstConnect = true;

  private String TAG = MainTabActivity.class.getSimpleName();

  /**
   * The image manager resumes loading with an observer that only logs. The help flag is read again
   * from preferences on every resume, and child activities are resumed. onNewIntent(getIntent())
   * then re-checks the queue-list jump, which onNewIntent resets, so a later resume does not jump
   * again.
   */
  @Override
  protected void onResume() {
    super.onResume();
    Log.i("aaa", "onResume");
    imageManager.onLoadResume(new ImageManager.LoadImageObserver() {
      @Override
      public void onLoadImageCompleted() {
        Log.i("aaa", "imageManager complete");
      }
    });
    googleAnalytic.onResume();
    deviceManager.onResume();
    taskManager.onResume();
    SharedPreferences sp = getSharedPreferences("help", 0);
    handsetInfo.isHelpUs = sp.getBoolean("ishelp", true);
    this.getLocalActivityManager().dispatchResume();
    onNewIntent(getIntent());
  }

  /**
   * Children are paused first; then devices are removed from the device manager and the bitmap
   * cache is emptied on every pause, not only when finishing.
   */
  @Override
  protected void onPause() {
    Log.i(tag, "onPause");
    super.onPause();
    this.getLocalActivityManager().dispatchPause(isFinishing());
    deviceManager.onPause();
    deviceManager.removeAllDevices();
    taskManager.onPause();
    googleAnalytic.onPause();
    imageManager.onPause();
    bitmapManager.clearCache();
  }

  /**
   * Unregisters the wifi receiver that onCreate registered; the two calls are paired, and
   * unregistering a receiver that is not registered throws IllegalArgumentException.
   */
  @Override
  protected void onDestroy() {
    this.getLocalActivityManager().dispatchDestroy(isFinishing());
    Log.i(tag, "onDestroy");
    super.onDestroy();
    unregisterReceiver(getPicFlickWifiReceiver());
    deviceManager.onDestroy();
    googleAnalytic.onDestroy();
    imageManager.onDestroy();
    taskManager.onDestroy();
    // release memory.
    clear();
    clearNotification();
  }

  /**
   * release memory.
   */
  private void clear() {
    // Nulls the album, user and photo data held statically in PicFlickApp and empties the
    // chosen-photo lists, so nothing chosen survives this activity.
    PicFlickApp.setAlbum(null);
    PicFlickApp.setAlbums(null);
    PicFlickApp.setAlbumBitmaps(null);
    PicFlickApp.setAlbumPhotos(null);

    PicFlickApp.setUserAlbums(null);
    PicFlickApp.setUserAlbumsBitmaps(null);

    PicFlickApp.setFacebookUser(null);
    PicFlickApp.setUsers(null);
    PicFlickApp.setUserBitmaps(null);

    PicFlickApp.getChosenAlbumPhotos().clear();
    PicFlickApp.getChosenPhotos().clear();
    PicFlickApp.getChosenProfilePhotos().clear();

    // pathNum is added to the chosen image count in updateSendBarNum and changeEditViewBarButton,
    // so it has to return to 0 together with the lists.
    FacebookPhotoActivity.pathNum = 0;
    ImageManager.facebookPhotoNum = 0;
    FacebookPhotoActivity.downloadList.clear();
    // shutdown stops new submissions and shutdownNow also interrupts running downloads and drops
    // queued ones; the pool is then nulled, so later code must build a new one.
    if (FacebookPhotoActivity.photoPool != null) {
      FacebookPhotoActivity.photoPool.shutdown();
      FacebookPhotoActivity.photoPool.shutdownNow();
      FacebookPhotoActivity.photoPool = null;
    }
  }

  @Override
  protected void onStop() {
    // Child activities are stopped before this activity's own super.onStop.
    this.getLocalActivityManager().dispatchStop();
    Log.i(tag, "onStop");
    super.onStop();
  }

  @Override
  protected void onStart() {
    Log.i(tag, "onStart");
    super.onStart();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    Log.i(TAG, "onSaveInstanceState");
    // Keys written here must match the keys onCreate reads; the handset metrics are restored only
    // when TopBarHeight is present.
    outState.putInt("SORT_TYPE_INDEX", sortTypeIndex);
    if (handsetInfo != null) {
      outState.putInt("TopBarHeight", handsetInfo.topBarHeight);
      outState.putInt("BottomBarHeight", handsetInfo.bottomBarHeight);
      outState.putInt("StatusBarHeight", handsetInfo.statusBarHeight);
      outState.putInt("ScreenWidth", handsetInfo.screenWidth);
      outState.putInt("ScreenHeight", handsetInfo.screenHeight);
      outState.putBoolean("ishelp", handsetInfo.isHelpUs);
      outState.putString("PhoneId", handsetInfo.phoneId);
    }
    super.onSaveInstanceState(outState);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Window features must be requested before setContentView; the last one, FEATURE_NO_TITLE, is
    // requested further down but still before the layout is set.
    requestWindowFeature(-3);
    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    Log.i(tag, "onCreate");
    super.onCreate(savedInstanceState);

    // for wifi listener
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
    intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
    registerReceiver(getPicFlickWifiReceiver(), intentFilter);

    // The "help" preferences file is the one store used here for the help flag, the sort index,
    // the print size and the enable-wifi prompt flag.
    SharedPreferences sharedPreferences = MainTabActivity.this.getSharedPreferences("help", 0);
    this.sharedPreferences = sharedPreferences;
    ActivityManager mAm = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
    // Memory class in megabytes, kept in handsetInfo next to the screen metrics.
    handsetInfo.MAX_MEM_PER_APP = mAm.getMemoryClass();
    // Order matters: the analytics object comes first because DeviceManager and TaskManager take
    // it, and TaskManager also takes the device manager.
    googleAnalytic = new GoogleAnalytic(this, handsetInfo);
    googleAnalytic.onCreate();
    deviceManager = new DeviceManager(this, googleAnalytic);
    imageManager = new ImageManager(this);
    imageManager.addObserver(this);
    bitmapManager = new BitmapManager(this);
    taskManager = new TaskManager(this, deviceManager, googleAnalytic);

    bitmapManager.setHandsetInfo(handsetInfo);

    try {
      // Stays 0 if the package cannot be found; the exception is only printed.
      APP_VERSION = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

    requestWindowFeature(Window.FEATURE_NO_TITLE);
    // Get screen height, top bar height and bottom height in px;
    DisplayMetrics dm = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(dm);
    handsetInfo.screenWidth = dm.widthPixels;
    handsetInfo.screenHeight = dm.heightPixels;
    // Both bars take 10% of the screen height, truncated: an 800 px tall screen gives 80 px for
    // the top bar and 80 px for the bottom bar.
    handsetInfo.topBarHeight = (int) (handsetInfo.screenHeight * 0.1f);
    handsetInfo.bottomBarHeight = (int) (handsetInfo.screenHeight * 0.1f);

    // Get Phone Id
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // Falls back to ANDROID_ID when the telephony id is null or shorter than 2 characters, and to
    // the literal "Unknown Device" when ANDROID_ID is null or equals the one value compared here.
    String did = tm.getDeviceId();
    if (did == null || did.length() < 2) {
      did = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
      if (did == null || "9774d56d682e549c".equals(did)) {
        did = "Unknown Device";
      }
    }
    handsetInfo.phoneId = did;
    // Preference values are read first; saved instance state then overrides them, so after
    // recreation the values from before the restart win.
    handsetInfo.isHelpUs = sharedPreferences.getBoolean("ishelp", true);
    sortTypeIndex = sharedPreferences.getInt("SORT_TYPE_INDEX", 0);
    if (savedInstanceState != null) {
      // getInt returns 0 when the key is missing, which selects the first sort type.
      sortTypeIndex = savedInstanceState.getInt("SORT_TYPE_INDEX");
      if (savedInstanceState.containsKey("TopBarHeight")) {
        handsetInfo.topBarHeight = savedInstanceState.getInt("TopBarHeight");
        handsetInfo.bottomBarHeight = savedInstanceState.getInt("BottomBarHeight");
        handsetInfo.statusBarHeight = savedInstanceState.getInt("StatusBarHeight");
        handsetInfo.screenHeight = savedInstanceState.getInt("ScreenHeight");
        handsetInfo.screenWidth = savedInstanceState.getInt("ScreenWidth");
        handsetInfo.phoneId = savedInstanceState.getString("PhoneId");
        handsetInfo.isHelpUs = savedInstanceState.getBoolean("ishelp");
      }

    }

    // Only when neither saved state nor anything earlier set a status bar height, it is taken from
    // the launching intent's extra, keeping 0 if that extra is absent.
    if (handsetInfo.statusBarHeight == 0) {
      handsetInfo.statusBarHeight = this.getIntent().getIntExtra("StatusBarHeight",
          handsetInfo.statusBarHeight);
    }

    setContentView(R.layout.tab_layout);
    mask = (Button) findViewById(R.id.mask);

    // Create new intent to start target activity
    // Exchange view
    container = (RelativeLayout) findViewById(R.id.containerBody);
    // The photo library is the first screen. Each child is started under its class name as the id,
    // so each screen class has a single slot in the local activity manager.
    container.addView(this.getLocalActivityManager()
        .startActivity(
            PhotoLibraryActivity.class.getName(),
            new Intent(MainTabActivity.this, PhotoLibraryActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        .getDecorView());

    // Init bottom menu bar
    toolBar = (ToolBar) findViewById(R.id.toolbar);
    String photoalbumtitle = getResources().getString(R.string.text_tab_pictures);
    String editviewtitle = getResources().getString(R.string.text_tab_view_edit);
    Bitmap pictureBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_photo_book);
    Bitmap pictureSelectedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_photo_book_selected);
    // The picture item uses the same bitmap for its normal, disabled and cancel looks; only the
    // selected look differs.
    pictureBarItem = new SendBarButtonItem(toolBar,
        pictureBitmap,
        pictureSelectedBitmap,
        pictureBitmap,
        pictureBitmap,
        photoalbumtitle,
        photoalbumtitle);
    toolBar.addItem(pictureBarItem);
    toolBar.addItem(new BarButtonItem(toolBar,
        BitmapFactory.decodeResource(getResources(), R.drawable.icon_view_and_edit),
        BitmapFactory.decodeResource(getResources(), R.drawable.icon_view_and_edit_selected),
        BitmapFactory.decodeResource(getResources(), R.drawable.icon_view_and_edit_disabled),
        editviewtitle));

    String shareTitle = getString(R.string.text_tab_share);
    String cancelShareTitle = getResources().getString(R.string.text_btn_cancel);
    Bitmap shareBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_share_enabled);
    Bitmap shareSelectedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_share_selected);
    Bitmap cancelBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_cancel);
    Bitmap shareDisabledBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_share_disabled);
    shareBarItem = new SendBarButtonItem(toolBar,
        shareBitmap,
        shareSelectedBitmap,
        shareDisabledBitmap,
        cancelBitmap,
        shareTitle,
        cancelShareTitle);
    toolBar.addItem(shareBarItem);

    String sendTitle = getResources().getString(R.string.button_printers_button);
    String cancelTitle = getResources().getString(R.string.text_btn_cancel);
    Bitmap printBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_print_enabled);
    Bitmap printSelectedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_print_selected);
    Bitmap printDisabledBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_print_disabled);
    sendBarItem = new SendBarButtonItem(toolBar,
        printBitmap,
        printSelectedBitmap,
        printDisabledBitmap,
        cancelBitmap,
        sendTitle,
        cancelTitle);
    toolBar.addItem(sendBarItem);
    toolBar.setRepeatClickTabIndex(0);
    toolBar.setRepeatClickTab(2);
    // Because state.selectedTab is still null here, the change test passes and all three items are
    // put into their Send or Pictures state.
    updateMainTabSate(TAB.PhotoAlum, 0);

    toolBar.setOnTabChangedListener(new ToolBar.OnTabChangedListener() {

      @Override
      public void OnTabChanged(ToolBar tb, int index) {
        Log.i(tag, "OnTabChanged index:" + index);
        // Tabs 0 and 1 swap the container and record the new tab. Tabs 2 and 3 open the frames or
        // printers screen without calling updateMainTabSate, so the recorded state still names the
        // earlier tab for backToPreStateForSettings.
        if (index == 0) {
          /* Click Photo Tab */
          container.removeAllViews();
          container.addView(getLocalActivityManager().startActivity(
              PhotoLibraryActivity.class.getName(),
              new Intent(MainTabActivity.this, PhotoLibraryActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView());
          updateMainTabSate(TAB.PhotoAlum, 0);
        } else if (index == 1) {
          /* Click View Edit Tab */
          container.removeAllViews();
          container.addView(getLocalActivityManager().startActivity(
              ImageSwitchActivity.class.getName(),
              new Intent(MainTabActivity.this, ImageSwitchActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView());
          updateMainTabSate(TAB.ViewEdit, 0);
        } else if (index == 2) {
          /* Click Share Tab */
          showFramesScreen();
        } else if (index == 3) {
          /* Click Send Tab */
          showPrintersScreen();
        }
      }
    });

    // Posts a bar update, so the counts are computed when the handler runs, after the layout above
    // is in place.
    updateBar();
    Log.i("aaa", "mainTabActivity update");
    wifiManager = (WifiManager) this.getSystemService(WIFI_SERVICE);
    // The name seen at launch becomes the first ssid value, which the receiver logs as the last
    // ssid on the next connect.
    String tmpSSID = wifiManager.getConnectionInfo().getSSID();
    if (tmpSSID != null) {
      ssid = tmpSSID;
    }
    String language = getResources().getConfiguration().locale.getCountry();
    String sdkVersion = Build.VERSION.SDK;
    String phoneModel = Build.MODEL;
    Log.i("", "current locale:" + language);
    // Launch, language and device analytics events, each with a value of 1.
    googleAnalytic.trackEvent("Launch", new StringBuilder().append(APP_VERSION).toString(), 1);
    googleAnalytic.trackEvent("Language", language, 1);
    googleAnalytic.trackEvent("UserDevice", new StringBuilder().append(phoneModel).append(":").append(sdkVersion)
        .toString(), 1);
    // The prompt appears only when wifi is off and the user has not ticked the "don't show" box
    // that writes ENABLE_WIFI_PREFERENCE.
    if (!wifiManager.isWifiEnabled()
        && !sharedPreferences.getBoolean("ENABLE_WIFI_PREFERENCE", false)) {
      showDialog(DIALOG_ENABLE_WIFI);
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    Log.i(tag, "onNewIntent");
    super.onNewIntent(intent);
    // setIntent makes later getIntent calls, including the one in onResume, see this intent.
    setIntent(intent);
    if (this.getIntent().getExtras().getBoolean("jump2queuelist")) {
      // The flag is reset before jumping, so the onResume call to this method does not open the
      // queue list a second time for the same intent.
      this.getIntent().putExtra("jump2queuelist", false);
      showQueueHomeScreen();
    }
  }

  private void changeEditViewBarButton() {
    Log.i(TAG, "changeEditViewBarButton");
    Log.e("abc", "changeEditViewBarButton path num:" + FacebookPhotoActivity.pathNum + "imageManager.getChosenCount()"
        + imageManager.getChosenCount());
    // The view/edit item is enabled if anything is chosen from either source: with 0 chosen images
    // and pathNum 2 it is enabled, and with 0 and 0 it is disabled.
    if (imageManager.getChosenCount() == 0 && FacebookPhotoActivity.pathNum <= 0) {
      toolBar.disableItem(1);
    } else {
      toolBar.enableItem(1);
    }
  }

  public void changeSendBarButton() {
    Log.i(TAG, "changeSendBarButton");
    // On the task detail page of the Send tab all three items are forced enabled; elsewhere each
    // item's own update call sets it.
    if (state.selectedTab == TAB.Send && state.childDisplayPage == 1) {
      sendBarItem.enabled();
      shareBarItem.enabled();
      pictureBarItem.enabled();
    } else {
      sendBarItem.update();
      shareBarItem.update();
      pictureBarItem.update();
    }
  }

  /**
   * Only posts a message, so it may be called from any thread; the toolbar changes when handler
   * runs it on the UI thread.
   */
  public void hideBar(boolean hide) {
    Log.i(TAG, "hideBar" + hide);
    hideBar = hide;
    if (hide) {
      handler.sendEmptyMessage(MSG_HIDE_BAR);
    } else {
      handler.sendEmptyMessage(MSG_SHOW_BAR);
    }
  }

  public boolean isBarHided() {
    return hideBar;
  }

  public void setItem(int index) {
    toolBar.setItem(index);
  }

  @Override
  public void onBackPressed() {
    // Click Back button in the phone to close the current Activity and back
    // to the parent Activity.
    Log.i("aaaa", "main on back ");
    // Back is passed to the child on screen; this activity does not finish itself here.
    getCurrentActivity().onBackPressed();
  }

  public void updateSendBarNum() {
    Log.e("abc", "updateSendBarNum path num:" + FacebookPhotoActivity.pathNum + "imageManager.getChosenCount()"
        + imageManager.getChosenCount());
    // All three items show the same total, the chosen images plus pathNum: 3 chosen images and a
    // pathNum of 2 show 5.
    sendBarItem.setNum(imageManager.getChosenCount() + FacebookPhotoActivity.pathNum);
    shareBarItem.setNum(imageManager.getChosenCount() + FacebookPhotoActivity.pathNum);
    pictureBarItem.setNum(imageManager.getChosenCount() + FacebookPhotoActivity.pathNum);
  }

  public void resetSendBarNum() {
    Log.i(tag, "reset pending num.");
    sendBarItem.resetNum();
    shareBarItem.resetNum();
    pictureBarItem.resetNum();
  }

  /**
   * Restores the tab and page that were shown before the settings screen.
   */
  public void backToPreStateForSettings() {
    // Rebuilds the screen from state, using the page numbers described on MainTabState; page 1
    // pages also get the extras they were first started with.
    Log.i(tag, "Tab:" + state.selectedTab.name() + " pageIndex:" + state.childDisplayPage);

    this.container.removeAllViews();
    switch (state.selectedTab) {
    case PhotoAlum:
      container.removeAllViews();
      switch (state.childDisplayPage) {
      case 0:
        container.addView(getLocalActivityManager().startActivity(
            PhotoLibraryActivity.class.getName(),
            new Intent(this, PhotoLibraryActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView());
        // Each rebuilt page also moves the toolbar highlight back to its tab and resumes the new
        // child.
        this.setItem(0);
        this.getLocalActivityManager().dispatchResume();
        break;
      case 1:
        Intent intent = new Intent(this, BucketPhotosActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtras(state.extras);
        container.addView(getLocalActivityManager().startActivity(BucketPhotosActivity.class.getName(), intent)
            .getDecorView());
        this.setItem(0);
        this.getLocalActivityManager().dispatchResume();
      default:
        break;
      }
      break;
    case ViewEdit:
      container.addView(getLocalActivityManager().startActivity(
          ImageSwitchActivity.class.getName(),
          new Intent(this, ImageSwitchActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView());
      this.setItem(1);
      this.getLocalActivityManager().dispatchResume();
      break;
    case Send:
      // Every page of the Send tab highlights toolbar item 0.
      this.setItem(0);
      switch (state.childDisplayPage) {
      case 0:
        container.addView(getLocalActivityManager().startActivity(QueueListActivity.class.getName(),
            new Intent(this, QueueListActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView());
        this.getLocalActivityManager().dispatchResume();
        break;
      case 1:
        Intent intent = new Intent(this, TaskDetailActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtras(state.extras);
        container.addView(getLocalActivityManager().startActivity(TaskDetailActivity.class.getName(), intent)
            .getDecorView());
        this.getLocalActivityManager().dispatchResume();
        break;
      case 3:
        container.addView(getLocalActivityManager().startActivity(SendingTaskDetailActivity.class.getName(),
            new Intent(this, SendingTaskDetailActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView());
        this.getLocalActivityManager().dispatchResume();
        break;
      default:
        break;
      }
    default:
      break;
    }
    // Settings-type screens hide the toolbar, so returning always shows it again.
    hideBar(false);
  }

  private void showSettingsScreen() {
    // showSettingScreen picks NewSettingsActivity or the printers screen, and either is started
    // under the SettingsActivity id; the Caller extra names this activity and the toolbar is
    // hidden.
    Log.i(TAG, "showSettingsScreen");
    this.container.removeAllViews();
    Intent intent;
    if (showSettingScreen) {
      intent = new Intent(this, NewSettingsActivity.class);
    } else {
      intent = new Intent(this, PrintersActivity.class);
    }
    Bundle bundle = new Bundle();
    bundle.putString("Caller", "MainTabActivity");
    intent.putExtras(bundle);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    container.addView(getLocalActivityManager().startActivity(SettingsActivity.class.getName(), intent).getDecorView());
    this.getLocalActivityManager().dispatchResume();
    hideBar(true);
  }

  private void showFramesScreen() {
    // Opens the frames screen with the same Caller extra as the settings screen and hides the
    // toolbar; used for tab 2 and when sharing finds a printer or code 2.
    Log.i(TAG, "showFramesScreen");
    this.container.removeAllViews();
    Intent intent = new Intent(this, FramesActivity.class);
    Bundle bundle = new Bundle();
    bundle.putString("Caller", "MainTabActivity");
    intent.putExtras(bundle);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    container.addView(getLocalActivityManager().startActivity(FramesActivity.class.getName(), intent).getDecorView());
    this.getLocalActivityManager().dispatchResume();
    hideBar(true);
  }

  private void showPrintersScreen() {
    // Opens the printers screen under its own id with the Caller extra and hides the toolbar; used
    // for tab 3.
    Log.i(TAG, "showPrintersScreen");
    this.container.removeAllViews();
    Intent intent = new Intent(this, PrintersActivity.class);
    Bundle bundle = new Bundle();
    bundle.putString("Caller", "MainTabActivity");
    intent.putExtras(bundle);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    container.addView(getLocalActivityManager().startActivity(PrintersActivity.class.getName(), intent).getDecorView());
    this.getLocalActivityManager().dispatchResume();
    hideBar(true);
  }

  private int checkDeviceType(KodakDevice device) {
    int type = device.getDeviceType();
    // Only the two printer types count as printers. Every other type, including unknown ones, is
    // treated as a frame.
    if (type == KodakDevice.DEVICE_TYPE_ALL_IN_ONE_PRINTER || type == KodakDevice.DEVICE_TYPE_OEM_PRINTER) {
      return PRINTER;
    } else {
      return FRAME;
    }
  }

  /**
   * Send selected pictures to selected device If there are offline devices,
   * popup a dialog with information Change sentTab to Settings Screen
   */
  public void sendPictures() {
    // When willSend is set and exactly one device is chosen, a frame sends the user to the
    // printers screen and returns early. Otherwise willSend is cleared, device availability is
    // checked and the chosen images are queued.
    Log.i(TAG, "sendPictures");
    List<ImageInfo> images = imageManager.getChosenList();
    HashMap<String, EditParam> editParams = imageManager.getEditParams();
    List<KodakDevice> devices = deviceManager.chosenDevices();
    Bundle results;

    Log.i("aaa", "willsend:" + willSend);
    if (willSend) {
      Log.i("aaa", "check devices size:" + devices.size());
      if (devices.size() == 1) {

        // check device type.
        int type = checkDeviceType(devices.get(0));
        Log.i("aaa", "type:" + type);
        if (type == FRAME) {
          showSettingScreen = false;
          showSettingsScreen();
          return;
        }
      }
      willSend = false;
    }

    Log.i("aaa", "devices size:" + deviceManager.chosenDevices().size());
    // Saved print size index, or HandsetInfo.DEFAULT_SIZE_INDEX when none has been stored.
    int index = sharedPreferences.getInt("print_size", HandsetInfo.DEFAULT_SIZE_INDEX);
    int online = deviceManager.checkSelectedDevice();
    // checkSelectedDevice result 1 shows the offline dialog, 2 only clears showSettingScreen, and
    // any other value queues the tasks.
    switch (online) {
    case 1:
      showDialog(DIALOG_DEVICE_NOT_ONLINE);
      break;
    case 2:
      showSettingScreen = false;
      break;
    default:
      // Devices are removed from the device manager before queuing, while the local devices list
      // from chosenDevices is still passed to addTasks.
      deviceManager.removeAllDevices();
      // Frames take the saved print size index. Other types are
      // queued without it.
      if (devices.get(0).deviceType == KodakDevice.DEVICE_TYPE_PULSE_FRAME
          || devices.get(0).deviceType == KodakDevice.DEVICE_TYPE_WIRELESS_FRAME) {
        results = taskManager.addTasks(images, editParams, devices, index);
      } else {
        results = taskManager.addTasks(images, editParams, devices);
      }
      // Images are unchecked and a bar update is posted, so the counters drop once the tasks are
      // queued.
      imageManager.uncheckImages();
      handler.obtainMessage(MSG_UPDATE_BAR).sendToTarget();

      // A result of 3 leaves the current screen; any other result opens the sending detail screen
      // and logs a Crop event when KEY_IS_EDITED is true.
      int result = results.getInt("KEY_ADD_TASK_RESULT");
      switch (result) {
      case 3:
        break;
      default:
        showQueueSendingScreen();
        boolean edited = results.getBoolean("KEY_IS_EDITED", false);
        results.getInt("KEY_PRINT_NUM");
        results.getInt("KEY_PULSE_NUM");
        results.getInt("KEY_EASYSHARE_NUM");
        if (edited) {
          googleAnalytic.trackEvent("Edit", "Crop", 1);
        }
        break;
      }
    }

  }

  /**
   * Share selected pictures to selected device If there are offline devices,
   * popup a dialog with information Change sentTab to Share frames Screen
   */
  public void sharePictures() {
    // Mirrors sendPictures for sharing: with willSend set and one chosen device, a printer diverts
    // to the frames screen. Code 2 also reopens the frames screen, and queued tasks always take
    // the saved print size index.
    Log.i(TAG, "printPictures");
    List<ImageInfo> images = imageManager.getChosenList();
    HashMap<String, EditParam> editParams = imageManager.getEditParams();
    List<KodakDevice> devices = deviceManager.chosenDevices();
    Bundle results;

    if (willSend) {
      Log.i("aaa", "check devices size:" + devices.size());
      if (devices.size() == 1) {

        // check device type.
        int type = checkDeviceType(devices.get(0));
        Log.i("aaa", "type:" + type);
        if (type == PRINTER) {
          showFramesScreen();
          return;
        }
      }
      willSend = false;
    }

    Log.i("aaa", "share devices size:" + deviceManager.chosenDevices().size());
    int index = sharedPreferences.getInt("print_size", HandsetInfo.DEFAULT_SIZE_INDEX);
    int online = deviceManager.checkSelectedDevice();
    switch (online) {
    case 1:
      showDialog(DIALOG_DEVICE_NOT_ONLINE);
      break;
    case 2:
      showFramesScreen();
      break;
    default:
      deviceManager.removeAllDevices();
      // Unlike sendPictures, the print size index is passed for every device type.
      results = taskManager.addTasks(images, editParams, devices, index);
      imageManager.uncheckImages();
      handler.obtainMessage(MSG_UPDATE_BAR).sendToTarget();

      int result = results.getInt("KEY_ADD_TASK_RESULT");
      switch (result) {
      case 3:
        break;
      default:
        showQueueSendingScreen();
        boolean edited = results.getBoolean("KEY_IS_EDITED", false);
        results.getInt("KEY_PRINT_NUM");
        results.getInt("KEY_PULSE_NUM");
        results.getInt("KEY_EASYSHARE_NUM");
        if (edited) {
          googleAnalytic.trackEvent("Edit", "Crop", 1);
        }
        break;
      }
    }
  }



  /**
   * Cancel all sending tasks
   * and change sendTab to queue home screen 
   */
  private void cancelSendingTasks() {
    Log.w(tag, "Cancel All Sending Tasks");
    // Cancels every sending task in the task manager, then shows the queue list with the toolbar
    // visible.
    taskManager.cancelAllSendingTasks();
    showQueueHomeScreen();
  }

  /**
   * Deal with share tab
   * If clicked on share tab, share selected pictures to selected devices
   * else cancel all sending tasks
   * Note: Task Detail Activity,Manage the sending tasks.-- 3 ways: Cancel all, Cancel single, Cancel All on Detail page ( Tab click invalid -- not Cancel All)
   */
  private void dealWithShareTab() {
    Log.i(TAG, "dealWithShareTab");
    // While TaskDetailActivity is on screen, the tab click goes to that activity's dealWithTasks.
    // Elsewhere the item's state decides between sharing (Send) and cancelling all sending tasks.
    if (!this.getCurrentActivity().getClass().getName().equals("com.vallenor.picflick.TaskDetailActivity")) {
      if (shareBarItem.getState() == SendBarButtonItem.State.Send) {
        willSend = true;
        sharePictures();
      } else {
        cancelSendingTasks();
      }
    } else {
      TaskDetailActivity detailac = (TaskDetailActivity) this.getCurrentActivity();
      detailac.dealWithTasks();
    }
  }

  /**
   * Deal with send tab
   * If clicked on send tab, send selected pictures to selected devices
   * else cancel all sending tasks
   * Note: Task Detail Activity,Manage the sending tasks.-- 3 ways: Cancel all, Cancel single, Cancel All on Detail page ( Tab click invalid -- not Cancel All)
   */
  private void dealWithSendTab() {
    Log.i(TAG, "dealWithSendTab");
    // Same rule as dealWithShareTab, using sendBarItem's state and sendPictures.
    if (!this.getCurrentActivity().getClass().getName().equals("com.vallenor.picflick.TaskDetailActivity")) {
      if (sendBarItem.getState() == SendBarButtonItem.State.Send) {
        willSend = true;
        sendPictures();
      } else {
        cancelSendingTasks();
      }
    } else {
      TaskDetailActivity detailac = (TaskDetailActivity) this.getCurrentActivity();
      detailac.dealWithTasks();
    }
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    Log.i(TAG, "onKeyUp keyCode:" + keyCode);
    // Returning true for the menu key on NewSettingsActivity consumes it there; every other key
    // and screen goes to the default handling.
    if (getLocalActivityManager().getCurrentActivity().getClass().getName()
        .equals("com.vallenor.picflick.NewSettingsActivity") && keyCode == KeyEvent.KEYCODE_MENU) {
      return true;
    } else {
      return super.onKeyUp(keyCode, event);
    }
  }

  /**
   * onCreateOptionsMenu
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    Log.i(TAG, "onCreateOptionsMenu");
    // 1st items
    menu.add(Menu.NONE, MENU_ITEM_SETTEINGS, Menu.NONE, R.string.text_menu_settings).setIcon(R.drawable.icon_settings);
    // Only the queue item is added with order 0; the other items use Menu.NONE.
    menu.add(Menu.NONE, MENU_ITEM_QUEUE, 0, R.string.text_menu_queue).setIcon(R.drawable.icon_task);
    menu.add(Menu.NONE, MENU_ITEM_ABOUT, Menu.NONE, R.string.text_menu_about).setIcon(R.drawable.btn_icon_about);

    return super.onCreateOptionsMenu(menu);
  }

  /**
   * OnPrepareOptionsMenu
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    Log.i(TAG, "onPrepareOptionsMenu");

    // according activity change menu
    String currentActivityName = this.getCurrentActivity().getClass().getName();
    MenuItem mi;
    // Every item is added with Menu.NONE as its group, which is 0, so this removes all of them
    // before the rebuild.
    menu.removeGroup(0);
    if (currentActivityName.equals("com.vallenor.picflick.NewSettingsActivity")) {
      // Returning false keeps the menu from showing on the new settings screen.
      return false;
    } else {
      // The bucket photos screen adds a sort item before the usual three.
      if (currentActivityName.equals("com.vallenor.picflick.BucketPhotosActivity")) {
        menu.add(Menu.NONE, MENU_ITEM_SORT, Menu.NONE, R.string.text_menu_sort).setIcon(R.drawable.menu_sort);
        menu.add(Menu.NONE, MENU_ITEM_QUEUE, 0, R.string.text_menu_queue).setIcon(R.drawable.icon_task);
        menu.add(Menu.NONE, MENU_ITEM_SETTEINGS, Menu.NONE, R.string.text_menu_settings).setIcon(R.drawable.icon_settings);
        menu.add(Menu.NONE, MENU_ITEM_ABOUT, Menu.NONE, R.string.text_menu_about).setIcon(R.drawable.btn_icon_about);
      } else {
        menu.add(Menu.NONE, MENU_ITEM_SETTEINGS, Menu.NONE, R.string.text_menu_settings).setIcon(R.drawable.icon_settings);
        menu.add(Menu.NONE, MENU_ITEM_QUEUE, 0, R.string.text_menu_queue).setIcon(R.drawable.icon_task);
        menu.add(Menu.NONE, MENU_ITEM_ABOUT, Menu.NONE, R.string.text_menu_about).setIcon(R.drawable.btn_icon_about);
      }
      mi = menu.findItem(MENU_ITEM_QUEUE);
      // switch Queue icon to Clear Queue according activity
      if (currentActivityName.equals("com.vallenor.picflick.QueueListActivity")) {
        // Counts queue rows: each group adds its size and subtracts one if it has any sending
        // tasks. Groups of 3 (one sending) and 2 give 3 - 1 + 2 = 4.
        int taskRowCount = 0;
        SortableHashMap<String, TaskClassify> tsD = taskManager.tasksByUUID();
        ArrayList<String> tsKeys = tsD.keys();
        for (int i = 0; i < tsKeys.size(); i++) {
          TaskClassify tc = tsD.get(tsKeys.get(i));
          taskRowCount = taskRowCount + tc.size();

          // remove sending items count
          if (tc.getSendingCount() > 0) {
            taskRowCount--;
          }
        }
        // Clear queue is disabled only when no rows remain and no image is chosen; the icon is the
        // same either way.
        if (taskRowCount <= 0 && imageManager.getChosenCount() == 0) {
          mi.setIcon(R.drawable.icon_menu_queue_clear).setEnabled(false);
        } else {
          mi.setIcon(R.drawable.icon_menu_queue_clear).setEnabled(true);
        }
        mi.setTitle(R.string.text_menu_clear_queue);
      } else {
        mi.setTitle(R.string.text_menu_queue);
        BitmapDrawable dr = (BitmapDrawable) getResources().getDrawable(R.drawable.icon_task);
        // Off the queue list, the queue icon shows pictureBarItem's pending number as a badge.
        Drawable drawable = Util.getNumQueueIcon(this, dr, pictureBarItem.getPendingNum());
        mi.setIcon(drawable);
      }

      return super.onPrepareOptionsMenu(menu);
    }
  }

  /**
   * Show queue home screen
   */
  private void showQueueHomeScreen() {
    Log.i(TAG, "showQueueHomeScreen");
    // Shows the queue list with the Caller extra, resumes it and makes the toolbar visible.
    this.container.removeAllViews();
    Intent intent = new Intent(this, QueueListActivity.class);
    Bundle bundle = new Bundle();
    bundle.putString("Caller", "MainTabActivity");
    intent.putExtras(bundle);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    container.addView(getLocalActivityManager().startActivity(QueueListActivity.class.getName(), intent).getDecorView());
    this.getLocalActivityManager().dispatchResume();
    hideBar(false);
    setItem(4);

  }

  /**
   * Create queue sending screen
   */
  public void showQueueSendingScreen() {
    Log.i(TAG, "showQueueSendingScreen");
    // No Caller extra is added and the toolbar visibility is left as it is; only the highlight
    // moves.
    this.container.removeAllViews();
    Intent intent = new Intent(this, SendingTaskDetailActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    container.addView(getLocalActivityManager().startActivity(SendingTaskDetailActivity.class.getName(), intent)
        .getDecorView());
    this.getLocalActivityManager().dispatchResume();
    setItem(4);
  }

  /**
   * onOptionsItemSelected
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    Log.i(TAG, "onOptionsItemSelected");
    switch (item.getItemId()) {
    case MENU_ITEM_SETTEINGS:
      // Devices are removed from the device manager before settings or the queue opens, and
      // showSettingScreen = true chooses NewSettingsActivity.
      deviceManager.removeAllDevices();
      showSettingScreen = true;
      showSettingsScreen();
      break;
    case MENU_ITEM_QUEUE:
      deviceManager.removeAllDevices();
      // The queue item opens the queue list from any other screen; on the queue list itself it
      // asks to clear the queue.
      if (!this.getCurrentActivity().getClass().getName().equals("com.vallenor.picflick.QueueListActivity")) {
        showQueueHomeScreen();
      } else {
        showDialog(DIALOG_CLEAR_QUEUE);
      }
      break;
    case MENU_ITEM_ABOUT:
      showDialog(DIALOG_ABOUT_MESSAGE);
      break;
    case MENU_ITEM_SORT:
      showDialog(DIALOG_SORT_PHOTO);
      break;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * onCreateDialog
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Log.i(TAG, "onCreateDialog id:" + id);
    Dialog dialog = null;
    AlertDialog.Builder builder;
    AlertDialog alertDialog;
    switch (id) {
    case DIALOG_CLEAR_QUEUE:
      builder = new AlertDialog.Builder(MainTabActivity.this);
      builder.setIcon(R.drawable.icon).setTitle(R.string.about_title)
          .setMessage(R.string.queuelist_txt_clear_confirm)
          .setPositiveButton(R.string.text_btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int arg1) {
              // Unchecking and removal run on a new thread; updateBar only posts a message, so the
              // bar refresh still happens on the UI thread.
              new Thread() {
                @Override
                public void run() {
                  imageManager.uncheckImages();
                  taskManager.removeAllTasks();
                  updateBar();
                  Log.i("aaa", "dialog clear queue update");
                }
              }.start();
            }
          })
          .setNegativeButton(R.string.text_btn_cancel, null);
      alertDialog = builder.create();
      dialog = alertDialog;
      break;
    case DIALOG_ABOUT_MESSAGE:
      LayoutInflater inflater = (LayoutInflater) MainTabActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View layout = inflater.inflate(R.layout.about_msg_view, null);
      TextView msgtv = (TextView) layout.findViewById(R.id.msgtv);

      // get version number
      String versionNum = "";
      PackageManager manager = getPackageManager();
      String packageName = getPackageName();
      try {
        PackageInfo info = manager.getPackageInfo(packageName, 0);
        versionNum = info.versionName;
      } catch (PackageManager.NameNotFoundException e) {
        e.printStackTrace();
      }

      String msg = getResources().getString(R.string.aboutmsg);
      // The {0} placeholder in the about text becomes versionName, or an empty string when the
      // package lookup fails.
      String versionmsg = msg.replace("{0}", versionNum);
      msgtv.setText(versionmsg);

      builder = new AlertDialog.Builder(MainTabActivity.this);
      builder.setIcon(R.drawable.icon);
      builder.setTitle(R.string.about_title);
      builder.setView(layout);
      builder.setPositiveButton(R.string.text_btn_ok, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
          dialog.dismiss();
        }
      });


      alertDialog = builder.create();
      dialog = alertDialog;
      break;
    case DIALOG_PICTURE_DELETED:
      builder = new AlertDialog.Builder(MainTabActivity.this);
      builder.setIcon(R.drawable.icon).setTitle(R.string.about_title).setMessage(R.string.picture_not_exist)
          .setPositiveButton(R.string.text_btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int arg1) {
              dialog.dismiss();
            }
          });
      alertDialog = builder.create();
      dialog = alertDialog;
      break;
    case DIALOG_DEVICE_NOT_ONLINE:
      builder = new AlertDialog.Builder(MainTabActivity.this);
      builder.setIcon(R.drawable.icon).setTitle(R.string.about_title)
          .setMessage(R.string.warning_selected_devices_offline)
          .setPositiveButton(R.string.text_btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int arg1) {
              // On OK, offline devices are unmarked and the printers screen opens
              // (showSettingScreen false) so the user can choose again.
              deviceManager.unmarkOfflineDevices();
              showSettingScreen = false;
              showSettingsScreen();
              dialog.dismiss();
            }
          });
      alertDialog = builder.create();
      dialog = alertDialog;
      break;
    case DIALOG_SORT_PHOTO:
      // A plain dialog reusing the print-size layout; onPrepareDialog fills its list with the sort
      // types on every showing.
      dialog = new Dialog(MainTabActivity.this);
      dialog.setTitle(R.string.text_menu_sort);
      dialog.setContentView(R.layout.settings_dialog_printsize);
      break;
    case DIALOG_ENABLE_WIFI:
      AlertDialog.Builder enableWifiBuilder = new AlertDialog.Builder(MainTabActivity.this);
      LayoutInflater layoutInflater = LayoutInflater.from(MainTabActivity.this);
      View content = layoutInflater.inflate(R.layout.enable_wifi_dialog, null);
      enableWifiBuilder.setView(content);
      enableWifiBuilder.setTitle(R.string.app_name);
      TextView text = (TextView) content.findViewById(R.id.notification);
      // The library value uses the enable_wifi_notification string.
      if (checkWifiState == WIFI_LIBRARY) {
        text.setText(this.getString(R.string.enable_wifi_notification));
      } else if (checkWifiState == WIFI_FACEBOOK) {// FACEBOOK
        text.setText("123");
      } else {// SETTING
        text.setText("ABC");
      }
      CheckBox checkBox = (CheckBox) content.findViewById(R.id.notShowCheckBox);
      checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          // Saving the tick state here is what onCreate checks before showing this prompt again.
          SharedPreferences.Editor editor = sharedPreferences.edit();
          editor.putBoolean("ENABLE_WIFI_PREFERENCE", isChecked);
          editor.commit();
        }
      });
      Button enableWifi = (Button) content.findViewById(R.id.enableWifiButton);
      enableWifi.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Opens the system settings screen. dismissDialog throws if no dialog with this id is
          // being managed, so the call is wrapped and any error is only printed.
          Intent intent = new Intent(Settings.ACTION_SETTINGS);
          startActivity(intent);
          try {
            dismissDialog(DIALOG_ENABLE_WIFI);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      });
      dialog = enableWifiBuilder.create();
      break;
    }
    return dialog;
  }

  /**
   * onPrepareDialog
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    Log.i(TAG, "onPrepareDialog id:" + id);
    super.onPrepareDialog(id, dialog);
    ListView sortTypeView;
    String[] sortTypeArray;
    Button buttonCancel;
    switch (id) {
    case DIALOG_SORT_PHOTO:
      // The list is rebound on every showing, so the checked row always follows the current
      // sortTypeIndex.
      sortTypeView = (ListView) dialog.findViewById(R.id.printsizelv);
      sortTypeArray = getResources().getStringArray(R.array.sort_type);
      sortTypeView.setAdapter(new ArrayAdapter<String>(this, R.layout.settings_dialog_printsize_item, sortTypeArray));
      sortTypeView.setItemsCanFocus(false);
      sortTypeView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
      sortTypeView.setItemChecked(sortTypeIndex, true);
      sortTypeView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
          // Tapping the current sort only closes the dialog. A new pick is saved, logged as
          // position + 1 (position 2 logs "3") with APP_VERSION as the value, and passed to the
          // image manager to re-sort.
          if (sortTypeIndex != position) {
            sortTypeIndex = position;
          } else {
            dismissDialog(DIALOG_SORT_PHOTO);
            return;
          }
          SharedPreferences sp = getSharedPreferences("help", 0);
          SharedPreferences.Editor editor = sp.edit();
          editor.putInt("SORT_TYPE_INDEX", sortTypeIndex);
          editor.commit();
          dismissDialog(DIALOG_SORT_PHOTO);
          googleAnalytic.trackEvent("Sort", new StringBuilder().append(position + 1).toString(), APP_VERSION);
          imageManager.sortImage(position);
        }
      });
      buttonCancel = (Button) dialog.findViewById(R.id.print_size_button_cancel);
      buttonCancel.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          dismissDialog(DIALOG_SORT_PHOTO);
        }
      });
      break;
    default:
      break;
    }
  }

  /**
   * time to update the number of pending items
   */
  public void updateBar() {
    Log.i(TAG, "updateBar");
    Log.i("abc", "updateBar");
    // Works from any thread; the counts and item states are recomputed when handler handles
    // MSG_UPDATE_BAR.
    handler.obtainMessage(MSG_UPDATE_BAR).sendToTarget();
  }

  void updateMainTabSate(TAB tab, int pageIndex, Bundle extras) {
    // Item states change only when the tab or page really changes. Send page 3, the sending
    // detail, turns send and share into Cancel; every other page sets them to Send, and pictures
    // always gets Pictures.
    if (tab != state.selectedTab || pageIndex != state.childDisplayPage) {
      if (tab == TAB.Send && pageIndex == 3) {
        sendBarItem.changeState(SendBarButtonItem.State.Cancel);
        shareBarItem.changeState(SendBarButtonItem.State.Cancel);
        pictureBarItem.changeState(SendBarButtonItem.State.Pictures);
      } else {
        sendBarItem.changeState(SendBarButtonItem.State.Send);
        shareBarItem.changeState(SendBarButtonItem.State.Send);
        pictureBarItem.changeState(SendBarButtonItem.State.Pictures);
      }
    }
    state.selectedTab = tab;
    state.childDisplayPage = pageIndex;
    // Extras are replaced on every call, even when tab and page are unchanged; the two-argument
    // form stores null.
    state.extras = extras;
    Log.i("MainTabActivity", "Tab:" + tab.name() + " pageIndex:" + pageIndex);
  }

  /**
   * Records a tab and page with no extras.
   */
  public void updateMainTabSate(TAB tab, int pageIndex) {
    Log.i(TAG, "updateMainTabSate pageIndex:" + pageIndex + "," + tab);
    updateMainTabSate(tab, pageIndex, null);
  }

  @Override
  public void onMediaLoadBegin() {
    // The media observer callbacks only post messages, so the mask changes on the UI thread
    // whatever thread reports the load or sort.
    handler.obtainMessage(MEDIA_LOAD_BEGIN).sendToTarget();
  }

  @Override
  public void onMediaLoadEnd() {
    Log.i("aaa", "MainTab onMediaLoadEnd");
    handler.obtainMessage(MEDIA_LOAD_END).sendToTarget();

  }

  @Override
  public void onMediaSortBegin() {
    handler.obtainMessage(MEDIA_SORT_BEGIN).sendToTarget();

  }

  @Override
  public void onMediaSortEnd() {
    handler.obtainMessage(MEDIA_SORT_END).sendToTarget();
  }

  /**
   * Handle all messages among threads
   */
  public Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      // Runs on the thread that built this activity, where all view changes here must happen.
      switch (msg.what) {
      // media load begin
      case MEDIA_LOAD_BEGIN:
        mask.setVisibility(View.VISIBLE);
        break;
      // media load end
      case MEDIA_LOAD_END:
        mask.setVisibility(View.INVISIBLE);
        // After loading ends, the counters are refreshed because the chosen image count may have
        // changed.
        updateBar();
        Log.i("aaa", "media load end update");
        break;
      // media sort begin
      case MEDIA_SORT_BEGIN:
        mask.setVisibility(View.VISIBLE);
        break;
      // media sort end
      case MEDIA_SORT_END:
        mask.setVisibility(View.INVISIBLE);
        break;
      case MSG_WIFI_CHANGED:
        // Posted by the wifi receiver after a reconnect so the device manager restarts on the UI
        // thread.
        deviceManager.onRestart();
        break;
      case MSG_HIDE_BAR:
        toolBar.setVisibility(View.GONE);
        break;
      case MSG_SHOW_BAR:
        toolBar.setVisibility(View.VISIBLE);
        break;
      case MSG_UPDATE_BAR:
        // Counts are set first, then the view/edit item, then the send items' enabled state.
        updateSendBarNum();
        changeEditViewBarButton();
        changeSendBarButton();
        break;
      default:
        break;
      }
    }
  };

  // ---------------------------------------Notification-----------------------------------------------------
  public final int notification_id = 357000;
  /* notification thread parameter */
  private final int UPDATE_NOTIFICATION = 0;
  private final int FINISH_NOTIFICATION = 1;
  /**
   * Sending tasks still left, written by the notification thread and read on the UI thread by
   * updateNotification.
   */
  private int taskNumber;

  /* notification handler */
  public Handler notifyHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      updateNotification(msg.what);
    }
  };

  /**
   * Background loop: iniNotification waits for the first sending task, then each permit taken from
   * PicFlickApp.semaphore causes a recount of sending tasks and an UPDATE message. The loop ends
   * once the count reaches 0, and FINISH is then posted.
   */
  Runnable notify = new Runnable() {
    @Override
    public void run() {
      Log.i("notify", "Runnable notify start.");
      hasNotification = true;
      iniNotification();
      // Runs while tasks remain; interruption while waiting is printed and the loop goes on.
      while (taskNumber > 0) {
        try {
          PicFlickApp.semaphore.acquire();
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        nTaskManager = new TaskManager(MainTabActivity.this, deviceManager);
        Log.i("notify", "getSemaphore acquire");
        if (taskNumber == 0) {
          notifyHandler.obtainMessage(FINISH_NOTIFICATION).sendToTarget();
          Log.i("notify", "break before");
          break;
        }
        taskNumber = nTaskManager.getSendingTasksNumber();
        notifyHandler.obtainMessage(UPDATE_NOTIFICATION).sendToTarget();
        nTaskManager = null;
      }
      if (taskNumber == 0) {
        notifyHandler.obtainMessage(FINISH_NOTIFICATION).sendToTarget();
      }
      Log.i("notify", "Runnable notify finished.");
    }
  };

  // initiate notification parameter
  public void iniNotification() {
    // Polls every 10 ms with a fresh task manager until at least one sending task exists, so it
    // must run on the notify thread and never on the UI thread.
    Log.i("abc", "iniNotification");
    sentNumber = 0;
    nTaskManager = new TaskManager(MainTabActivity.this, deviceManager);
    taskNumber = nTaskManager.getSendingTasks().size();
    while (taskNumber == 0) {
      try {
        Thread thread = Thread.currentThread();
        thread.sleep(10);
        Log.i("notify", "sleep");
        nTaskManager = new TaskManager(MainTabActivity.this, deviceManager);
        taskNumber = nTaskManager.getSendingTasks().size();
      } catch (InterruptedException e) {
        Log.i("abc", "**************************");
        e.printStackTrace();
      }
    }
    Log.i("notify", "************ iniNotification ************");
    Log.i("notify", "ini sentNumber" + sentNumber);
    Log.i("notify", "ini taskNumber" + taskNumber);
    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    int icon = R.drawable.icon;

    CharSequence tickerText = getResources().getText(R.string.text_notification_start_sending);
    long when = System.currentTimeMillis();
    notification = new Notification(icon,
        tickerText,
        when);

    notification.contentView = new RemoteViews(getPackageName(), R.layout.notification);
    notification.contentView.setTextViewText(R.id.notification_title, getResources().getText(R.string.app_name));
    notification.contentView.setTextViewText(
        R.id.notification_status_text,
        new StringBuilder(String.valueOf(sentNumber)).append("/")
            .append(sentNumber + taskNumber).toString());
    notification.contentView.setImageViewResource(R.id.notification_status_icon, R.drawable.icon_notify);
    // sentNumber is 0 here, so the bar starts empty and the text reads "0/4" when 4 tasks are
    // sending.
    notification.contentView.setProgressBar(R.id.notification_processbar, 100, sentNumber / (sentNumber + taskNumber),
        false);

    intent = new Intent(this, MainTabActivity.class);
    // A tap brings back or starts this activity in its own task.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    intent.addCategory(Intent.CATEGORY_LAUNCHER);
    Bundle bundle = new Bundle();
    bundle.putBoolean("jump2queuelist", true);
    intent.putExtras(bundle);
    // A tap brings MainTabActivity back with the jump2queuelist extra set, which onNewIntent
    // checks to show the queue list.
    pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
    notification.contentIntent = pendingIntent;

    notificationManager.notify(notification_id, notification);
  }

  // update notification
  public void updateNotification(int status) {
    // UPDATE first counts one more sent item, then shows sent over total and a percentage: with 1
    // sent and 3 remaining it shows "1/4" and 25.
    switch (status) {
    case UPDATE_NOTIFICATION:

      Log.i("notify", "************ UPDATE_NOTIFICATION ************");
      Log.i("notify", "sentNumber: " + sentNumber);
      Log.i("notify", "taskNumber: " + taskNumber);
      sentNumber++;

      // The total is sentNumber + taskNumber, so it follows the remaining count re-read by the
      // notify thread on each pass.
      notification.contentView.setTextViewText(
          R.id.notification_status_text,
          new StringBuilder(String.valueOf(sentNumber)).append("/")
              .append(sentNumber + taskNumber).toString());
      notification.contentView.setProgressBar(R.id.notification_processbar, 100, sentNumber * 100
          / (sentNumber + taskNumber), false);
      notification.contentView.setImageViewResource(R.id.notification_status_icon, R.drawable.icon_notify);
      notificationManager.notify(notification_id, notification);
      break;

    case FINISH_NOTIFICATION:

      Log.i("notify", "************ FINISH_NOTIFICATION ************");
      Log.i("notify", "sentNumber: " + sentNumber);
      Log.i("notify", "taskNumber: " + taskNumber);
      // FINISH shows the done text, makes the notification go away on tap, and resets the counter
      // and the static flag so a later start can run again.
      notification.contentView.setTextViewText(R.id.notification_status_text, getString(R.string.text_nofity_done));
      notification.contentView.setImageViewResource(R.id.notification_status_icon, R.drawable.icon_notify);
      notification.contentView.setProgressBar(R.id.notification_processbar, 100, sentNumber * 100
          / (sentNumber + taskNumber), false);
      notification.flags = Notification.FLAG_AUTO_CANCEL;

      notificationManager.notify(notification_id, notification);
      // Thread finished.
      sentNumber = 0;
      hasNotification = false;
      break;
    }
  }

  // cancel notification
  public void clearNotification() {
    // Cancels by the shared id and resets the counter and flag, only when a notification manager
    // exists.
    Log.i("notify", "clearNotification()");
    if (notificationManager != null) {
      notificationManager.cancel(notification_id);
      sentNumber = 0;
      hasNotification = false;
    }
  }

  public void startNotificationThread() {
    // The static flag keeps more than one notification thread from running. It is set here,
    // before the thread starts, so a second call cannot start another one.
    if (!hasNotification) {
      hasNotification = true;
      // Any notification from an earlier run is removed; iniNotification looks the manager up
      // again.
      if (notificationManager != null) {
        notificationManager.cancel(notification_id);
        notificationManager = null;
      }
      new Thread(notify, "notificationThread").start();
      Log.i("notify", "new notificationThread start");
    }
  }

  // --------------------------------wifi stuff--------------------------------
  public void setPicFlickWifiReceiver(PicFlickWifiReceiver picFlickWifiReceiver) {
    // Replacing the receiver after onCreate would make onDestroy unregister a different object
    // from the one registered.
    this.picFlickWifiReceiver = picFlickWifiReceiver;
  }

  public PicFlickWifiReceiver getPicFlickWifiReceiver() {
    return picFlickWifiReceiver;
  }

  /**
   * Handles the two actions registered in onCreate on the main thread, and only posts
   * MSG_WIFI_CHANGED to handler.
   */
  private class PicFlickWifiReceiver extends BroadcastReceiver {
    private String tag = "PicFlickWifiReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
        // Calling the method getParcelableExtra(String name) of Intent with
        // the parameter WifiManager.EXTRA_NETWORK_INFO equals to call the
        // method getNetworkInfo directly
        NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        // Only CONNECTED matters; other network states are ignored.
        NetworkInfo.State state = networkInfo.getState();
        if (state == NetworkInfo.State.CONNECTED) {
          String connectedSSID = wifiManager.getConnectionInfo().getSSID();
          if (connectedSSID != null) {
            String temp = ssid;
            ssid = connectedSSID;
            Log.i(tag, "last ssid is: " + temp + " this ssid is: " + ssid);
            // A restart is posted on every connect after the first, or on the first one if wifi
            // was turned off before it. Launching with wifi already connected therefore causes no
            // restart until the next reconnect.
            if (!firstConnect || wifiDisabled) {
              wifiDisabled = false;
              handler.obtainMessage(MSG_WIFI_CHANGED).sendToTarget();
            }
            firstConnect = false;
          }
        }
      } else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
        int wifiState = intent.getExtras().getInt(WifiManager.EXTRA_WIFI_STATE);
        // Only the disabled state is recorded, so the next connect after wifi is turned back on
        // always triggers a restart.
        if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
          wifiDisabled = true;
        }
        // Logs the new and the previous wifi state codes for every wifi state broadcast.
        Log.e(tag, new StringBuilder().append(intent.getExtras().getInt(WifiManager.EXTRA_WIFI_STATE)).append(" ")
            .append(intent.getExtras().getInt(WifiManager.EXTRA_PREVIOUS_WIFI_STATE)).toString());
      }
    }
  }
}
