/*
 * Shows the channels of one server, chosen by the serverId and serverDesc arguments, in a
 * searchable list, and plays a tapped channel in an external player. refresh loads the full list on
 * the activity's worker thread. On the main thread it goes into _arrayList, and filterAndRefresh
 * builds _hashtableList from the channels whose description matches the search query, and MyAdapter
 * draws only those rows. play maps a filtered row back to _arrayList, opens an RTSP session on the
 * worker thread, prepares the pipe file and hands it to the player, starting ForegroundService as
 * well. The static _rtsp session is torn down when the fragment resumes or its view is destroyed.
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

public class ChannelListFragment extends CommonFragment {
	
	private static final String TAG = "ChannelListFragment";
	private static final String EXT_PLAYER = "MX Player";
	private static final String DEFAULT_TITLE = "Install MX Player?";
	private static final String DEFAULT_MESSAGE = "This application requires MX Player. Would you like to install it?";
	/**
	 * Package the player intent is bound to; it is the only entry in targetApplications and the
	 * store page offered when it is missing.
	 */
	private static final String MX_PACKAGE = "com.mxtech.videoplayer.ad";

	/**
	 * Full channel list from the last refresh, in server order; rows of _hashtableList store
	 * indices into this list.
	 */
	private ArrayList _arrayList = new ArrayList();
	/**
	 * Filtered rows: each Hashtable maps "index" to the channel's position in _arrayList and
	 * "channelInfo" to the channel itself, and the adapter's count and positions come from here.
	 */
	private ArrayList _hashtableList = new ArrayList();
	private String _serverId;
	private String _serverDesc;
	/**
	 * Starts empty, so the first filter keeps every channel.
	 */
	private String _query = "";
	private static final Collection<String> targetApplications = list(MX_PACKAGE);
	/**
	 * Static, so the RTSP session outlives this fragment instance while the player is in front;
	 * onResume and onDestroyView tear it down.
	 */
	private static Sat2IP_Rtsp _rtsp;
	
	/**
	 * Keeps a row's views in its tag so recycled rows skip findViewById.
	 */
	private static class ViewHolder {
        TextView text;
        TextView detailText;
        ImageView icon;
    }	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    setHasOptionsMenu(true);
	    
	    // The fragment must be created with an arguments Bundle holding these keys.
	    _serverId = getArguments().getString("serverId");
	    _serverDesc = getArguments().getString("serverDesc");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LOG("onCreateView");
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(_serverDesc);
        
		View view = inflater.inflate(R.layout.channel_list_fragment, container, false);
        
		ListView listView = (ListView) view.findViewById(R.id.list_view);
		// The adapter reads _hashtableList directly, so the list stays empty until refresh
		// finishes.
		listView.setAdapter(new MyAdapter());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				LOG("onItemClick...");
				// position is a row in the filtered list, not in _arrayList; play converts it.
				play(position);
			}
		});
		
		// Reloads from the server each time the view is created, including a return from the back
		// stack.
		refresh();
		
		return view;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		LOG("onDestroy");
	}
	
	@Override
	public void onDestroyView() {
	    super.onDestroyView();
		LOG("onDestroyView");
	    // Ends any RTSP session and frees the player resources when the list view goes away.
	    if (null != _rtsp)
	    {
			_rtsp.teardown();
			_rtsp = null;
	    	DVBtoIP.destroyResourceForPlayer();
	    }
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	    LOG("onStart");
	    // play starts ForegroundService when it launches the player; the service is stopped
	    // whenever this fragment starts again, which happens once the user comes back.
	    getActivity().stopService(new Intent(this.getActivity(),ForegroundService.class));
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    LOG("onResume");
	    
	    // Returning from the player resumes this fragment, so the session opened by play is closed
	    // here and cleared, and a later play starts fresh.
	    if (null != _rtsp)
	    {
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
	public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
		LOG("onCreateOptionsMenu...");
		inflater.inflate(R.menu.channel_list_fragment, menu);
		
		MenuItem item = menu.findItem(R.id.search);
		SearchView sv = (SearchView)item.getActionView();
		
		sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextChange(String newText) {
                LOG("onQueryTextChange: " + newText);
                // Each keystroke refilters the list already loaded; nothing is fetched from the
                // server again.
                _query = newText;
                ActionBar actionBar = getActionBar();
                // The title puts the query after the server name: serverDesc "Sat" with query
                // "news" gives "Sat - news".
                if (_query.length() == 0)
                {
                   	actionBar.setTitle(_serverDesc);
                }
                else
                {
                	actionBar.setTitle(_serverDesc + " - " + _query);
                }
                filterAndRefresh();
                return true;
            }

            public boolean onQueryTextSubmit(String query) {
                LOG("onQueryTextSubmit: " + query);
                // Submit is marked as handled with nothing more to do, because filtering already
                // happens on each change.
                return true;
            }
        });

        sv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean queryTextFocused) {
            	LOG("hasFocus: " + queryTextFocused);
            }
        });
        
        sv.setOnCloseListener(new SearchView.OnCloseListener() {
        	public boolean onClose() {
        		LOG("onClose");
        		// Returning true overrides the SearchView's default close handling.
        		return true;
        	}
        });
	}
	
	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		switch (item.getItemId())
		{
			case android.R.id.home:
				LOG("android.R.id.home");
                // Up navigation pops the back stack and returns to the previous fragment.
                getFragmentManager().popBackStack();
                
				break;
			case R.id.refresh:
				// Reloads from the server; the current query is kept and applied again.
				refresh();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	/**
	 * Rebuilds _hashtableList from _arrayList and _query, then redraws the list; it touches views,
	 * so it must run on the main thread while getView() is non-null.
	 */
	private void filterAndRefresh()
	{
		_hashtableList.clear();
		int count = 0;
		int size = _arrayList.size();
		for(int i=0; i<size; ++i)
		{
			DVBtoIP.ChannelInfo channelInfo = (DVBtoIP.ChannelInfo)_arrayList.get(i);
			// Case-insensitive substring match: Pattern.quote makes regex characters literal, and
			// an empty query matches every description; query "news" matches "World NEWS".
			if (channelInfo.desc.matches(".*(?i)"+Pattern.quote(_query)+".*"))
			{
	        	Hashtable ht = new Hashtable();
	        	// Stores the position in the full list so play can find the channel after
	        	// filtering.
	        	ht.put("index", i);
	        	ht.put("channelInfo", channelInfo);
	        	_hashtableList.add(ht);
	        	count++;
			}
		}
		
		LOG("match count: " + count);
		
		ListView listView = (ListView) getView().findViewById(R.id.list_view);
		((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();

		TextView tv = (TextView) getView().findViewById(R.id.text_view);
		// Tests the size of the full list, so the empty text appears only when the server returned
		// no channels, not when the filter matches nothing.
		if (size == 0)
		{
			tv.setVisibility(View.VISIBLE);
		}
		else
		{
			tv.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Draws _hashtableList rows: an audio icon for radio channels, a video icon for the rest, and
	 * a "$" prefix on encrypted channel names.
	 */
	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			LOG("get Count: " + _hashtableList.size());
			return _hashtableList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the channel; channel data comes from
			// _hashtableList.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.icon_list_item, null);
				holder = new ViewHolder();
	            holder.text = (TextView) convertView.findViewById(R.id.text);
	            holder.icon = (ImageView) convertView.findViewById(R.id.image);
	            convertView.setTag(holder);
            } else {
            	holder = (ViewHolder) convertView.getTag();
            }
			Drawable icon;
			DVBtoIP.ChannelInfo ci = (DVBtoIP.ChannelInfo)((Hashtable)_hashtableList.get(position)).get("channelInfo");
			if (ci.isRadio)
			{
				icon = getResources().getDrawable(R.drawable.audio);
			}
			else
			{
				icon = getResources().getDrawable(R.drawable.video);
			}
			holder.icon.setImageDrawable(icon);
			
			if (ci.isEncrypted)
			{
				// An encrypted channel "Movies" is shown as "$Movies".
				holder.text.setText("$" + ci.desc);
			}
			else
			{
				holder.text.setText(ci.desc);
			}
			return convertView;
		}
	}
	
	/**
	 * Fetches the channel list off the main thread while the non-cancellable waiting dialog blocks
	 * input, then filters and dismisses the dialog on the main thread; the host activity must be a
	 * CommonActivity.
	 */
	private void refresh()
	{
		final CommonActivity activity = (CommonActivity) getActivity();
    	activity.showWaitingDialog();
    	
    	activity.performOnWorkerThread(new Runnable(){
			@Override
			public void run() {
				// Blocking fetch, so it runs on the worker thread.
				final ArrayList arrayList = DVBtoIP.getChannelList(_serverId, true);
				LOG("arrayList, count: " + arrayList.size());
				
		    	activity.performOnMainThread(new Runnable(){
					@Override
					public void run() {
						// Replaced on the main thread, where filterAndRefresh reads it.
						_arrayList = arrayList;
						// No view when the user left this list while it was loading.
						if (getView() != null)
						{
				    		filterAndRefresh();
						}
				    	
						activity.dismissWaitingDialog();
					}
		    	});
	    	}
		});
	}
	
	/**
	 * Wraps the given names in a read-only collection for targetApplications.
	 */
	private static Collection<String> list(String... strings) {
		return Collections.unmodifiableCollection(Arrays
				.asList(strings));
	}
	
	/**
	 * Offers the store page for MX_PACKAGE through a market: URI; if no app handles that URI, the
	 * failure is only logged.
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
				} catch (ActivityNotFoundException e) {
					// Hmm, market is not installed
					LOG("Android Market is not installed; cannot install Barcode Scanner");
				}
			}	
		});
		downloadDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
			}
		});
		return downloadDialog.show();
	}
	
	/**
	 * Returns the first package, among activities that handle the intent with a default-category
	 * match, that is in targetApplications, or null. Because play binds the intent to MX_PACKAGE,
	 * the result is that package when it is installed and null otherwise.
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
	
	/**
	 * The intent plays a local pipe file. The channel stream is first set up over RTSP on the
	 * worker thread. Only when setup succeeds are the player resources bound to the RTP port and
	 * the pipe file, and the player started on the main thread.
	 */
	private void play(int position)
	{
		String url = pipeFilePath();

		Uri uri = Uri.parse(url);
		
		LOG("Uri.toString: " + uri.toString());

		final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		
		intent.setDataAndType(uri, "video/*");
		intent.setPackage(MX_PACKAGE);
		String packageName = findTargetAppPackage(intent);
		if (packageName == null) {
			showDownloadDialog();
		}
		else
		{
			// Turns the filtered row into the channel's index in _arrayList through the stored
			// "index".
			int index = ((Integer)((Hashtable)_hashtableList.get(position)).get("index")).intValue();
			final DVBtoIP.ChannelInfo channelInfo = (DVBtoIP.ChannelInfo)_arrayList.get(index);
	    	final String channelURL = DVBtoIP.getChannelURL(channelInfo.id);
	    	final CommonActivity activity = (CommonActivity) getActivity();
	    	LOG("channel id: " + channelInfo.id + ", channelURL: " + channelURL);
	    	activity.showWaitingDialog();
	    	
	    	activity.performOnWorkerThread(new Runnable(){
				@Override
				public void run() {
					
					_rtsp = new Sat2IP_Rtsp();
					// channelURL must contain '?'. The part before the first '?' becomes
					// rtspServerURL and the rest, '?' included, becomes params, so base?src=1
					// gives base and ?src=1.
					int queryStart = channelURL.indexOf("?",0);
					String rtspServerURL = channelURL.substring(0, queryStart);
					String params = channelURL.substring(queryStart);

		        	// Blocks the worker thread until the server answers.
		        	boolean isSetupOK = _rtsp.setup_blocked(rtspServerURL,params);
		        	
		        	// dismissWaitingDialog posts to the main thread, so it can be called from
		        	// here.
		        	activity.dismissWaitingDialog();
		        	if (false == isSetupOK)
		        	{
		        		activity.showErrorMessage(CommonActivity.ERROR_SERVER_BUSY);
		        	
		        		// Cleared so that onResume and onDestroyView skip teardown for a session
		        		// whose setup failed.
		        		_rtsp = null;
		        	}
		        	else
		        	{
		        		// Binds the player resources to the session's RTP port and to the same
		        		// pipe file the intent points at.
		        		DVBtoIP.initResourceForPlayer(_rtsp.get_rtp_port(),pipeFilePath());	        	
		        		activity.performOnMainThread(new Runnable() { 
							@Override
							public void run() {
								try
								{		   
									startActivity(intent);
					    		} 
								catch (ActivityNotFoundException ex)
					    		{
					    			LOG("MX Player activity not found");
					    			// No player activity was found, so the session and resources
					    			// opened above are released.
					    			_rtsp.teardown();
					    			_rtsp = null;
					    			DVBtoIP.destroyResourceForPlayer();
					    			return;
					    		}
								// Starts the foreground service while playback is away from this
								// app; onStart stops it on return.
								Intent intent = new Intent("com.elnodex.dvbtoip.FOREGROUND");
								intent.setClass(getActivity(),ForegroundService.class);
								getActivity().startService(intent);
								
								// Warns that playback may take a while to begin.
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
	 * Path shared by the player intent and initResourceForPlayer, so both always get the same
	 * file; it is in the app's files directory.
	 */
	private String pipeFilePath() {
		Activity activity = getActivity();
		String filesDir = activity.getFilesDir().getAbsolutePath();
		return filesDir + "/Big2Small.ts";
	}
	
	private static void LOG(String s)
	{
		Log.v(TAG, s);
	}
	
}
