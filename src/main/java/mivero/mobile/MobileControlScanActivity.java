/*
 * Finds servers on the local Wi-Fi subnet by broadcasting "MOBILE_SCAN" over UDP from a background
 * thread, and lists those that answer with a matching customer id. The thread never touches views;
 * it posts a scanServerAdd message with name and address for each match and a final
 * scanSeverFinish to scanServerHandler. The handler fills serverList and, on finish, binds it to
 * the list and dismisses the progress dialog. Tapping a row connects the shared MobileControl
 * application object to that server and opens RemoteGuideViewActivity; onResume drops that
 * connection whenever this screen returns.
 */
package mivero.mobile;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;

import com.mivero.stbmobiletool.R;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Scan and connect to the server in local wLAN
 */

public class MobileControlScanActivity extends ListActivity implements View.OnClickListener
{
	private static final String TAG = "RCU";	
	private boolean    scanStart       = false;
	private SimpleAdapter listAdapter  =  null;
	private Button     scanButton      = null;
	private ProgressBar scanProgressBar = null;
	private ProgressDialog scanDialog  = null;
	private MobileControl mobileControl = null;
	
	  
	/**
	 * Scratch reference for the row map being built in the handler; each server found gets a new
	 * map.
	 */
	Map<String, Object>  map;
	
    /**
     * Backing list for the SimpleAdapter; each map holds serverIndex, serverName and serverIp. It
     * is cleared at the start of every scan and refilled on the main thread.
     */
    List<Map<String, Object>> serverList = new ArrayList<Map<String, Object>>();   
   
    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
        	
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.scan);
		
		setTitle(R.string.remote);
		
		scanButton = (Button)findViewById(R.id.scan);
		
		scanButton.setOnClickListener(this);
		
		// The scan button stays hidden while a scan runs and reappears when a scan can't start or
		// finishes.
		scanButton.setVisibility(View.GONE);
		
		scanProgressBar = (ProgressBar)findViewById(R.id.scan_progress);

		scanServer();

		// The cast relies on the application class being MobileControl.
		mobileControl = (MobileControl)getApplicationContext();
		
	}
    @Override
    protected void onResume()
    {
    	super.onResume();
    	
    	Log.d(TAG, "scanActivity resume.");
    	// Closes any connection left from a previous row tap, so returning to this screen always
    	// starts disconnected.
    	mobileControl.disConnect();
    	
    }

    @Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
        super.onListItemClick(l, v, position, id);
        
    	String localIpAddress = getLocalIpAddress();
    	
    	// If Wi-Fi was lost since the scan, rescanning shows the connect-to-Wi-Fi alert instead of
    	// connecting.
    	if (localIpAddress == null)
    	{
    		scanServer();
    	}
    	else
    	{
    		String ipAddress = (String)serverList.get(position).get("serverIp");
    		
    		MobileControl mobileControl = (MobileControl)getApplicationContext();

    		// The remote session uses the same UDP port that the scan broadcasts to; the address
    		// also goes to the next screen as the "ip" extra.
    		mobileControl.connect(ipAddress, 0x8005);
    		
    		Intent intent = new Intent();

            intent.putExtra("ip", ipAddress);

            intent.setClass(this, RemoteGuideViewActivity.class);
            
            startActivity(intent);

    	}
	}
  
    
	
    @Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
    	menu.add(Menu.NONE, Menu.FIRST, 1, R.string.settings);
    
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == Menu.FIRST)
		{
	        // Opens the settings screen through an implicit action string rather than a class.
	        Intent intent = new Intent("mivero.mobile.RemoteSetting");	     
	        
	        startActivity(intent);
	    }

		return super.onOptionsItemSelected(item);
	}

	public void onClick(View v)
	{
		if(v.getId() == R.id.scan)
		{
			scanServer();
		}
		
	}

  	@SuppressWarnings("deprecation")
	public int scanServer()
  	{
  		int status = 0;
  		
  		// Clearing first means a rescan lists only servers that answer this time; the adapter
  		// shares this same list object.
  		serverList.clear();
  		
    	String localIpAddress = getLocalIpAddress();
    	
    	if (localIpAddress == null)
    	{
    		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
    		
    		dialog.setTitle(R.string.wrong);
			dialog.setMessage(R.string.connect_wifi);
			dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which)
				{
				}
			});
			dialog.show();
			scanButton.setVisibility(View.VISIBLE);

			// -1 tells the caller that no scan was started; 0 means the thread was launched.
			status = -1;
    	}
    	else
    	{
    		scanStart = true;
    		
     		scanDialog = new ProgressDialog(this);
     		
    		scanDialog.setMessage(getString(R.string.scan_wait));
    		
    		// Not cancelable, so the dialog stays until the handler receives scanSeverFinish.
    		scanDialog.setCancelable(false);
    		
    		scanDialog.show();
        	
    		Thread t = new Thread(scanServerThread);
    		
    		t.start();
        	
    		scanButton.setVisibility(View.GONE);
    	}
		
		return status;
	}
   	/*
   	 *   scan thread
   	 */	  	
   	Runnable scanServerThread = new Runnable()
   	{
		@SuppressWarnings("deprecation")
		public void run()
		{			
			String localIpAddress = getLocalIpAddress();
			
			int scanPort  = 0x8005;			
			
			StringBuffer ipString = new StringBuffer(localIpAddress);
			// Replaces the last octet with 255 to form the subnet broadcast address, so a.b.c.d
			// becomes a.b.c.255.
			ipString.delete(ipString.lastIndexOf("."), ipString.length());
			ipString.append(".255");
			
			String scanIpAddress = ipString.toString();
			
			DatagramSocket socket = null;
			
			try
			{
				socket = new DatagramSocket();
				
				String str ="MOBILE_SCAN";
				byte[] data = str.getBytes();
				
				InetAddress serverAddress = InetAddress.getByName(scanIpAddress);
				
				DatagramPacket sendPacket = new DatagramPacket(data, data.length, serverAddress, scanPort);
				
				// Each receive waits at most two seconds; the loop below ends when no reply
				// arrives in that time. However the scan ends, the finally below posts
				// scanSeverFinish.
				socket.setSoTimeout(2*1000);
				
				socket.send(sendPacket);
				 
				// In debug builds a fixed demo server is listed before any real reply.
				if (SoftwareConfig.SOFTWAREDEBUG)
				{
					Bundle  bundle = new Bundle();
					
					bundle.putString("serverName", "DemoBox");
					bundle.putString("serverIp", "192.168.5.28");
					
	          		Message msg = scanServerHandler.obtainMessage();				
	          		
	          		msg.setData(bundle);
	          		
	          		msg.what =  MobileControlAction.scanServerAdd;
	          		
	          		scanServerHandler.sendMessage(msg);
				}
				
				byte[] buf = new byte[1024];
				
				DatagramPacket recvPacket = new DatagramPacket(buf, buf.length);
				
				// Reads up to 255 replies into one reused packet and buffer.
				for (int i = 0 ; i < 255; i++ )
				{
					Log.d(TAG, "wait the " + (i + 1)  + " server respond...");
					
					socket.receive(recvPacket);
					
					String result = new String(recvPacket.getData(), 0, recvPacket.getLength());				
					
					Log.d(TAG, "Recv: " + result + " from: " + recvPacket.getAddress().getHostName() + recvPacket.getAddress());

					//the string HEAD
					int index = result.indexOf(":");	
					
					Log.d(TAG, "index[:] " + index);	
					
					// A reply is expected as STB_RESPOND:<name>:<id>; anything without that head
					// is ignored.
					if (( index != -1) && (result.substring(0, index).equals("STB_RESPOND")))
					{
						StringBuffer rest = new StringBuffer(result);
						
						//cut the head
						rest.delete(0, index + 1);
	  					
						Bundle  bundle = new Bundle();
						
						// The server address is taken from the sender of the datagram, not from
						// the reply text.
						bundle.putString("serverIp", recvPacket.getAddress().getHostAddress());
						
						//get the customer Id
						index = rest.indexOf(":");
						
						if(index != -1)
						{
							bundle.putString("serverName", rest.substring(0, index));
							
							rest.delete(0, rest.indexOf(":") + 1);
							
							int customerId = -1;
							try
							{
								customerId = Integer.parseInt(rest.toString().trim());
							}
							catch (NumberFormatException e)
							{
							}
							Log.d(TAG, "customer id: " + customerId);
							// Only servers whose trailing id equals SoftwareConfig.CUSTOMERID are
							// reported; all others, and ids that are no number, are dropped silently.
							if(customerId == SoftwareConfig.CUSTOMERID)
							{
						  		Message msg = scanServerHandler.obtainMessage();				
				          		
				          		msg.setData(bundle);
				          		
				          		msg.what =  MobileControlAction.scanServerAdd;
				          		
				          		scanServerHandler.sendMessage(msg);
													
							}
					
						}
					}
				}				
			}
			catch (SocketTimeoutException e)
			{
				// No reply within two seconds is the normal end of a scan.
				Log.d(TAG, "scan server timeout... ");
			}
			catch (UnknownHostException e)
			{
				Log.e(TAG, e.getLocalizedMessage());
			}
			catch (SocketException e)
			{
				Log.e(TAG, e.getLocalizedMessage());
			}
			catch (IOException e)
			{
				Log.e(TAG, e.getLocalizedMessage());
			}
			finally
			{
				if (socket != null)
				{
					socket.close();
				}
				
				Message msg = scanServerHandler.obtainMessage();				
				
				msg.what = MobileControlAction.scanSeverFinish;
				
				scanServerHandler.sendMessage(msg);  				
			}
			
		} 
        	
	};

   	Handler scanServerHandler = new Handler()
   	{
   		// Runs on the main thread, which created the handler, so it may change serverList and the
   		// views that the scan thread must not touch.
   		public void handleMessage(Message msg)
   		{
   			switch (msg.what)
   			{
	   			case MobileControlAction.scanServerAdd:
	   			{
	   	   			map = new HashMap<String, Object>();
	   	   			
	   	   			// Numbers rows from 1, so the third server added gets "3.".
	   	   			map.put("serverIndex", String.valueOf(serverList.size() + 1) + ".");
	   	   			
	   	   			map.put("serverName", msg.getData().get("serverName"));
	   	   			map.put("serverIp", msg.getData().get("serverIp"));
	   	   			serverList.add(map);
	   	   			break;
	   			}
	   			
	   			case MobileControlAction.scanSeverFinish:
	   			{
	   				// The adapter is created once and reused because it wraps the same serverList
	   				// object across scans.
	   				if(listAdapter == null)
	   				{
	   					listAdapter = new SimpleAdapter(MobileControlScanActivity.this, 
	   						serverList, 
	   						R.layout.serverlist, 
	   				        new String[] { "serverIndex", "serverName", "serverIp" }, 
	                        new int[] { R.id.server_index, R.id.server_name, R.id.server_ip });	   					
	   				}
	   				
	   				setListAdapter(listAdapter);				
	   				
	   				scanStart = false;		
	   				
	   				if(scanDialog != null)
	   					scanDialog.dismiss();
	                
	   				scanDialog = null;

	   				scanButton.setVisibility(View.VISIBLE);

	   				break;
	   			}
	   			
	   			default:
	   			{
	   				break;
	   			}
	   			
	   			
   			}
            
   		}
   	};
   	
   

  	/**
  	 * 
  	 * @return IP address
  	 */
  	public String getLocalIpAddress()
  	{		
  		WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);  
        
  		WifiInfo wifiInfo = wifiManager.getConnectionInfo();   
  		
  		// 0 is treated as no Wi-Fi address; outside debug builds that makes the method return
  		// null.
  		int ipAddress = wifiInfo.getIpAddress();
  		
  		String ipText = null ;

  		//for test
  		if (ipAddress == 0)
  		{
  			if (SoftwareConfig.SOFTWAREDEBUG)
  			{
  				ipText = "192.168.5.255";

  			}
  		}
  		else
  		{
  	  		int iAddr = (ipAddress & 0xFF000000) >>> 24;
  	  		
  	  		int iAddr2 = (ipAddress & 0xFF0000) >> 16;
  	  		
  	  		int iAddr3 = (ipAddress & 0xFF00) >> 8;
  	  		
  	  		int iAddr4 = (ipAddress & 0xFF);
  	  		
  	  		StringBuffer stringBuffer = new StringBuffer();
  	  		
  	  		stringBuffer.append(iAddr4).append(".").append(iAddr3).append(".").append(iAddr2).append(".").append(iAddr);  

  	  		ipText = stringBuffer.toString();  
  		}
	
		return ipText;
	}
}
