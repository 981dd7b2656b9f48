/*
 * Lists the recordings of one server, named by the serverId argument, lets the user filter them by
 * text, and plays a chosen one through an external video player. refresh loads the list on a
 * worker thread and sorts it by its rectim field. It then calls filterAndRefresh on the main
 * thread, which rebuilds the filtered list that MyAdapter draws. Tapping a row runs play, which
 * opens an RTSP session in the static _rtsp, prepares a pipe file and launches the player with
 * request code 555. The session is closed when the fragment resumes or its view is destroyed, and
 * onEndOfFile closes the player when the stream ends.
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Pattern;

public class PvrChannelListFragment extends CommonFragment 
                                    implements Sat2IP_Rtsp.EndOfFileListener
{
    private static final String TAG = "ChannelListFragment";
    
    /**
     * Display name of the external player, used only to build DEFAULT_TITLE for the install
     * prompt.
     */
    private static final String EXT_PLAYER    = "MX Player";
    private static final String DEFAULT_TITLE = "Install " + EXT_PLAYER + "?";
    private static final String DEFAULT_MESSAGE = "This application requires MX Player. Would you like to install it?";
    /**
     * Package that the play intent is pinned to with setPackage; it is also the only entry in
     * targetApplications and the id in the install link.
     */
    private static final String MX_PACKAGE = "com.mxtech.videoplayer.ad";
    /**
     * Packages that findTargetAppPackage accepts as a resolved handler; built by list, so it
     * cannot be modified.
     */
    private static final Collection<String> targetApplications = list(MX_PACKAGE);

    /**
     * Full recording list from the last refresh, sorted by rectim with the latest first; entries
     * are DVBtoIP.ChannelInfo, and the list is replaced as a whole rather than edited in place.
     */
    private ArrayList    _arrayList = new ArrayList();
    /**
     * Rows currently shown: one Hashtable per match, with key "index" for its position in
     * _arrayList and key "channelInfo" for the entry itself. MyAdapter reads only this list, so
     * list positions refer to it, not to _arrayList.
     */
    private ArrayList    _hashtableList = new ArrayList();
    /**
     * Current playback session, or null when none is open; it is static, so it outlives this
     * fragment instance and whichever instance resumes next tears it down.
     */
    private static Sat2IP_Rtsp   _rtsp; 

    private String _serverId;
    private String _serverDesc;
    /**
     * Current filter text; the empty string matches every recording.
     */
    private String _query = "";

    /**
     * Needs arguments holding "serverId", used to fetch the list, and "serverDesc", used as the
     * action bar title; without arguments, getArguments returns null and this method throws.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        
        Bundle args = getArguments();
        _serverId = args.getString("serverId");
        _serverDesc = args.getString("serverDesc");
    }

    /**
     * Builds the list with an adapter that reads _hashtableList and routes taps to play with the
     * row's filtered position. It also starts a refresh at once, so the list fills when the worker
     * thread finishes.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                              ViewGroup container,
                              Bundle savedInstanceState)
    {
        LOG("onCreateView");
        ActionBar actionBar = this.getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(_serverDesc);
        
        View view =
                inflater.inflate(R.layout.pvr_channel_list_fragment, container, false);
        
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
                play(position);
            }
        });
        
        refresh();
        return view;
    }

    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        LOG("onDestroy");
    }

    /**
     * Closes any open playback session and releases the player resource when this view goes away,
     * for example when going back to the server list.
     */
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        LOG("onDestroyView");
        if (_rtsp != null)
        {
            _rtsp.teardown();
            _rtsp = null;
            DVBtoIP.destroyResourceForPlayer();
        }
    }

    /**
     * Stops the foreground service that play starts after launching the player, so the service
     * does not keep running once this screen is visible again.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        LOG("onStart");
        Activity activity = this.getActivity();
        activity.stopService(new Intent(activity, ForegroundService.class));
    }
    
    /**
     * Coming back from the player resumes this fragment, which ends the session play opened: it
     * tears down RTSP, clears the shared reference so the session is not closed twice, and then
     * releases the player resource.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        LOG("onResume");
        if (_rtsp != null)
        {
            _rtsp.teardown();
            _rtsp = null;
            DVBtoIP.destroyResourceForPlayer();
        }
    }
    
    @Override
    public void onStop()
    {
        super.onStop();
        LOG("onStop");                
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        LOG("onPause");
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        LOG("onSaveInstanceState");
    }
    
    /**
     * Wires up the search action: each text change stores the query, shows it after the server
     * name in the title and refilters at once. Submitting does nothing more, because filtering has
     * already happened while typing.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu,
                                    MenuInflater inflater)
    {
        LOG("onCreateOptionsMenu...");
        inflater.inflate(R.menu.channel_list_menu, menu);
        
        SearchView sv = (SearchView)
                menu.findItem(R.id.search).getActionView();
        
        sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query)
            {
                LOG("onQueryTextChange: " + query);
                _query = query;
                ActionBar actionBar = getActionBar();

                if (_query.length() == 0)
                    actionBar.setTitle(_serverDesc);
                else
                    actionBar.setTitle(_serverDesc + " - " + _query);
                
                filterAndRefresh();
                return true;
            }
            @Override
            public boolean onQueryTextSubmit(String newText)
            {
                LOG("onQueryTextSubmit: " + newText);
                return true;
            }

        });

        sv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                LOG("hasFocus: " + hasFocus);
            }
        });

        sv.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose()
            {
                LOG("onClose");
                return true;
            }
        });

    }

    
    /**
     * Home pops the back stack to the server list. Refresh reloads from the server and keeps the
     * current query, since filterAndRefresh runs with _query afterwards.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
        case android.R.id.home:
            LOG("android.R.id.home");
            getFragmentManager().popBackStack();
            return true;
                
        case R.id.refresh:
            refresh();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    
    
    /**
     * Filters the recordings by the current query and refreshes the list.
     */
    private void filterAndRefresh()
    {
        // The list is rebuilt from scratch on every call, so a match from an old query or an old
        // list never survives.
        _hashtableList.clear();
        int matchCount = 0;
        final int NumberOfChannels = _arrayList.size();
        for (int i = 0; i < NumberOfChannels; i++)
        {
            DVBtoIP.ChannelInfo ci = (DVBtoIP.ChannelInfo)_arrayList.get(i);
            String      name = "";

            // desc is a list of key=value fields separated by '&'. The first field containing
            // "recnam" gives the name, taken as the text between its first and second '='. A
            // recording without such a field is matched against the empty string.
            String[] fields = ci.desc.split("&");
            for (String str : fields)
                if (str.contains("recnam"))
                {
                    name = str.split("=", -1)[1];
                    break;
                }

            // Pattern.quote makes the query literal and (?i) makes it case-insensitive, so this is
            // a plain substring test: "news" matches "Evening News", and "a.b" matches only the
            // literal text "a.b". An empty query matches everything.
            if (name.matches(".*(?i)" + Pattern.quote(_query) + ".*"))
            {
                Hashtable ht = new Hashtable();
                // Keeps the position in the full list, so play can find the entry in _arrayList
                // after filtering.
                ht.put("index", i);
                ht.put("channelInfo", ci);
                _hashtableList.add(ht);
                matchCount++;
            }
        }
        LOG("match count: " + matchCount);

        ListView listView =
                (ListView)getView().findViewById(R.id.list_view);
        BaseAdapter adapter = (BaseAdapter)listView.getAdapter();
        adapter.notifyDataSetChanged();

        TextView textView =
                (TextView)getView().findViewById(R.id.text_view);
        // The empty-view text depends on the full list size, not on the match count. It shows only
        // when the server has no recordings; a query that matches nothing leaves an empty list
        // with no message.
        if (NumberOfChannels == 0)
            textView.setVisibility(View.VISIBLE);
        else
            textView.setVisibility(View.GONE);
    }
    
    
    /**
     * Reloads the recording list from the server, newest first.
     */
    private void refresh()
    {
        final CommonActivity activity = (CommonActivity)this.getActivity();
        activity.showWaitingDialog();
        // Fetching runs off the main thread, and the wait dialog stays up until the main-thread
        // step below has refiltered.
        activity.performOnWorkerThread(new Runnable() {
            public void run()
            {
                final ArrayList arrayList = DVBtoIP.getChannelList(_serverId, true);
                LOG("arrayList, count: " + arrayList.size());

                // Orders entries by the rectim field parsed as "yyyy-MM-dd HH:mm:ss", comparing d2
                // to d1 so later times come first: on the same day, 18:00 sorts before 09:00.
                // Unlike the filter, the last rectim field in desc wins. A value that is missing
                // or fails to parse is printed and counts as the oldest time.
                Collections.sort(arrayList, new Comparator<DVBtoIP.ChannelInfo>() {
                    @Override
                    public int compare(DVBtoIP.ChannelInfo lhs, DVBtoIP.ChannelInfo rhs) 
                    {
                        String lhsTime = "";
                        String rhsTime = "";
                        
                        String[] fields = lhs.desc.split("&");
                        for (String str : fields)
                            if (str.contains("rectim"))
                            {
                                lhsTime = str.split("=", -1)[1];
                            }

                        fields = rhs.desc.split("&");
                        for (String str : fields)
                            if (str.contains("rectim"))
                            {
                                rhsTime = str.split("=", -1)[1];
                            }
                        
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date d1 = new Date(0);
                        Date d2 = new Date(0);
                        try 
                        {
                            d1 = sdf.parse(lhsTime);
                        } catch (Exception e) 
                        {
                            e.printStackTrace();
                        }
                        try 
                        {
                            d2 = sdf.parse(rhsTime);
                        } catch (Exception e) 
                        {
                            e.printStackTrace();
                        }
                        return d2.compareTo(d1);
                    }
                });

                // The adapter and views may only be touched on the main thread, so the new list,
                // filtering and dismissing the dialog are posted back there.
                activity.performOnMainThread(new Runnable() {
                    public void run()
                    {
                        _arrayList = arrayList;
                        // No view when the user left this list while it was loading.
                        if (getView() != null)
                            filterAndRefresh();
                        activity.dismissWaitingDialog();
                    }
                });
            }
        });
    }

    /**
     * Rows come from _hashtableList, so the count and the positions follow the current filter;
     * getItem and getItemId just return the position.
     */
    private class MyAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            LOG("get Count: " + _hashtableList.size());
            return _hashtableList.size();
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
            // Reuses a recycled row and its cached views when one is offered, and inflates a new
            // row only when convertView is null.
            if (convertView == null)
            {
                LayoutInflater inflater =
                        LayoutInflater.from(getActivity());
                convertView = inflater.inflate(
                        R.layout.pvr_icon_subtitle_list_item, null);
                holder = new ViewHolder();
                holder.title        = (TextView)  convertView.findViewById(R.id.title);
                holder.subtitle_left = (TextView) convertView.findViewById(R.id.subtitle_left);
                holder.subtitle_right = (TextView) convertView.findViewById(R.id.subtitle_right);
                holder.image        = (ImageView) convertView.findViewById(R.id.image);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder)convertView.getTag();
            }

            final Hashtable    ht = (Hashtable)_hashtableList.get(position);
            DVBtoIP.ChannelInfo  ci = (DVBtoIP.ChannelInfo)ht.get("channelInfo");
            Drawable     d;

            // Radio entries get the audio icon; every other entry gets the video icon.
            if (ci.isRadio)
                d = getResources().getDrawable(R.drawable.audio);
            else
                d = getResources().getDrawable(R.drawable.video);
            
            holder.image.setImageDrawable(d);

            String name = "";
            String rectim = "";
            String recdur = "";

            // Reads all three fields in one pass; a missing field leaves its text empty.
            final String[] fields = ci.desc.split("&");
            for (String str : fields)
            {
                if (str.contains("recnam"))
                {
                    name = str.split("=", -1)[1];
                }
                else
                if (str.contains("rectim"))
                {
                    rectim = str.split("=", -1)[1];
                }
                else
                if (str.contains("recdur"))
                {
                    // recdur is a whole number of seconds shown as hh:mm:ss. For 3725, hour is
                    // 3725/3600 = 1, minute is (3725 % 3600)/60 = 2 and second is 3725 % 60 = 5,
                    // giving "01:02:05"; hours above 99 just widen the first part.
                    recdur = str.split("=")[1];
                    int second = Integer.parseInt(recdur);
                    int hour = second / 3600;
                    int minute = (second % 3600) / 60;
                    second = second % 60;
                    recdur = String.format("%02d:%02d:%02d", hour, minute, second);
                }
            }
            
            // Encrypted recordings are marked by a leading "$" in the title.
            if (ci.isEncrypted)
                holder.title.setText("$" + name);
            else
                holder.title.setText(name);

            holder.subtitle_left.setText(rectim);
            holder.subtitle_right.setText(recdur);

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
        TextView  title;
        TextView  subtitle_left;
        TextView  subtitle_right;
        ImageView image;        
    }

    
    /**
     * Wraps the arguments in a read-only collection backed by the array.
     */
    private static Collection<String> list(String... values)
    {
        return Collections.unmodifiableCollection(Arrays.asList(values));
    }
    
    
    /**
     * Shown by play when no installed app resolves the pinned intent. Yes opens the store details
     * page for MX_PACKAGE through a market: link and shows error message 2 if nothing can open it;
     * No just dismisses the dialog.
     */
    private AlertDialog showDownloadDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        
        builder.setTitle(DEFAULT_TITLE);
        builder.setMessage(DEFAULT_MESSAGE);
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)
            {
                Uri uri = Uri.parse("market://details?id=" + MX_PACKAGE);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try
                {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException anfe)
                {
                    CommonActivity activity = (CommonActivity)getActivity();
                    activity.showErrorMessage(2);
                }
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });
        return builder.show();
    }
    
    
    /**
     * Asks the package manager which activities would handle the intent and returns the first
     * whose package is in targetApplications, or null if none is. Because play pins the intent to
     * MX_PACKAGE, the result is either that package or null.
     */
    private String findTargetAppPackage(Intent intentUrl)
    {
        Activity activity = getActivity();
        PackageManager pm = activity.getPackageManager();
        List<ResolveInfo> availableApps = pm.queryIntentActivities(intentUrl, PackageManager.MATCH_DEFAULT_ONLY);
        if (availableApps != null)
        {
            for (ResolveInfo availableApp : availableApps)
            {
                String packageName = availableApp.activityInfo.packageName;
                if (targetApplications.contains(packageName))
                {
                    return packageName;
                }
            }
        }

        return null;
    }
    
    
    /* start MX player */
    private void play(final int position)
    {
        // Plays the recording at a filtered position. The intent points the pinned player at the
        // pipe file. Only if that player is installed is an RTSP session opened for the recording
        // and the player launched; otherwise the install dialog appears.
        Uri            myUri = Uri.parse(pipeFilePath());
        LOG("Uri.toString: " + myUri.toString());
        final Intent          intent = new Intent(Intent.ACTION_VIEW, myUri);

        intent.setDataAndType(myUri, "video/*");
        intent.setPackage(MX_PACKAGE);
        
        String targetAppPackage = findTargetAppPackage(intent);
        if (targetAppPackage == null)
        {
            showDownloadDialog();
        }
        else
        {
            // position indexes the filtered list, so the stored "index" is used to fetch the entry
            // from the full list.
            final Hashtable    ht = (Hashtable)_hashtableList.get(position);
            final Integer      index = (Integer)ht.get("index");
            final DVBtoIP.ChannelInfo  ci = (DVBtoIP.ChannelInfo)_arrayList.get(index.intValue());
            final String channelURL = DVBtoIP.getChannelURL(ci.id);
            final CommonActivity activity = (CommonActivity)getActivity();

            LOG("channel id: " + ci.id + ", channelURL: " + channelURL);
            activity.showWaitingDialog();
            // setup_blocked waits for the server, so the session is opened on a worker thread. The
            // new session goes into the static _rtsp before setup, so the lifecycle methods can
            // reach it.
            activity.performOnWorkerThread(new Runnable() {
                public void run()
                {
                    _rtsp = new Sat2IP_Rtsp();
                    _rtsp.set_server_type(1);
                    // End of stream is reported through onEndOfFile, which closes the player.
                    _rtsp.set_eof_listener(PvrChannelListFragment.this);
                    _rtsp.set_gsi_listener(null);

                    // The whole URL is passed as the base, with an empty query string.
                    boolean retval = _rtsp.setup_blocked(channelURL, "");
                
                    activity.dismissWaitingDialog();
                
                    // On failure the session is dropped and the server-busy error is shown;
                    // nothing is launched.
                    if (retval == false)
                    {
                        activity.showErrorMessage(CommonActivity.ERROR_SERVER_BUSY);
                        _rtsp = null;
                    }
                    else
                    {
                        // Prepares the player resource with the session's RTP port and the same
                        // pipe path the intent points at, before the player starts.
                        DVBtoIP.initResourceForPlayer(_rtsp.get_rtp_port(), pipeFilePath());
                        activity.performOnMainThread(new Runnable() {
                            public void run()
                            {
                                try
                                {
                                    // Request code 555 lets onEndOfFile close exactly this player
                                    // activity with finishActivity.
                                    activity.startActivityForResult(intent, 555);
                                }
                                catch (ActivityNotFoundException anfe)
                                {
                                    // If the pinned player cannot be started after all, the
                                    // session and its resource are released at once, and no
                                    // service is started.
                                    LOG("MX Player activity not found");
                                    _rtsp.teardown();
                                    _rtsp = null;
                                    DVBtoIP.destroyResourceForPlayer();
                                    return;
                                }

                                // Starts the foreground service while the player is in front;
                                // onStart stops it when the user comes back.
                                Intent intent = new Intent("com.elnodex.dvbtoip.FOREGROUND");
                                intent.setClass(getActivity(), ForegroundService.class);
                                getActivity().startService(intent);
                                
                                Toast toast = Toast.makeText(getActivity(),
                                        "need 5~20 second", Toast.LENGTH_LONG);
                                toast.show();
                            }
                        });
                    }
                }
            });
        }        
    }
    
    
    /**
     * Fixed file Big2Small.ts in the app's private files directory; the play intent and
     * initResourceForPlayer both use this same path.
     */
    private String pipeFilePath()
    {
        Activity activity = this.getActivity();
        String filesDir = activity.getFilesDir().getAbsolutePath();
        return filesDir + "/Big2Small.ts";
    }
    
    
    /**
     * Called by the RTSP session registered in play. It posts finishActivity to the main thread,
     * which closes the player that was launched with request code 555.
     */
    @Override
    public void onEndOfFile()
    {
        LOG("onEndOfFile and send back msg 555");
        final CommonActivity activity = (CommonActivity)getActivity();
        activity.performOnMainThread(new Runnable() {
            public void run()
            {
                activity.finishActivity(555);
            }
        });
    }

    
}
