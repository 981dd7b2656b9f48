/*
 * Hosts two tabs, Remote and Locale, showing DvbServerListFragment and PvrServerListFragment
 * in a tab host built in code.
 */
package com.elnodex.dvbtoip;

import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class DeviceListFragment extends CommonFragment {

	private static final String TAG = "DeviceListFragment";
	private FragmentTabHost mTabHost;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mTabHost = new FragmentTabHost(getActivity());
		// The child fragment manager nests the tab fragments inside this fragment.
		mTabHost.setup(getActivity(), getChildFragmentManager());

		mTabHost.addTab(mTabHost.newTabSpec("remote").setIndicator("Remote"),
				DvbServerListFragment.class, null);
		mTabHost.addTab(mTabHost.newTabSpec("locale").setIndicator("Locale"),
				PvrServerListFragment.class, null);
		return mTabHost;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.v(TAG, "onDestroyView");
		// Drops the reference to the destroyed view; onCreateView builds a new host.
		mTabHost = null;
	}

}
