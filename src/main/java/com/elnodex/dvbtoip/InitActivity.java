/*
 * Hosts the server list and picks at start which one to show. It shows the DVB server list unless
 * "default_enable_dvb2ip" was stored false, as DvbServerListFragment does when switching to PVR;
 * otherwise it shows the PVR server list.
 */
package com.elnodex.dvbtoip;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.mivero.stbmobiletool.R;

public class InitActivity extends CommonActivity {

	private SharedPreferences mSettings;
	private String TAG = "InitActivity";
	private boolean enable_dvb2ip = true;
	
	/**
	 * Exposes the default preferences so fragments can write the choice that onCreate reads.
	 */
	public SharedPreferences getmSettings() {
		return mSettings;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.init);

		mSettings = PreferenceManager.getDefaultSharedPreferences(this);
		
		enable_dvb2ip = mSettings.getBoolean("default_enable_dvb2ip", true);
		Log.e(TAG, "enable_dvb2ip: " + enable_dvb2ip);
		
		if(enable_dvb2ip) {
			getSupportFragmentManager().beginTransaction().replace(R.id.server_list_frame, new DvbServerListFragment()).commit();
		}else {
			getSupportFragmentManager().beginTransaction().replace(R.id.server_list_frame, new PvrServerListFragment()).commit();
		}
	}

	private void LOG(String msg) {
		android.util.Log.v("InitActivity", msg);
	}
}
