/*
 * Holds per-device values (bar and screen sizes, phone id, and the flag allowing analytics), plus
 * app-wide constants. The constants cover error codes, handler message codes, keys for stored
 * settings and screen measurements, grid and zoom limits, the analytics account and its send
 * interval, a temp folder and an SMTP host. Screen fields start at 0 and phoneId at null until the
 * caller fills them in.
 */
package com.vallenor.utility;

public class HandsetInfo {
//**********************************************************************	
	public int topBarHeight=0;
	public int bottomBarHeight=0;
	public int statusBarHeight=0;
	public int screenWidth=0;
	public int screenHeight=0;
//**********************************************************************
	
	public String phoneId;
	/**
	 * GoogleAnalytic checks this before every track, custom-variable and dispatch call.
	 */
	public boolean isHelpUs;
//**********************************************************************	
	public static final int ON_MALFORMED_URL_EXCEPTION = 0x100;
	/**
	 * Error codes run from 0x100 to 0x106 and message codes from 0x00 to 0x08, so the two sets
	 * never share a value.
	 */
	public static final int ON_IO_EXCEPTION = 0x101;
	public static final int ON_FILE_NOT_FOUND_EXCEPTION = 0x102;
	public static final int ON_FACEBOOK_ERROR = 0X103;
	public static final int ON_FACEBOOK_ERROR_PSW_HACKED = 0X104;
	public static final int JSON_EXCEPTION = 0X105;
	public static final int INTERRUPTED_EXCEPTION = 0X106;
//**********************************************************************

	public static final int MSG_FLUSH_DATA = 0x00;
	public static final int MSG_PROGRESS_BAR_START = 0X01;
	public static final int MSG_PROGRESS_BAR_STOP = 0X02;
	public static final int MSG_MARK_IMAGE = 0X03;
	public static final int MSG_ERROR_MSG = 0X04;
	public static final int MSG_MARK_DOWNLOAD_FAILED_IMAGE = 0X05;
	public static final int MSG_REOAUTH = 0X06;
	public static final int MSG_LOGOUT = 0X07;
	public static final int MSG_SET_PROGRESS = 0X08;
	
//**********************************************************************
	public static final String TOP_BAR_HEIGHT="TopBarHeight";
	public static final String BOTTOM_BAR_HEIGHT="BottomBarHeight";
	public static final String STATUS_BAR_HEIGHT="StatusBarHeight";
	public static final String SCREEN_WIDTH="ScreenWidth";
	public static final String SCREEN_HEIGHT="ScreenHeight";
	
	public static final String PHONE_ID="PhoneId";
//**********************************************************************
	public static final String SP_INFO = "help";
	public static final String SP_KEY_USER = "user_name";
	public static final String SP_KEY_PWD = "pwd";
	public static final String SP_KEY_SIZE = "print_size";
	public static final String SP_KEY_HELP = "ishelp";
	public static final String SP_KEY_SORT_INDEX = "SORT_TYPE_INDEX";
	public static final String SP_KEY_ENSURE_SAME_NETWORK = "ENSURE_SAME_NETWORK";
	public static final String SP_KEY_ENABLE_WIFI="ENABLE_WIFI_PREFERENCE";	
	
	public static final int DEFAULT_SIZE_INDEX=2;
//**********************************************************************
	public final int GRID_COLUMN_HOZIRONTALSPACING = 20;
	public final int GRID_COLUMN_COUNTS = 3;
	public final double MAX_ZOOM_IN=5;
	public final double MAX_ZOOM_OUT=0.2;
//**********************************************************************	
	public static final String GOOGLE_ANALYTIC_ACCOUNT = "UA-XXXXXXXX-X";
	/**
	 * In seconds. GoogleAnalytic multiplies this by 1000 to get its sleep time in milliseconds.
	 */
	public static final int TIME_SEND_DATA = 60;
//**********************************************************************
		//Phone Temp Folder
	public static final String TEMP_FOLDER = "/mnt/sdcard/kodakTmp/tmp/";
	public static final String SMTP_SERVER = "smtp.gmail.com";
	
//**********************************************************************
	public HandsetInfo(){
		phoneId = null;
		// Tracking is on until something clears this flag.
		isHelpUs = true; // set by default
	}
//**********************************************************************
	 public int MAX_MEM_PER_APP;
}
