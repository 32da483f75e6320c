/*
 * An Application whose only added behavior is to unbind its service connection on termination; the
 * connection's callbacks only log under TAG.
 */
package com.miratix;

import android.app.Application;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

public class MiraTixApplication extends Application {
	public static final String TAG = "Me2DroidApplication";

	@Override
	public void onCreate() {
		super.onCreate();
	}

	public void onTerminate() {
		super.onTerminate();
		try {
			unbindService(conn);
		} catch (IllegalArgumentException e) {
			// the connection was never bound
		}
	}

	/**
	 * This is the connection passed to unbindService in onTerminate; both of its callbacks only
	 * write a log line.
	 */
	private ServiceConnection conn = new ServiceConnection() {

		public void onServiceDisconnected(ComponentName name) {
			Log.i(TAG, "Me2DroidApplication.enclosing_method()");
			
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.i(TAG, "Me2DroidApplication.conn.new ServiceConnection() {...}.onServiceConnected()");
		}

	};
	
}
