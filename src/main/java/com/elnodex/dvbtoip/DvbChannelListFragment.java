/*
 * Shows the channels of one server chosen in the server list, lets the user narrow them with a
 * search box, and plays a tapped channel in an external video player. refresh loads the full
 * channel list on a worker thread and puts it in _arrayList on the main thread. filterAndRefresh
 * then builds _hashtableList from the matching entries, and the adapter draws only that filtered
 * list. A tap maps its filtered row back into _arrayList, sets up an RTSP session on a worker
 * thread, prepares the player resources and launches the player on the main thread. The static
 * _rtsp session is torn down when this fragment resumes or its view is destroyed.
 */
package com.elnodex.dvbtoip;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.voicetechnology.rtspclient.test.Sat2IP_Rtsp;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.mivero.stbmobiletool.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Pattern;

public class DvbChannelListFragment extends CommonFragment implements Sat2IP_Rtsp.GotStreamIdListener{
	private static final String TAG = "ChannelListFragment";
	private static final String DEFAULT_TITLE = "Install MX Player?";
	private static final String DEFAULT_MESSAGE = "This application requires MX Player. Would you like to install it?";
	private static final String EXT_PLAYER = "MX Player";
	private static final String MX_PACKAGE = "com.mxtech.videoplayer.ad";
	/**
	 * Package names that findTargetAppPackage accepts; list() makes the collection read-only.
	 */
	private static final Collection<String> targetApplications = list(MX_PACKAGE);
	/**
	 * Full channel list from the last refresh, holding DVBtoIP.ChannelInfo objects in server
	 * order; the whole list is replaced on each refresh and never edited in place.
	 */
	private ArrayList _arrayList = new ArrayList();
	/**
	 * Filtered view of _arrayList. Each entry is a Hashtable with "index", the position in
	 * _arrayList, and "channelInfo", the matching object. The adapter and play() both index into
	 * this list by row position.
	 */
	private ArrayList _hashtableList = new ArrayList();
	/**
	 * Current search text; an empty query matches every channel, so the first refresh shows the
	 * whole list.
	 */
	private String _query = "";
	private String _serverId;
	private String _serverDesc;
	/**
	 * Static, so the session outlives this fragment instance while the player runs; only play()
	 * creates it, and onResume, onDestroyView and play() release it.
	 */
	private static Sat2IP_Rtsp _rtsp;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		
		// Both arguments are put by DvbServerListFragment when a server row is tapped.
		_serverId = getArguments().getString("serverId");
		_serverDesc = getArguments().getString("serverDesc");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LOG("onCreateView");
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(_serverDesc);
		
		View view = inflater.inflate(R.layout.dvb_channel_list_fragment, container, false);
		ListView listView = (ListView) view.findViewById(R.id.list_view);
		listView.setAdapter(new MyAdapter());
		listView.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						LOG("onItemClick...");
						// The position is a row in the filtered list, not an index into
						// _arrayList; play() does the mapping.
						play(position);
					}
				});
		
		// Every new view starts a fresh load, so coming back from the back stack re-fetches the
		// channels.
		refresh();
		
		return view;
	}
	
	// Destroys the view for the fragment. When the fragment itself will need to be
	// destroyed there will first be a call to onDestroyView(). Note that this method can be
	// called at any time before onDestroy() even if the fragment's UI is still in the
	// backstack.
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		LOG("onDestroyView");
		
		// Releases the session first and then the player resources when the view goes away, for
		// example when the user navigates back to the server list.
		if(_rtsp != null){
			_rtsp.teardown();
			_rtsp = null;
			DVBtoIP.destroyResourceForPlayer();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		LOG("onDestroy");
	}
	
	@Override
	public void onStart() {
		super.onStart();

		LOG("onStart");
		
		// play() starts this service just after launching the player, so it runs only while the
		// user is in the player and stops once this fragment starts again.
		getActivity().stopService(new Intent(getActivity(), ForegroundService.class));
	}
	
	@Override
	public void onResume() {
		super.onResume();
		LOG("onResume");
		// Any open session is closed, cleared and its player resources released on resume, so the
		// next tap always starts a new session.
		if(_rtsp != null){
			_rtsp.teardown();
			_rtsp = null;
			DVBtoIP.destroyResourceForPlayer();
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		LOG("onStop");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		LOG("onPause");
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		LOG("onSaveInstanceState");
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		LOG("onCreateOptionsMenu...");
		
		inflater.inflate(R.menu.channel_list_menu, menu);
		
		SearchView sv = (SearchView) menu.findItem(R.id.search).getActionView();
		sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			
			@Override
			public boolean onQueryTextChange(String query) {
				LOG("onQueryTextChange: " + query);
				
				// Stored so that a later refresh re-applies the same filter.
				_query = query;
				
				ActionBar actionBar = getActionBar();
				// The title shows the query: server "Sat A" with query "news" becomes "Sat A -
				// news".
				if (_query.length() == 0) {
					actionBar.setTitle(_serverDesc);
				} else {
					actionBar.setTitle(_serverDesc + " - " + _query);
				}
				filterAndRefresh();
				
				return true;
			}
			
			@Override
			public boolean onQueryTextSubmit(String newText) {
				LOG("onQueryTextSubmit: " + newText);
				return true;
			}
		});
		sv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				LOG("hasFocus: " + hasFocus);
			}
		});
		sv.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				LOG("onClose");

				return true;
			}
		});
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		
			case android.R.id.home:
				LOG("android.R.id.home");
				// Returns to the server list, which added this fragment to the back stack.
				getFragmentManager().popBackStack();
				break;
			
			case R.id.refresh:
				refresh();
				break;
			
			default:
				return super.onOptionsItemSelected(item);
		}
		
		return true;
	}
	
	/**
	 * Rebuilds _hashtableList from _arrayList for the current _query and redraws. Must run on the
	 * main thread because it notifies the adapter and touches views.
	 */
	private void filterAndRefresh() {
		_hashtableList.clear();
		int matchCount = 0;
		int size = _arrayList.size();
		for (int i = 0; i < size; i++) {
			DVBtoIP.ChannelInfo channelInfo = (DVBtoIP.ChannelInfo) _arrayList.get(i);
			 // Case-insensitive substring test. Pattern.quote makes the query literal, so "a.b"
			 // matches only that text. Query "bbc" matches desc "BBC One", and an empty query
			 // matches any single-line description.
			 if(channelInfo.desc.matches(".*(?i)" + Pattern.quote(_query) + ".*")) {
				Hashtable ht = new Hashtable();
				// Keeping the original position lets play() find the channel in _arrayList after
				// filtering; if only the third channel matches, row 0 stores index 2.
				ht.put("index", i);
				ht.put("channelInfo", channelInfo);
				_hashtableList.add(ht);
				 
				matchCount++;
			}
		}
		
		LOG("match count: " + matchCount);
		
		ListView listView = (ListView) getView().findViewById(R.id.list_view);
		BaseAdapter adapter = (BaseAdapter) listView.getAdapter();
		adapter.notifyDataSetChanged();
		
		TextView text = (TextView) getView().findViewById(R.id.text_view);
		
		// Shown only when the server returned no channels at all; a search with no matches hides
		// it and leaves the list empty.
		if (size == 0) {
			text.setVisibility(View.VISIBLE);
		} else {
			text.setVisibility(View.GONE);
		}
	}
	
	private void refresh() {
		// Shows a waiting dialog and fetches on a worker thread, then returns to the main thread
		// to filter and dismiss the dialog.
		final CommonActivity activity = (CommonActivity) getActivity();
		activity.showWaitingDialog();
		activity.performOnWorkerThread(new Runnable() {
			public void run() {
				final ArrayList arrayList = DVBtoIP.getChannelList(_serverId, true);
				LOG("arrayList, count: " + arrayList.size());
				
				activity.performOnMainThread(new Runnable() {
					public void run() {
						// The reference is swapped on the main thread, where filterAndRefresh
						// reads it.
						_arrayList = arrayList;
						// No view when the user left this list while it was loading.
						if (getView() != null) {
							filterAndRefresh();
						}
						activity.dismissWaitingDialog();
					}
				});
			}
		});
	}
	
	/**
	 * Wraps the arguments as a fixed-size, unmodifiable collection.
	 */
	private static Collection<String> list(String... values) {
		return Collections.unmodifiableCollection(Arrays.asList(values));
	}
	
	/**
	 * Offers to open the store page for the player package; the No button only closes the dialog.
	 */
	private AlertDialog showDownloadDialog() {
		Activity activity = getActivity();
		AlertDialog.Builder downloadDialog = new AlertDialog.Builder(activity);
		downloadDialog.setTitle(DEFAULT_TITLE);
		downloadDialog.setMessage(DEFAULT_MESSAGE);
		downloadDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				Uri uri = Uri.parse("market://details?id=" + MX_PACKAGE);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException ex) {
					// Hmm, market is not installed
					LOG("Android Market is not installed; cannot install Barcode Scanner");
				}
			}
		});
		downloadDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				//do nothing
			}
		});
		
		return downloadDialog.show();
	}
	
	/**
	 * Returns the first package that can handle intent and is in targetApplications, or null when
	 * none is installed. play() pins the intent to MX_PACKAGE, so the query returns only that
	 * package's activities.
	 */
	private String findTargetAppPackage(Intent intent) {
		Activity activity = getActivity();
		PackageManager pm = activity.getPackageManager();
		List<ResolveInfo> availableApps = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		if (availableApps != null) {
			for (ResolveInfo availableApp : availableApps) {
				String packageName = availableApp.activityInfo.packageName;
				if (targetApplications.contains(packageName)) {
					return packageName;
				}
			}
		}
		
		return null;
	}
	
	private void play(int idx)
	{
		// The player gets a local file URI, the same path passed below to initResourceForPlayer
		// together with the RTP port.
		Uri uri = Uri.parse(pipeFilePath());
		LOG("Uri.toString: " + uri.toString());
		final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.setDataAndType(uri, "video/*");
		intent.setPackage(MX_PACKAGE);
		// When the player is missing, only the dialog appears and no session is opened.
		String targetAppPackage = findTargetAppPackage(intent);
		if (targetAppPackage == null) {
			showDownloadDialog();
		} else {
			// idx is a row of the filtered list; its stored "index" selects the channel in the
			// full list.
			Integer channelIndex = (Integer)((Hashtable)_hashtableList.get(idx)).get("index");
			
			DVBtoIP.ChannelInfo channelInfo = (DVBtoIP.ChannelInfo) _arrayList.get(channelIndex);
			final String channelURL = DVBtoIP.getChannelURL(channelInfo.id);
			final CommonActivity activity = (CommonActivity) getActivity();
			
			LOG("channel id: " + channelInfo.id + ", channelURL: " + channelURL);
			activity.showWaitingDialog();
			// Session setup runs off the main thread while the waiting dialog is shown.
			activity.performOnWorkerThread(new Runnable() {
				public void run() {
					_rtsp = new Sat2IP_Rtsp();
					_rtsp.set_server_type(0);
					_rtsp.set_eof_listener(null);
					// Registers this fragment so onGotStreamId receives the stream id and passes
					// it on to DVBtoIP.
					_rtsp.set_gsi_listener(DvbChannelListFragment.this);

					int index = channelURL.indexOf( "?", 0 );
					String host = channelURL.substring(0, index);
					String query = channelURL.substring(index );

					boolean isSetupOK = _rtsp.setup_blocked(host, query);
					activity.dismissWaitingDialog();
					
					// On failure the session is dropped and an error is shown; player resources
					// were never set up, so nothing else needs releasing.
					if(!isSetupOK){
						activity.showErrorMessage(CommonActivity.ERROR_SERVER_BUSY);
						_rtsp = null;
					}else{
						// Resources are prepared on this worker thread before the player is
						// launched on the main thread.
						DVBtoIP.initResourceForPlayer(_rtsp.get_rtp_port(), pipeFilePath());
						activity.performOnMainThread(new Runnable() {
							public void run() {
								try {
									// If the player cannot be started, the session and resources
									// are released at once, and the service and toast below are
									// skipped.
									startActivity(intent);
								} catch (ActivityNotFoundException e) {
									LOG("MX Player activity not found");
									
									_rtsp.teardown();
									_rtsp = null;
									DVBtoIP.destroyResourceForPlayer();
									return;
								}

								// Keeps a foreground service running while the player is in front;
								// onStart stops it when this fragment returns.
								Intent intent = new Intent("com.elnodex.dvbtoip.FOREGROUND");
								intent.setClass(getActivity(), ForegroundService.class);
								getActivity().startService(intent);
								
								Toast toast = Toast.makeText(getActivity(), "need 5~20 second", Toast.LENGTH_LONG);
								toast.show();
							}
						});
					}
				}
			});
		}
	}
	
	/**
	 * Uses the app's internal files directory; the fixed file name means every channel reuses the
	 * same path.
	 */
	private String pipeFilePath() {
		String filesDir = getActivity().getFilesDir().getAbsolutePath();
		return filesDir + "/Big2Small.ts";
	}
	
	private static void LOG(String msg) {
		android.util.Log.v(TAG, msg);
	}

	/**
	 * Callback from the session set up in play(); forwards the server's stream id to
	 * DVBtoIP.setSeed.
	 */
	@Override
	public void onGotStreamId(int streamId) {
		LOG("onGotStreamId: " + streamId);
		DVBtoIP.setSeed(streamId);
	}

	/**
	 * Draws only the filtered entries; getItem and getItemId return the row position itself.
	 */
	private class MyAdapter extends BaseAdapter {
		public int getCount() {
			LOG("get Count: " + _hashtableList.size());
			return _hashtableList.size();
		}
		
		public Object getItem(int i) {
			return i;
		}
		
		public long getItemId(int i) {
			return i;
		}
		
		public View getView(int i, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			// Rows are recycled. A new row is inflated and its views cached in a ViewHolder tag; a
			// recycled row reuses the cached holder and only its icon and text are reset.
			if (convertView == null) {
				
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.dvb_icon_list_item, null);
				holder = new ViewHolder();
				holder.text = (TextView) convertView.findViewById(R.id.text);
				holder.icon = (ImageView) convertView.findViewById(R.id.image);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			DVBtoIP.ChannelInfo channelInfo = (DVBtoIP.ChannelInfo)((Hashtable)_hashtableList.get(i)).get("channelInfo");
			Drawable drawable;

			// Radio channels get the audio icon and all others the video icon.
			if (channelInfo.isRadio) {
				drawable = getResources().getDrawable(R.drawable.audio);
			} else {
				drawable = getResources().getDrawable(R.drawable.video);
			}
			
			holder.icon.setImageDrawable(drawable);
			
			// Encrypted channels are marked by a leading "$" before their description.
			if (channelInfo.isEncrypted) {
				holder.text.setText("$" + channelInfo.desc);
			} else {
				holder.text.setText(channelInfo.desc);
			}
			
			return convertView;
		}
	}
	
	/**
	 * Caches a row's subviews so getView avoids repeated findViewById calls.
	 */
	private static class ViewHolder {
		TextView text;
		TextView detailText;
		ImageView icon;
	}
}
