/*
 * Shows the servers returned by DVBtoIP.getServerList in a list and opens a ChannelListFragment
 * for the tapped one. refresh fetches the list on a worker thread through the hosting
 * CommonActivity. It then, on the main thread, replaces the shared _arrayList reference, tells
 * the adapter to redraw and hides the waiting dialog. MyAdapter reads _arrayList on every call, so
 * it sees the latest list without being recreated. A tap packs the chosen server's id and desc
 * into arguments and swaps this fragment for the channel list on the back stack.
 */
package com.elnodex.dvbtoip;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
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

public class ServerListFragment extends CommonFragment
{
	/**
	 * Raw list of DVBtoIP.ServerInfo objects; it starts empty, so the adapter reports zero rows
	 * until the first refresh finishes, and it is replaced wholesale rather than edited.
	 */
	private ArrayList _arrayList = new ArrayList();
	private FragmentManager.OnBackStackChangedListener _backStackListener;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
		
        // Required for onCreateOptionsMenu to be called, which adds the refresh item.
        setHasOptionsMenu(true);

        // The listener only logs whether this fragment is visible after each back stack change,
        // such as after returning from the channel list; onDestroy removes it.
        getFragmentManager().addOnBackStackChangedListener(_backStackListener = new FragmentManager.OnBackStackChangedListener()
        {
            @Override
            public void onBackStackChanged()
            {
            	LOG("onBackStackChanged");
            	
            	if (isVisible())
            	{
            		LOG("isAdded");
            	}
            	else
            	{
            		LOG("isRemoved");
            	}
            }
        });
        
		// The list is fetched once when the fragment is created and again only from the refresh
		// menu item.
		refresh();
    }
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	LOG("onCreateView");
    	
    	PackageInfo pi=null;

    	final Activity activity = getActivity();
	    
		String packageName = activity.getPackageName();
	    try 
	    {
	    	pi = activity.getPackageManager().getPackageInfo(packageName, 0);
		}
	    catch (PackageManager.NameNotFoundException e) 
	    {
		}
    	
	    final ActionBar ab = getActionBar();
	    ab.setDisplayHomeAsUpEnabled(false);
	    // The title shows the app's versionName read from the package manager above.
	    ab.setTitle("Big2Small - " + pi.versionName);
    	
		LOG("array size: " + _arrayList.size());
    	
    	View view = inflater.inflate(R.layout.server_list_fragment, container, false);
    	
    	final ListView listView = (ListView)view.findViewById(R.id.list_view);
    	
    	listView.setAdapter(new MyAdapter());
    	
    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    	{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				LOG("onItemClick...");
				
	            FragmentTransaction ft = getFragmentManager().beginTransaction();

	            ChannelListFragment f = new ChannelListFragment();
	            
				// position indexes _arrayList directly, because getItem and getItemId only echo
				// the position.
				DVBtoIP.ServerInfo serverInfo = (DVBtoIP.ServerInfo)_arrayList.get(position);
				
				Bundle args = new Bundle();
				
				args.putString("serverId", serverInfo.id);
				
				args.putString("serverDesc", serverInfo.desc);
				
				f.setArguments(args);

	            // getId() is this fragment's container id, so the channel list takes its place;
	            // addToBackStack lets Back or popBackStack bring this list back.
	            ft.replace(getId(), f);
	            
	            ft.addToBackStack("channelListFragment");
	            
	            ft.commit();				
			}
    	});

        return view;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        
    	LOG("onDestroyView");
    }

	@Override
	public void onResume()
	{
		super.onResume();
		
    	LOG("onResume");
	}

	@Override
	public void onPause()
	{
		super.onPause();
		
    	LOG("onPause");
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
    	LOG("onDestroy");
		getFragmentManager().removeOnBackStackChangedListener(_backStackListener);
	}

	@Override
	public void onHiddenChanged(boolean hidden)
	{
    	LOG("onHiddenChanged...");
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
    	LOG("onSaveInstanceState");
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.server_list_fragment, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case android.R.id.home:
			{
				LOG("android.R.id.home(server list fragment)");
				
				getFragmentManager().popBackStack();
				
				break;
			}
			case R.id.refresh:
			{
				refresh();
				
				break;
			}
			default:
			{
				return super.onOptionsItemSelected(item);
			}
		}

		return true;
	}
	
	/**
	 * Must run while attached, since it casts getActivity to CommonActivity; the waiting dialog
	 * shown here is dismissed only in the main-thread callback after the fetch.
	 */
	private void refresh()
	{
		final CommonActivity activity = (CommonActivity)getActivity();
		
		activity.showWaitingDialog();
		
		activity.performOnWorkerThread(new Runnable()
		{
			@Override
			public void run()
			{
				final ArrayList arrayList = DVBtoIP.getServerList(true);
				
				LOG("arrayList, count: " + arrayList.size());
				
				activity.performOnMainThread(new Runnable()
				{

					@Override
					public void run()
					{
						// Assigning the new list replaces the reference the adapter reads; the old
						// list itself is left unchanged.
						_arrayList = arrayList;
						
						// The adapter is looked up from the current view, so the existing
						// MyAdapter redraws with the new _arrayList size and items. There is no
						// view when the user left this list while it was loading.
						if (getView() != null)
						{
							ListView listView = (ListView)getView().findViewById(R.id.list_view);
							
							((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
						}
						
						activity.dismissWaitingDialog();
					}
					
				});
			}
		});		
	}

	private static void LOG(String msg)
	{
		Log.v("ServerListFragment", msg);
	}

	private static class ViewHolder
	{
		TextView text;
		
		TextView detailText;
		
		ImageView icon;
	}

	private class MyAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return _arrayList.size();
		}

		@Override
		public Object getItem(int position)
		{
			// Returns the position itself rather than the server object; the click handler reads
			// _arrayList directly instead.
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}
		
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            
            if (convertView == null)
            {
                // Rows are inflated only when no recycled view is offered; the holder caches the
                // child views so findViewById runs once per row view.
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.icon_list_item, null);
            	
                holder = new ViewHolder();
                holder.text = (TextView)convertView.findViewById(R.id.text);
            	holder.icon = (ImageView)convertView.findViewById(R.id.image);
            	// Every row shows the same server icon, so it is set once at inflation and kept on
            	// recycled views.
            	Drawable drawable = getResources().getDrawable(R.drawable.server);
            	holder.icon.setImageDrawable(drawable);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder)convertView.getTag();
            }
            
            DVBtoIP.ServerInfo serverInfo = (DVBtoIP.ServerInfo)_arrayList.get(position);
            
            // Only desc is shown; the text is rewritten on each call because a recycled row still
            // holds the previous server's text.
            holder.text.setText(serverInfo.desc);
            
            return convertView;
        }
	}
}
