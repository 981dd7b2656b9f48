/*
 * Shows the servers that DVBtoIP reports and opens the recording list of the one the user taps.
 * onCreate sets the server type and starts a refresh, which fetches the list on a worker thread
 * and then notifies MyAdapter on the main thread. A tap pushes a PvrChannelListFragment for that
 * server onto the back stack. The menu can refresh, go back, or switch to the DVB server list and
 * save that choice in the settings.
 */
package com.elnodex.dvbtoip;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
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

public class PvrServerListFragment extends CommonFragment
{
    private static final String TAG = "ServerListFragment";

    /**
     * Server entries of type DVBtoIP.ServerInfo from the last refresh; replaced as a whole and
     * read by MyAdapter and the item click by position.
     */
    private ArrayList    _arrayList = new ArrayList();
    private FragmentManager.OnBackStackChangedListener _backStackListener;

    /**
     * Sets server type 1 before the first fetch, because refresh already starts here, before any
     * view exists. The back-stack listener only logs whether this fragment is visible; onDestroy
     * removes it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        
        DVBtoIP.setServerType(1);
        getFragmentManager().addOnBackStackChangedListener(_backStackListener = new FragmentManager.OnBackStackChangedListener() 
        {
            @Override
            public void onBackStackChanged()
            {
                LOG("onBackStackChanged");
                if (isVisible())
                    LOG("isAdded");
                else
                    LOG("isRemoved");
            }
            });
        
        refresh();
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        getFragmentManager().removeOnBackStackChangedListener(_backStackListener);
    }

    @SuppressWarnings("null")
    private String getApplicationName()
    {
        PackageManager packageManager = null;
        ApplicationInfo applicationInfo = null;
        try {
            packageManager = getActivity().getPackageManager();
            applicationInfo = packageManager.getApplicationInfo(getActivity().getPackageName(), 0);
        } catch(PackageManager.NameNotFoundException e) {
        }
        return (String)packageManager.getApplicationLabel(applicationInfo);
    }

    /**
     * Titles the action bar with "Big2Small - " plus the installed version name and hides the up
     * arrow, since this is the top screen. It then binds the list to _arrayList through MyAdapter.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                              ViewGroup container,
                              Bundle savedInstanceState)
    {
        LOG("onCreateView");
        PackageInfo packageInfo = null;
        Activity activity = this.getActivity();
        String packageName = activity.getPackageName();
        try 
        {
            packageInfo = activity.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) 
        {
        }
        ActionBar actionBar = this.getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setTitle("Big2Small - " + packageInfo.versionName);
        LOG("array size: " + _arrayList.size());
        View view =
                inflater.inflate(R.layout.stb_server_list_fragment, container, false);
	
        ListView listView = (ListView)view.findViewById(R.id.list_view);
        BaseAdapter adapter = new MyAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent,
                                    View              view,
                                    int               position,
                                    long              id)
            {
                LOG("onItemClick...");
                // Replaces this fragment's own container with the recording list of the tapped
                // server, passing its id and description as the arguments that
                // PvrChannelListFragment reads in onCreate. Adding the transaction to the back
                // stack lets back or home return here.
                FragmentTransaction ft = getFragmentManager().beginTransaction();
        	PvrChannelListFragment f = new PvrChannelListFragment();
        	DVBtoIP.ServerInfo si = (DVBtoIP.ServerInfo)_arrayList.get(position);
        	Bundle b = new Bundle();
                b.putString("serverId", si.id);
                b.putString("serverDesc", si.desc);
                f.setArguments(b);
                ft.replace(getId(), f);
                ft.addToBackStack("pvrchannelListFragment");
                ft.commit();
            }
        });

        return view;
    }
    
    
    /**
     * Inflates the menu whose refresh and env_dvb2ip items are handled in onOptionsItemSelected.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu,
                                    MenuInflater inflater)
    {
        inflater.inflate(R.menu.pvr_server_list_menu, menu);
    }
    

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
        case android.R.id.home:
            LOG("android.R.id.home(server list fragment)");
            getFragmentManager().popBackStack();
            return true;
                
        case R.id.refresh:
            refresh();
            return true;

        // Saves default_enable_dvb2ip as true, then swaps in DvbServerListFragment without adding
        // it to the back stack, so back does not return to this list.
        case R.id.env_dvb2ip:
        	{
        	    InitActivity activity = (InitActivity)getActivity();
        	    SharedPreferences preference = activity.getmSettings();
                    SharedPreferences.Editor edit = preference.edit();
                    edit.putBoolean("default_enable_dvb2ip", true);
                    edit.commit();

                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    DvbServerListFragment  dvb_frag = new DvbServerListFragment();
                    ft.replace(getId(), dvb_frag);
                    ft.commit();
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
    
    
    /**
     * Reloads the server list and refreshes the view.
     */
    private void refresh()
    {
        // The fetch runs on a worker thread. The list is replaced, the adapter notified and the
        // dialog dismissed on the main thread, because the adapter and views are used there.
        final CommonActivity activity = (CommonActivity)this.getActivity();
        activity.showWaitingDialog();
        activity.performOnWorkerThread(new Runnable() {
            public void run()
            {
                final ArrayList arrayList = DVBtoIP.getServerList(true);
                LOG("arrayList, count: " + arrayList.size());
                activity.performOnMainThread(new Runnable() {
                    public void run()
                    {
                        _arrayList = arrayList;
                        // No view when the user left this list while it was loading.
                        if (getView() != null)
                        {
                            ListView listView =
                                    (ListView)getView().findViewById(R.id.list_view);
                            BaseAdapter adapter = (BaseAdapter)listView.getAdapter();
                            adapter.notifyDataSetChanged();
                        }

                        activity.dismissWaitingDialog();
                    }
                });
            }
        });
    }

    
    /**
     * Binds one row per server and shows its description; getItem and getItemId return the
     * position.
     */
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
                LayoutInflater inflater =
                        LayoutInflater.from(getActivity());
                convertView = inflater.inflate(
                        R.layout.pvr_icon_list_item, null);
                holder = new ViewHolder();
                holder.text         = (TextView)  convertView.findViewById(R.id.text);
                holder.icon = (ImageView) convertView.findViewById(R.id.image);
                Drawable d;

                // Every row shows the same server icon, so it is set once when a row is inflated
                // and not again when the row is reused.
                d = getResources().getDrawable(R.drawable.server);
                
                holder.icon.setImageDrawable(d);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder)convertView.getTag();
            }

            DVBtoIP.ServerInfo si = (DVBtoIP.ServerInfo)_arrayList.get(position);

            holder.text.setText(si.desc);

            return convertView;
        }
    }
    
    static private void LOG(String msg)
    {
        Log.v(TAG, msg);
    }

    /**
     * Holds a row's views in its tag, so recycled rows skip the findViewById lookups.
     */
    private static class ViewHolder
    {
        TextView  text;
        TextView  detailText;
        ImageView icon;        
    }
    
}
