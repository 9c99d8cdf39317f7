/*
 * Shows the settings screen as a five-group expandable list: discovered printers, frames and pulse
 * frames taken from DeviceManager, then a print-size row and a help-us row. updateData copies the
 * three device maps into fields, and SettingsAdapter reads them by position. Device add and remove
 * callbacks are posted to a Handler, which reloads the maps and redraws the list. Tapping a device
 * marks it in DeviceManager. The print-size and help rows and the pulse-frame icons open managed
 * dialogs, built once in onCreateDialog and refilled in onPrepareDialog. Settings and the sender
 * password persist in the "help" SharedPreferences file that the dialogs and adapter share.
 */
package com.vallenor.picflick;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.vallenor.picflick.device.DeviceManager;
import com.vallenor.picflick.device.KodakDevice;
import com.vallenor.structure.SortableHashMap;
import com.vallenor.utility.GoogleAnalytic;
import com.vallenor.utility.HandsetInfo;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Receives DeviceManager add/remove callbacks only while registered: onCreate and onResume add it,
 * and onPause removes it.
 */
public class SettingsActivity extends NavigationActivity implements DeviceManager.DeviceObserver {
	private String TAG = SettingsActivity.class.getSimpleName();

	// dialog
	private static final int DIALOG_ENSURE_SAME_NETWORK = 7;
	/**
	 * Managed-dialog ids passed to showDialog; the activity builds and caches one dialog per id,
	 * so every id must be distinct.
	 */
	private static final int DIALOG_NO_EMAIL = 39392;
	private static final int DIALOG_SIZE_CHANGE = 39393;
	private static final int DIALOG_HELP_CHANGE = 39394;

	/**
	 * Ids for the pulse-frame dialogs: add a frame, edit or delete one, set the sender account
	 * password, and confirm a delete.
	 */
	private static final int DIALOG_PULSEFRAME_ADD = 39395;
	private static final int DIALOG_PULSEFRAME_EDIT = 39396;
	private static final int DIALOG_PULSEFRAME_ACCOUNT_SETTING = 39397;
	private static final int DIALOG_DELETE_CONFIRM = 39398;

	/**
	 * Created in onCreate after updateData; every dialog and handler that changes device or
	 * setting state calls notifyDataSetChanged on it.
	 */
	private SettingsAdapter adapter;

	/**
	 * The "help" preferences file, opened in onCreate, holding print_size, ishelp, pwd, user_name
	 * and the ENSURE_SAME_NETWORK and ENABLE_WIFI_PREFERENCE flags.
	 */
	private SharedPreferences sharedPreferences;

	/**
	 * Address of the pulse frame open in the edit dialog, set in onPrepareDialog. Save passes it
	 * to updatePulse as the old key, delete removes by it, and duplicate checks skip it. While
	 * empty, the delete confirm removes nothing.
	 */
	private String oldMail = "";

	/**
	 * Pulse frames keyed by address, read by position (keyAt, valueAt) in the child click handler,
	 * the adapter and the edit dialog.
	 */
	public SortableHashMap<String, KodakDevice> pulses;

	private static final String tag = SettingsActivity.class.getSimpleName();

	private GoogleAnalytic googleAnalytic;

	/**
	 * Both taken from the parent MainTabActivity in onCreate, so this activity uses the parent's
	 * instances rather than its own.
	 */
	private DeviceManager deviceManager;
	private HandsetInfo handsetInfo;

	/**
	 * Index of the chosen row in the print-size dialog; loaded from "print_size" in onCreate and
	 * stored back on each item click.
	 */
	private int size;

	/**
	 * Position in pulses of the row whose edit icon was tapped; onPrepareDialog for the edit
	 * dialog reads pulses.valueAt with it.
	 */
	private int editIndex = 0;

	/**
	 * Set when the add-frame icon had to detour through the account dialog for a password. Saving
	 * a non-empty password then opens the add dialog, and the account dialog's dismiss listener
	 * always clears the flag.
	 */
	private boolean showAddDialog = false;

	/**
	 * Selects the network dialog's text: 1 is the first-run no-printer notice with a don't-show
	 * checkbox, 2 is the printer troubleshooting button, and any other value gives the frame text.
	 */
	private int wifiDialog = 1;

	/**
	 * "Caller" extra naming the screen to return to on Back; null leaves Back doing nothing.
	 */
	private String caller = null;

	/**
	 * "OtherInfo" bundle handed back to the album or task-detail screen when returning there.
	 */
	private Bundle otherInfo = null;

	/**
	 * Printers keyed by uuid, replaced on each updateData and read by position in the adapter and
	 * the child click handler.
	 */
	private SortableHashMap<String, KodakDevice> printers;

	public SortableHashMap<String, KodakDevice> frames;

	/**
	 * Page name sent once to googleAnalytic.trackPageView in onCreate.
	 */
	private String viewName = "SettingsView";

	/**
	 * Every message dispatched through this handler first refreshes the list adapter, then goes
	 * through the normal Handler dispatch.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void dispatchMessage(Message msg) {

			adapter.notifyDataSetChanged();

			super.dispatchMessage(msg);
		}

	};

	/**
	 * Order matters here. Preferences and the parent's shared objects must be in place first, and
	 * updateData must fill the device maps before the adapter is attached, because setAdapter and
	 * expandGroup immediately ask the adapter for child counts.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");

		getTabActivity().hideBar(true);
		setContentView(R.layout.settings_layout);
		// Opened before size is read; later dialogs and adapter code use this same file.
		sharedPreferences = getSharedPreferences("help", MODE_PRIVATE);
		// Assumes this activity is hosted inside MainTabActivity; any other parent fails this
		// cast.
		MainTabActivity parent = (MainTabActivity) getParent();
		googleAnalytic = parent.googleAnalytic;
		this.deviceManager = parent.deviceManager;
		this.handsetInfo = parent.handsetInfo;
		size = sharedPreferences.getInt("print_size", HandsetInfo.DEFAULT_SIZE_INDEX);

		// Extras are optional. Without them caller stays null, so onBackPressed does nothing.
		Intent intent = getIntent();

		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				caller = bundle.getString("Caller");
				otherInfo = bundle.getBundle("OtherInfo");
			}

		}

		updateData();

		TextView title = (TextView) findViewById(R.id.SettingsTitle);
		title.setText(getResources().getString(R.string.text_menu_settings));

		adapter = new SettingsAdapter(this);
		ExpandableListView listView = (ExpandableListView) findViewById(R.id.SettingsList);
		listView.setAdapter(adapter);
		// Only the printer group is expanded when the screen opens.
		listView.expandGroup(0); //expand printer group as default
		// Marking a device goes through DeviceManager. The redraw then shows the new chosen state,
		// because the checkbox is read from each device's chosen field.
		listView.setOnChildClickListener(new OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				boolean ret = true;

				switch (groupPosition) {
				case 0:
					// The bounds check skips the placeholder row. With zero printers, child 0 is
					// the "no printers" row, 0 < 0 is false, so nothing is marked, but the click
					// is still consumed.
					if (childPosition < printers.size()) {
						String uuid = printers.keyAt(childPosition);
						deviceManager.markDevice(uuid);
						adapter.notifyDataSetChanged();
					}
					break;
				case 1:
					if (childPosition < frames.size()) {
						String uuid = frames.keyAt(childPosition);
						deviceManager.markDevice(uuid);
						adapter.notifyDataSetChanged();
					}
					break;
				case 2:
					if (childPosition < pulses.size()) {
						String uuid = pulses.keyAt(childPosition);
						deviceManager.markDevice(uuid);
						adapter.notifyDataSetChanged();
					}
					break;
				default:
					ret = false;
					break;
				}

				return ret;
			}
		});

		// Groups 3 and 4 have no children. Returning true consumes their click so a dialog opens
		// instead of an empty expand, while groups 0 to 2 return false and expand and collapse
		// normally.
		listView.setOnGroupClickListener(new OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				boolean ret = true;

				switch (groupPosition) {
				case 3:
					showDialog(DIALOG_SIZE_CHANGE);
					
					break;
				case 4:
					showDialog(DIALOG_HELP_CHANGE);
					break;
				default:
					ret = false;
					break;
				}

				return ret;
			}
		});

		// Registered here as well as in onResume so device changes are observed from the first
		// frame.
		deviceManager.addObserver(this);
		
		// GA
		googleAnalytic.trackPageView(viewName);
		
		// notify
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// Wi-Fi off takes priority: unless suppressed, the parent tab asks to enable it. Only when
		// Wi-Fi is on, no printer was found and the user has not ticked don't-show does the
		// same-network notice appear, using wifiDialog's initial value 1.
		if (!wifiManager.isWifiEnabled() && !sharedPreferences.getBoolean("ENABLE_WIFI_PREFERENCE", false)) {
			getParent().showDialog(MainTabActivity.DIALOG_ENABLE_WIFI);
		}else if (printers.size() == 0 && !sharedPreferences.getBoolean("ENSURE_SAME_NETWORK", false)) {
			// 没有打印机，并且没有点击过"Don't show this message"
			showDialog(DIALOG_ENSURE_SAME_NETWORK);
		}
	}

	/**
	 * Handles re-entry to the existing activity with new extras. The framework calls onResume
	 * after this, which redraws the list with the maps reloaded here.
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
		updateData();

		// notify
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// Repeats the onCreate startup checks so a returning user gets the same Wi-Fi and
		// no-printer prompts.
		if (!wifiManager.isWifiEnabled() && !sharedPreferences.getBoolean("ENABLE_WIFI_PREFERENCE", false)) {
			getParent().showDialog(MainTabActivity.DIALOG_ENABLE_WIFI);
		}else if (printers.size() == 0 && !sharedPreferences.getBoolean("ENSURE_SAME_NETWORK", false)) {
			// 没有打印机，并且没有点击过"Don't show this message"
			showDialog(DIALOG_ENSURE_SAME_NETWORK);
		}
	}

	/**
	 * Re-registers after a pause and redraws, since changes made while unregistered were not
	 * delivered.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		deviceManager.addObserver(this);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Unregisters before super.onPause so no device callbacks post refreshes while the screen is
	 * in the background.
	 */
	@Override
	protected void onPause() {
		deviceManager.removeObserver(this);
		super.onPause();
	}

	/**
	 * The framework calls this once per id and caches the result, so listeners are bound here only
	 * once. Per-show values such as field text, oldMail and the network message are set in
	 * onPrepareDialog, and an unknown id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;

		Log.i(tag, "onCreateDialog id:" + id);

		switch (id) {
		// Reuses the enable-Wi-Fi layout, relabelling its button as OK so it only closes the
		// dialog; the message text is filled in onPrepareDialog.
		case DIALOG_ENSURE_SAME_NETWORK:
			AlertDialog.Builder builder = new Builder(this);
			LayoutInflater inflater = LayoutInflater.from(this);
			View layout = inflater.inflate(R.layout.enable_wifi_dialog, null);
			
			// okButton
			Button enableWifiButton = (Button) layout.findViewById(R.id.enableWifiButton);
			enableWifiButton.setText(R.string.text_btn_ok);
			enableWifiButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// dismissDialog throws if this id was never shown through showDialog, so the
					// failure is only logged.
					try {
						dismissDialog(DIALOG_ENSURE_SAME_NETWORK);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			
			// CheckBox
			CheckBox notShowCheckBox = (CheckBox) layout.findViewById(R.id.notShowCheckBox);
			// Each toggle is written straight to ENSURE_SAME_NETWORK, the flag onCreate and
			// onNewIntent read to skip this notice.
			notShowCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					Editor editor = sharedPreferences.edit();
					editor.putBoolean("ENSURE_SAME_NETWORK", isChecked);
					editor.commit();
				}
			});
			
			builder.setTitle(R.string.app_name);
			builder.setView(layout);
			dialog = builder.create();
			break;
		// Shown when no device account has a name containing '@', so there is no sender address
		// for pulse frames.
		case DIALOG_NO_EMAIL:
			dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.about_title)
					.setMessage(R.string.settings_emailaccount_nofound)
					.setPositiveButton(R.string.text_btn_ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
								}
							})
					.create();

			break;
		// Lists the print sizes for single choice. Clicking a row stores it and closes the dialog
		// at once, so there is no OK button, only Cancel.
		case DIALOG_SIZE_CHANGE:
			dialog = new Dialog(this);
			dialog.setTitle(R.string.settings_printsize);
			dialog.setContentView(R.layout.settings_dialog_printsize);

			ListView printsizelv = (ListView) dialog
					.findViewById(R.id.printsizelv);

			Resources res = getResources();
			String[] printerSizeArrayEnglish = res
					.getStringArray(R.array.print_size_english);
			String[] printerSizeArrayMetric = res
					.getStringArray(R.array.print_size_metric);
			String sizeA4Str = res.getString(R.string.print_size_A4);

			// One slot more than the English array, for the A4 entry appended last. With three
			// English sizes that gives four rows, with A4 at index 3.
			String[] displayVal = new String[printerSizeArrayEnglish.length + 1];

			// English and metric labels are paired by index, so the metric array must be at least
			// as long as the English one.
			for (int i = 0; i < printerSizeArrayEnglish.length; i++) {
				displayVal[i] = printerSizeArrayEnglish[i] + " / "
						+ printerSizeArrayMetric[i];
			}

			// additional item for A4 is included
			displayVal[printerSizeArrayEnglish.length] = sizeA4Str;

			ArrayAdapter<String> sizeAdapter = new ArrayAdapter<String>(this,
					R.layout.settings_dialog_printsize_item, displayVal);
			printsizelv.setAdapter(sizeAdapter);
			printsizelv.setItemsCanFocus(false);
			printsizelv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

			// Pre-checks the stored index only when the dialog is first built; later opens keep
			// the list's own single-choice state, which clicks update.
			printsizelv.setItemChecked(size, true);

			printsizelv.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int position, long arg3) {

					// The clicked position becomes the stored print_size index; getGroupView
					// treats index 3 as A4 and looks up any other index in the label arrays.
					size = position;

					Editor editor = sharedPreferences.edit();
					editor.putInt("print_size", size);
					editor.commit();

					// Clearing the two-line flag makes getGroupView measure the new label again,
					// so a shorter size can return to the one-line layout.
					adapter.setSizeLayout(false);
					adapter.notifyDataSetChanged();

					dismissDialog(DIALOG_SIZE_CHANGE);

				}
			});

			Button buttonCancel = (Button) dialog
					.findViewById(R.id.print_size_button_cancel);
			buttonCancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismissDialog(DIALOG_SIZE_CHANGE); // hide

				}
			});

			break;
		// The checkbox starts from handsetInfo.isHelpUs only when the dialog is first built. There
		// is no cancel button, so the choice takes effect only through OK.
		case DIALOG_HELP_CHANGE:
			builder = new AlertDialog.Builder(this);
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layout = inflater.inflate(R.layout.help_msg_view, null);
			final CheckBox helpcb = (CheckBox) layout.findViewById(R.id.helpcb);
			helpcb.setChecked(handsetInfo.isHelpUs);

			builder.setIcon(R.drawable.icon).setTitle(R.string.about_title)
					.setView(layout)
					.setPositiveButton(R.string.text_btn_ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Same "help" file as the sharedPreferences field, opened again
							// locally.
							SharedPreferences sharedPreferences = getSharedPreferences(
									"help", MODE_PRIVATE);
							Editor editor = sharedPreferences.edit();
							editor.putBoolean("ishelp", helpcb.isChecked());
							editor.commit();
							// The in-memory flag is updated with the stored one, because the help
							// row's On/Off text is read from handsetInfo.
							handsetInfo.isHelpUs = helpcb.isChecked();
							// Clearing the two-line flag lets the help row be measured again with
							// its new On/Off text.
							adapter.setHelpLayout(false);
							adapter.notifyDataSetChanged();
							dialog.dismiss();
						}

					});
			dialog = builder.create();

			break;
		// Collects a name and address for a new pulse frame. Errors show on focus loss and are
		// checked again on OK; onPrepareDialog and cancel both clear the fields.
		case DIALOG_PULSEFRAME_ADD:
			dialog = new Dialog(this);
			dialog.setTitle(R.string.setting_pulseframe_add);
			dialog.setContentView(R.layout.pulseframe_dialog_add);
			
			Button confirmButton = (Button) dialog.findViewById(R.id.button_ok);
			final EditText addNameEditText = (EditText) dialog.findViewById(R.id.frameNameEditText);
			final EditText addEmailEditText = (EditText) dialog.findViewById(R.id.frameEmailEditText);

			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					addNameEditText.setText("");
					addNameEditText.setError(null);
					addEmailEditText.setText("");
					addEmailEditText.setError(null);
					
				}
			});
			
			// Validates only when focus leaves the field; a name that is blank after trimming gets
			// the empty-input error.
			addNameEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus) {
						EditText editText = (EditText)v;
						String information = editText.getText().toString().trim();
						if(information == null || information.equals("")){
							editText.setError(getResources().getString(R.string.setting_pulseframe_empty_input));
							
						} else {
							editText.setError(null);
						}
					} 
					
				}
			});
			
			
			// Checks run in order: empty, then the pattern of 1 to 256 letters, digits, '+', '.',
			// '_' or '-' (so any value containing '@' counts as invalid), then an existing pulse
			// with the same address. Only the first failure is shown.
			addEmailEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus) {
						EditText editText = (EditText)v;
						String information = editText.getText().toString().trim();
						if(information == null || information.equals("")){
							editText.setError(getResources().getString(R.string.setting_pulseframe_empty_input));
						} else if (!Pattern.matches("[a-zA-Z0-9\\+\\.\\_\\-]{1,256}", information)) { 
							editText.setError(getResources().getString(R.string.setting_pulseframe_invalid_input));
						} else if (deviceManager.checkPulseExistence(information)){
							addEmailEditText.setError(getString(R.string.setting_pulseframe_duplicate_address));
						}else {
							editText.setError(null);
						}
					} 
					
				}
			});
			
			
			// Repeats every field check because focus validation never runs if the user taps OK
			// while still typing. Only when all checks pass is the frame added, the list redrawn,
			// the dialog closed and the event tracked.
			confirmButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String name = addNameEditText.getText().toString().trim();
					String email = addEmailEditText.getText().toString().trim();
					if(name == null || name.equals("")){
						addNameEditText.setError(getResources().getString(R.string.setting_pulseframe_empty_input));
					} else {
						if (email == null || email.equals("")) {
							addEmailEditText.setError(getResources().getString(R.string.setting_pulseframe_empty_input));
						} else {
							if (!Pattern.matches("[a-zA-Z0-9\\+\\.\\_\\-]{1,256}", email)) { 
								addEmailEditText.setError(getResources().getString(R.string.setting_pulseframe_invalid_input));
							} else {
								if(deviceManager.checkPulseExistence(email)){
									addEmailEditText.setError(getString(R.string.setting_pulseframe_duplicate_address));
								}else {
									// The new frame goes into DeviceManager; the redraw then picks
									// it up if pulses refers to the manager's live map, and
									// otherwise the next updateData does.
									deviceManager.addPulseFrame(name, email);
									adapter.notifyDataSetChanged();
									try {
										dismissDialog(DIALOG_PULSEFRAME_ADD);
									} catch (Exception e) {
										e.printStackTrace();
									}
									googleAnalytic.trackEvent("Setting", "Pulse", 0);
								}
							}
						}
					}
				}
			});
			break;
			
		// Edits or deletes the pulse frame at editIndex. onPrepareDialog fills both fields and
		// oldMail before each show.
		case DIALOG_PULSEFRAME_EDIT:
			dialog = new Dialog(this);
			dialog.setTitle(R.string.setting_pulseframe_edit);
			dialog.setContentView(R.layout.pulseframe_dialog_edit);
			
			Button btnSave = (Button) dialog.findViewById(R.id.button_save);
			Button btnDelete = (Button) dialog.findViewById(R.id.button_delete);
			final EditText editNameEditText = (EditText) dialog.findViewById(R.id.frameNameEditText);
			final EditText editEmailEditText = (EditText) dialog.findViewById(R.id.frameEmailEditText);	
		
				editNameEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
					
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (!hasFocus) {
							EditText editText = (EditText)v;
							String information = editText.getText().toString().trim();
							if(information == null || information.equals("")){
								editText.setError(getResources().getString(R.string.setting_pulseframe_empty_input));
								
							} else {
								editText.setError(null);
							}
						} 
						
					}
				});
	
				// Same validation as the add dialog, except that an address equal to oldMail,
				// ignoring case, is accepted, so the frame's own address never counts as a
				// duplicate.
				editEmailEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
					
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (!hasFocus) {
							EditText editText = (EditText)v;
							String information = editText.getText().toString().trim();
							if(information == null || information.equals("")){
								editText.setError(getString(R.string.setting_pulseframe_empty_input));
							} else if (!Pattern.matches("[a-zA-Z0-9\\+\\.\\_\\-]{1,256}", information)) { 
								editText.setError(getString(R.string.setting_pulseframe_invalid_input));
							} else if(oldMail.equalsIgnoreCase(information)){
								editText.setError(null);
							} else if (deviceManager.checkPulseExistence(information)){
									editEmailEditText.setError(getString(R.string.setting_pulseframe_duplicate_address));
							} else {
								editText.setError(null);
							}
						} 
						
					}
				});
			
			// Validates in order: name, address presence, pattern, duplicate. An address differing
			// from oldMail only in case skips the duplicate check, so "Frame1" replacing "frame1"
			// saves.
			btnSave.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String name = editNameEditText.getText().toString().trim();
					String email = editEmailEditText.getText().toString().trim();
					if(name == null || name.equals("")){
						editNameEditText.setError(getString(R.string.setting_pulseframe_empty_input));
					} else {
						if (email == null || email.equals("")) {
							editEmailEditText.setError(getString(R.string.setting_pulseframe_empty_input));
						} else {
							if (!Pattern.matches("[a-zA-Z0-9\\+\\.\\_\\-]{1,256}", email)) { 
								editEmailEditText.setError(getString(R.string.setting_pulseframe_invalid_input));
							} else if (!oldMail.equalsIgnoreCase(email) && deviceManager.checkPulseExistence(email)) {
								editEmailEditText.setError(getString(R.string.setting_pulseframe_duplicate_address));
							} else {
								// Arguments are new address, new name and the old address used to
								// find the entry; updateData runs afterwards so positional reads
								// see the changed map.
								deviceManager.updatePulse(email, name, oldMail);
								updateData();
								adapter.notifyDataSetChanged();
								try {
									dismissDialog(DIALOG_PULSEFRAME_EDIT);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			});

			// Opens the confirm dialog on top of this one; the confirm closes both when the delete
			// goes ahead.
			btnDelete.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showDialog(DIALOG_DELETE_CONFIRM);					
				}
			});
			
			// Cancel clears only the address error; the fields are refilled from the device on the
			// next show anyway.
			dialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					editEmailEditText.setError(null);
				}
			});
			break;

		// Collects the password for the sender account chosen from the device accounts; the
		// address shown is filled in onPrepareDialog.
		case DIALOG_PULSEFRAME_ACCOUNT_SETTING:
			dialog = new Dialog(this);
			dialog.setContentView(R.layout.sender_account_dialog);
			dialog.setTitle(R.string.setting_pulseframe_account_dialog_title);

			// 初始化显示保存的密码值
			final EditText pwdEditText = (EditText) dialog
					.findViewById(R.id.passwordet);
			// A missing or empty stored password leaves the field blank.
			String pwd = sharedPreferences.getString("pwd",null);
			if (pwd != null && !pwd.equals("")) {
				pwdEditText.setText(pwd);
			}else {
				pwdEditText.setText("");
			}

			// OK Button click
			Button positiveButton = (Button) dialog
					.findViewById(R.id.savePwdButton);
			// A blank password leaves everything unchanged and just closes the dialog. A non-empty
			// one is stored, handed to DeviceManager, and continues into the add dialog when the
			// add icon started this flow.
			positiveButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					String value = pwdEditText.getText().toString().trim();
					if (value != null && !value.equals("")) {
						
						// 存密码
						Editor editor = sharedPreferences.edit();
						editor.putString("pwd", value);
						editor.commit();
						
						deviceManager.setSenderPwd(value);
						if (showAddDialog) {
							// Cleared before the add dialog opens, and cleared again by the
							// dismiss listener when this dialog closes below.
							showAddDialog = false;
							// 返回去继续addmail
							showDialog(DIALOG_PULSEFRAME_ADD);
						} 
						
					}
					dismissDialog(DIALOG_PULSEFRAME_ACCOUNT_SETTING);
				}
			});
			
			// Clearing the flag on every close means opening this dialog later from the account
			// icon never jumps into the add dialog.
			dialog.setOnDismissListener(new OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					showAddDialog = false;
					
				}
			});
			
			break;

		// Asks before removing the pulse frame whose address is in oldMail; the message text is
		// set in onPrepareDialog.
		case DIALOG_DELETE_CONFIRM:
			dialog = new Dialog(this);
			dialog.setTitle(R.string.about_title);
			dialog.setContentView(R.layout.pulseframe_dialog_delete);
			Button confirm = (Button) dialog.findViewById(R.id.deleteokbtn);
			Button cancel = (Button) dialog.findViewById(R.id.deletecancelbtn);
			confirm.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (oldMail != null && !oldMail.equals("")) {
						deviceManager.removePulseFrame(oldMail);
					}
					// Closes the confirm first and then the edit dialog under it; a failure to
					// dismiss is only logged.
					try {
						dismissDialog(DIALOG_DELETE_CONFIRM);
						dismissDialog(DIALOG_PULSEFRAME_EDIT);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			cancel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dismissDialog(DIALOG_DELETE_CONFIRM);
				}
			});
			break;

		}

		return dialog;
	}

	/**
	 * Runs before every show of a managed dialog, so values that change between shows are set here
	 * rather than in onCreateDialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		Log.i(tag, "onPrepareDialog id:" + id);

		switch (id) {
		case DIALOG_ENSURE_SAME_NETWORK:
			WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			CheckBox notShowCheckBox = (CheckBox) dialog.findViewById(R.id.notShowCheckBox);
			boolean hasSsid = false;
			String ssid = null;
			// The SSID is used only when Wi-Fi is enabled and connection info exists; otherwise
			// the no-SSID wording is shown.
			if (wifiManager.isWifiEnabled() && wifiInfo != null) {
				 ssid = wifiInfo.getSSID();
				if (ssid != null) {
					hasSsid = true;
				}
			}
			
			String displayinfo;
			// Example: after the printer troubleshooting button sets wifiDialog to 2, the checkbox
			// is hidden and the printer text is shown with the current SSID filled into the format
			// string.
			if (wifiDialog == 1) { // no printer
				notShowCheckBox.setVisibility(View.VISIBLE);
				if (hasSsid) {
					displayinfo = String.format(getString(R.string.ensure_same_network_printer), ssid);
				}else {
					displayinfo = getString(R.string.ensure_same_network_printer_no_ssid);
				}
			}else if(wifiDialog == 2){
				notShowCheckBox.setVisibility(View.GONE);
				if (hasSsid) {
					displayinfo = String.format(getString(R.string.ensure_same_network_printer), ssid);
				}else {
					displayinfo = getString(R.string.ensure_same_network_printer_no_ssid);
				}
			}else { // no frame
				notShowCheckBox.setVisibility(View.GONE);
				if (hasSsid) {
					displayinfo = String.format(getString(R.string.ensure_same_network_frame), ssid);
				}else {
					displayinfo = getString(R.string.ensure_same_network_frame_no_ssid);
				}
			}
			TextView notification = (TextView) dialog.findViewById(R.id.notification);
			notification.setText(displayinfo);
			break;
		// Cleared on every show so a new add never starts with the previous entry or its errors.
		case DIALOG_PULSEFRAME_ADD:
			EditText addNameEditText = (EditText) dialog.findViewById(R.id.frameNameEditText);
			EditText addEmailEditText = (EditText) dialog.findViewById(R.id.frameEmailEditText);
			addEmailEditText.setText("");
			addEmailEditText.setError(null);
			addNameEditText.setText("");
			addNameEditText.setError(null);
			break;
			
		case DIALOG_PULSEFRAME_EDIT:
			EditText nameField = (EditText) dialog.findViewById(R.id.frameNameEditText);
			EditText mailField = (EditText) dialog.findViewById(R.id.frameEmailEditText);
			// editIndex comes from the tag of a visible pulse row, so it is within pulses at the
			// time that row was drawn.
			KodakDevice device = pulses.valueAt(editIndex);
			nameField.setText(device.deviceName);
			mailField.setText(device.uuid);
			
			// Recorded so save, the duplicate checks and delete can refer to the frame as it was
			// before editing.
			oldMail = device.uuid;			
			break;
		case DIALOG_NO_EMAIL:

			break;
		// Picks the first account whose name contains '@', or an empty string if there is none,
		// and stores it as user_name on every show.
		case DIALOG_PULSEFRAME_ACCOUNT_SETTING:
			TextView infoText = (TextView) dialog
					.findViewById(R.id.emailaccounttv);
			String email = "";
			AccountManager accMgr = (AccountManager) getSystemService(ACCOUNT_SERVICE);
			Account[] accounts = accMgr.getAccounts();
			if (accounts.length > 0) {
				for (int i = 0; i < accounts.length; i++) {

					if (accounts[i].name.contains("@")) {
						email = accounts[i].name;
						break;
					}
				}
			}

			String pwd = sharedPreferences.getString("pwd",null);
			EditText editText = ((EditText) dialog.findViewById(R.id.passwordet));
			// Reloads the stored password each time, discarding text typed but not saved earlier;
			// a null value shows an empty field.
			editText.setText(pwd);

			String str = getResources().getString(
					R.string.setting_pulseframe_account_notify);
			// The "{0}" placeholder in the resource string becomes a line break followed by the
			// address.
			String infoStr = str.replace("{0}", "\n" + email);

			Editor editor = sharedPreferences.edit();
			editor.putString("user_name", email);
			editor.commit();

			infoText.setText(infoStr);

			break;
		case DIALOG_DELETE_CONFIRM:
			TextView textView = (TextView) dialog.findViewById(R.id.deleteConfirmTextView);
			String info = getString(R.string.setting_pulseframe_delete_confirm);
			// Fills the "{0}" placeholder with the address of the frame about to be removed.
			info = info.replace("{0}", oldMail);
			textView.setText(info);
			break;
		}

	}

	/**
	 * The Menu key is consumed on this screen; all other keys go to the default handling.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		Log.i(TAG, "onKeyUp keyCode:" + keyCode);

		if (keyCode == KeyEvent.KEYCODE_MENU) {
			Log.e("Settings",
					"--------Now it's in settings screen and Press Menu.********");
			return true;
		} else {
			return super.onKeyUp(keyCode, event);
		}
	}

	/**
	 * Replaces the three map fields with what DeviceManager returns now. It must run before the
	 * adapter is redrawn whenever devices change, which is why onCreate, onNewIntent, edit save
	 * and the device handler all call it.
	 */
	public void updateData() {

		Log.i(TAG, "updateData");

		printers = deviceManager.printers();
		frames = deviceManager.frames();
		pulses = deviceManager.pulses();
	}

	/**
	 * Presents the five fixed groups. It reads the activity's device maps and the "help"
	 * preferences directly and builds every row view fresh.
	 */
	public class SettingsAdapter extends BaseExpandableListAdapter {
		/*
		 * implement string id to string array for printer size
		 */
		private String[] printerSizeArrayEnglish = null;
		/**
		 * Print-size labels indexed by the stored print_size value, for every index except 3,
		 * which the group row shows as A4.
		 */
		private String[] printerSizeArrayMetric = null;
		private LayoutInflater mInflater;

		/**
		 * Become true once getGroupView finds a row's text too wide for one line; from then on the
		 * two-line layout is inflated directly until the matching dialog resets the flag.
		 */
		private boolean size_layout_choice = false;
		private boolean help_layout_choice = false;

		public SettingsAdapter(Context ctx) {
			mInflater = LayoutInflater.from(ctx);
			printerSizeArrayEnglish = getResources().getStringArray(
					R.array.print_size_english);
			printerSizeArrayMetric = getResources().getStringArray(
					R.array.print_size_metric);
		}

		public void setSizeLayout(boolean b) {
			size_layout_choice = b;
		}

		public void setHelpLayout(boolean b) {
			help_layout_choice = b;
		}

		/**
		 * Fixed order: 0 printers, 1 frames, 2 pulse frames, 3 print size, 4 help. The click
		 * listeners rely on these positions.
		 */
		@Override
		public int getGroupCount() {
			return 5;
		}

		/**
		 * An empty device group still reports one child, the placeholder row: zero printers gives
		 * 1, five printers give 5. The print-size and help groups have none.
		 */
		@Override
		public int getChildrenCount(int groupPosition) {

			int length;

			switch (groupPosition) {
			case 0: {
				if (printers.size() != 0) {
					length = printers.size();
				} else {
					length = 1;
				}
				break;
			}
			case 1: {
				if (frames.size() != 0) {
					length = frames.size();
				} else {
					length = 1;
				}
				break;
			}
			case 2: {
				if (pulses.size() != 0) {
					length = pulses.size();
				} else {
					length = 1;
				}
				break;
			}
			default: { // print size & help
				length = 0;
			}
			}

			return length;
		}

		/**
		 * Returns the group's label; getGroupView sets its own text and does not call this.
		 */
		@Override
		public Object getGroup(int groupPosition) {

			String groupString = null;

			switch (groupPosition) {
			case 0:
				groupString = getResources().getString(
						R.string.settings_devicelist_printers);
				break;
			case 1:
				groupString = getResources().getString(
						R.string.settings_devicelist_easyshare_frames);
				break;
			case 2:
				groupString = getResources().getString(
						R.string.settings_devicelist_pulse_frame);
				break;
			case 3:
				groupString = getResources().getString(
						R.string.settings_printsize);
				break;
			case 4:
				groupString = getResources().getString(
						R.string.settings_help_notify);
				break;
			}

			return groupString;
		}

		/**
		 * Only the position is returned; child views read the device maps themselves.
		 */
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		/**
		 * Ids are plain positions, which shift as devices come and go, so they are not stable.
		 */
		@Override
		public boolean hasStableIds() {
			return false;
		}

		/**
		 * Always inflates a new view and ignores convertView, so each group gets its own layout
		 * (device, pulse frame, or the one- or two-line setting rows).
		 */
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {

			Log.i(TAG, "getGroupView groupPosition:" + groupPosition);

			Rect rectLeft, rectRight;
			rectLeft = new Rect();
			rectRight = new Rect();

			if (groupPosition == 0 || groupPosition == 1) {
				convertView = mInflater.inflate(
						R.layout.settings_item_group_device, null, true);
			} else if (groupPosition == 2) {
				convertView = mInflater.inflate(
						R.layout.settings_item_group_pulse_frame, null, true);
			} else if (groupPosition == 3) {
				if (size_layout_choice) {
					convertView = mInflater.inflate(
							R.layout.settings_item_textview_textview_two_line,
							null, true);
				} else {

					convertView = mInflater.inflate(
							R.layout.settings_item_textview_textview, null,
							true);
				}
			} else if (groupPosition == 4) {
				if (help_layout_choice) {
					convertView = mInflater.inflate(
							R.layout.settings_item_checked_group_two_line,
							null, true);
				} else {

					convertView = mInflater.inflate(
							R.layout.settings_item_checked_group, null, true);
				}
			}

			// Every group layout must contain an indicator image; it points down while the group
			// is expanded.
			ImageView indicatorIv = (ImageView) convertView
					.findViewById(R.id.indicator);
			if (isExpanded) {
				indicatorIv.setImageResource(R.drawable.icon_single_arrow_down);
			} else {
				indicatorIv.setImageResource(R.drawable.icon_single_arrow);
			}

			TextView devicetypetv, numtv;

			switch (groupPosition) {
			case 0:
				devicetypetv = (TextView) convertView
						.findViewById(R.id.devicetypetv);
				devicetypetv.setText(R.string.settings_devicelist_printers);

				numtv = (TextView) convertView.findViewById(R.id.numtv);
				// The count shows the real map size, so an empty group reads (0) even though it
				// holds one placeholder child.
				numtv.setText("(" + printers.size() + ")");
				break;
			case 1:
				devicetypetv = (TextView) convertView
						.findViewById(R.id.devicetypetv);
				devicetypetv
						.setText(R.string.settings_devicelist_easyshare_frames);

				numtv = (TextView) convertView.findViewById(R.id.numtv);
				numtv.setText("(" + frames.size() + ")");
				break;
			case 2:
				devicetypetv = (TextView) convertView
						.findViewById(R.id.devicetypetv);
				devicetypetv.setText(R.string.settings_devicelist_pulse_frame);

				numtv = (TextView) convertView.findViewById(R.id.numtv);
				numtv.setText("(" + pulses.size() + ")");

				// Listeners are attached again on every rebuild of this row, each replacing the
				// previous one on the new views.
				ImageView iconAddPulse = (ImageView) convertView
						.findViewById(R.id.pulseframe_add_iv);

				// add pulseframe
				iconAddPulse.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// Only an account whose name contains '@' is treated as an address; the
						// first match becomes the sender.
						AccountManager accMgr = (AccountManager) getSystemService(ACCOUNT_SERVICE);
						Account[] accounts = accMgr.getAccounts();
						boolean hasEmails = false;
						String email = null;
						for (int i = 0; i < accounts.length; i++) {

							if (accounts[i].name.contains("@")) {
								hasEmails = true;
								email = accounts[i].name;
								break;
							}
						}

						if (!hasEmails) { // 没有可用email帐号
							showDialog(DIALOG_NO_EMAIL);

						} else { // 如果有email帐号
							// 如果user_name或者pwd没有设置过，弹出account_dialog,优先设置
							// pwd
							SharedPreferences sp = getSharedPreferences("help",
									MODE_PRIVATE);
							String name = sp.getString("user_name", null);
							String pwd = sp.getString("pwd", null);

							// With no saved user_name or password, the sender is recorded and the
							// password dialog opens first; showAddDialog makes a successful save
							// continue into the add dialog. With both saved, the add dialog opens
							// directly.
							if (name == null || name.equals("") || pwd == null
									|| pwd.equals("")) {
								Editor editor = sp.edit();
								editor.putString("user_name", email);
								editor.commit();
								deviceManager.setPulseSender(email);
								showDialog(DIALOG_PULSEFRAME_ACCOUNT_SETTING);
								showAddDialog = true;

							} else {
								showDialog(DIALOG_PULSEFRAME_ADD);
							}
						}
					}
				});// end pulse frame add

				ImageView pulseframeSettingIv = (ImageView) convertView
						.findViewById(R.id.pulseframe_setting_account_iv);

				// Opens the password dialog for the first '@' account, storing that account as
				// user_name first.
				pulseframeSettingIv.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						// get email accounts from phone
						AccountManager accMgr = (AccountManager) getSystemService(ACCOUNT_SERVICE);
						Account[] accounts = accMgr.getAccounts();
						boolean hasEmails = false;
						int i;
						// i is declared outside the loop so that after the break it still indexes
						// the matching account used below.
						for (i = 0; i < accounts.length; i++) {

							if (accounts[i].name.contains("@")) {
								hasEmails = true;
								break;
							}
						}

						if (!hasEmails) { // 没有可用email帐号
							showDialog(DIALOG_NO_EMAIL);
						} else if (hasEmails) { // 如果有email帐号，显示dialog,默认选1条
								Editor editor = sharedPreferences.edit();
								editor.putString("user_name", accounts[i].name);
								editor.commit();
								showDialog(DIALOG_PULSEFRAME_ACCOUNT_SETTING);
						}
					}
				});// end account setting click
				break;

			// The row shows the stored size, then checks whether both labels fit on one line.
			case 3:
				TextView textViewLeft, textViewRight;
				textViewLeft = (TextView) convertView
						.findViewById(R.id.ContentText);
				textViewLeft.setText(R.string.settings_printsize);

				textViewRight = (TextView) convertView
						.findViewById(R.id.sizetext);
				SharedPreferences sp = getSharedPreferences("help", MODE_PRIVATE);

				// Stored index 3 is shown as the A4 string; every other index is looked up in both
				// label arrays.
				int printSize = sp.getInt("print_size", HandsetInfo.DEFAULT_SIZE_INDEX);
				if (printSize != 3) {
					String metricVal = printerSizeArrayMetric[printSize];
					String englishVal = printerSizeArrayEnglish[printSize];
					textViewRight.setText(englishVal + " (" + metricVal + ")");
				} else {
					String sizeA4 = getResources().getString(
							R.string.print_size_A4);
					textViewRight.setText(sizeA4);
				}

				// begin layout adjustment
				if (size_layout_choice)
					break;

				// Skipped once two-line mode is set. Otherwise both labels are measured with their
				// own paints to estimate the one-line width.
				TextPaint tp = textViewLeft.getPaint();
				String strLeft = textViewLeft.getText().toString();
				tp.getTextBounds(strLeft, 0, strLeft.length(), rectLeft);

				tp = textViewRight.getPaint();
				String strRight = textViewRight.getText().toString();
				tp.getTextBounds(strRight, 0, strRight.length(), rectRight);
				// Found on the activity's content, not on the new row. Until a laid-out indicator
				// exists, the check stops here and the one-line layout stays.
				ImageView imageView = (ImageView) findViewById(R.id.indicator);
				if (imageView == null)
					break;
				int padding = getResources().getDimensionPixelSize(
						R.dimen.padding_icon_edge);
				int margin = getResources()
						.getDimensionPixelSize(
								R.dimen.margin_left_firstitem_child_expandablelistview);

				// Example: labels 200 and 300 px wide, a 40 px indicator, padding 10 on each side
				// and a margin of 30 give 590, which meets a 540 px display and switches to two
				// lines.
				int totalLength = rectLeft.width() + rectRight.width()
						+ imageView.getWidth() + padding * 2 + margin;
				if (totalLength >= getWindowManager().getDefaultDisplay()
						.getWidth()) {
					// Rebuilt with the two-line layout and refilled from preferences; the flag set
					// below makes later rebuilds use this layout without measuring.
					convertView = mInflater
							.inflate(
									R.layout.settings_item_textview_textview_two_line,
									null, true);
					textViewLeft = (TextView) convertView
							.findViewById(R.id.ContentText);
					textViewLeft.setText(R.string.settings_printsize);

					textViewRight = (TextView) convertView
							.findViewById(R.id.sizetext);

					// Measures the left label again into rectLeft; tp is still the right label's
					// paint at this point.
					tp.getTextBounds(strLeft, 0, strLeft.length(), rectLeft);

					SharedPreferences sharedPreferences = getSharedPreferences(
							"help", MODE_PRIVATE);
					printSize = sharedPreferences.getInt("print_size", HandsetInfo.DEFAULT_SIZE_INDEX);
					if (printSize != 3) {
						String metricsize = printerSizeArrayMetric[printSize];
						String englishsize = printerSizeArrayEnglish[printSize];
						textViewRight.setText(englishsize + " (" + metricsize
								+ ")");
					} else {
						String sizeA4 = getResources().getString(
								R.string.print_size_A4);
						textViewRight.setText(sizeA4);
					}
					// Stays true until a print-size choice calls setSizeLayout(false).
					size_layout_choice = true;
				}
				// end layout adjustment
				break;
			// The help row shows On or Off from handsetInfo.isHelpUs, with the same width check as
			// the print-size row.
			case 4:
				textViewLeft = (TextView) convertView
						.findViewById(R.id.ContentText);
				textViewLeft.setText(R.string.settings_help_notify);
			
				textViewRight = (TextView) convertView.findViewById(R.id.helptv);

				if (handsetInfo.isHelpUs)
					textViewRight.setText(R.string.settings_udc_on);
				else
					textViewRight.setText(R.string.settings_udc_off);
				// begin layout adjustment
				if (help_layout_choice)
					break;
				 // Skipped once help_layout_choice is set, so the help row is measured only while
				 // it is still one line.
				 tp = textViewLeft.getPaint();
				 strLeft = textViewLeft.getText().toString();
				tp.getTextBounds(strLeft, 0, strLeft.length(), rectLeft);

				tp = textViewRight.getPaint();
				 strRight = textViewRight.getText().toString();
				tp.getTextBounds(strRight, 0, strRight.length(), rectRight);
				ImageView imageView2 = (ImageView) findViewById(R.id.indicator);
				if (imageView2 == null)
					break;
				 padding = getResources().getDimensionPixelSize(
						R.dimen.padding_icon_edge);
				 margin = getResources()
						.getDimensionPixelSize(
								R.dimen.margin_left_firstitem_child_expandablelistview);

				 // Same sum as the print-size row, using the on/off label as the right-hand text.
				 totalLength = rectLeft.width() + rectRight.width()
						+ imageView2.getWidth() + padding * 2 + margin;
				if (totalLength >= getWindowManager().getDefaultDisplay()
						.getWidth()) {
					// Rebuilt as the two-line checked layout with the same label and On/Off text.
					convertView = mInflater
							.inflate(
									R.layout.settings_item_checked_group_two_line,
									null, true);
					textViewLeft = (TextView) convertView
							.findViewById(R.id.ContentText);
					textViewLeft.setText(R.string.settings_help_notify);

					textViewRight = (TextView) convertView
							.findViewById(R.id.helptv);

					if (handsetInfo.isHelpUs)
						textViewRight.setText(R.string.settings_udc_on);
					else
						textViewRight.setText(R.string.settings_udc_off);

					// Stays true until the help dialog's OK calls setHelpLayout(false).
					help_layout_choice = true;
				}
				// end layout adjustment
				break;
			}

			return convertView;
		}

		/**
		 * The first switch picks the layout (device row, pulse row or placeholder); the second
		 * fills it. Both test the same map sizes, so the views found in the second switch exist in
		 * the layout chosen by the first.
		 */
		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			Log.i(TAG, "getChildView groupPosition:" + groupPosition);

			switch (groupPosition) {
			case 0: {
				if (printers.size() != 0) {
					convertView = mInflater.inflate(
							R.layout.settings_item_checked_child, null);
				} else {
					convertView = mInflater.inflate(
							R.layout.settings_item_child_nodevice, null);
					ImageView button = (ImageView) convertView
							.findViewById(R.id.troubleShootingButton);
					button.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							// Value 2 makes the network dialog show printer text without the
							// don't-show checkbox.
							wifiDialog = 2;
							showDialog(DIALOG_ENSURE_SAME_NETWORK);
						}
					});
				}
				break;
			}
			case 1: {
				if (frames.size() != 0) {
					convertView = mInflater.inflate(
							R.layout.settings_item_checked_child, null);
				} else {
					convertView = mInflater.inflate(
							R.layout.settings_item_child_nodevice, null);
					ImageView button = (ImageView) convertView
							.findViewById(R.id.troubleShootingButton);
					button.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							// Value 3 selects the frame wording of the network dialog.
							wifiDialog = 3;
							showDialog(DIALOG_ENSURE_SAME_NETWORK);
						}
					});
				}
				break;
			}
			case 2: {
				if (pulses.size() != 0) {
					convertView = mInflater.inflate(
							R.layout.settings_item_child_pulse_frame, null);
				} else {
					convertView = mInflater.inflate(
							R.layout.settings_item_child_nodevice, null);
					ImageView button = (ImageView) convertView
							.findViewById(R.id.troubleShootingButton);
					// Empty pulse groups get no troubleshooting button, only the placeholder text.
					button.setVisibility(View.GONE);
				}
				break;
			}

			}

			switch (groupPosition) {
			case 0: {
				if (printers.size() != 0) {

					TextView contenttv = (TextView) convertView
							.findViewById(R.id.ContentText);
					CheckBox selectcb = (CheckBox) convertView
							.findViewById(R.id.selectcb);

					KodakDevice printer;
					ArrayList<String> keys = printers.keys();

					// A position beyond the key list leaves the row's text and checkbox as
					// inflated.
					if (childPosition < keys.size()) {
						String key = keys.get(childPosition);
						printer = printers.get(key);
						String str = printer.deviceName;

						contenttv.setText(str);

						if (printer.chosen) {
							selectcb.setChecked(true);
						} else {
							selectcb.setChecked(false);
						}
					}
					
					// Caps the name width so it cannot push the checkbox off screen. Example:
					// width 720, edge padding 10, checkbox 48, margin 30 gives 720 - 20 - 48 - 30
					// = 622 px.
					int width = handsetInfo.screenWidth;
					int marginedge = (int) getResources().getDimension(
							R.dimen.padding_icon_edge);
					int marginleft = (int) getResources().getDimension(
							R.dimen.margin_left_firstitem_child_expandablelistview);
					int checkboxwidth = (int) getResources().getDimension(
							R.dimen.size_checkbox);
					int maxwidth = width - marginedge * 2 - checkboxwidth
							- marginleft;

					contenttv.setMaxWidth(maxwidth);
				} else {
					TextView nodevicetv = (TextView) convertView
							.findViewById(R.id.nodevicetv);
					nodevicetv
							.setText(getResources()
									.getString(
											R.string.settings_devicelist_no_printers));
				}
				break;
			}
			case 1: {
				if (frames.size() != 0) {

					TextView contenttv = (TextView) convertView
							.findViewById(R.id.ContentText);
					CheckBox selectcb = (CheckBox) convertView
							.findViewById(R.id.selectcb);

					KodakDevice frame;
					ArrayList<String> keys = frames.keys();

					if (childPosition < keys.size()) {
						String key = keys.get(childPosition);
						frame = frames.get(key);
						String text = frame.deviceName;

						contenttv.setText(text);

						if (frame.chosen) {
							selectcb.setChecked(true);
						} else {
							selectcb.setChecked(false);
						}
					}

					
					int width = handsetInfo.screenWidth;
					int marginedge = (int) getResources().getDimension(
							R.dimen.padding_icon_edge);
					int marginleft = (int) getResources().getDimension(
							R.dimen.margin_left_firstitem_child_expandablelistview);
					int checkboxwidth = (int) getResources().getDimension(
							R.dimen.size_checkbox);
					int maxwidth = width - marginedge * 2 - checkboxwidth
							- marginleft;

					contenttv.setMaxWidth(maxwidth);
					
				} else {
					TextView nodevicetv = (TextView) convertView
							.findViewById(R.id.nodevicetv);
					nodevicetv
							.setText(getResources()
									.getString(
											R.string.settings_devicelist_no_frames));
				}
				break;
			}
			case 2: {
				// Pulse rows add an edit icon next to the checkbox, so the name width also
				// subtracts that icon and its gap.
				if (pulses.size() != 0) {

					TextView devicenametv = (TextView) convertView
							.findViewById(R.id.devicenametv);
					CheckBox checkBox = (CheckBox) convertView
							.findViewById(R.id.selectcb);
					ImageView editIcon = (ImageView) convertView
							.findViewById(R.id.pulseframe_setting_iv);
					
					if (childPosition < pulses.size()) {
						KodakDevice device = pulses.valueAt(childPosition);
						devicenametv.setText(device.deviceName);
						if (device.chosen) {
							checkBox.setChecked(true);
						} else {
							checkBox.setChecked(false);
						}

					}

					int width = handsetInfo.screenWidth;
					int marginedge = (int) getResources().getDimension(
							R.dimen.padding_icon_edge);
					int marginleft = (int) getResources().getDimension(
							R.dimen.margin_left_firstitem_child_expandablelistview);
					int checkboxwidth = (int) getResources().getDimension(
							R.dimen.size_checkbox);
					int settingIvWidth = (int) getResources().getDimension(R.dimen.size_image_add);
					int marginIvCb = (int) getResources().getDimension(R.dimen.margin_imageview_imageview);
					
					// Continuing the printer example with a 48 px icon and an 8 px gap: 622 - 48 -
					// 8 = 566 px for the name.
					int maxwidth = width - marginedge * 2 - checkboxwidth
							- marginleft - settingIvWidth - marginIvCb;

					devicenametv.setMaxWidth(maxwidth);
					// The row position travels on the icon's tag, so the shared click listener
					// knows which frame to edit.
					editIcon.setTag(childPosition);
					editIcon.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							Integer index = (Integer)v.getTag();
							if (index != null) {
								editIndex = index.intValue();
								showDialog(DIALOG_PULSEFRAME_EDIT);
							}
							
						}
					});

				} else {
					// The empty pulse group shows the same no-frames text as the frame group.
					TextView nodevicetv = (TextView) convertView
							.findViewById(R.id.nodevicetv);
					nodevicetv
							.setText(getResources()
									.getString(
											R.string.settings_devicelist_no_frames));
				}
				break;
			}
			}
	
			return convertView;
		}

		/**
		 * Every child, including the placeholder row, reports itself selectable; the child click
		 * handler ignores placeholders through its bounds checks.
		 */
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}

	/**
	 * Returns to the screen named by caller and shows the tab bar again. super.onBackPressed is
	 * never called, so with a null or unmatched caller Back does nothing.
	 */
	@Override
	public void onBackPressed() {
		Log.i(TAG, "onBackPressed");

		if (caller != null) {
			getTabActivity().hideBar(false);
			if (caller.equals("PhotoLibrary")) {
				jump2Activity(PhotoLibraryActivity.class);
			} else if (caller.equals("Album")) {
				// The album and task-detail screens get back the OtherInfo bundle received with
				// the launch intent.
				jump2ActivityWithExtras(BucketPhotosActivity.class, otherInfo);
			} else if (caller.equals("Edit")) {
				jump2Activity(ImageSwitchActivity.class);
			} else if (caller.equals("QueueListActivity")) {
				jump2Activity(QueueListActivity.class);
			} else if (caller.equals("TaskDetailActivity")) {
				jump2ActivityWithExtras(TaskDetailActivity.class, otherInfo);
			} else if (caller.equals("MainTabActivity")) {
				// Returning to the tab host is delegated to MainTabActivity to restore its earlier
				// state.
				getTabActivity().backToPreStateForSettings();
			}
		}

	}

	/**
	 * The device arguments are ignored; the message only triggers a full reload and redraw through
	 * the handler.
	 */
	@Override
	public void onAddDevice(String deviceName, String deviceUUID, int deviceType) {
		handler.obtainMessage(5001).sendToTarget();
	}

	@Override
	public void onRemoveDevice(String deviceUUID) {
		handler.obtainMessage(5002).sendToTarget();
	}

	/**
	 * Messages posted from the observer callbacks run on the looper this handler was created with,
	 * so the maps and adapter are touched there; add and remove do the same reload and redraw.
	 */
	public Handler handler = new Handler(){
		
		public void handleMessage(Message msg) {
			int what = msg.what;
			switch(what){
			case 5001:  { // add
				updateData();
				adapter.notifyDataSetChanged();
				break;
			}
			case 5002: { // remove
				updateData();
				adapter.notifyDataSetChanged();
				break;
			}		
			default: {
				break;
			}
			}
		}
	};

}
