/*
 * Lists the servers found by DVBtoIP and opens the channel list of the one tapped. onCreate selects
 * server type 0 and starts refresh, which loads the server list on a worker thread and then puts it
 * in _arrayList and notifies the adapter on the main thread. A tap passes the server's id and
 * description as arguments to a new DvbChannelListFragment that replaces this one on the back
 * stack. A menu item switches to the PVR server list and records that choice in the preference
 * InitActivity reads.
 */
package com.elnodex.dvbtoip;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.mivero.stbmobiletool.R;

import java.util.ArrayList;

public class DvbServerListFragment extends CommonFragment {
	/**
	 * DVBtoIP.ServerInfo objects from the last refresh; row positions index into it directly.
	 */
	private ArrayList _arrayList = new ArrayList();
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		
		// Set before the first refresh so the list fetch uses server type 0.
		DVBtoIP.setServerType(0);
		
		// Loading starts in onCreate, before the view exists; the main-thread callback later finds
		// the list through getView().
		refresh();
	}
	
	@Override
	public void onStart() {
		LOG("onStart");
		super.onStart();
	}
	
	/**
	 * Returns this app's label as reported by the package manager.
	 */
	private String getApplicationName() {
		PackageManager packageManager = null;
		ApplicationInfo applicationInfo = null;
		try {
			packageManager = getActivity().getPackageManager();
			applicationInfo = packageManager.getApplicationInfo(getActivity().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
		return (String) packageManager.getApplicationLabel(applicationInfo);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LOG("onCreateView");
		
		PackageInfo packageInfo = null;
		Activity activity = getActivity();
		String packageName = activity.getPackageName();
		PackageManager pm = activity.getPackageManager();
		try {
			packageInfo = pm.getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		// The title combines the fixed app name with the installed versionName read above.
		actionBar.setTitle("Big2Small - " + packageInfo.versionName);
		
		LOG("array size: " + _arrayList.size());
		View view = inflater.inflate(R.layout.stb_server_list_fragment, container, false);
		ListView listView = (ListView) view.findViewById(R.id.list_view);
		listView.setAdapter(new MyDvbAdapter());
		listView.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						LOG("onItemClick...");
						
						FragmentTransaction ft = getFragmentManager().beginTransaction();
						DvbChannelListFragment f = new DvbChannelListFragment();
						
						DVBtoIP.ServerInfo serverInfo = (DVBtoIP.ServerInfo) _arrayList.get(position);
						Bundle args = new Bundle();
						args.putString("serverId", serverInfo.id);
						args.putString("serverDesc", serverInfo.desc);
						f.setArguments(args);
						
						// Replaces whichever container holds this fragment; the back-stack entry
						// lets home or back in the channel list return here.
						ft.replace(getId(), f);
						ft.addToBackStack("channelListFragment");
						ft.commit();
					}
				});
		
		return view;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.dvb_server_list_menu, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		
		switch (item.getItemId()) {
		
			case android.R.id.home:
				
				LOG("android.R.id.home(server list fragment)");
				getFragmentManager().popBackStack();
				
				break;
			
			case R.id.refresh:
				refresh();
				break;
				
			// Stores false under "default_enable_dvb2ip" so InitActivity opens the PVR list on the
			// next start, then switches to it now. No back-stack entry is added, so back does not
			// return to this list.
			case R.id.env_pvr2ip: {
				
				((InitActivity)getActivity()).getmSettings().edit().putBoolean("default_enable_dvb2ip", false).commit();
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				PvrServerListFragment pvr_frag = new PvrServerListFragment();
				ft.replace(getId(), pvr_frag);
				ft.commit();
			}
			break;
			
			default:
				return super.onOptionsItemSelected(item);
		}
		
		return true;
	}
	
	private void refresh() {
		final CommonActivity activity = (CommonActivity) getActivity();
		activity.showWaitingDialog();
		activity.performOnWorkerThread(new Runnable() {
			public void run() {
				final ArrayList arrayList = DVBtoIP.getServerList(true);
				LOG("arrayList, count: " + arrayList.size());
				
				activity.performOnMainThread(new Runnable() {
					public void run() {
						// The reference is swapped on the main thread, where the adapter reads it,
						// just before the notify.
						_arrayList = arrayList;
						
						// No view when the user left this list while it was loading.
						if (getView() != null) {
							ListView listView = (ListView) getView().findViewById(R.id.list_view);
							BaseAdapter adapter = (BaseAdapter) listView.getAdapter();
							adapter.notifyDataSetChanged();
						}
						activity.dismissWaitingDialog();
					}
				});
			}
		});
	}
	
	private static void LOG(String msg) {
		android.util.Log.v("ServerListFragment", msg);
	}
	
	/**
	 * The server icon is the same for every row, so it is set once when a row is inflated; only
	 * the text is set on each bind.
	 */
	private class MyDvbAdapter extends BaseAdapter {
		public int getCount() {
			return _arrayList.size();
		}
		
		public Object getItem(int i) {
			return i;
		}
		
		public long getItemId(int i) {
			return i;
		}
		
		public View getView(int i, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			if (convertView == null) {
				
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.dvb_icon_list_item, null);
				holder = new ViewHolder();
				holder.text = (TextView) convertView.findViewById(R.id.text);
				holder.icon = (ImageView) convertView.findViewById(R.id.image);
				
				Drawable drawable = getResources().getDrawable(R.drawable.server);
				holder.icon.setImageDrawable(drawable);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			DVBtoIP.ServerInfo serverInfo = (DVBtoIP.ServerInfo) _arrayList.get(i);
			holder.text.setText(serverInfo.desc);
			
			return convertView;
		}
	}
	
	private static class ViewHolder {
		TextView text;
		TextView detailText;
		ImageView icon;
	}
}
