/*
 * Drives the settings screen of a tab-hosted app: it builds an eight-row list from string
 * resources and current state, and each tap opens a managed dialog or an outside activity. Dialogs
 * are created once in onCreateDialog and refilled on every showing in onPrepareDialog, and they
 * pass state to each other through fields such as emails, oldMail, editIndex, pulses and
 * showAddDialog. Dialog actions write to the "help" preferences and to DeviceManager, then call
 * updateData and refresh an adapter so the rows show the new values. Facebook sign-in relies on
 * onActivityResult passing results to the SDK, and sign-out runs on a worker thread that reports
 * back through handler.
 */
package com.vallenor.picflick;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;
import com.vallenor.controller.facebook.FBAlbum;
import com.vallenor.controller.facebook.FBPhoto;
import com.vallenor.controller.facebook.FBUser;
import com.vallenor.controller.facebook.FBWrapper;
import com.vallenor.media.ImageManager;
import com.vallenor.picflick.device.DeviceManager;
import com.vallenor.picflick.device.KodakDevice;
import com.vallenor.picflick.task.EKTaskBase;
import com.vallenor.picflick.task.TaskManager;
import com.vallenor.structure.ImageInfo;
import com.vallenor.structure.SortableHashMap;
import com.vallenor.utility.GoogleAnalytic;
import com.vallenor.utility.HandsetInfo;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Must be hosted by a MainTabActivity, because onCreate casts getParent() to it and takes the
 * managers from its fields.
 */
public class NewSettingsActivity extends NavigationActivity {
	private String TAG = NewSettingsActivity.class.getSimpleName();
	/**
	 * Address of the pulse frame last loaded into the edit dialog; the edit dialog uses it to
	 * accept the frame's own address, and the delete confirmation both shows it and removes the
	 * frame with it.
	 */
	private String oldMail = "";
	/**
	 * True only while the account dialog was opened from row 0 because no sender account was
	 * saved; a successful save then continues to the pulse frame list, and cancelling either
	 * account dialog resets it.
	 */
	private boolean showAddDialog = false;

	// dialog Id
	private static final int DIALOG_ADD_ACCOUNT = 39381;
	/**
	 * Each id must differ from every other, since onCreateDialog and onPrepareDialog switch on
	 * them; the chained + 1 values give 39383 to 39385 and 39395 to 39401, clear of the fixed
	 * 39392 and 39394.
	 */
	private static final int DIALOG_SIZE_CHANGE = 39382;
	private static final int DIALOG_FACEBOOK_ONERROR = DIALOG_SIZE_CHANGE + 1;
	private static final int DIALOG_FACEBOOK_LOGOUT = DIALOG_FACEBOOK_ONERROR + 1;
	private static final int DIALOG_FACEBOOK_LOGIN = DIALOG_FACEBOOK_LOGOUT + 1;
	private static final int DIALOG_NO_EMAIL = 39392;
	private static final int DIALOG_HELP_CHANGE = 39394;
	private static final int DIALOG_PULSEFRAME_ADD = DIALOG_HELP_CHANGE + 1;
	private static final int DIALOG_PULSEFRAME_EDIT = DIALOG_PULSEFRAME_ADD + 1;
	private static final int DIALOG_PULSEFRAME_ACCOUNT_SETTING = DIALOG_PULSEFRAME_EDIT + 1;
	private static final int DIALOG_DELETE_CONFIRM = DIALOG_PULSEFRAME_ACCOUNT_SETTING + 1;
	private static final int DIALOG_VIEW_ALL = DIALOG_DELETE_CONFIRM + 1;
	private static final int DIALOG_ABOUT_MESSAGE = DIALOG_VIEW_ALL + 1;
	private static final int DIALOG_CLEAR_CACHE = DIALOG_ABOUT_MESSAGE + 1;
	/**
	 * Used in the store search query for the publisher's other apps, first as a market: URI and
	 * then as a web URL.
	 */
	private static final String PUBLISHER_NAME = "Example Imaging Inc";

	// temp variable to store valid email names
	private String[] emails;

	private ArrayAdapter<CharSequence> sizeAdapter;
	/**
	 * Rows for the main list as title/detail maps; getData replaces it with a new list each time,
	 * so NewSettingsAdapter sees new rows only after listChanged.
	 */
	private List<Map<String, String>> lListItems;

	/**
	 * Domain parts that getAccounts accepts; YAHOO is matched anywhere inside the lower-cased
	 * domain, while each of the others must equal the whole domain, ignoring case.
	 */
	public static final String YAHOO = "yahoo";
	public static final String GMAIL = "gmail.com";
	public static final String HOTMAIL = "hotmail.com";
	public static final String LIVE = "live.com";
	public static final String AOL = "aol.com";
	public static final String SINA = "sina.com";
	public static final String SINACN = "sina.cn";
	public static final String NETEASE = "163.com";

	/**
	 * Pulse frames from deviceManager.pulses(), reloaded by updateData; the pulse frame list and
	 * the edit dialog both address frames by position through valueAt, so the two stay in step.
	 */
	public SortableHashMap<String, KodakDevice> pulses;

	private Activity mActivity;
	private ProgressDialog pd;
	private NewSettingsAdapter adapter;
	private PulseFrameAdapter pfAdapter;

	private MainTabActivity parent;
	private GoogleAnalytic googleAnalytic;
	private DeviceManager deviceManager;
	private HandsetInfo handsetInfo;
	private ImageManager imageManager;
	private TaskManager taskManager;

	/**
	 * Index of the chosen print size, read from the "print_size" preference; it also sets the
	 * checked row in the size dialog, and getData shows a detail only for 0 to 3.
	 */
	private int size = 0;
	private String[] sListItems;
	private ListView lvAccounts;
	private ImageButton moreAccounts;
	/**
	 * Whether the account list in the add-account dialog is expanded; onPrepareDialog resets it to
	 * false and the arrow button toggles it.
	 */
	private boolean showAccounts = false;
	private Facebook.DialogListener dListener;

	private static final String SETTING_TITLE = "title";
	private static final String SETTING_DETAIL = "detail";
	// set default result is help improve PicFlick is true
	private boolean isHelp = true;
	/**
	 * Row last tapped in the pulse frame list, which onPrepareDialog reads to load that frame into
	 * the edit dialog.
	 */
	private int editIndex = 0;
	private SharedPreferences sharedPreferences;
	/**
	 * Facebook access token taken at the end of onCreate; onBackPressed compares the current token
	 * with it before returning to a Facebook screen.
	 */
	private String tempToken;
	/**
	 * Both fields are read from the "Caller" and "OtherInfo" extras in onCreate and again in
	 * onNewIntent.
	 */
	private String caller = null;
	private Bundle otherInfo = null;
	FBWrapper fbWrapper = FBWrapper.sharedWrapper();

	/**
	 * Page name sent to the analytics tracker at the end of onCreate.
	 */
	private String viewName = "NewSettingsView";

	private boolean isKindle = false;
	private boolean isLogout = false;

	/**
	 * Order matters: the managers are copied from the parent before updateData, which reads
	 * handsetInfo and deviceManager, and updateData runs before the adapter is built, because
	 * NewSettingsAdapter takes lListItems when it is constructed.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");
		// Hides the tab bar while settings are open; onBackPressed reverses this with
		// hideBar(false) when it returns to a caller.
		getTabActivity().hideBar(true);
		setContentView(R.layout.new_settings_layout);
		// Mode 0 is MODE_PRIVATE; this "help" file holds print_size, user_name, pwd and ishelp,
		// and the dialogs below reopen the same file by name.
		sharedPreferences = getSharedPreferences("help", 0);
		mActivity = this;

		parent = (MainTabActivity) getParent();
		googleAnalytic = parent.googleAnalytic;
		deviceManager = parent.deviceManager;
		handsetInfo = parent.handsetInfo;
		imageManager = parent.imageManager;
		taskManager = parent.taskManager;
		isHelp = handsetInfo.isHelpUs;

		// Falls back to HandsetInfo.DEFAULT_SIZE_INDEX when no size has ever been saved.
		size = sharedPreferences.getInt("print_size", HandsetInfo.DEFAULT_SIZE_INDEX);

		// for judging device mode
		if (android.os.Build.MODEL.equals("Kindle Fire")) {
			isKindle = true;
		}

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
		ListView listView = (ListView) findViewById(R.id.newSettingList);
		adapter = new NewSettingsAdapter(this);
		listView.setAdapter(adapter);
		MainTabActivity.checkWifiState = MainTabActivity.WIFI_SETTING;

		// Positions must follow the title order in getListItemsString: 0 pulse frames, 1 print
		// size, 2 help, 3 Facebook, 4 clear cache, 5 other apps, 6 feedback, 7 about.
		listView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch (position) {
				case 0:
					// with a saved sender account show the pulse frame list,
					// else ask for the account first

					SharedPreferences sp = getSharedPreferences("help", 0);
					String name = sp.getString("user_name", null);
					String pwd = sp.getString("pwd", null);

					// Name and password must both be non-empty to go straight to the list; setting
					// showAddDialog after showDialog still works, because the flag is read only
					// when the account dialog's OK button is pressed.
					if (name == null || name.equals("") || pwd == null || pwd.equals("")) {
						showDialog(DIALOG_ADD_ACCOUNT);
						showAddDialog = true;
					} else {
						showDialog(DIALOG_VIEW_ALL);
					}
					break;
				case 1:
					showDialog(DIALOG_SIZE_CHANGE);
					break;
				case 2:
					showDialog(DIALOG_HELP_CHANGE);
					break;
				case 3:
					Log.i("abc", "token " + FBWrapper.facebook.getAccessToken());
					// A valid session offers sign-out; otherwise authorize starts sign-in, and
					// onActivityResult must pass the result to the SDK for this listener to be
					// called.
					if (fbWrapper.isFBSessionValid(PicFlickApp.getContext())) {
						showDialog(DIALOG_FACEBOOK_LOGOUT);
					} else {
						Log.i("facebook", "token is null, need authorize");
						fbWrapper.authorize(mActivity, new DialogListener() {

							@Override
							public void onComplete(Bundle values) {
								Log.i("facebook", "setting login successfully");
								fbWrapper.refreshFBSession(mActivity);
								Toast.makeText(
										NewSettingsActivity.this,
										getResources().getText(R.string.msg_facebook_login_successfully),
										Toast.LENGTH_LONG).show();
							}

							@Override
							public void onFacebookError(FacebookError e) {

								Log.i("facebook", "onFacebookError");
							}

							@Override
							public void onError(DialogError e) {
								Log.i("abc", "onError");
								Toast.makeText(
										NewSettingsActivity.this,
										getResources().getText(R.string.msg_cannot_connectto_facebook),
										Toast.LENGTH_LONG).show();
							}

							@Override
							public void onCancel() {

								Log.i("facebook", "onCancel");
							}

							@Override
							public void onBackPressed() {
								Log.i("facebook", "onBackPressed");
							}

						});

					}
					break;
				case 4:
					showDialog(DIALOG_CLEAR_CACHE);
					break;
				case 5:
					// Go to Market to search the publisher's applications
					Uri uri = Uri.parse("market://search?q=pub:" + PUBLISHER_NAME);
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					try {
						startActivity(it);
					} catch (ActivityNotFoundException e) {
						uri = Uri.parse("http://market.android.com/search?q=pub:" + PUBLISHER_NAME);
						it = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(it);
					}
					break;
				case 6:

					// Builds a feedback mail whose body lists the device model, OS release,
					// country, language and app version; if the package lookup fails, the version
					// is left out.
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.EMAIL_FEEDBACK) });
					intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.EMAIL_SUBJECT));
					String content = null;
					try {
						content = "\n\nDevice [Mode:" + Build.MODEL + "][OS Ver:" + Build.VERSION.RELEASE
								+ "][Locale:" + Locale.getDefault().getCountry() + "][Language:"
								+ Locale.getDefault().getLanguage()
								+ "]\nApplication [Name:Pic Flick V4][Version:"
								+ getPackageManager().getPackageInfo(getPackageName(), 0).versionName + "]";
					} catch (NameNotFoundException e) {
						content = "\n\nDevice [Mode:" + Build.MODEL + "][OS Ver:" + Build.VERSION.RELEASE
								+ "][Locale:" + Locale.getDefault().getCountry() + "][Language:"
								+ Locale.getDefault().getLanguage() + "]\nApplication [Name:Pic Flick V4]";
					}

					intent.putExtra(Intent.EXTRA_TEXT, content);
					// The message/rfc822 type narrows the chooser to mail apps; if none is found,
					// ACTION_SENDTO with a mailto: URI and the same subject and body is tried, and
					// a toast reports failure when that also finds nothing.
					intent.setType("message/rfc822");
					try {
						startActivity(intent);
					} catch (android.content.ActivityNotFoundException ex) {
						intent = new Intent(Intent.ACTION_SENDTO);
						String to = getResources().getString(R.string.EMAIL_FEEDBACK);
						String subject = getResources().getString(R.string.EMAIL_SUBJECT);
						Uri u = Uri.parse("mailto:" + to);
						intent.setData(u);
						intent.putExtra(Intent.EXTRA_SUBJECT, subject);
						intent.putExtra(Intent.EXTRA_TEXT, content);
						try {
							startActivity(intent);
						} catch (android.content.ActivityNotFoundException ex1) {
							Toast.makeText(NewSettingsActivity.this, getString(R.string.msg_no_clients),
									Toast.LENGTH_SHORT).show();
						}
					}
					break;
				case 7:
					showDialog(DIALOG_ABOUT_MESSAGE);
					break;
				}
			}
		});
		// Taken after the list is set up, so it holds the token from when the screen was opened,
		// before any sign-in or sign-out made here.
		tempToken = FBWrapper.facebook.getAccessToken();
		// temp to store emails address
		getAccounts();
		// google tracker
		googleAnalytic.trackPageView(viewName);

	}

	/**
	 * Passes every result on to the Facebook SDK so that authorize calls started from this screen
	 * can finish; results with other request codes go through the same call.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		FBWrapper.facebook.authorizeCallback(requestCode, resultCode, data);
	}

	/**
	 * Runs before every showing of a dialog that onCreateDialog has already built, so data that
	 * may change between showings (accounts, stored name and password, the selected frame) is
	 * loaded here rather than at creation.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		Log.i(TAG, "onPrepareDialog id:" + id);
		switch (id) {
		case DIALOG_ADD_ACCOUNT:
			SharedPreferences sp = getSharedPreferences("help", 0);
			String name = sp.getString("user_name", "");
			String pawd = sp.getString("pwd", "");

			final EditText username = (EditText) dialog.findViewById(R.id.edit_email_address);
			final EditText password = (EditText) dialog.findViewById(R.id.edit_email_password);

			// Refreshes emails and sets a new adapter on each showing, so accounts added on the
			// device since the last showing appear.
			getAccounts();
			ArrayAdapter<String> accountAdapter = new ArrayAdapter<String>(
					this,
					android.R.layout.simple_list_item_1, emails);
			lvAccounts = (ListView) dialog.findViewById(R.id.accounts);
			lvAccounts.setAdapter(accountAdapter);
			accountAdapter.notifyDataSetChanged();

			lvAccounts.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View view, int position,
						long id) {
					// Choosing a different account replaces the address and empties the password,
					// which belonged to the old address; choosing the address already entered
					// keeps the password.
					if (!emails[position].equals(username.getText().toString())) {
						username.setText(emails[position]);
						password.setText("");
					}
				}
			});

			// With more than three accounts the list height is capped at 30% of the display
			// height, for example (int)(800 * 0.3) = 240 px on an 800 px tall screen.
			if (emails.length > 3) {
				ViewGroup.LayoutParams lp = lvAccounts.getLayoutParams();
				lp.height = (int) (getWindowManager().getDefaultDisplay().getHeight() * 0.3);
				lvAccounts.setLayoutParams(lp);
			}
			// The list always starts collapsed; moreAccounts is the field set in onCreateDialog,
			// and showAccounts is reset so the next arrow tap expands it.
			lvAccounts.setVisibility(View.GONE);
			moreAccounts.setImageResource(R.drawable.icon_single_arrow);
			showAccounts = false;
			// decide if need show the multiple or layer addAccountLinearLayout
			// and moreAccountsIbn
			if (emails.length == 0) {
				LinearLayout linear = (LinearLayout) dialog.findViewById(R.id.add_email_linear);
				ImageButton moreAccounts = (ImageButton) dialog.findViewById(R.id.more_accounts);
				linear.setVisibility(View.INVISIBLE);
				moreAccounts.setVisibility(View.INVISIBLE);
			} else {
				ImageButton moreAccounts = (ImageButton) dialog.findViewById(R.id.more_accounts);
				moreAccounts.setVisibility(View.VISIBLE);
				if (name == "") {
					name = emails[0];
				}
			}
			username.setText(name);
			password.setText(pawd);

			// Clears error marks left from the previous showing, since the same dialog and fields
			// are reused.
			username.setError(null);
			password.setError(null);
			break;

		case DIALOG_HELP_CHANGE:
			Log.i("abc", "DIALOG_HELP_CHANGE: " + handsetInfo.isHelpUs);
			CheckBox cbHelp = (CheckBox) dialog.findViewById(R.id.helpcb);
			// Syncs the checkbox with handsetInfo.isHelpUs, because a change that was not
			// confirmed on an earlier showing would otherwise remain ticked.
			cbHelp.setChecked(handsetInfo.isHelpUs);
			break;
		case DIALOG_PULSEFRAME_ADD:
			EditText addNameEditText = (EditText) dialog.findViewById(R.id.frameNameEditText);
			EditText addEmailEditText = (EditText) dialog.findViewById(R.id.frameEmailEditText);
			// The add dialog always opens empty and without error marks, even if it was last
			// closed with text typed in.
			addEmailEditText.setText("");
			addEmailEditText.setError(null);
			addNameEditText.setText("");
			addNameEditText.setError(null);
			break;
		case DIALOG_PULSEFRAME_EDIT:
			EditText nameField = (EditText) dialog.findViewById(R.id.frameNameEditText);
			EditText mailField = (EditText) dialog.findViewById(R.id.frameEmailEditText);
			// Loads the frame at editIndex; its uuid is the frame's address, and it goes into
			// oldMail for the duplicate check, the update and the delete.
			KodakDevice device = pulses.valueAt(editIndex);
			nameField.setText(device.deviceName);
			mailField.setText(device.uuid);
			oldMail = device.uuid;

			break;
		case DIALOG_PULSEFRAME_ACCOUNT_SETTING:
			TextView infoText = (TextView) dialog.findViewById(R.id.emailaccounttv);
			String email = "";

			// Takes the first device account whose name contains '@' as the sender address and
			// saves it to user_name at once; if none matches, an empty address is saved and shown
			// in place of {0}.
			AccountManager accounManager = (AccountManager) getSystemService(ACCOUNT_SERVICE);
			Account[] accounts = accounManager.getAccounts();
			if (accounts.length > 0) {
				for (int i = 0; i < accounts.length; i++) {
					if (accounts[i].name.contains("@")) {
						email = accounts[i].name;
						break;
					}
				}
			}

			String pwd = sharedPreferences.getString("pwd", null);
			EditText editText = (EditText) dialog.findViewById(R.id.passwordet);
			editText.setText(pwd);

			String str = getResources().getString(R.string.setting_pulseframe_account_notify);

			String infoStr = str.replace("{0}", "\n" + email);
			Editor editor = sharedPreferences.edit();
			editor.putString("user_name", email);
			editor.commit();

			infoText.setText(infoStr);
			break;
		case DIALOG_DELETE_CONFIRM:
			TextView textView = (TextView) dialog.findViewById(R.id.deleteConfirmTextView);
			String info = getString(R.string.setting_pulseframe_delete_confirm);
			// Puts the address of the frame being edited into the {0} slot of the confirmation
			// text.
			info = info.replace("{0}", oldMail);
			textView.setText(info);
			break;
		}
	}

	/**
	 * Returns to the screen named in PicFlickApp.caller and clears it so the next back press does
	 * not reuse it. Facebook screens are used only when the session is still valid and the token
	 * matches tempToken, otherwise the photo library opens. Unknown callers, and "Edit" with
	 * nothing chosen, fall through to the photo library at the end.
	 */
	@Override
	public void onBackPressed() {
		Log.i(TAG, "onBackPressed");
		if (PicFlickApp.caller != null) {
			getTabActivity().hideBar(false);
			String caller = PicFlickApp.caller;

			if (caller.equals("PhotoLibrary")) {
				PicFlickApp.caller = null;
				jump2Activity(PhotoLibraryActivity.class);
				return;
			} else if (caller.equals("Album")) {
				PicFlickApp.caller = null;
				// The album screen is reopened with the bundle kept in PicFlickApp.bundle so it
				// can return to the same album.
				jump2ActivityWithExtras(BucketPhotosActivity.class, PicFlickApp.bundle);
				return;
			} else if (caller.equals("FacebookProfile")) {
				PicFlickApp.caller = null;
				if (FBWrapper.sharedWrapper().isFBSessionValid(PicFlickApp.getContext())
						&& tempToken == FBWrapper.facebook.getAccessToken()) {
					jump2Activity(FacebookProfileActivity.class);
					return;
				} else {
					jump2Activity(PhotoLibraryActivity.class);
					return;
				}
			} else if (caller.equals("FacebookAlbum")) {
				PicFlickApp.caller = null;
				if (FBWrapper.sharedWrapper().isFBSessionValid(PicFlickApp.getContext())
						&& tempToken == FBWrapper.facebook.getAccessToken()) {
					jump2Activity(FacebookAlbumActivity.class);
					return;
				} else {
					jump2Activity(PhotoLibraryActivity.class);
					return;
				}
			} else if (caller.equals("FacebookPhoto")) {
				PicFlickApp.caller = null;
				if (FBWrapper.sharedWrapper().isFBSessionValid(PicFlickApp.getContext())
						&& tempToken == FBWrapper.facebook.getAccessToken()) {
					jump2Activity(FacebookPhotoActivity.class);
					return;
				} else {
					jump2Activity(PhotoLibraryActivity.class);
					return;
				}
			} else if (caller.equals("Edit")
					&& imageManager.getChosenList().size() > 0) {
				PicFlickApp.caller = null;
				jump2Activity(ImageSwitchActivity.class);
				return;
			} else if (caller.equals("QueueList")) {
				PicFlickApp.caller = null;
				jump2Activity(QueueListActivity.class);
				return;
			} else if (caller.equals("SendingTask")) {
				PicFlickApp.caller = null;
				jump2Activity(QueueListActivity.class);
				return;
			}

		}
		Log.i(TAG, "jump to photo library acivity.");
		jump2Activity(PhotoLibraryActivity.class);
	}

	/**
	 * Reads the extras again and rebuilds lListItems and pulses when the running activity receives
	 * a new intent; the list adapter gets the rows through listChanged.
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
	}

	/**
	 * These lifecycle overrides only log and call the superclass.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.i(TAG, "onPause");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG, "onResume");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.i(TAG, "onStop");
	}

	/**
	 * Keeps device account names containing '@' whose domain, the text after the last '@'
	 * lower-cased, is one of the known domains, skipping repeated names and keeping
	 * AccountManager's order. For example, a name ending in "@" plus GMAIL in upper case becomes
	 * serverType equal to GMAIL and is kept, while an unknown domain is dropped.
	 */
	private String[] getAccounts() {
		ArrayList<String> tempEmails = new ArrayList<String>();
		AccountManager accMgr = (AccountManager) getSystemService(ACCOUNT_SERVICE);
		Account[] accounts = accMgr.getAccounts();
		for (int i = 0; i < accounts.length; i++) {
			if (accounts[i].name.contains("@")) {
				int start = accounts[i].name.lastIndexOf('@');
				if (start == -1) {
					continue;

				}
				if (tempEmails.contains(accounts[i].name)) {
					continue;
				}
				// Lower-casing here makes the YAHOO substring test case-insensitive as well; the
				// others also use equalsIgnoreCase.
				String serverType = accounts[i].name.substring(start + 1).toLowerCase();

				if (serverType.contains(YAHOO)) {
					tempEmails.add(accounts[i].name);
					continue;
				}

				if (GMAIL.equalsIgnoreCase(serverType)) {
					tempEmails.add(accounts[i].name);
					continue;
				}
				if (HOTMAIL.equalsIgnoreCase(serverType) || LIVE.equalsIgnoreCase(serverType)) {
					tempEmails.add(accounts[i].name);
					continue;
				}
				if (AOL.equalsIgnoreCase(serverType)) {
					tempEmails.add(accounts[i].name);
					continue;
				}

				if (NETEASE.equalsIgnoreCase(serverType)) {
					tempEmails.add(accounts[i].name);
					continue;
				}

				if (SINA.equalsIgnoreCase(serverType)) {
					tempEmails.add(accounts[i].name);
					continue;
				}

				if (SINACN.equalsIgnoreCase(serverType)) {
					tempEmails.add(accounts[i].name);
					continue;
				}
			}
		}
		// Copies the list into the emails field as well as returning it; callers in this class
		// read the field.
		emails = new String[tempEmails.size()];
		for (int i = 0; i < emails.length; i++) {
			emails[i] = tempEmails.get(i);
		}
		return emails;
	}

	/**
	 * The framework calls this once per id and then caches the dialog, so views and finals
	 * captured by the listeners here belong to that dialog for its lifetime, while onPrepareDialog
	 * refreshes what changes. An unknown id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Log.i(TAG, "onCreateDialog id:" + id);
		Dialog dialog = null;
		switch (id) {
		case DIALOG_ADD_ACCOUNT:
			dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.add_email_dialog);

			final EditText username = (EditText) dialog.findViewById(R.id.edit_email_address);
			final EditText password = (EditText) dialog.findViewById(R.id.edit_email_password);

			getAccounts();
			// Kept in a field because onPrepareDialog resets its arrow image; the toggle uses
			// lvAccounts, which onPrepareDialog assigns before the dialog can be clicked.
			moreAccounts = (ImageButton) dialog.findViewById(R.id.more_accounts);
			moreAccounts.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (showAccounts) {
						lvAccounts.setVisibility(View.GONE);
						moreAccounts.setImageResource(R.drawable.icon_single_arrow);
						showAccounts = false;
					} else {
						lvAccounts.setVisibility(View.VISIBLE);
						moreAccounts.setImageResource(R.drawable.icon_single_arrow_down);
						showAccounts = true;
					}
				}
			});

			Button bt_ok = (Button) dialog.findViewById(R.id.add_account_ok);
			Button bt_cancel = (Button) dialog.findViewById(R.id.add_account_cancel);

			username.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {

					if (!hasFocus) {
						String email = ((EditText) v).getText().toString().trim();
						if (email != null && !email.equals("")) {
							Pattern p = Pattern.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");
							Matcher m = p.matcher(email);

							if (!m.find()) {
								((EditText) v).setError(getResources().getString(
										R.string.setting_pulseframe_invalid_input));
							}
						} else {
							((EditText) v).setError(getResources().getString(
									R.string.setting_pulseframe_empty_input));
						}
					}
				}
			});

			password.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus) {
						String password = ((EditText) v).getText().toString().trim();

						if (password == null || password.equals("")) {
							((EditText) v).setError(getResources().getString(
									R.string.setting_pulseframe_empty_input));
						}
					}
				}

			});

			// The address is lower-cased before it is checked and saved; an empty password gets
			// the invalid-input mark. On success the name and password go to preferences and to
			// DeviceManager, and updatePulseFrame is given both values.
			bt_ok.setOnClickListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String email = username.getText().toString().trim().toLowerCase();
					String ps = password.getText().toString().trim();

					if (email != null && !email.equals("")) {
						Pattern p = Pattern.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");
						Matcher m = p.matcher(email);

						if (!m.find()) {
							username.setError(getResources().getString(R.string.setting_pulseframe_invalid_input));
						} else if (ps == null || ps.equals("")) {
							password.setError(getResources().getString(
									R.string.setting_pulseframe_invalid_input));
						} else {
							SharedPreferences sp = getSharedPreferences("help", 0);
							// Two separate edits, each committed on its own; user_name is written
							// first.
							sp.edit().putString("user_name", email).commit();
							sp.edit().putString("pwd", ps).commit();
							// update the pulse frames with the new sender account
							deviceManager.setPulseSender(email);
							deviceManager.setSenderPwd(ps);
							deviceManager.updatePulseFrame(email, ps);
							dismissDialog(DIALOG_ADD_ACCOUNT);
							// Only the row 0 path sets showAddDialog, so a save started from the
							// list's config button just closes the dialog.
							if (showAddDialog) {
								showAddDialog = false;
								showDialog(DIALOG_VIEW_ALL);
							}
						}

					} else {
						username.setError(getResources().getString(R.string.setting_pulseframe_empty_input));
					}

				}
			});

			bt_cancel.setOnClickListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismissDialog(DIALOG_ADD_ACCOUNT);
					showAddDialog = false;
				}
			});

			// Back or an outside touch also clears showAddDialog, so an abandoned setup does not
			// later open the list on its own.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					dismissDialog(DIALOG_ADD_ACCOUNT);
					showAddDialog = false;
				}
			});
			break;
		// The checked row starts at size. Picking a row saves print_size, tells PicFlickApp and
		// every printer in deviceManager.printers(), then rebuilds the rows and calls listChanged
		// so row 1 shows the new size.
		case DIALOG_SIZE_CHANGE:
			dialog = new Dialog(this);
			dialog.setTitle(R.string.settings_printsize);
			dialog.setContentView(R.layout.new_settings_dialog_printsize);

			ListView listView = (ListView) dialog.findViewById(R.id.printsizelv);
			sizeAdapter = ArrayAdapter.createFromResource(this, R.array.print_size,
					android.R.layout.simple_spinner_dropdown_item);
			sizeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			listView.setAdapter(sizeAdapter);
			listView.setItemsCanFocus(false);
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			listView.setItemChecked(size, true);
			listView.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
					size = position;
					Editor editor = sharedPreferences.edit();
					editor.putInt("print_size", size);
					editor.commit();
					PicFlickApp.setPrintSize(size);
					for (int i = 0; i < deviceManager.printers().size(); i++) {
						deviceManager.printers().valueAt(i).setSize(size);
					}
					adapter.notifyDataSetChanged();
					updateData();
					adapter.listChanged();
					dismissDialog(DIALOG_SIZE_CHANGE);

				}
			});

			break;
		// Sign-out first unselects the cached chosen Facebook photos on the UI thread while a
		// progress dialog shows, then signs out on a worker thread, which sends the result to
		// handler so the toast and bar update run on the UI thread.
		case DIALOG_FACEBOOK_LOGOUT:
			dialog = new Dialog(this);
			Log.i("DIALOG_FACEBOOK_LOGOUT", getResources().getString(R.string.settings_facebook));
			dialog.setTitle(R.string.settings_facebook);
			dialog.setContentView(R.layout.new_settings_facebook_dialog);

			TextView tvFacebookMes = (TextView) dialog.findViewById(R.id.tv_facebook_log_info);
			TextView tvFacebookUser = (TextView) dialog.findViewById(R.id.tv_facebook_username);
			Button btFacebookLog = (Button) dialog.findViewById(R.id.bt_facebook_log);
			tvFacebookMes.setText(getResources().getText(R.string.text_signout_message));
			btFacebookLog.setText(getResources().getText(R.string.button_text_signout));
			// A final copy of the dialog so the button listener can close it.
			final Dialog logoutDialog = dialog;
			btFacebookLog.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Log.i("abc", "Facebook Logout.");
					logoutDialog.dismiss();
					pd = new ProgressDialog(NewSettingsActivity.this);
					pd.requestWindowFeature(Window.FEATURE_NO_TITLE);
					pd.setMessage(getString(R.string.text_facebook_waiting));
					pd.show();
					Log.i("abc", "0.0*********************************************************");

					// unselect every chosen facebook photo of the signed out users
					ArrayList<FBUser> users = PicFlickApp.getUsers();
					// Each chosen Facebook photo of each cached user is unselected and removed
					// from the chosen maps. Each user, a null entry too, is removed from the head
					// of the list after it is processed.
					if (users != null && users.size() > 0) {
						Log.i("abc", "*********************************************************");
						while (users.size() > 0) {
							if (users.get(0) != null) {
								if (PicFlickApp.getAlbumPhotos() != null
										&& PicFlickApp.getAlbumPhotos().get(users.get(0).ID) != null) {
									// Albums come from getUserAlbums for this user, and each
									// album's photos are looked up by user ID and then album ID in
									// getAlbumPhotos.
									ArrayList<FBAlbum> albums = PicFlickApp.getUserAlbums().get(users.get(0).ID);
									for (int i = 0; i < albums.size(); i++) {
										Log.i("abc", "*********************************************************");
										Log.i("abc", "Album: " + albums.get(i).name);
										ArrayList<FBPhoto> chosenAlbumPhotos = PicFlickApp.getChosenAlbumPhotos()
												.get(albums.get(i).ID);
										ArrayList<FBPhoto> chosenUserPhotos = PicFlickApp.getChosenProfilePhotos()
												.get(users.get(0).ID);
										Log.i("abc", "Album ID: " + albums.get(i).ID);
										ArrayList<FBPhoto> fbphotos = PicFlickApp.getAlbumPhotos()
												.get(users.get(0).ID).get(albums.get(i).ID);
										if (fbphotos != null) {
											for (int j = 0; j < fbphotos.size(); j++) {
												if (fbphotos.get(j).isChosen) {
													fbphotos.get(j).isChosen = false;
													Log.i("abc", "-------------------------------------------------------");
													// Only when the user has a chosen-profile list is
													// the image unmarked in imageManager, using its path
													// in the temporary image folder, and pathNum lowered
													// by one for a download still under way.
													if (chosenUserPhotos != null) {
														getTabActivity().imageManager.markFacebookImage(
																PicFlickApp.getBucketID(),
																"/mnt/sdcard/kodakTmp/tmp/" + fbphotos.get(j).ID + ".jpg");
														if (fbphotos.get(j).downloadState == FBPhoto.DOWNLOAD_ONGOING) {
															Log.i("signout", String.valueOf(FacebookPhotoActivity.pathNum));
															FacebookPhotoActivity.pathNum--;
														}
														chosenUserPhotos.remove(fbphotos.get(j));
													}
													if (chosenAlbumPhotos != null) {
														chosenAlbumPhotos.remove(fbphotos.get(j));
													}
													if (PicFlickApp.getChosenPhotos() != null) {
														PicFlickApp.getChosenPhotos().remove(fbphotos.get(j));
													}
													Log.i("abc", "Removed");
												}
											}
										}
										// Puts the edited lists back under their album and user
										// IDs.
										PicFlickApp.getChosenAlbumPhotos().put(albums.get(i).ID, chosenAlbumPhotos);
										PicFlickApp.getChosenProfilePhotos().put(users.get(0).ID, chosenUserPhotos);
									}
								}
								users.remove(0);
								continue;
							}
							Log.i("abc", "users is null or its size is 0.");
							users.remove(0);
						}
					}

					// Runs on a worker thread so the UI thread is free while the SDK signs out;
					// only an IOException dismisses the progress dialog and reports a connection
					// failure.
					new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								FBWrapper.facebook.logout(PicFlickApp.getContext());
								// The signed-out session is stored, so it is not read back as
								// valid, and the sign-out gives its permit.
								fbWrapper.refreshFBSession(PicFlickApp.getContext());
								PicFlickApp.signOutSemaphore.release();
								// Blocks until a permit on PicFlickApp.signOutSemaphore is available.
								// Only after that are the cached Facebook data cleared.
								PicFlickApp.signOutSemaphore.acquire();
								pd.dismiss();
								// Clears the cached Facebook data only after the semaphore step,
								// then posts LOGOUT so the toast appears on the UI thread.
								clear();
								handler.obtainMessage(LOGOUT).sendToTarget();
								Log.i("abc", "Sign out finished.");
							} catch (MalformedURLException e) {
								e.printStackTrace();
							} catch (IOException e) {
								pd.dismiss();
								handler.obtainMessage(LOGOUT_IOEXCEPTION).sendToTarget();
								Log.i("abc", "ioexception");
								e.printStackTrace();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}).start();
				}
			});
			break;
		// Builds a sign-in dialog from the layout the sign-out dialog uses; its button closes the
		// dialog and starts authorize with a listener kept in dListener.
		case DIALOG_FACEBOOK_LOGIN:
			final Dialog loginDialog = new Dialog(this);
			loginDialog.setTitle(R.string.settings_facebook);
			loginDialog.setContentView(R.layout.new_settings_facebook_dialog);

			TextView tvLogInfo = (TextView) loginDialog.findViewById(R.id.tv_facebook_log_info);
			TextView tvUserName = (TextView) loginDialog.findViewById(R.id.tv_facebook_username);
			Button btFacebookLogIn = (Button) loginDialog.findViewById(R.id.bt_facebook_log);
			btFacebookLogIn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					loginDialog.dismiss();
					dListener = new DialogListener() {

						@Override
						public void onCancel() {
						}

						@Override
						public void onComplete(Bundle values) {
							loginDialog.dismiss();
							Toast.makeText(NewSettingsActivity.this,
									getResources().getText(R.string.msg_facebook_login_successfully),
									Toast.LENGTH_LONG).show();
						}

						@Override
						public void onError(DialogError e) {
							Log.i("abc", "onError");
							Toast.makeText(NewSettingsActivity.this,
									getResources().getText(R.string.msg_cannot_connectto_facebook),
									Toast.LENGTH_LONG).show();
						}

						@Override
						public void onFacebookError(FacebookError e) {
							Log.i("abc", "onFacebookError");
						}

						@Override
						public void onBackPressed() {
						}
					};
					fbWrapper.authorize(NewSettingsActivity.this, dListener);
				}
			});
			dialog = loginDialog;
			break;
		case DIALOG_NO_EMAIL:
			// Plain message dialog whose OK button only closes it.
			dialog = new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle(R.string.about_title)
					.setMessage(R.string.settings_emailaccount_nofound)
					.setPositiveButton(R.string.text_btn_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					}).create();
			break;
		// The checkbox value is saved as ishelp and copied to handsetInfo.isHelpUs; updateData
		// reads it back into isHelp, so row 2 switches between the on and off text.
		case DIALOG_HELP_CHANGE:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			final View layout = inflater.inflate(R.layout.help_msg_view, null);
			final CheckBox helpcb = (CheckBox) layout.findViewById(R.id.helpcb);
			helpcb.setChecked(handsetInfo.isHelpUs);

			builder.setIcon(R.drawable.icon).setTitle(R.string.about_title).setView(layout);
			builder.setPositiveButton(R.string.text_btn_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Editor editor = getSharedPreferences("help", 0).edit();
					editor.putBoolean("ishelp", helpcb.isChecked());
					editor.commit();
					handsetInfo.isHelpUs = helpcb.isChecked();
					updateData();
					adapter.listChanged();
					dialog.dismiss();
				}
			});
			dialog = builder.create();
			break;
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

			addEmailEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus) {
						String email = ((EditText) v).getText().toString().trim();
						if (email != null && !email.equals("")) {
							if (!(Pattern.matches("[a-zA-Z0-9\\+\\.\\_\\-]{1,256}", email))) {
								((EditText) v).setError(
										getResources().getString(R.string.setting_pulseframe_invalid_input));
							} else if (deviceManager.checkPulseExistence(email.toLowerCase())) {
								addEmailEditText
										.setError(getString(R.string.setting_pulseframe_duplicate_address));
							} else {
								((EditText) v).setError(null);
							}
						} else {
							((EditText) v).setError(getResources().getString(
									R.string.setting_pulseframe_empty_input));
						}
					}

				}

			});

			confirmButton.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String name = addNameEditText.getText().toString().trim();
					String email = addEmailEditText.getText().toString().trim();
					if (name == null || name.equals("")) {
						name = email;
					}
					if (email == null || email.equals("")) {
						addEmailEditText.setError(getResources().getString(
								R.string.setting_pulseframe_empty_input));
					} else if (!(Pattern.matches("[a-zA-Z0-9\\+\\.\\_\\-]{1,256}", email))) {
						addEmailEditText.setError(getResources().getString(
								R.string.setting_pulseframe_invalid_input));
					} else if (deviceManager.checkPulseExistence(email.toLowerCase())) {
						addEmailEditText.setError(getString(R.string.setting_pulseframe_duplicate_address));
					} else {
						// Adds the frame, reloads pulses through updateData, then re-reads the
						// names; pfAdapter exists because this dialog opens only from the pulse
						// frame list, which creates it.
						deviceManager.addPulseFrame(name, email.toLowerCase());
						updateData();
						pfAdapter.pulseframeChanged();
						// dismissDialog throws if the dialog was never shown, so the call is
						// wrapped and the error only printed.
						try {
							dismissDialog(DIALOG_PULSEFRAME_ADD);
						} catch (Exception e) {
							e.printStackTrace();
						}

						// google tracker
						googleAnalytic.trackEvent("Setting", "Pulse", 0);

					}
				}
			});

			break;
		case DIALOG_PULSEFRAME_EDIT:
			dialog = new Dialog(this);
			dialog.setTitle(R.string.setting_pulseframe_edit);
			dialog.setContentView(R.layout.pulseframe_dialog_edit);

			Button btnSave = (Button) dialog.findViewById(R.id.button_save);
			Button btnDelete = (Button) dialog.findViewById(R.id.button_delete);
			final EditText editNameEditText = (EditText) dialog.findViewById(R.id.frameNameEditText);
			final EditText editEmailEditText = (EditText) dialog.findViewById(R.id.frameEmailEditText);
			// Same rules as adding, except that the frame's own address, compared with oldMail
			// ignoring case, is not reported as a duplicate.
			editEmailEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus) {
						String email = ((EditText) v).getText().toString().trim();
						if (email != null && !email.equals("")) {
							if (!Pattern.matches("[a-zA-Z0-9\\+\\.\\_\\-]{1,256}", email)) {
								((EditText) v).setError(getString(R.string.setting_pulseframe_invalid_input));
							} else if (oldMail.equalsIgnoreCase(email.toLowerCase())) {
								((EditText) v).setError(null);
							} else if (deviceManager.checkPulseExistence(email.toLowerCase())) {
								editEmailEditText
										.setError(getString(R.string.setting_pulseframe_duplicate_address));
							} else {
								((EditText) v).setError(null);
							}
						} else {
							((EditText) v).setError(getString(R.string.setting_pulseframe_empty_input));
						}
					}

				}
			});
			btnSave.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String name = editNameEditText.getText().toString().trim();
					String email = editEmailEditText.getText().toString().trim();
					if (name == null || name.equals("")) {
						name = email;
					}
					if (email == null || email.equals("")) {
						editEmailEditText.setError(getString(R.string.setting_pulseframe_empty_input));

					} else if (!Pattern.matches("[a-zA-Z0-9\\+\\.\\_\\-]{1,256}", email)) {
						editEmailEditText.setError(getString(R.string.setting_pulseframe_invalid_input));

					} else if (!oldMail.equalsIgnoreCase(email) && deviceManager.checkPulseExistence(email.toLowerCase())) {
						editEmailEditText.setError(getString(R.string.setting_pulseframe_duplicate_address));

					} else {
						// Passes the new lower-cased address, the name and the old address so
						// DeviceManager can find the frame to change.
						deviceManager.updatePulse(email.toLowerCase(), name, oldMail);
						updateData();
						pfAdapter.pulseframeChanged();

						try {
							dismissDialog(DIALOG_PULSEFRAME_EDIT);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
			// Opens the confirmation, whose text onPrepareDialog fills from oldMail.
			btnDelete.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showDialog(DIALOG_DELETE_CONFIRM);
				}
			});
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					editEmailEditText.setError(null);

				}
			});
			break;
		// Takes only a password; an empty entry just closes the dialog. A saved password goes to
		// preferences, setSenderPwd and updatePassword, and if showAddDialog is set the pulse
		// frame list opens next.
		case DIALOG_PULSEFRAME_ACCOUNT_SETTING:
			dialog = new Dialog(this);
			dialog.setContentView(R.layout.sender_account_dialog);
			dialog.setTitle(R.string.setting_pulseframe_account_dialog_title);

			final EditText pwdEditText = (EditText) dialog.findViewById(R.id.passwordet);
			String pwd = sharedPreferences.getString("pwd", null);
			if (pwd == null || pwd.equals("")) {
				pwdEditText.setText("");
			} else {
				pwdEditText.setText(pwd);
			}

			Button positiveButton = (Button) dialog.findViewById(R.id.savePwdButton);
			positiveButton.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String password = pwdEditText.getText().toString().trim();
					if (password != null && !password.equals("")) {

						// save password to preference
						Editor editor = sharedPreferences.edit();
						editor.putString("pwd", password);
						editor.commit();

						deviceManager.setSenderPwd(password);
						deviceManager.updatePassword(password);
						if (showAddDialog) {
							showAddDialog = false;
							showDialog(DIALOG_VIEW_ALL);
						}

					}
					dismissDialog(DIALOG_PULSEFRAME_ACCOUNT_SETTING);
				}
			});

			// Any way of closing, including the save button, resets showAddDialog.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					showAddDialog = false;

				}
			});
			break;
		case DIALOG_DELETE_CONFIRM:
			dialog = new Dialog(this);
			dialog.setTitle(R.string.about_title);
			dialog.setContentView(R.layout.pulseframe_dialog_delete);

			Button confirm = (Button) dialog.findViewById(R.id.deleteokbtn);
			Button cancel = (Button) dialog.findViewById(R.id.deletecancelbtn);

			confirm.setOnClickListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// An empty oldMail removes nothing, but the list is still refreshed and both
					// dialogs closed.
					if (oldMail != null && !oldMail.equals("")) {
						deviceManager.removePulseFrame(oldMail);
					}
					updateData();
					pfAdapter.pulseframeChanged();

					try {
						dismissDialog(DIALOG_DELETE_CONFIRM);
						// The edit dialog is closed as well because the frame it showed is gone;
						// the try catches dismissDialog throwing when a dialog is not showing.
						dismissDialog(DIALOG_PULSEFRAME_EDIT);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			});

			cancel.setOnClickListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismissDialog(DIALOG_DELETE_CONFIRM);
				}
			});
			break;
		// Built once: pfAdapter is created here and kept for the add, edit and delete handlers,
		// which call pulseframeChanged to reload it.
		case DIALOG_VIEW_ALL:
			dialog = new Dialog(this);
			dialog.setContentView(R.layout.new_pulseframe_dialog_main);
			dialog.setTitle(R.string.settings_devicelist_pulse_frame);

			String[] pulseframeNames = new String[pulses.size()];

			for (int i = 0; i < pulses.size(); i++) {
				pulseframeNames[i] = pulses.valueAt(i).deviceName;
			}

			ListView pulseframeList = (ListView) dialog.findViewById(R.id.list_settings_pulseframe);
			pfAdapter = new PulseFrameAdapter(this);
			pulseframeList.setAdapter(pfAdapter);
			pulseframeList.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The position matches pulses.valueAt in onPrepareDialog, since the adapter
					// lists names in the same valueAt order.
					editIndex = position;
					showDialog(DIALOG_PULSEFRAME_EDIT);
				}
			});
			Button configButton = (Button) dialog.findViewById(R.id.button_new_pulseframe_config);
			configButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Opens the account dialog without setting showAddDialog, so saving there
					// returns to this list.
					showDialog(DIALOG_ADD_ACCOUNT);

				}
			});
			Button addButton = (Button) dialog.findViewById(R.id.button_new_pulseframe_add);
			addButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					showDialog(DIALOG_PULSEFRAME_ADD);

				}
			});

			Button okButton = (Button) dialog.findViewById(R.id.button_new_pulseframe_ok);
			okButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dismissDialog(DIALOG_VIEW_ALL);
				}
			});
			break;
		// Puts the package versionName into the {0} slot of the about text; if the lookup fails,
		// an empty version is used.
		case DIALOG_ABOUT_MESSAGE:
			LayoutInflater linflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View vlayout = linflater.inflate(R.layout.about_msg_view, null);
			TextView msgtv = (TextView) vlayout.findViewById(R.id.msgtv);
			// get version number of Pic Flick
			String versionNum = "";
			PackageManager manager = this.getPackageManager();
			String packageName = this.getPackageName();
			try {
				PackageInfo info = manager.getPackageInfo(packageName, 0);
				versionNum = info.versionName;
			} catch (NameNotFoundException e) {
				e.printStackTrace();

			}

			String msg = getResources().getString(R.string.aboutmsg);
			String versionmsg = msg.replace("{0}", versionNum);
			msgtv.setText(versionmsg);

			AlertDialog.Builder adbuilder = new AlertDialog.Builder(this);
			adbuilder.setIcon(R.drawable.icon);
			adbuilder.setTitle(R.string.about_title);
			adbuilder.setView(vlayout);
			adbuilder.setPositiveButton(R.string.text_btn_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			});
			dialog = adbuilder.create();
			break;
		// Deletes files in the temporary image folder. Files not ending in .jpg always go. A .jpg
		// is kept only when a bucket id is set, that bucket has chosen images or a send is
		// pending, and the file name ends with a chosen image's url or appears in a sending task's
		// imageUrl. For example, with a pending task whose imageUrl contains "123.jpg", the file
		// "123.jpg" stays.
		case DIALOG_CLEAR_CACHE:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.settings_clear_cache)
					.setMessage(R.string.text_clear_cache_confirm)
					.setPositiveButton(R.string.text_btn_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

							File file = new File("/mnt/sdcard/kodakTmp/tmp/");
							File[] files = file.listFiles();
							// the cache folder may not exist
							if (files == null) {
								return;
							}

							for (int i = 0; i < files.length; i++) {
								if (files[i].toString().endsWith(".jpg")) {
									if (PicFlickApp.getBucketID() != null) {
										imageManager = parent.imageManager;
										SortableHashMap<String, SortableHashMap<String,ImageInfo>> chosenBuckets = imageManager
												.chosenBuckets();
										Vector<EKTaskBase> sendingList = taskManager.getSendingTasks();
										if (chosenBuckets.containsKey(PicFlickApp.getBucketID())
												|| sendingList.size() > 0) {

											boolean check = false;

											// Reads the chosen images of the current bucket while
											// holding the map's lock, and sets check if any url is
											// a suffix of the file path.
											synchronized (chosenBuckets) {
												if (chosenBuckets != null && PicFlickApp.getBucketID() != null
														&& chosenBuckets.get(PicFlickApp.getBucketID()) != null) {
													for (int j = 0; j < chosenBuckets.get(PicFlickApp.getBucketID())
															.size(); j++) {
														ImageInfo info = chosenBuckets.get(PicFlickApp.getBucketID())
																.valueAt(j);
														Log.e("resize", "size:"
																+ chosenBuckets.get(PicFlickApp.getBucketID())
																		.size());
														if (files[i].toString().endsWith(info.url)) {
															check = true;
															Log.e("resize", "check = true" + files[i].toString());
														}
														Log.e("resize", files[i].toString() + "\n" + info.url);
													}
												}
											}

											synchronized (sendingList) {
												if (sendingList != null) {
													for (int k = 0; k < sendingList.size(); k++) {
														// Compares only the file name, the part after the
														// last separator, with each sending task's imageUrl.
														if (sendingList.get(k).imageUrl.contains((files[i]
																.toString()
																.substring(files[i].toString()
																		.lastIndexOf(File.separator) + 1)))) {
															check = true;
														}
													}
												}
											}

											Log.e("resize", "check = " + check);
											if (!check) {

												if (files[i].delete()) {
													Log.e("resize", "check" + files[i].toString());
												} else {
													Log.e("resize", "delete failed");
												}
											}
										} else {

											if (files[i].delete()) {
												Log.e("resize", "not contain delete" + files[i].toString());
											} else {
												Log.e("resize", "delete failed");
											}
										}
									} else {
										if (files[i].delete()) {
											Log.e("resize", "bucket id null delete" + files[i].toString());
										} else {
											Log.e("resize", "delete failed");
										}
									}

								} else {
									if (files[i].delete()) {
										Log.e("resize", ".thumb delete" + files[i].toString());
									} else {
										Log.e("resize", "delete failed");
									}
								}
							}

						}
					}).setNegativeButton(R.string.text_btn_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

						}
					}).create();
			break;
		}
		return dialog;
	}

	/**
	 * Drops the Facebook data cached in PicFlickApp: the setters null the album, user and bitmap
	 * caches, the three chosen collections are emptied in place, and the download counter is
	 * reset. Called from the sign-out worker thread.
	 */
	private void clear() {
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
		FacebookPhotoActivity.pathNum = 0;
	}

	/**
	 * Codes that the sign-out thread posts to handler.
	 */
	private final int LOGOUT = 1;
	private final int LOGOUT_IOEXCEPTION = 2;

	/**
	 * Created when the activity is built, on the main thread, so handleMessage runs there and can
	 * show toasts and call parent.updateBar.
	 */
	public Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOGOUT:
				Toast.makeText(NewSettingsActivity.this, getResources().getText(R.string.msg_facebook_logout_successfully),
						Toast.LENGTH_LONG).show();
				parent.updateBar();
				
				break;
			case LOGOUT_IOEXCEPTION:
				Toast.makeText(NewSettingsActivity.this,
						getResources().getText(R.string.msg_cannot_connectto_facebook), Toast.LENGTH_LONG).show();
				break;

			}
		}

	};

	@Override
	public void setContentView(View view, android.view.ViewGroup.LayoutParams params) {

		View item = findViewById(R.layout.new_settings_item);
		setContentView(item, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Titles in row order; the click switch in onCreate and the i == 1 and i == 2 branches in
	 * getData depend on this order, so inserting a row shifts all three.
	 */
	private String[] getListItemsString() {
		sListItems = new String[] { getResources().getString(R.string.settings_devicelist_pulse_frame),
				getResources().getString(R.string.settings_printsize), getResources().getString(R.string.settings_help_notify),
				getResources().getString(R.string.settings_facebook), getResources().getString(R.string.settings_clear_cache),
				getResources().getString(R.string.settings_otherkodakapps), getResources().getString(R.string.settings_feedback),
				getResources().getString(R.string.text_menu_about) };
		return sListItems;
	}

	/**
	 * Row 1's detail pairs each of the first three sizes with its metric form, shown as "English
	 * (metric)", and later sizes use the English text alone; the entry at index size is chosen.
	 * Row 2 shows the on or off text from isHelp, and all other rows get an empty detail.
	 */
	private List<Map<String, String>> getData() {
		lListItems = new ArrayList<Map<String, String>>();
		for (int i = 0; i < sListItems.length; i++) {
			Map<String, String> map = new HashMap<String, String>();
			map.put(SETTING_TITLE, sListItems[i]);
			if (i == 1) {
				Resources res = getResources();
				String[] printerSizeArrayEnglish = res.getStringArray(R.array.print_size_english);
				String[] printerSizeArrayMetric = res.getStringArray(R.array.print_size_metric);
				String[] displayStrs = new String[printerSizeArrayEnglish.length];
				for (int j = 0; j < printerSizeArrayEnglish.length; j++) {
					if (j < 3) {
						displayStrs[j] = printerSizeArrayEnglish[j] + " (" + printerSizeArrayMetric[j] + ")";
					} else {
						displayStrs[j] = printerSizeArrayEnglish[j];
					}
				}
				switch (size) {
				case 0:
					map.put(SETTING_DETAIL, displayStrs[0]);
					break;
				case 1:
					map.put(SETTING_DETAIL, displayStrs[1]);
					break;
				case 2:
					map.put(SETTING_DETAIL, displayStrs[2]);
					break;
				case 3:
					map.put(SETTING_DETAIL, displayStrs[3]);
					break;
				}
			} else if (i == 2) {
				if (isHelp) {
					map.put(SETTING_DETAIL, getResources().getString(R.string.settings_udc_on));
					Log.i("List<Map<String, String>>", "ON");
				} else {
					map.put(SETTING_DETAIL, getResources().getString(R.string.settings_udc_off));
					Log.i("List<Map<String, String>>", "OFF");
				}
			} else {
				map.put(SETTING_DETAIL, "");
			}
			lListItems.add(map);
		}

		// log the detail of every item
		for (int i = 0; i < lListItems.size(); i++) {
			Log.i("size", i + " " + lListItems.get(i).get(SETTING_DETAIL));
		}

		return lListItems;
	}

	/**
	 * Refreshes isHelp, then the titles, then the rows (getData reads sListItems, so that order
	 * matters), then pulses; adapters are not notified here, so callers follow with listChanged or
	 * pulseframeChanged.
	 */
	private void updateData() {
		// temp report of if help improve picflick yes/no
		isHelp = handsetInfo.isHelpUs;

		getListItemsString();
		getData();
		pulses = deviceManager.pulses();
	}

	/**
	 * Shows title/detail rows from its own reference to the row list; because getData builds a new
	 * list rather than changing the old one, listChanged must swap in lListItems before the new
	 * values appear.
	 */
	public class NewSettingsAdapter extends BaseAdapter {

		private View view;
		private final String tag = NewSettingsAdapter.class.getSimpleName();
		private String[] printerSizeArrayEnglish = null;
		private String[] printerSizeArrayMetric = null;
		private boolean size_layout_choice = false;
		private List<Map<String, String>> tempListItems = lListItems;
		private LayoutInflater mInflater;

		public NewSettingsAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			printerSizeArrayEnglish = getResources().getStringArray(R.array.print_size_english);
			printerSizeArrayMetric = getResources().getStringArray(R.array.print_size_metric);
		}

		public void setSizeLayout(boolean b) {
			size_layout_choice = b;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Log.i(TAG, "getView");

			// Reuses a recycled row view when the list offers one and inflates a new row only when
			// there is none.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.new_settings_item, null);
			}
			String title = tempListItems.get(position).get(SETTING_TITLE).toString();
			String detail = tempListItems.get(position).get(SETTING_DETAIL).toString();
			TextView tvTitle = (TextView) convertView.findViewById(R.id.newSettingsTitle);
			TextView tvDetail = (TextView) convertView.findViewById(R.id.newSettingsDetail);
			tvTitle.setText(title);
			tvDetail.setText(detail);
			// Leaves 2 px at the bottom of each row.
			convertView.setPadding(0, 0, 0, 2);

			this.view = convertView;
			return convertView;
		}

		@Override
		public int getCount() {
			return tempListItems.size();
		}

		@Override
		public Object getItem(int position) {
			return this.view;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public void listChanged() {
			tempListItems = lListItems;
			Log.i("List Changed:!!!!", lListItems.get(1).get("detail"));
			notifyDataSetChanged();

		}

	}

	/**
	 * Lists pulse frame names from a snapshot of pulses taken in the constructor and in
	 * pulseframeChanged; positions match pulses.valueAt as long as updateData runs before each
	 * reload.
	 */
	public class PulseFrameAdapter extends BaseAdapter {
		private SortableHashMap<String, KodakDevice> tempPulses = pulses;
		private String[] items;
		protected LayoutInflater mInflater;

		public PulseFrameAdapter(Context context) {
			getItems();
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			Log.i("Pulse Frame Number", String.valueOf(items.length));

			return items.length;

		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.new_pulseframename_item, null);
			}

			TextView tvPulseFrameName = (TextView) convertView.findViewById(R.id.new_pulseframe_name);
			tvPulseFrameName.setText(items[position]);

			return convertView;
		}

		/**
		 * Must follow updateData, which swaps in the new pulses map; this picks up that map,
		 * rebuilds the names and redraws the list.
		 */
		public void pulseframeChanged() {
			tempPulses = pulses;
			getItems();
			notifyDataSetChanged();

		}

		/**
		 * Copies each frame's deviceName in valueAt order; an empty map gives an empty list.
		 */
		public void getItems() {
			items = new String[tempPulses.size()];
			for (int i = 0; i < tempPulses.size(); i++) {
				items[i] = tempPulses.valueAt(i).deviceName;
			}
		}

	}
}
