/*
 * Holds one UDP socket per application for talking to a chosen server. connect resolves the
 * address and opens the socket, send writes a string as one datagram, recv waits up to one second
 * for a reply, and disConnect closes the socket. As the Application subclass it is reached through
 * getApplicationContext, so screens share this connection state.
 */
package mivero.mobile;

import android.app.Application;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * Provide the common method to send string and receive string
 */
public class MobileControl extends Application
{
	private static final String TAG = "RCU";	
	private InetAddress serverAddress = null;
	private int serverPort = 0;
	private DatagramSocket socket = null;
	
	/**
	 * Always returns 0, even when the host can't be resolved or the socket can't be created; such
	 * failures are only printed.
	 */
	public int connect(String ipAddress, int port)
	{
		disConnect();
		
		serverPort = port;

		try
		{
			socket = new DatagramSocket();
			
			serverAddress = InetAddress.getByName(ipAddress);
		} 
		catch (UnknownHostException e)
		{
			e.printStackTrace();
		}
		catch (SocketException e)
		{
			e.printStackTrace();
		}

		return 0;
	}
	
	public int disConnect()
	{
		if (socket != null)
		{
			socket.close();
			socket = null;
		}
		
		return 0;
	}
	
	public boolean send(String buf)
	{
		System.out.println("Send: " + buf);
		
		// The string is encoded with the platform default charset.
		DatagramPacket sendPacket = new DatagramPacket(buf.getBytes(), buf.getBytes().length, serverAddress, serverPort);

		try
		{
			socket.send(sendPacket);
			
		} 
		catch (IOException e)
		{
			Log.e(TAG, e.getLocalizedMessage());
		}
		
		return true;
	}
	
	/**
	 * Returns -1 when not connected, 0 on timeout or read error, and otherwise the number of bytes
	 * placed in buf; a longer datagram is cut to buf.length.
	 */
	public int recv(byte[] buf)
	{
		int length = 0;
		
		DatagramPacket recvPacket = new DatagramPacket(buf, buf.length);
		
		try
		{
            if (socket == null)
            {
                Log.e(TAG, "Receive socket is null");

                return -1;
            }
            
			socket.setSoTimeout(1*1000);
			
			socket.receive(recvPacket);
		}
		catch(SocketTimeoutException e)
		{
			return 0;
		} 
		catch (IOException e) 
		{
			System.out.println("Receive data from STB IOException!");
			
			return 0;
		}
		
		length = recvPacket.getLength();
        
		return length;
	}
}
