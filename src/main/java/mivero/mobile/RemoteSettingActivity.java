/*
 * The screen behind the action "mivero.mobile.RemoteSetting": keeps "fullscreen" and "vibrate" in
 * the "settings" preferences file that both remotes read in onCreate.
 */
package mivero.mobile;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.mivero.stbmobiletool.R;

public class RemoteSettingActivity extends PreferenceActivity
{
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getPreferenceManager().setSharedPreferencesName("settings");
		addPreferencesFromResource(R.xml.remote_setting);
	}
}
