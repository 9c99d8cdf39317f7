/*
 * Lists the printers known to the shared device manager, lets the user choose one and edit its
 * copies and print size, and sends the chosen pictures through the parent tab activity. The
 * managers are borrowed from the parent MainTabActivity in onCreate. The chosen printer's uuid is
 * saved in the "help" preferences under "chosenPrinter" and reapplied by updateChosenDevice on
 * resume, on a new intent, and from updateData once the adapter exists. The device and media
 * callbacks that act only post messages to handler, which updates the list, the send button and
 * the progress dialog. A refresh destroys the device manager in RefreshPrinters and installs a new
 * one on the parent, this activity and the task manager. The Wi-Fi state decides whether the
 * enable-Wi-Fi dialog or the same-network hint is shown.
 */
package com.vallenor.picflick;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.vallenor.media.ImageManager;
import com.vallenor.picflick.device.DeviceManager;
import com.vallenor.picflick.device.KodakDevice;
import com.vallenor.picflick.task.TaskManager;
import com.vallenor.structure.SortableHashMap;
import com.vallenor.utility.GoogleAnalytic;
import com.vallenor.utility.HandsetInfo;

import java.util.List;

public class PrintersActivity extends NavigationActivity implements DeviceManager.DeviceObserver,
		ImageManager.MediaObserver {

	private String TAG = SettingsActivity.class.getSimpleName();

	/**
	 * Message codes for handler. REFRESH_START and REFRESH_FINISH bracket one printer refresh, and
	 * MSG_WIFI_CHANGED makes the device manager run onRestart.
	 */
	private static final int MSG_WIFI_CHANGED = 3001;
	private static final int REFRESH_START = 3002;
	private static final int REFRESH_FINISH = 3003;

	/**
	 * Dialog Id
	 */
	private static final int DIALOG_ENSURE_SAME_NETWORK = 7;
	/**
	 * DIALOG_PRINTER_SETTING edits the printer picked by printerIndex through a PrinterSetting
	 * working copy.
	 */
	private static final int DIALOG_PRINTER_SETTING = 8;

	/**
	 * These are taken from the parent tab activity in onCreate, so this screen uses the parent's
	 * instances. RefreshPrinters later replaces deviceManager on both.
	 */
	public ImageManager imageManager;
	public TaskManager taskManager;
	private GoogleAnalytic googleAnalytic;
	/**
	 * Printer map read from deviceManager.printers() by updateData. Adapter rows, item clicks and
	 * settings icons all index it by position with valueAt.
	 */
	public SortableHashMap<String, KodakDevice> printers;
	private DeviceManager deviceManager;
	private HandsetInfo handsetInfo;

	private ListView listView;
	private PrintersAdapter adapter;

	private ImageButton refresh;
	/**
	 * Modal dialog shown between REFRESH_START and REFRESH_FINISH.
	 */
	private ProgressDialog refreshDialog;

	/**
	 * Read in onPrepareDialog: value 1 shows the do-not-show-again checkbox, and any other value
	 * hides it.
	 */
	private int wifiDialog = 1;

	/**
	 * Set from the launching intent's "Caller" and "OtherInfo" extras in onCreate and onNewIntent.
	 */
	private String caller = null;
	private Bundle otherInfo = null;

	/**
	 * Working copy for the printer settings dialog. It is created from the selected printer when
	 * its row icon is tapped, and only the OK button writes it back.
	 */
	private PrinterSetting setting;

	/**
	 * The "help" preferences file holds the chosen printer uuid under "chosenPrinter" and the
	 * booleans "ENSURE_SAME_NETWORK" and "ENABLE_WIFI_PREFERENCE".
	 */
	private SharedPreferences sharedPreferences;

	/**
	 * Labels for print size indexes 0 to 3. The PrintersAdapter constructor fills them, and each
	 * row picks one by its device's getSize().
	 */
	private String[] sizesString = new String[4];

	private MainTabActivity parent = null;

	private String viewName = "FramesView";

	/**
	 * Shown by onResume while FacebookPhotoActivity.pathNum is positive. It is dismissed by
	 * MEDIA_LOAD_END, onPause or onBackPressed.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Position of the row whose settings icon was tapped last; getSelectPrinter reads it.
	 */
	private int printerIndex = 0;

	/**
	 * Scratch flag for updateChosenDevice. It is set when the saved uuid is found and reset to
	 * false before that method returns.
	 */
	private boolean hasChosenPrinter = false;

	/**
	 * Redraws the list before the normal dispatch of every message it receives.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {

			adapter.notifyDataSetChanged();

			super.dispatchMessage(msg);
		}
	};

	/**
	 * Cleared on REFRESH_START and set again on REFRESH_FINISH, so refresh taps during a running
	 * refresh are ignored.
	 */
	private boolean canRefresh = true;

	/**
	 * Created with the activity on the UI thread, so its messages and posted Runnables run there,
	 * including those sent from RefreshPrinters and from the observer callbacks.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {

				case MSG_WIFI_CHANGED:

					deviceManager.onRestart();

					break;

				case REFRESH_START:

					// A new dialog is built for each refresh, and REFRESH_FINISH dismisses it.
					refreshDialog = new ProgressDialog(PrintersActivity.this);
					refreshDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					refreshDialog.setMessage(PicFlickApp.getContext().getString(R.string.text_facebook_waiting));
					refreshDialog.show();
					canRefresh = false;

					// Chosen devices are dropped on both the parent's manager and this activity's
					// field before the old manager is destroyed, and the send button is recomputed
					// to match.
					parent.deviceManager.removeAllDevices();
					deviceManager.removeAllDevices();

					updateSendButton();

					// Empties the list at once so the rows stop showing printers of the manager
					// about to be replaced.
					printers.clear();
					adapter.notifyDataSetChanged();

					// RefreshPrinters ends by posting REFRESH_FINISH, which resets canRefresh and
					// closes the dialog.
					new RefreshPrinters().execute(null, null, null);

					break;

				case REFRESH_FINISH:

					canRefresh = true;

					// By now deviceManager is the new manager, so updateData reads its printers
					// and reapplies the saved choice.
					updateData();
					refreshDialog.dismiss();

					break;

				// Sent by onMediaLoadEnd. The send button is recomputed every time, but the
				// progress dialog closes only when no downloads are pending.
				case MEDIA_LOAD_END:

					updateSendButton();

					if (FacebookPhotoActivity.pathNum == 0)
						progressDialog.dismiss();

					break;

				// Sent from onAddDevice. updateData re-reads the printer map and reapplies the
				// saved printer, which may just have appeared or gone.
				case DEVICE_ADD:

					updateData();

					adapter.notifyDataSetChanged();

					break;

				case DEVICE_REMOVE:

					updateData();

					adapter.notifyDataSetChanged();

					break;
			}
		}
	};

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");

		MainTabActivity mainTabActivity = getTabActivity();
		mainTabActivity.hideBar(false);


		setContentView(R.layout.printers_layout);

		sharedPreferences = getSharedPreferences("help", Context.MODE_PRIVATE);

		// getParent() must be a MainTabActivity, whose managers are shared below.
		parent = (MainTabActivity) this.getParent();

		googleAnalytic = parent.googleAnalytic;

		deviceManager = parent.deviceManager;

		handsetInfo = parent.handsetInfo;

		taskManager = parent.taskManager;

		imageManager = parent.imageManager;

		// Registered here and removed only in onDestroy, so media callbacks keep arriving while
		// the activity is paused.
		imageManager.addObserver(this);

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.msg_download_photos));

		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				caller = bundle.getString("Caller");
				otherInfo = bundle.getBundle("OtherInfo");
			}
		}

		// adapter is still null here, so updateData skips updateChosenDevice. onResume applies the
		// saved choice after onCreate.
		updateData();

		TextView title = (TextView) findViewById(R.id.PrintersTitle);

		title.setText(this.getResources().getString(R.string.settings_devicelist_printers));

		adapter = new PrintersAdapter(this);

		listView = (ListView) findViewById(R.id.PrintersList);

		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

				// Single selection: the chosen devices are reduced to the tapped printer. Its uuid
				// is saved so updateChosenDevice can restore it later.
				String uuid = printers.valueAt(position).uuid;
				deviceManager.removeAllDevices();
				deviceManager.addDevice(uuid);
				sharedPreferences.edit().putString("chosenPrinter", uuid)
					.commit();
				adapter.setPrinterUUID(uuid);
				updateSendButton();
				adapter.notifyDataSetChanged();

			}
		});

		refresh = (ImageButton) findViewById(R.id.refresh_button);

		refresh.setVisibility(View.VISIBLE);

		refresh.setImageResource(R.drawable.ic_menu_refresh3);

		refresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Ignored while a refresh is running.
				if (canRefresh)
					handler.obtainMessage(REFRESH_START).sendToTarget();
			}
		});

		Button sendButton = (Button) findViewById(R.id.button_printers_print);
		sendButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				parent.sendPictures();

				Log.i("refresh", "send printer size: "
					+ deviceManager.printers().size());
				// The printer may have left, in which case sendPictures showed the offline dialog.
				KodakDevice chosenPrinter = deviceManager.getDevice(
					sharedPreferences.getString("chosenPrinter", ""));
				if (chosenPrinter != null) {
					// After sending, the chosen printer goes back to the app-wide print size and
					// one copy. The next send therefore starts from those values unless the dialog
					// changes them again.
					chosenPrinter.setSize(PicFlickApp.getPrintSize());
					chosenPrinter.setCopies(1);
				}

				parent.startNotificationThread();

				parent.hideBar(true);

			}
		});

		// onPause removes this observer and onResume adds it again.
		deviceManager.addObserver(this);

		googleAnalytic.trackPageView(viewName);

		WifiManager wifiManager = (WifiManager) this
			.getSystemService(Context.WIFI_SERVICE);

		MainTabActivity.checkWifiState = MainTabActivity.WIFI_LIBRARY;

		// Wi-Fi counts as available when the radio is on or ENABLE_WIFI_PREFERENCE is set. With no
		// printers yet and the hint not turned off, CheckPrinter waits one second and shows the
		// same-network dialog if the list is still empty.
		if (wifiManager.isWifiEnabled()
			|| sharedPreferences.getBoolean("ENABLE_WIFI_PREFERENCE", false)) {

			if (printers.size() == 0) {

				if (!sharedPreferences.getBoolean("ENSURE_SAME_NETWORK", false)) {
					new CheckPrinter().execute(null, null, null);
				}
			}

		} else {

			// Without Wi-Fi the printer maps are cleared, and the parent tab activity shows
			// DIALOG_ENABLE_WIFI.
			printers.clear();
			deviceManager.printers().clear();
			parent.deviceManager.printers().clear();

			this.getParent().showDialog(MainTabActivity.DIALOG_ENABLE_WIFI);
		}
	}

	/**
	 * Makes the saved printer the only chosen device. With printers A and B and "chosenPrinter"
	 * set to B, the loop adds B and highlights its row. If the saved uuid matches none, the first
	 * entry A is chosen and saved instead. With an empty map the chosen devices are left
	 * untouched.
	 */
	private void updateChosenDevice() {

		Log.i("refresh", "updateChosenDevice");

		String uuid = sharedPreferences.getString("chosenPrinter", "");

		if (printers.size() > 0) {

			deviceManager.removeAllDevices();

			for (int i = 0; i < printers.size(); i++) {

				if (uuid.equals(printers.valueAt(i).uuid)) {

					hasChosenPrinter = true;

					deviceManager.addDevice(uuid);
					adapter.setPrinterUUID(uuid);
					adapter.notifyDataSetChanged();
					updateSendButton();
				}

			}

		}

		// Fall back to the first printer when the saved one is not in the list
		if (printers.size() > 0 && !hasChosenPrinter) {

			// Position 0 is the same entry the first list row shows.
			uuid = printers.valueAt(0).uuid;

			sharedPreferences.edit().putString("chosenPrinter", uuid).commit();

			deviceManager.addDevice(uuid);

			adapter.setPrinterUUID(uuid);
			adapter.notifyDataSetChanged();
			updateSendButton();

		}

		Log.i("refresh",
			"chosen device size: " + deviceManager.chosenDevices().size());

		// Reset so the next call starts without a match.
		hasChosenPrinter = false;

	}

	/**
	 * Runs when the activity is reused with a new intent. Unlike onCreate, it shows the
	 * same-network hint at once, without CheckPrinter's delay.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.i(TAG, "onNewIntent");

		if (intent != null) {

			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				caller = bundle.getString("Caller");
				otherInfo = bundle.getBundle("OtherInfo");
			}

		}
		// updateData already calls updateChosenDevice when the adapter exists, so the next call
		// reapplies the same choice.
		updateData();

		updateChosenDevice();

		WifiManager wifiManager = (WifiManager) this
			.getSystemService(Context.WIFI_SERVICE);

		if (wifiManager.isWifiEnabled()
			|| sharedPreferences.getBoolean("ENABLE_WIFI_PREFERENCE", false)) {

			if (printers.size() == 0) {

				if (!sharedPreferences.getBoolean("ENSURE_SAME_NETWORK", false)) {
					showDialog(DIALOG_ENSURE_SAME_NETWORK);
				}
			}

		} else {
			this.getParent().showDialog(MainTabActivity.DIALOG_ENABLE_WIFI);
		}

	}

	/**
	 * Stops observing device changes, then passes each chosen device to markDevice, taking them
	 * from the front of the list until it is empty.
	 */
	@Override
	protected void onPause() {

		if (progressDialog.isShowing())
			progressDialog.dismiss();

		deviceManager.removeObserver(this);

		List<KodakDevice> chosenDevices = deviceManager.chosenDevices();

		if (chosenDevices.size() > 0) {

			while (chosenDevices.isEmpty() == false) {

				KodakDevice printer = chosenDevices.get(0);

				deviceManager.markDevice(printer.uuid);
				chosenDevices.remove(0);
			}
		}

		updateSendButton();

		adapter.notifyDataSetChanged();

		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG, "paths size:" + FacebookPhotoActivity.pathNum);

		// Shown while Facebook downloads are pending; the MEDIA_LOAD_END message dismisses it when the count
		// reaches zero.
		if (FacebookPhotoActivity.pathNum > 0)
			progressDialog.show();

		// Re-registers the observer removed in onPause and reapplies the saved printer choice.
		deviceManager.addObserver(this);

		updateChosenDevice();

		adapter.notifyDataSetChanged();

	}

	@Override
	protected void onDestroy() {
		imageManager.removeObserver(this);
		super.onDestroy();
	}

	/**
	 * printerIndex comes from the last tapped settings icon, so it must still be in range of the
	 * manager's map when the dialog is built or prepared.
	 */
	public KodakDevice getSelectPrinter() {
		return deviceManager.printers().valueAt(printerIndex);
	}

	/**
	 * Called once per dialog id. The views wired here are refilled by onPrepareDialog each time
	 * the dialog is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Log.i(TAG, "onCreateDialog id:" + id);
		Dialog dialog = null;
		switch (id) {
			case DIALOG_ENSURE_SAME_NETWORK:
				AlertDialog.Builder ensureSameNetwork = new AlertDialog.Builder(this);
				LayoutInflater layoutInflater = LayoutInflater.from(this);
				View content = layoutInflater.inflate(R.layout.enable_wifi_dialog, null);
				Button button = (Button) content.findViewById(R.id.enableWifiButton);
				button.setText(R.string.text_btn_ok);
				button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// Exceptions from dismissDialog are printed and ignored.
							dismissDialog(DIALOG_ENSURE_SAME_NETWORK);
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				});

				CheckBox checkBox = (CheckBox) content.findViewById(R.id.notShowCheckBox);
				checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// Ticking the box stores ENSURE_SAME_NETWORK as true, which stops
						// onCreate, onNewIntent and CheckPrinter from showing this dialog.
						// Unticking stores false again.
						Editor editor = sharedPreferences.edit();
						editor.putBoolean("ENSURE_SAME_NETWORK", isChecked);
						editor.commit();
					}
				});

				ensureSameNetwork.setTitle(R.string.app_name);
				ensureSameNetwork.setView(content);
				dialog = ensureSameNetwork.create();
				break;
			case DIALOG_PRINTER_SETTING:
				dialog = new Dialog(this);
				// The title is set again in onPrepareDialog, because this one dialog is reused for
				// whichever row opened it.
				dialog.setTitle(getSelectPrinter().deviceName);
				dialog.setContentView(R.layout.settings_printer_dialog);

				TextView printSize = (TextView) dialog.findViewById(R.id.settings_print_size);

				printSize.setText(getResources().getString(R.string.settings_printsize) + ": ");

				final EditText copiesText = (EditText) dialog.findViewById(R.id.copies);

				copiesText.setOnTouchListener(new OnTouchListener() {

					@Override
					public boolean onTouch(View view, MotionEvent event) {

						// Suppress the soft keyboard while still moving the cursor to the end
						int inType = copiesText.getInputType();
						copiesText.setInputType(InputType.TYPE_NULL);
						copiesText.onTouchEvent(event);
						copiesText.setInputType(inType);
						copiesText.setSelection(copiesText.getText().length());

						return true;
					}
				});

				ImageButton increaseButton = (ImageButton) dialog
					.findViewById(R.id.increaseCopies);
				increaseButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

						// Copies stay from 1 to 99. The field text is checked against the bound,
						// and setting.copies is stepped and later committed. For example, at 5 a
						// tap shows and stores 6, and at 99 nothing changes.
						if (Integer.parseInt(copiesText.getText() + "") != 99) {
							copiesText.setText((setting.copies + 1) + "");

							setting.copies = setting.copies + 1;
						}

					}
				});

				ImageButton decreaseButton = (ImageButton) dialog
					.findViewById(R.id.decreaseCopies);
				decreaseButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						// At 1 the decrease button does nothing, so the lower bound is one copy.
						if (Integer.parseInt(copiesText.getText() + "") != 1) {
							copiesText.setText((setting.copies - 1) + "");
							setting.copies = setting.copies - 1;
						}
					}
				});

				Spinner sizeSpinner = (Spinner) dialog.findViewById(R.id.printerSize);
				ArrayAdapter<CharSequence> sizeAdapter = ArrayAdapter.createFromResource(this,
					R.array.print_size, android.R.layout.simple_spinner_item);
				sizeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

				sizeSpinner.setAdapter(sizeAdapter);

				sizeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position,
						long id) {

						// The spinner position is the size index, on the same 0 to 3 scale that
						// sizesString uses.
						setting.size = position;

					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});

				Button okButton = (Button) dialog.findViewById(R.id.button_ok_printer_setting);

				okButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						// Only OK copies the working values to the selected printer; Cancel leaves
						// the printer unchanged.
						getSelectPrinter().setCopies(setting.copies);
						getSelectPrinter().setSize(setting.size);

						adapter.notifyDataSetChanged();
						dismissDialog(DIALOG_PRINTER_SETTING);
					}
				});

				Button cancelButton = (Button) dialog.findViewById(R.id.button_cancel_printer_setting);

				cancelButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						dismissDialog(DIALOG_PRINTER_SETTING);
					}
				});

				break;
			default:
				break;
		}
		return dialog;
	}

	/**
	 * Runs before every show of a managed dialog, so the Wi-Fi state and the selected printer are
	 * read fresh each time.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		Log.i(TAG, "onPrepareDialog id:" + id);
		switch (id) {
			case DIALOG_ENSURE_SAME_NETWORK:
				WifiManager wifiManager = (WifiManager) this
					.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();

				CheckBox checkBox = (CheckBox) dialog.findViewById(R.id.notShowCheckBox);

				String ssid = null;
				// wifiConnected ends true only when the radio is on, connection info exists and it
				// reports a non-null SSID. That SSID is then formatted into the message.
				boolean wifiConnected = true;

				if (wifiManager.isWifiEnabled()) {

					if (wifiInfo != null) {
						ssid = wifiInfo.getSSID();
						if (ssid != null) {
							wifiConnected = true;
						} else {
							wifiConnected = false;
						}
					} else {
						wifiConnected = false;
					}
				} else {
					wifiConnected = false;
				}

				String notification = null;

				if (wifiDialog == 1) {
					checkBox.setVisibility(View.VISIBLE);
					if (wifiConnected) {

						notification = String.format(
							getString(R.string.ensure_same_network_printer), ssid);

					} else {
						notification = getString(R.string.ensure_same_network_printer_no_ssid);
					}
				} else if (wifiDialog == 2) {
					checkBox.setVisibility(View.GONE);
					if (wifiConnected) {
						notification = String.format(
							getString(R.string.ensure_same_network_printer), ssid);
					} else {
						notification = getString(R.string.ensure_same_network_printer_no_ssid);
					}
				} else {
					checkBox.setVisibility(View.GONE);
					if (wifiConnected) {
						notification = String.format(
							getString(R.string.ensure_same_network_printer), ssid);
					} else {
						notification = getString(R.string.ensure_same_network_printer_no_ssid);
					}
				}

				TextView notificationView = (TextView) dialog.findViewById(R.id.notification);

				notificationView.setText(notification);

				break;
			case DIALOG_PRINTER_SETTING:

				KodakDevice printer = getSelectPrinter();

				dialog.setTitle(printer.deviceName);

				EditText copies = (EditText) dialog.findViewById(R.id.copies);

				// Fills the reused dialog from the printer's stored values, so changes discarded
				// with Cancel do not reappear.
				copies.setText(printer.getCopies() + "");

				Spinner sizeSpinner = (Spinner) dialog.findViewById(R.id.printerSize);
				sizeSpinner.setSelection(printer.getSize(), true);

				break;
			default:
				break;
		}
	}

	/**
	 * Re-reads the printer map and clears the chosen devices. The saved printer is chosen again
	 * only when the adapter exists, and the send button is recomputed at the end.
	 */
	public void updateData() {

		Log.i(TAG, "updateData");

		printers = deviceManager.printers();

		deviceManager.removeAllDevices();

		Log.i("refresh", "updateData printer size: " + printers.size());

		if (printers != null && adapter != null) {

			updateChosenDevice();

		}

		updateSendButton();
	}

	@Override
	public void onMediaLoadBegin() {

	}

	@Override
	public void onMediaLoadEnd() {
		// Posts to handler so the button and the progress dialog are updated on the UI thread.
		handler.obtainMessage(MEDIA_LOAD_END).sendToTarget();
	}

	@Override
	public void onMediaSortBegin() {

	}

	@Override
	public void onMediaSortEnd() {

	}

	/**
	 * Back returns to the screen named in PicFlickApp.caller and clears that field first. The
	 * default back handling never runs, so with no caller, an unknown one, or "Edit" with no
	 * chosen images, the press only dismisses the progress dialog and clears the chosen devices.
	 */
	public void onBackPressed() {
		Log.i(TAG, "onBackPressed");

		if (progressDialog.isShowing())
			progressDialog.dismiss();

		deviceManager.removeAllDevices();

		if (PicFlickApp.caller != null) {

			MainTabActivity mainTabActivity = getTabActivity();
			mainTabActivity.hideBar(false);
			String caller = PicFlickApp.caller;
			if (caller.equals("PhotoLibrary")) {
				PicFlickApp.caller = null;
				jump2Activity(PhotoLibraryActivity.class);
			} else if (caller.equals("Album")) {
				PicFlickApp.caller = null;
				// The album screen is reopened with the saved extras bundle.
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
			} else if (caller.equals("Edit")) {
				if (imageManager.getChosenCount() > 0) {
					PicFlickApp.caller = null;
					jump2Activity(ImageSwitchActivity.class);
				}
			} else if (caller.equals("QueueList")) {
				PicFlickApp.caller = null;
				jump2Activity(QueueListActivity.class);
			}
		}
	}

	/**
	 * Print is enabled only when at least one device is chosen and FacebookPhotoActivity.pathNum
	 * is not positive. For example, one chosen printer with 2 pending downloads stays disabled
	 * until MEDIA_LOAD_END recomputes it at 0.
	 */
	public void updateSendButton() {

		if (deviceManager.chosenDevices().size() == 0)
			findViewById(R.id.button_printers_print).setEnabled(false);
		else {

			if (FacebookPhotoActivity.pathNum > 0) {

				findViewById(R.id.button_printers_print).setEnabled(false);

			} else {

				findViewById(R.id.button_printers_print).setEnabled(true);
			}

		}

	}

	/**
	 * Waits one second off the UI thread. Then, on the UI thread, it shows the same-network dialog
	 * if the printer map is still empty and the hint is not turned off.
	 */
	private class CheckPrinter extends AsyncTask<Void, Void, Void> {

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

			if (printers.size() == 0) {
				if (!sharedPreferences.getBoolean("ENSURE_SAME_NETWORK", false)) {

					showDialog(DIALOG_ENSURE_SAME_NETWORK);

				}
			}

		}

	}

	/**
	 * Copies and size index being edited in the printer settings dialog.
	 */
	static class PrinterSetting {
		private int copies;
		private int size;
	}

	/**
	 * Draws one row for each entry of printers, by position. The row whose uuid equals printerUUID
	 * is highlighted and shows its settings icon.
	 */
	class PrintersAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		private final String tag = PrintersAdapter.class.getSimpleName();

		private String printerUUID;

		Resources res;
		String[] printerSizeArrayEnglish;

		String[] printerSizeArrayMetric;

		public void setPrinterUUID(String printerUUID) {
			// Redraws only when the passed reference differs from the stored one.
			if (this.printerUUID != printerUUID) {
				this.printerUUID = printerUUID;
				notifyDataSetChanged();
			}

		}

		private PrintersAdapter(Context context) {

			mInflater = LayoutInflater.from(context);

			res = getResources();

			printerSizeArrayEnglish = res.getStringArray(R.array.print_size_english);
			printerSizeArrayMetric = res.getStringArray(R.array.print_size_metric);

			// The first three labels join the two names, so an English name E and a metric name M
			// give "E (M)". The fourth uses the English name alone. Both arrays need at least four
			// entries.
			for (int i = 0; i < 3; i++) {

				sizesString[i] = printerSizeArrayEnglish[i] + " (" + printerSizeArrayMetric[i]
					+ ")";
			}

			sizesString[3] = printerSizeArrayEnglish[3];

		}

		public int getCount() {

			return printers.size();
		}

		public Object getItem(int position) {

			// Returns the position itself; rows read the printer from printers by position
			// instead.
			return position;
		}

		public long getItemId(int position) {

			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			Log.i(tag, "getView");

			if (printers.size() != 0) {

				ViewHolder mViewHolder;

				// A recycled row keeps its ViewHolder in the view tag, so view lookups run only
				// when a row is first inflated.
				if (convertView == null) {

					mViewHolder = new ViewHolder();
					convertView = mInflater.inflate(R.layout.new_printer_item, null);
					mViewHolder.printerName = (TextView) convertView
						.findViewById(R.id.print_name_text);
					mViewHolder.printerName.setMaxLines(1);
					mViewHolder.printerSize = (TextView) convertView
						.findViewById(R.id.print_size_text);
					mViewHolder.printerCopy = (TextView) convertView
						.findViewById(R.id.print_copy_text);
					mViewHolder.icon = (ImageView) convertView
						.findViewById(R.id.printer_setting_icon);
					mViewHolder.layout = (RelativeLayout) convertView
						.findViewById(R.id.printerItem);
					mViewHolder.printerIcon = (ImageView) convertView
						.findViewById(R.id.printer_icon);
					convertView.setTag(mViewHolder);
				} else {
					mViewHolder = (ViewHolder) convertView.getTag();
				}

				KodakDevice printer = printers.valueAt(position);

				mViewHolder.printerName.setText(printer.deviceName);

				// Size indexes outside 0 to 3 leave the size text unchanged.
				switch (printer.getSize()) {
					case 0:
						mViewHolder.printerSize.setText(sizesString[0]);
						break;
					case 1:
						mViewHolder.printerSize.setText(sizesString[1]);
						break;
					case 2:
						mViewHolder.printerSize.setText(sizesString[2]);
						break;
					case 3:
						mViewHolder.printerSize.setText(sizesString[3]);
						break;
					default:
						break;
				}

				// A copy count of 0 is written back to the printer as 1 before it is shown.
				if (printer.getCopies() == 0) {
					printer.setCopies(1);
				}

				mViewHolder.printerCopy.setText(getResources().getString(R.string.text_copies)
					+ printer.getCopies());

				// The click handler reads the row from this tag, so a recycled view always opens
				// the printer it currently shows.
				mViewHolder.icon.setTag(position);

				mViewHolder.icon.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						Integer index = (Integer) v.getTag();

						if (index != null) {
							printerIndex = index;

							// The working copy starts from the printer's current values, which
							// onPrepareDialog also puts into the dialog.
							setting = new PrinterSetting();
							setting.copies = getSelectPrinter().getCopies();
							setting.size = getSelectPrinter().getSize();

							showDialog(DIALOG_PRINTER_SETTING);
						}

					}
				});

				// Types 2 and 3 both get the printer icon; other types leave the image unchanged.
				switch (printer.deviceType) {
					case 2:

						mViewHolder.printerIcon.setImageResource(R.drawable.icon_printer);

						break;

					case 3:

						mViewHolder.printerIcon.setImageResource(R.drawable.icon_printer);
						break;

					default:
						break;
				}

				// The chosen row gets a solid red background and a visible settings icon. The
				// other rows are transparent, and their icon is hidden but still takes space.
				if (printerUUID != null && printerUUID.equals(printers.valueAt(position).uuid)) {
					mViewHolder.layout.setBackgroundColor(0xffC80000);
					mViewHolder.icon.setVisibility(View.VISIBLE);
				} else {
					mViewHolder.layout.setBackgroundColor(Color.TRANSPARENT);
					mViewHolder.icon.setVisibility(View.INVISIBLE);
				}
			}

			return convertView;
		}
	}

	/**
	 * Destroys the shared device manager on a background thread, waits one second, builds a new
	 * manager and hands it over on the UI thread.
	 */
	class RefreshPrinters extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			parent.deviceManager.removeAllDevices();
			// Removing the observer before onDestroy leaves this activity unregistered from the
			// old manager.
			parent.deviceManager.removeObserver(PrintersActivity.this);
			parent.deviceManager.onDestroy();

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// The new manager replaces the destroyed one both on the parent and in this activity's
			// field, on the UI thread that reads them. The task manager is pointed at it too, so
			// later sends use the same instance the list shows.
			final DeviceManager manager = new DeviceManager(parent, parent.googleAnalytic);
			handler.post(new Runnable() {
				public void run() {
					parent.deviceManager = manager;

					deviceManager = parent.deviceManager;

					taskManager.updateTaskManager(parent.deviceManager);
					deviceManager.addObserver(PrintersActivity.this);

					handler.obtainMessage(REFRESH_FINISH).sendToTarget();
				}
			});

			return null;
		}
	}

	static class ViewHolder {
		TextView printerName;
		TextView printerSize;
		TextView printerCopy;
		ImageView printerIcon;
		ImageView icon;
		RelativeLayout layout;
	}

	@Override
	public void onAddDevice(String deviceName, String deviceUUID, int deviceType) {

		// Device changes only post messages; the list and the send button are updated in handler.
		handler.obtainMessage(DEVICE_ADD).sendToTarget();
	}

	@Override
	public void onRemoveDevice(String deviceUUID) {

		handler.obtainMessage(DEVICE_REMOVE).sendToTarget();
	}
}
