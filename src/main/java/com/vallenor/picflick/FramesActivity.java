/*
 * Lists the frames and pulse frames held by the parent tab activity's device manager in a
 * two-group expandable list, and keeps exactly one of them as the chosen send target, stored under
 * "chosenFrame" in the "help" preferences. Device and media observer callbacks arrive as messages
 * on `handler`, which rereads the device maps through updateData and redraws the list on the UI
 * thread. updateChosenDevice restores the stored choice, or falls back to the first listed device,
 * and updateSendButton enables Send only when a device is chosen and no path load is pending.
 * Refresh replaces the shared device manager with a new one on a background task, and `canRefresh`
 * blocks overlapping refreshes.
 */
package com.vallenor.picflick;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallenor.media.ImageManager;
import com.vallenor.picflick.device.DeviceManager;
import com.vallenor.picflick.device.KodakDevice;
import com.vallenor.picflick.task.TaskManager;
import com.vallenor.structure.SortableHashMap;
import com.vallenor.utility.GoogleAnalytic;
import com.vallenor.utility.HandsetInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Registered as a device observer from onCreate and onResume until onPause, and as a media
 * observer from onCreate until onDestroy.
 */
public class FramesActivity extends NavigationActivity implements DeviceManager.DeviceObserver,
		ImageManager.MediaObserver {
	private String TAG = FramesActivity.class.getSimpleName();
	/**
	 * Dialog id passed to showDialog, onCreateDialog and onPrepareDialog for the same-network
	 * hint.
	 */
	private static final int DIALOG_ENSURE_SAME_NETWORK = 7;
	/**
	 * The message codes below are the `what` values that `handler` switches on; REFRESH_START and
	 * REFRESH_FINISH bracket one refresh.
	 */
	private static final int MSG_WIFI_CHANGED = 3001;
	private static final int REFRESH_START = 3002;
	private static final int REFRESH_FINISH = 3003;

	private ProgressDialog progressDialog;
	private ProgressDialog refreshDialog;
	// Google Analytic
	private GoogleAnalytic googleAnalytic;
	/**
	 * Copied from the parent in onCreate, then replaced by the rebinding that RefreshFrames posts.
	 */
	private DeviceManager deviceManager;
	/**
	 * Bound by updateData to the manager's maps; the adapter's group 0 reads frames and group 1
	 * reads pulses by position.
	 */
	public SortableHashMap<String, KodakDevice> frames;
	public SortableHashMap<String, KodakDevice> pulses;
	public TaskManager taskManager;
	public ImageManager imageManager;
	
	private HandsetInfo handsetInfo;
	
	private ExpandableListView listView;
	private FramesAdapter adapter;
	
	private SharedPreferences sharedPreferences;
	
	/**
	 * Mode for the next same-network dialog: 1 shows the "don't show again" box, 3 and 4 come from
	 * the empty-group troubleshoot buttons, and 4 switches to the no-pulse-frame text.
	 */
	private int wifiDialog = 1; // for troubleshoot
	
	private String caller = null;
	private Bundle otherInfo = null;
	
	private MainTabActivity parent = null;
	
	private String viewName = "FramesView";
	
	private ImageButton refresh;
	
	/**
	 * Every message dispatched through this handler first redraws the list, then gets the normal
	 * handling.
	 */
	Handler mHandler = new Handler(){
		@Override
		public void dispatchMessage(Message msg) {
			adapter.notifyDataSetChanged();
			super.dispatchMessage(msg);
		}
	};
	
	/**
	 * Order matters here: the parent's shared managers must be copied before updateData, and the
	 * adapter must exist before updateChosenDevice, which calls into it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");
		getTabActivity().hideBar(false);
		setContentView(R.layout.frames_layout);
		sharedPreferences = getSharedPreferences("help", MODE_PRIVATE);
		parent = (MainTabActivity)getParent();
		googleAnalytic = parent.googleAnalytic;
		deviceManager = parent.deviceManager;
		handsetInfo = parent.handsetInfo;
		taskManager = parent.taskManager;
		imageManager = parent.imageManager;
		// Paired with removeObserver in onDestroy, so media callbacks reach this activity for its
		// whole lifetime.
		imageManager.addObserver(this);
		
		progressDialog = new ProgressDialog(FramesActivity.this);
		progressDialog.setMessage(getString(R.string.msg_download_photos));
		
		// parse the caller activity
		Intent intent = getIntent();
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				// get the name of the calling activity;
				caller = extras.getString("Caller");
				otherInfo = extras.getBundle("OtherInfo");
			}
		}
		// get frames and pulses
		updateData();

		// set the title
		TextView framesTitle = (TextView) findViewById(R.id.FramesTitle);
		// The title is set from the string resource each time the activity is created.
		framesTitle.setText(getResources().getString(R.string.text_frames_title));
		// setup adapter
		adapter = new FramesAdapter(this);

		// setup listView
		listView = (ExpandableListView) findViewById(R.id.FramesList);
		listView.setAdapter(adapter);
		// Both groups start expanded; the adapter always reports two groups, so indexes 0 and 1
		// both exist.
		listView.expandGroup(0);
		listView.expandGroup(1);
		// A click makes the clicked device the only chosen one: the chosen set is cleared, the
		// uuid is stored and added, and the row is highlighted.
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				switch(groupPosition){
				case 0:
					// When a group is empty, it shows one placeholder row, so childPosition 0
					// fails 0 < 0 and the click does nothing except being consumed.
					if(childPosition < frames.size()){
						String frameUUID = frames.valueAt(childPosition).uuid;
						// clear chosen device
						deviceManager.removeAllDevices();
						// Stored so that updateChosenDevice can restore this choice on resume or
						// after a device change.
						sharedPreferences.edit().putString("chosenFrame", frameUUID).commit();
						deviceManager.addDevice(frameUUID);
						adapter.setFrameUUID(frameUUID);
						updateSendButton();
						adapter.notifyDataSetChanged();
					}
					// Returning true for both groups marks the click as handled even when the row
					// is a placeholder.
					return true;
				case 1:
					if(childPosition < pulses.size()){
						String frameUUID = pulses.valueAt(childPosition).uuid;
						// clear chosen device
						deviceManager.removeAllDevices();
						sharedPreferences.edit().putString("chosenFrame", frameUUID).commit();
						deviceManager.addDevice(frameUUID);
						adapter.setFrameUUID(frameUUID);
						updateSendButton();
						adapter.notifyDataSetChanged();
					}
					return true;
				}
				
				return false;
			}
		});
		
		// setup buttonSend
		Button buttonSend = (Button)findViewById(R.id.button_frames_send);
		// Sending hands the work to the parent, then clears the chosen devices and hides the bar.
		buttonSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				parent.sendPictures();
				parent.startNotificationThread();
				deviceManager.removeAllDevices();
				parent.hideBar(true);
			}
		});
		
		refresh = (ImageButton) findViewById(R.id.refresh_button);
        refresh.setVisibility(View.VISIBLE);
        refresh.setImageResource(R.drawable.ic_menu_refresh3);
        refresh.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Cleared when a refresh starts and set again when it finishes, so taps during a
				// refresh are ignored.
				if (canRefresh) {
					handler.obtainMessage(REFRESH_START).sendToTarget();
				}
				
				
			}
		});
		
		// Registered before updateChosenDevice so that device changes made from now on are
		// delivered to this activity.
		deviceManager.addObserver(this);

		updateChosenDevice();
		
		googleAnalytic.trackPageView(viewName);
		
		MainTabActivity.checkWifiState = MainTabActivity.WIFI_LIBRARY;
		
		// check if wifi is enabled
		WifiManager wifiManager = (WifiManager)getSystemService(WIFI_SERVICE);
		// With wifi off and the preference unset, the device lists are emptied and the parent
		// shows its enable-wifi dialog. Otherwise, with no devices found and the hint not
		// suppressed, CheckFrame waits a second and checks again.
		if (!wifiManager.isWifiEnabled() && !sharedPreferences.getBoolean("ENABLE_WIFI_PREFERENCE", false)) {
			frames.clear();
			deviceManager.frames().clear();
			parent.deviceManager.frames().clear();
			getParent().showDialog(MainTabActivity.DIALOG_ENABLE_WIFI);
		} else if (frames.size() == 0 && pulses.size() == 0 && !sharedPreferences.getBoolean("ENSURE_SAME_NETWORK", false)) {
			// wait 1 second to check frames
			new CheckFrame().execute((Void)null,(Void)null,(Void)null);
			
		}
	}
	
	/**
	 * Scratch flag for one updateChosenDevice pass, reset to false before that method returns.
	 */
	private boolean hasChosenFrame = false;
	
	/**
	 * Restores the stored choice in order of preference. A matching frame is chosen first, and the
	 * method returns at once. Next a matching pulse, and failing both, the first frame, then the
	 * first pulse, is chosen and stored. Example: frames {A, B} and stored "B" gives B. Stored
	 * "X", matching nothing, gives A, and "chosenFrame" becomes A's uuid.
	 */
	private void updateChosenDevice() {
		String chosenFrame = sharedPreferences.getString("chosenFrame", "");
		// The chosen set is cleared before matching, so at most one stored choice is added back.
		if(frames.size() > 0){
			deviceManager.removeAllDevices();
			
			for(int i=0; i<frames.size();i++ ){
				if(chosenFrame.equals(frames.valueAt(i).uuid)){
					hasChosenFrame = true;
					deviceManager.addDevice(chosenFrame);
					adapter.setFrameUUID(chosenFrame);
					adapter.notifyDataSetChanged();
					updateSendButton();
					hasChosenFrame = false;
					return;
				}
			}
			
		}
		
		// Reached only when no frame matched; the pulse loop does not return, so the default step
		// below runs only when hasChosenFrame is still false.
		if(pulses.size() > 0 && !hasChosenFrame){
			deviceManager.removeAllDevices();
			
			for(int i=0; i<pulses.size();i++ ){
				if(chosenFrame.equals(pulses.valueAt(i).uuid)){
					hasChosenFrame = true;
					deviceManager.addDevice(chosenFrame);
					adapter.setFrameUUID(chosenFrame);
					adapter.notifyDataSetChanged();
					updateSendButton();
				}
			}
			
		}
		

		// set default
		if(frames.size() > 0 && !hasChosenFrame){
			// Fallback: the first frame by map position becomes the choice and is written back to
			// preferences.
			String frameUUID = frames.valueAt(0).uuid;
			sharedPreferences.edit().putString("chosenFrame", frameUUID).commit();
			deviceManager.addDevice(frameUUID);
			adapter.setFrameUUID(frameUUID);
			adapter.notifyDataSetChanged();
			updateSendButton();
		}else if(pulses.size() > 0 && !hasChosenFrame){
			String pulseFrameUUID = pulses.valueAt(0).uuid;
			sharedPreferences.edit().putString("chosenFrame", pulseFrameUUID).commit();
			deviceManager.addDevice(pulseFrameUUID);
			adapter.setFrameUUID(pulseFrameUUID);
			adapter.notifyDataSetChanged();
			updateSendButton();
		}
		
		// Logging only; the chosen set is not changed here.
		if(deviceManager.chosenDevices().size() > 0){
			for(int i = 0; i< deviceManager.chosenDevices().size(); i++){
				Log.i("refresh", "chosen frame after refresh: " + deviceManager.chosenDevices().get(i).deviceName);
			}
		}
		
		// Reset so that the next call starts without a leftover match.
		hasChosenFrame = false;
		
	}

	/**
	 * Same extras parsing as onCreate. With no devices found, the hint dialog is shown at once
	 * here, not after CheckFrame's delay.
	 */
	@Override
	protected void onNewIntent(Intent i) {
		super.onNewIntent(i);
		Log.i(TAG, "onNewIntent");
		if (i != null) {
			Bundle extras = i.getExtras();
			if (extras != null) {
				// get the name of the calling activity;
				caller = extras.getString("Caller");
				otherInfo = extras.getBundle("OtherInfo");
			}
		}
		// get frames and pulses
		updateData();
		
		updateChosenDevice();
		
		// check if wifi is enabled
		WifiManager wifiManager = (WifiManager)getSystemService(WIFI_SERVICE);
		if (!wifiManager.isWifiEnabled() &&  !sharedPreferences.getBoolean("ENABLE_WIFI_PREFERENCE", false)) {
			getParent().showDialog(MainTabActivity.DIALOG_ENABLE_WIFI);
		} else if (frames.size() == 0 && pulses.size() == 0 && !sharedPreferences.getBoolean("ENSURE_SAME_NETWORK", false)) {
			showDialog(DIALOG_ENSURE_SAME_NETWORK);
		} 
	}

	/**
	 * Each chosen device is marked and dropped from the chosen list, and the highlight is cleared,
	 * before the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		deviceManager.removeObserver(this);
		List<KodakDevice> deviceList = deviceManager.chosenDevices();
		if (deviceList.size() > 0) {
			while (!deviceList.isEmpty()) {
				KodakDevice device = deviceList.get(0);
				deviceManager.markDevice(device.uuid);
				deviceList.remove(0);
			}
		}
		
		// A one-space uuid is passed so that no row's uuid equals it and every row draws without
		// the highlight.
		adapter.setFrameUUID(" ");
		updateSendButton();
		adapter.notifyDataSetChanged();
		
		super.onPause();
	}

	@Override
	protected void onResume() {
		// The observer removed in onPause is added again and the stored choice is reapplied.
		super.onResume();

		// While pathNum is above zero the progress dialog stays up. MEDIA_LOAD_END, posted by
		// onMediaLoadEnd, dismisses it once pathNum reaches zero.
		if (FacebookPhotoActivity.pathNum > 0) {
			progressDialog.show();
		}

		deviceManager.addObserver(this);
		updateChosenDevice();
		
		adapter.notifyDataSetChanged();
	}

	/**
	 * Unregisters the media observer added in onCreate.
	 */
	@Override
	protected void onDestroy() {
		imageManager.removeObserver(this);
		super.onDestroy();
	}

	/**
	 * Only DIALOG_ENSURE_SAME_NETWORK builds a dialog; any other id returns null. The message text
	 * is filled in later, in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Log.i(TAG, "onCreateDialog id:" + id);
		Dialog dialog = null;
		switch (id) {
		case DIALOG_ENSURE_SAME_NETWORK:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The enable-wifi layout is reused: its button becomes OK, which just dismisses this
			// dialog.
			View view = LayoutInflater.from(this).inflate(R.layout.enable_wifi_dialog, null);
			Button okButton = (Button) view.findViewById(R.id.enableWifiButton); 
			okButton.setText(R.string.text_btn_ok);
			okButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						dismissDialog(DIALOG_ENSURE_SAME_NETWORK);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			// Ticking the box stores ENSURE_SAME_NETWORK, which onCreate, onNewIntent and
			// CheckFrame check before showing this dialog on their own.
			CheckBox checkBox = (CheckBox) view.findViewById(R.id.notShowCheckBox);
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putBoolean("ENSURE_SAME_NETWORK", isChecked);
					editor.commit();
				}
			});
			
			builder.setTitle(R.string.app_name);

			builder.setView(view);

			dialog = builder.create();
			break;
		}
	
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		Log.i(TAG, "onPrepareDialog id:" + id);
		String ssid = null;
		switch (id) {
			case DIALOG_ENSURE_SAME_NETWORK: {
				WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				CheckBox checkBox = (CheckBox) dialog.findViewById(R.id.notShowCheckBox);
				boolean hasSsid = false;
				// The SSID is put into the message only when wifi is on and the connection info
				// reports a non-null SSID.
				if (wifiManager.isWifiEnabled() && wifiInfo != null && (ssid = wifiInfo.getSSID()) != null) {
					hasSsid = true;
				}
				
				String message = null;
				// Only mode 1, the automatic showing, offers the checkbox. Modes 2 and 3 hide it
				// but keep the same text.
				if(wifiDialog == 1){
					checkBox.setVisibility(View.VISIBLE);
					
					
					if (hasSsid) {
						message = String.format(getString(R.string.ensure_same_network_frame), ssid);
					} else {
						message = getString(R.string.ensure_same_network_frame_no_ssid);
					}
				} else if (wifiDialog == 2) {
					checkBox.setVisibility(View.GONE);
					
					if (hasSsid) {
						message = String.format(getString(R.string.ensure_same_network_frame), ssid);
					} else {
						message = getString(R.string.ensure_same_network_frame_no_ssid);
					}
				} else if (wifiDialog == 3) {
					checkBox.setVisibility(View.GONE);
					
					if (hasSsid) {
						message = String.format(getString(R.string.ensure_same_network_frame), ssid);
					} else {
						message = getString(R.string.ensure_same_network_frame_no_ssid);
					}
				} else {
					// Mode 4, from the empty pulse group, formats the SSID into the no-pulse-frame
					// text.
					checkBox.setVisibility(View.GONE);
					
					if (hasSsid) {
						message = String.format(getString(R.string.text_no_pulseframe), ssid);
					} else {
						message = getString(R.string.ensure_same_network_frame_no_ssid);
					}
				}
				
				TextView notification = (TextView) dialog.findViewById(R.id.notification);
				notification.setText(message);
				// A troubleshooting button's mode holds for its own showing only.
				wifiDialog = 1;
				break;
			}
		}
	}

	/**
	 * Rebinds frames and pulses to the current manager's maps and empties the chosen set. It
	 * reselects only when the adapter already exists, which is not so during the first call in
	 * onCreate.
	 */
	public void updateData() {
		Log.i(TAG, "updateData");
		frames = deviceManager.frames();
		pulses = deviceManager.pulses();
		deviceManager.removeAllDevices();
		Log.i("refresh", "frames size: " + deviceManager.chosenDevices().size());
		if (frames != null && pulses != null && adapter != null) {
			updateChosenDevice();
		}
		
		updateSendButton();
		
	}

	/**
	 * The back key returns to the screen named by PicFlickApp.caller and clears that name first.
	 * super is never called, so with no caller, or an unmatched one, back does nothing here.
	 */
	@Override
	public void onBackPressed() {
		Log.i(TAG, "onBackPressed");

		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		
		deviceManager.removeAllDevices();
		if (PicFlickApp.caller != null) {
			getTabActivity().hideBar(false); 
			String caller = PicFlickApp.caller;
			if (caller.equals("PhotoLibrary")) {
				PicFlickApp.caller = null;
				jump2Activity(PhotoLibraryActivity.class);
			} else if (caller.equals("Album")) {
				PicFlickApp.caller = null;
				jump2ActivityWithExtras(BucketPhotosActivity.class, PicFlickApp.bundle);
			} else if (caller.equals("FacebookProfile")) {
				PicFlickApp.caller = null;
				jump2Activity(FacebookProfileActivity.class);
			} else if (caller.equals("FacebookAlbum")) {
				PicFlickApp.caller = null;
				jump2Activity(FacebookAlbumActivity.class);
			} else if (caller.equals("FacebookPhoto")) {
				PicFlickApp.caller = null;
				jump2Activity(FacebookPhotoActivity.class);
			} else if (caller.equals("Edit") && imageManager.getChosenCount() > 0) {
				PicFlickApp.caller = null;
				jump2Activity(ImageSwitchActivity.class);
			} else if (caller.equals("QueueList")) {
				PicFlickApp.caller = null;
				jump2Activity(QueueListActivity.class);
			}
		}
	}

	/*
	 * update the Send Button
	 */
	public void updateSendButton() {
		Log.i("refresh", "frame chosen devices: " + deviceManager.chosenDevices().size());
		// Send is enabled only when a device is chosen and pathNum is not positive.
		if (deviceManager.chosenDevices().size() == 0) {
			findViewById(R.id.button_frames_send).setEnabled(false);
		} else if(FacebookPhotoActivity.pathNum > 0){
			findViewById(R.id.button_frames_send).setEnabled(false);
		} else {
			findViewById(R.id.button_frames_send).setEnabled(true);
		}
	}
	
	// device observer start
	private static final int MSG_ADD_DEVICE = 5001;
	private static final int MSG_REMOVE_DEVICE = 5002;
	
	/**
	 * Both device callbacks ignore their arguments and post a message, so that the full reread
	 * runs on the UI thread.
	 */
	@Override
	public void onAddDevice(String deviceName, String deviceUUID, int deviceType) {
		handler.obtainMessage(MSG_ADD_DEVICE).sendToTarget();
	}

	@Override
	public void onRemoveDevice(String deviceUUID) {
		handler.obtainMessage(MSG_REMOVE_DEVICE).sendToTarget();
	}
	
	/**
	 * Runs on the UI thread. It serializes the observer callbacks, the media load end and both
	 * refresh phases, which all read and write the same fields.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ADD_DEVICE:
				updateData();
				adapter.notifyDataSetChanged();
				break;
			case MSG_REMOVE_DEVICE:
				updateData();
				adapter.notifyDataSetChanged();
				break;
			case MEDIA_LOAD_END:
				updateSendButton();
				if (FacebookPhotoActivity.pathNum == 0) {
					progressDialog.dismiss();
					
				}
				break;
			case MSG_WIFI_CHANGED:
				// Has the manager restart its work after a wifi change.
				deviceManager.onRestart();
				break;
				
			case REFRESH_START:
				Log.i("refresh", "------------ start ------------");
				
				// The refresh dialog stays up until REFRESH_FINISH dismisses it.
				refreshDialog = new ProgressDialog(FramesActivity.this);
				refreshDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				refreshDialog.setMessage(PicFlickApp.getContext().getString(R.string.text_facebook_waiting));
				refreshDialog.show();
				
				canRefresh = false;
				
				// Clears the chosen set on both references, empties both maps and the stored
				// choice, and redraws the empty list before the background task starts.
				parent.deviceManager.removeAllDevices();
				deviceManager.removeAllDevices();
				frames.clear();
				pulses.clear();
				updateSendButton();
				sharedPreferences.edit().putString("chosenFrame", "").commit();
				adapter.notifyDataSetChanged();
				
				Log.i("refresh", "------------ processing ------------");
				
				new RefreshFrames().execute((Void)null,(Void)null,(Void)null);
				
				break;
				
			// Runs after RefreshFrames has rebound the managers, so updateData reads the new
			// manager's maps.
			case REFRESH_FINISH:
				
				canRefresh = true;
				updateData();
				
				refreshDialog.dismiss();
				
				Log.i("refresh", "------------ finish ------------");
				
				break;

			default:
				break;
			}
		}
	};
	// device observer end
	
	public class FramesAdapter extends BaseExpandableListAdapter{

		/**
		 * The inflater is cached at construction.
		 */
		private LayoutInflater mInflater;
		/**
		 * Holds the row layout from the most recent getChildView call, which the second switch in
		 * that method colors.
		 */
		private RelativeLayout frameLayout;
		/**
		 * uuid of the highlighted row; onPause sets it to one space to clear the highlight.
		 */
		private String frameUUID;

		public FramesAdapter(Context context) {
			// Cache the LayoutInflate to avoid
			// asking for a new one each time
			mInflater = LayoutInflater.from(context);
		}
		
		/**
		 * notifyDataSetChanged is called only when the reference passed in differs from the stored
		 * one.
		 */
		public void setFrameUUID(String uuid) {
			if( frameUUID != uuid){
				frameUUID = uuid;
				notifyDataSetChanged();
			}
		}

		/**
		 * Children and their ids are just positions; the views read the device maps directly.
		 */
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		/**
		 * A new row is inflated on every call and convertView is not reused. The first switch
		 * picks a device row or an empty-group placeholder, and the second fills that row in.
		 */
		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {
			Log.i(TAG, "getChildView groupPosition:" + groupPosition);
			
			switch(groupPosition){
			case 0:
				if(frames.size() != 0){
					// Inflate the view
	                convertView = mInflater.inflate(R.layout.new_frames_item, null); 
	                frameLayout = (RelativeLayout)convertView.findViewById(R.id.framesItem);
				} else {
					convertView = mInflater.inflate(R.layout.settings_item_child_nodevice, null);
					// The troubleshoot button sets the dialog mode before showing the dialog: 3
					// for frames, 4 for pulses.
					ImageView troubleShoptingButton = (ImageView)convertView.findViewById(R.id.troubleShootingButton);
					troubleShoptingButton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							wifiDialog = 3;
							showDialog(DIALOG_ENSURE_SAME_NETWORK);
						}
					});
				}
				break;
			case 1:
				if(pulses.size() != 0){
					// Inflate the view
	                convertView = mInflater.inflate(R.layout.new_frames_item, null); 
	                frameLayout = (RelativeLayout)convertView.findViewById(R.id.framesItem);
				} else {
					convertView = mInflater.inflate(R.layout.settings_item_child_nodevice, null);
					ImageView troubleShoptingButton = (ImageView)convertView.findViewById(R.id.troubleShootingButton);
					troubleShoptingButton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							wifiDialog = 4;
							showDialog(DIALOG_ENSURE_SAME_NETWORK);
						}
					});
				}
				break;
				
			}
			
			switch(groupPosition){
			case 0:
				if(frames.size() != 0){
					TextView devicenameTv = (TextView) convertView.findViewById(R.id.frame_name);
				    ImageView icon = (ImageView) convertView.findViewById(R.id.frame_icon);
				    String uuid = null;
			        // Group 0 finds the device through the key list by position, while group 1
			        // uses valueAt.
			        ArrayList<String> frameKeys = frames.keys(); 
					if(childPosition < frameKeys.size()){
						uuid = frameKeys.get(childPosition);
						KodakDevice device = frames.get(uuid);
						String name = device.deviceName;
						devicenameTv.setText(name);
						icon.setImageResource(R.drawable.icon_frame);
						boolean isDeviceChosen = device.chosen;
		
						
					}
					
					int screenWidth = handsetInfo.screenWidth;
					int margin_icon_to_edge = (int)getResources().getDimension(R.dimen.padding_icon_edge);
					int marginLeft = (int)(getResources().getDimension(R.dimen.margin_left_firstitem_child_expandablelistview));
					// The name's width limit is the screen width minus both icon margins and the
					// left margin. Example: 720 − 2×16 − 40 = 648 pixels.
					int maxWidth = screenWidth - margin_icon_to_edge * 2 - marginLeft;
					devicenameTv.setMaxWidth(maxWidth);
					Log.i("refresh", "!! " + frames.valueAt(childPosition).deviceName);
					// The selected row gets an opaque red background and all other rows a fully
					// transparent one.
					if(frameUUID != null && frameUUID.equals(frames.valueAt(childPosition).uuid)){
						frameLayout.setBackgroundColor(0xffc80000);
					}else{
						frameLayout.setBackgroundColor(0x00000000);
					}
					
				}else{
					TextView nodevicetv = (TextView) convertView.findViewById(R.id.nodevicetv);
					nodevicetv.setText(getResources().getString(R.string.settings_devicelist_no_frames));
				}
				break;
			case 1:
				if(pulses.size() != 0){
					TextView devicenameTv = (TextView) convertView.findViewById(R.id.frame_name);
				    ImageView icon = (ImageView) convertView.findViewById(R.id.frame_icon);
					
					if(childPosition < pulses.size()){
						KodakDevice device = pulses.valueAt(childPosition);
						String name = device.deviceName;
						devicenameTv.setText(name);
						icon.setImageResource(R.drawable.icon_pulseframe);
						boolean isDeviceChosen = device.chosen;

						
					}
					
					int screenWidth = handsetInfo.screenWidth;
					int margin_icon_to_edge = (int)getResources().getDimension(R.dimen.padding_icon_edge);
					int marginLeft = (int)(getResources().getDimension(R.dimen.margin_left_firstitem_child_expandablelistview));
					int image_next_width = (int)getResources().getDimension(R.dimen.size_image_add);
					int image_image_margin = (int)getResources().getDimension(R.dimen.margin_imageview_imageview);
					// Pulse rows also leave room for the add image and its gap. Example: 720 − 32
					// − 40 − 48 − 8 = 592.
					int maxWidth = screenWidth - margin_icon_to_edge * 2 - marginLeft - image_next_width - image_image_margin;
					devicenameTv.setMaxWidth(maxWidth);
					
					Log.i("refresh", "frameUUID" + frameUUID);
					if(frameUUID != null && frameUUID.equals(pulses.valueAt(childPosition).uuid)){
						frameLayout.setBackgroundColor(0xffc80000);
					}else{
						frameLayout.setBackgroundColor(0x00000000);
					}
					
				}else{
					TextView nodevicetv = (TextView) convertView.findViewById(R.id.nodevicetv);
					nodevicetv.setText(getResources().getString(R.string.settings_devicelist_no_pulseframes));
				}
				
				break;
				
			}
						
			return convertView;
		}

		/**
		 * An empty group still reports one child, which is the placeholder row built in
		 * getChildView.
		 */
		@Override
		public int getChildrenCount(int groupPosition) {
			int childrenCount = 0;
			switch(groupPosition){
			case 0:
				if(frames.size()!= 0){
					childrenCount = frames.size();
				}else{
					childrenCount = 1;
				}
				
				break;
			case 1:
				if(pulses.size() != 0){
					childrenCount = pulses.size();
				}else{
					childrenCount = 1;
				}
				break;

			default:
				childrenCount = 0;
				break;
			}
			
			return childrenCount;
			
		}

		
		/**
		 * The returned group object is the group's title string; group positions outside 0 and 1
		 * return null.
		 */
		@Override
		public Object getGroup(int groupPosition) {
			String groupName = null;
			switch(groupPosition){
				case 0:
					groupName = getResources().getString(R.string.settings_devicelist_easyshare_frames);
					break;
				case 1:
					groupName = getResources().getString(R.string.settings_devicelist_pulse_frame);
					break;
			}
			
			return groupName;
		}

		@Override
		public int getGroupCount() {

			return 2;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		/**
		 * Each group has its own header layout. The arrow reflects the expanded state, and the
		 * count shows the group size, for example "(3)".
		 */
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			Log.i(TAG, "getGroupView groupPosition:" + groupPosition);
			
			switch(groupPosition){
			case 0:
				convertView = mInflater.inflate(R.layout.settings_item_group_device, null, true);
				break;
			case 1:
				convertView = mInflater.inflate(R.layout.new_settings_item_group_pulse_frame, null, true);
				break;
			}
			
			ImageView iv = (ImageView)convertView.findViewById(R.id.indicator);
			if (isExpanded) {
				iv.setImageResource(R.drawable.icon_single_arrow_down);
			} else  {
				iv.setImageResource(R.drawable.icon_single_arrow);
			}
			
			
			switch(groupPosition){
				case 0:
					TextView devicetypeTv = (TextView) convertView.findViewById(R.id.devicetypetv);
					devicetypeTv.setText(R.string.settings_devicelist_easyshare_frames);
					TextView tv = (TextView)convertView.findViewById(R.id.numtv);
					tv.setText("("+String.valueOf(frames.size())+")");
					
					break;
				case 1:
					TextView devicetypetv = (TextView)convertView.findViewById(R.id.devicetypetv);
					devicetypetv.setText(R.string.settings_devicelist_pulse_frame);
					TextView numtv = (TextView)convertView.findViewById(R.id.numtv);
					numtv.setText("("+String.valueOf(pulses.size())+")");
					
					break;
			}
			
			return convertView;
		}

		/**
		 * Ids are positions, which change whenever the device maps change.
		 */
		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}

	@Override
	public void onMediaLoadBegin() {
	}

	/**
	 * Posted to the handler so that the send button and the progress dialog are updated on the UI
	 * thread.
	 */
	@Override
	public void onMediaLoadEnd() {

		handler.obtainMessage(MEDIA_LOAD_END).sendToTarget();
	}

	@Override
	public void onMediaSortBegin() {
	}

	@Override
	public void onMediaSortEnd() {
	}
	
	/**
	 * Replaces the shared device manager. The old manager is detached and shut down, and after a
	 * one-second pause a new one is built on the background thread.
	 */
	class RefreshFrames extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			
			// Detached first, so the old manager's callbacks no longer reach this activity while
			// it shuts down.
			parent.deviceManager.removeObserver(FramesActivity.this);
			parent.deviceManager.onDestroy();
			
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			// Both the parent's field and this activity's field are rebound, on the UI thread that
			// reads them. The task manager is also pointed at the new instance, so later sends use
			// it.
			final DeviceManager manager = new DeviceManager(parent, parent.googleAnalytic);
			handler.post(new Runnable() {
				public void run() {
					parent.deviceManager = manager;
					deviceManager = manager;
					
					taskManager.updateTaskManager(parent.deviceManager);
					
					deviceManager.addObserver(FramesActivity.this);
					
					handler.obtainMessage(REFRESH_FINISH).sendToTarget();
				}
			});
			
			return null;
		}

	}
	
	/**
	 * True when no refresh is running; REFRESH_START clears it and REFRESH_FINISH sets it.
	 */
	private boolean canRefresh = true;

	
	/**
	 * Waits one second off the UI thread, then shows the same-network hint only if both lists are
	 * still empty and the hint has not been turned off.
	 */
	private class CheckFrame extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (FramesActivity.this.frames.size() == 0 && 
					FramesActivity.this.pulses.size() == 0 &&
					!sharedPreferences.getBoolean("ENSURE_SAME_NETWORK", false)) {
				showDialog(DIALOG_ENSURE_SAME_NETWORK);
			}
		}

	}

}
