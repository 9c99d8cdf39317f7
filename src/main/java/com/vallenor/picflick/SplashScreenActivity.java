/*
 * Shows a full-screen splash with the app version, makes sure a print size preference exists and
 * hands it to the app. On a start where the "ishelp" key is missing, it also sets up analytics and
 * asks in a dialog whether to opt in. A background task keeps the splash up for at least one
 * second and then, in 100 ms steps, until that dialog is closed. When the task completes it opens
 * the main tab activity with the status bar height, unless back was pressed. The volatile dialog
 * flag is the only state shared between the UI thread and the task's thread.
 */
package com.vallenor.picflick;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.vallenor.picflick.view.SplashView;
import com.vallenor.utility.GoogleAnalytic;
import com.vallenor.utility.HandsetInfo;

import java.util.Locale;

public class SplashScreenActivity extends Activity {
    private static final String tag = SplashScreenActivity.class.getSimpleName();

    private SplashView splashView;
    GoogleAnalytic analytics;
    private SharedPreferences sp;
    /**
     * Written in onBackPressed and read in onPostExecute, both on the UI thread.
     */
    private boolean isBackPressed=false;
    /**
     * Volatile because the dialog's listeners clear it on the UI thread while the task's
     * background loop reads it.
     */
    private volatile boolean isShowingDialog = false;
    private LoadMainTask task;

    private String TAG = SplashScreenActivity.class.getSimpleName();
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(tag, "onCreate");
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        
        Resources res = getResources();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Set FullScreen, must be before setContentView.
        setFullscreen();
        setContentView(R.layout.splash);
        splashView = (SplashView) findViewById(R.id.splash_background);
        splashView.setSplashImage(BitmapFactory.decodeResource(res, R.drawable.splash));
        splashView.setSplashSize(dm.widthPixels, dm.heightPixels);
        
        TextView verTextView = (TextView)findViewById(R.id.verTextView);
        String version = res.getString(R.string.version);
        String versionNum =  "";
        PackageManager manager = this.getPackageManager();  
        String packageName = this.getPackageName();    
        // If the lookup fails, versionNum stays empty and the label shows only the version text
        // and a trailing space.
        try {  
           PackageInfo info = manager.getPackageInfo(packageName, 0);  
           versionNum = info.versionName;  
        } catch (PackageManager.NameNotFoundException e) { 
            e.printStackTrace();
            Log.e("SpalshScreenActivity", e.getMessage());
        }  
        verTextView.setText(version + " " +versionNum);
        
        sp = getSharedPreferences("help", MODE_PRIVATE);
        
        // Writes the default only once, so a stored choice is never overwritten at startup.
        if(!sp.contains("print_size")) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("print_size", HandsetInfo.DEFAULT_SIZE_INDEX);
            editor.commit();
        }
        
        int printSize = sp.getInt("print_size", HandsetInfo.DEFAULT_SIZE_INDEX);
        PicFlickApp.setPrintSize(printSize);
        
        // Analytics is created only on this branch, so the lifecycle forwarding below runs only on
        // starts that show the dialog.
        if (!sp.contains("ishelp")) {
            isShowingDialog = true;
            HandsetInfo info = new HandsetInfo();
            info.isHelpUs = true;
            info.phoneId = getPhoneId();
            analytics = new GoogleAnalytic(PicFlickApp.getContext(), info);
            analytics.onCreate();

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = (LayoutInflater) this
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.help_msg_view, null);
            final CheckBox helpcb = (CheckBox) layout.findViewById(R.id.helpcb);
            // Exact match of language and country: en_US starts checked, while en_GB or fr_FR
            // start unchecked.
            if (Locale.getDefault().equals(Locale.US)) {
                helpcb.setChecked(true);
            } else {
                helpcb.setChecked(false);
            }
            builder.setIcon(R.drawable.icon).setTitle(R.string.about_title)
                    .setView(layout)
                    .setPositiveButton(R.string.text_btn_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int whichButton) {
                                    // Storing the key, with either value, is what stops the dialog
                                    // on later starts.
                                    SharedPreferences.Editor e = sp.edit();
                                    e.putBoolean("ishelp", helpcb.isChecked());
                                    e.commit();
                                    isShowingDialog = false;
                                    dialog.dismiss();
                                }
                            });
            // Closing the dialog with back or a tap outside lets the splash go on as well; the
            // question is asked again on the next start.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    isShowingDialog = false;
                }
            });
            builder.create().show();

        }

        // Starts whether or not the dialog is showing; the dialog flag holds it in its waiting
        // loop.
        task = new LoadMainTask(this);
        task.execute("");
    }
    
    /**
     * Uses the telephony device id unless it is null or shorter than two characters, then
     * ANDROID_ID, and "Unknown Device" when that is null or equals the fixed value tested below.
     */
    private String getPhoneId() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String phoneId = telephonyManager.getDeviceId();
        if (phoneId == null || phoneId.length() < 2) {
            phoneId = Settings.Secure.getString(this.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            if (phoneId == null || "9774d56d682e549c".equals(phoneId)) {
                phoneId = "Unknown Device";
            }
        }
        return phoneId;
    }
    
    @Override
    protected void onDestroy (){
        Log.i(tag, "onDestroy");
        if (analytics != null) {
            analytics.onDestroy();
        } 
        // A splash that goes away, turned or left, stops its task, so that the next one can run.
        task.cancel(true);
        super.onDestroy();
    }
    
    public void setFullscreen() {
        Log.i(TAG, "setFullscreen");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public View LoadMainView(LayoutInflater flater) {
        Log.i(TAG, "LoadMainView");
        View view = flater.inflate(R.layout.main, null);
        return view;
    }

    private class LoadMainTask extends AsyncTask<Object, Object, View> {
        public LoadMainTask(Context context) {

        }

        protected View doInBackground(Object... params) {
            Log.i(TAG, "doInBackground");
            View view = null;
            try {
                // Sets the minimum time the splash stays on screen, even when no dialog is shown.
                Thread.sleep(1000);

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Polls every 100 ms until the opt-in dialog's OK button clears the flag, or the
            // splash goes away.
            while (isShowingDialog && !isCancelled()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Always null; onPostExecute ignores its argument and builds the next screen itself.
            return view;
        }
        
         protected void onPostExecute(View view){
             Log.i(TAG, "onPostExecute");
             Rect frame = new Rect();
             getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
             // The top edge of the visible frame is passed on as the status bar height.
             int StatusBarHeight = frame.top;  
             Log.i(tag, "Screen: "+frame.toShortString());
             // Back already finishes the splash through super.onBackPressed; this check stops the
             // main screen from opening afterwards if the task still completes.
             if (!isBackPressed) {
                 Intent intent = new Intent();
                 intent.setClass(SplashScreenActivity.this, MainTabActivity.class);
                 intent.putExtra("StatusBarHeight", StatusBarHeight);
                 startActivity(intent);
                 SplashScreenActivity.this.finish();
             }
         }
    }
    @Override
    public void onBackPressed(){
        super.onBackPressed();
        Log.i(TAG, "onBackPressed");
        isBackPressed = true;
    }
    
    @Override
    protected void onResume (){
        if (analytics != null) {
            analytics.onResume();
        }
        super.onResume();
    }

    @Override
    protected void onPause (){
        if (analytics != null) {
            // With no answer stored, the default true reports 1; a checked box reports 1 and an
            // unchecked one 0, sent on every pause while analytics exists.
            boolean help = sp.getBoolean("ishelp", true);
            int value = help ? 1 : 0;
            analytics.trackEvent("Opt in", "Opt in", value);
            Log.i("GoogleAnalytic", "value:"+value);
            analytics.onPause();
        }
        super.onPause();
    }
}
