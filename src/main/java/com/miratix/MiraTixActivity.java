/*
 * Hosts a MIDlet on Android. On creation it registers itself and a shared AndroidSystem, makes the
 * window full-screen and kept on, and records the screen size. It then builds a RelativeLayout
 * holding a MiraTixView with an ad view added over it, and starts the MIDlet class named by the
 * midlet string resource. Pause and resume are forwarded to the running MIDlet's display as hide
 * and show notifications, and size changes go to AndroidSystem. The back key asks for confirmation
 * before telling AndroidSystem the app is destroyed. Other code reaches the activity through the
 * static getInstance and reads assets through getInputStream.
 */
package com.miratix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.admob.android.ads.AdView;
import com.ixlelor.GloftSORA.R;
import com.miratix.achieve.AndroidSystem;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.microedition.midlet.MIDlet;

public class MiraTixActivity extends Activity {
	
	/**
	 * Game surface created in initContentView; it is null until onCreate has run.
	 */
	public MiraTixView view;
	
	private Bundle savedInstanceState; 
	private Configuration newConfig;
	
	private AdView ad;
	
	HashMap<String,MIDlet> midlets = new HashMap<String,MIDlet>();
	
	/**
	 * These are static, so they outlive a recreated activity; initContentView starts a MIDlet only
	 * while currMIDlet is null.
	 */
	public static MIDlet currMIDlet;
	public static String currMIDletName;
	
	/**
	 * Set in onCreate to the most recently created activity; it is null before the first onCreate.
	 */
	private static MiraTixActivity instance;
	
	public static MiraTixActivity getInstance(){
		return instance;
	}
	
	/**
	 * Created once per process and kept across activity instances; each onCreate rebinds it to the
	 * new activity.
	 */
	private static AndroidSystem system;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		System.out.println("onCreate()");
		
		this.savedInstanceState = savedInstanceState;
		super.onCreate(savedInstanceState);
		
		instance = this;
		if( system==null )
			system = new AndroidSystem();
		system.setActivity(this);
		
		final WindowManager wm = this.getWindowManager();
	    final Display d = wm.getDefaultDisplay();

	    // requestWindowFeature must run before setContentView, which initContentView calls later.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		final Window win = getWindow(); 
	    win.setFlags(  
	            WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN   
	        ); 
	    win.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
	    		WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    
	    system.setScreen(d.getWidth(),d.getHeight());
 
	    // Runs last because MiraTixView reads screen size set just above and calls getInstance.
	    initContentView();
	}

	private void initContentView() {
		System.out.println("================initContentView=====================");
		
		view = new MiraTixView(this.getContext());
		RelativeLayout rl = new RelativeLayout(this.getContext());
		rl.addView(view);
		
		// The ad starts hidden; AdListener shows it when an ad arrives, and AdClickListener hides
		// it again after a click.
		ad = new AdView(this);
	    ad.setVisibility(View.GONE);
	    ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
	            ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	    ad.setLayoutParams(lp);
	    ad.setBackgroundColor(0x00000000);
	    ad.setPrimaryTextColor(0xFFFFFF);
	    ad.setSecondaryTextColor(0xCCCCCC);
	    String keywords = "android game ipad iphone moto tool free pay";
	    ad.setKeywords( keywords  );
	    ad.setGoneWithoutAd(false);
	    
	    ad.setOnClickListener(new AdClickListener());
	    ad.setAdListener(new AdListener());
	    
	    rl.addView(ad);
	    
	    ad.setRequestInterval(60);
	    
		setContentView(rl);
		
		ad.requestFreshAd();
		
		// Because currMIDlet is static, a recreated activity keeps the running MIDlet instead of
		// starting a second one.
		if( currMIDlet==null ){
		    startApp(getString(R.string.midlet));
		}
	}
	
	/**
	 * Loads the class by its fully qualified name, creates it with its no-argument constructor and
	 * starts it through its access object. A class-loading or cast failure is only printed and
	 * leaves currMIDlet unchanged. A failure inside startApp leaves currMIDlet set to the new
	 * instance.
	 */
	private void startApp(String appname) {
		System.out.println("execute:"+appname+".startApp");
		currMIDletName = appname;
		try {
			Class appClass = Class.forName(appname);
			currMIDlet = (MIDlet) appClass.newInstance();
			currMIDlet.getMidletAccess().startApp();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	
	/**
	 * Turns a MIDlet resource path into an asset path by dropping one leading slash, so
	 * "/joystick/JoyStick.bin" becomes "joystick/JoyStick.bin". If the asset cannot be opened, the
	 * error is printed and an empty stream is returned instead of null, so callers read zero
	 * bytes.
	 */
	public InputStream getInputStream(String path){
		if( path.startsWith("/") )
			path = path.substring(1);
		InputStream in;
		try {
			in = getAssets().open(path);
		} catch (IOException e) {
			byte[] buff = new byte[0];
			System.out.println("err open file: "+path);
			e.printStackTrace();
			in = new ByteArrayInputStream(buff);
		}
		return in;
	}

	/**
	 * Re-reads the display size after a configuration change that the activity handles itself,
	 * such as a rotation, so AndroidSystem's screen matches the new width and height.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		System.out.println("onConfigurationChanged()");
		
		super.onConfigurationChanged(newConfig);

		this.newConfig = newConfig;

		final WindowManager wm = getWindowManager();
		final Display d = wm.getDefaultDisplay();
		
	    system.setScreen(d.getWidth(),d.getHeight());
	}
	

	
    // called by system called both pause and exit

	@Override
	protected void onPause()
	{		
		System.out.println("onPause()");
   	
		// The guard covers a MIDlet that startApp failed to create; hideNotify tells its display
		// it is no longer visible.
		if (currMIDlet != null)
			currMIDlet.getMidletAccess().getDisplayAccess().hideNotify();
		super.onPause();
		
    }

	@Override
	protected void onDestroy() {
		System.out.println("onDestroy()");

		super.onDestroy();
	}

	@Override
	protected void onResume() {
		System.out.println("onResume()");
		
		// showNotify mirrors the hideNotify sent in onPause.
		if (currMIDlet != null)
			currMIDlet.getMidletAccess().getDisplayAccess().showNotify();
		
		super.onResume();
	}

	@Override
	protected void onRestart() {
		System.out.println("onRestart()");
		
		
		super.onRestart();
	}

	@Override
	protected void onStop() {
		System.out.println("onStop()");
		

		super.onStop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back is consumed to show a Yes/No dialog. Yes hands shutdown to
		// AndroidSystem.notifyDestroyed, and No only closes the dialog. Other keys get the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog dlg = new AlertDialog.Builder(MiraTixActivity.this)
					.create();

			dlg.setTitle("Confirm");
			dlg.setMessage("Sure to Exit \""+getString(R.string.app_name)+"\"?");

			DialogInterface.OnClickListener onYes = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					system.notifyDestroyed();
				}
			};

			dlg.setButton("Yes", onYes);

			DialogInterface.OnClickListener onNo = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			};

			dlg.setButton2("No", onNo);
			dlg.show();

			// Returning true stops the default back action of finishing the activity.
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}

	/**
	 * Returns the base context rather than the activity itself.
	 */
	public Context getContext() {
		return MiraTixActivity.this.getBaseContext();
	}
	
	public AudioManager getAudioManager() {
		return (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }
	
	public TelephonyManager getTelephonyManager() {
		return (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	}
	
	public NotificationManager getNotificationManager() {
		return (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
	}
	
	/**
	 * Ends the activity and then the whole process, so static state such as currMIDlet and system
	 * does not survive.
	 */
	public void exit(){
		finish();
		System.exit(0);  
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
