/*
 * The network side of Big2Small. getServerList searches for servers of the current type with an
 * SSDP M-SEARCH (UDP port 1900; sent to the SSDP multicast group unless the system property
 * "dvbtoip.search" names another address) and lists each answer by its LOCATION and NAME headers.
 * getChannelList reads the list at a server's LOCATION: one channel or recording a line, as id,
 * RTSP URL, radio flag, encrypted flag and description separated by tabs. initResourceForPlayer
 * receives a session's RTP stream and writes its payload, the transport stream, into the pipe
 * file that the player reads, until destroyResourceForPlayer.
 */
package com.elnodex.dvbtoip;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;

public class DVBtoIP {
	private static final String TAG = "DVBtoIP";
	/**
	 * Search target of each server type: 0 live DVB, 1 PVR recordings.
	 */
	private static final String[] SEARCH_TARGETS = { "urn:ses-com:device:SatIPServer:1", "urn:elnodex:device:PVRServer:1" };
	private static final int SSDP_PORT = 1900;

	private static int _serverType = 0;
	/**
	 * Channel id to RTSP URL, from the lists read so far.
	 */
	private static final Hashtable<String, String> _channelURLs = new Hashtable<String, String>();
	/**
	 * Stream id of the live session, as the server gave it at setup.
	 */
	private static int _seed;
	private static DatagramSocket _rtpSocket;

	public static class ServerInfo {
		public String id;
		public String desc;
	}

	public static class ChannelInfo {
		public String id;
		public String desc;
		public boolean isRadio;
		public boolean isEncrypted;
	}

	public static void setServerType(int type) {
		_serverType = type;
	}

	public static void setSeed(int seed) {
		_seed = seed;
	}

	/**
	 * Asks the network anew on every call (every caller passes true) and waits until no server
	 * has answered for 1.5 seconds.
	 */
	public static ArrayList getServerList(boolean refresh) {
		ArrayList list = new ArrayList();
		String st = SEARCH_TARGETS[_serverType];
		String search = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\nST: " + st + "\r\n\r\n";
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
			socket.setSoTimeout(1500);
			byte[] data = search.getBytes("US-ASCII");
			InetAddress address = InetAddress.getByName(System.getProperty("dvbtoip.search", "239.255.255.250"));
			socket.send(new DatagramPacket(data, data.length, address, SSDP_PORT));
			ArrayList<String> locations = new ArrayList<String>();
			byte[] buf = new byte[2048];
			while (true) {
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				socket.receive(packet);
				String reply = new String(buf, 0, packet.getLength(), "UTF-8");
				String location = header(reply, "LOCATION");
				if (st.equals(header(reply, "ST")) && location != null && !locations.contains(location)) {
					locations.add(location);
					ServerInfo serverInfo = new ServerInfo();
					serverInfo.id = location;
					serverInfo.desc = header(reply, "NAME");
					list.add(serverInfo);
				}
			}
		} catch (SocketTimeoutException e) {
			// no more answers
		} catch (IOException e) {
			Log.e(TAG, "server search failed: " + e);
		} finally {
			if (socket != null) {
				socket.close();
			}
		}
		return list;
	}

	private static String header(String reply, String name) {
		for (String line : reply.split("\r\n")) {
			int colon = line.indexOf(':');
			if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
				return line.substring(colon + 1).trim();
			}
		}
		return null;
	}

	public static ArrayList getChannelList(String serverId, boolean refresh) {
		ArrayList list = new ArrayList();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(serverId).openStream(), "UTF-8"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					String[] fields = line.split("\t", 5);
					if (fields.length == 5) {
						ChannelInfo channelInfo = new ChannelInfo();
						channelInfo.id = fields[0];
						channelInfo.isRadio = fields[2].equals("1");
						channelInfo.isEncrypted = fields[3].equals("1");
						channelInfo.desc = fields[4];
						_channelURLs.put(fields[0], fields[1]);
						list.add(channelInfo);
					}
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "channel list of " + serverId + " failed: " + e);
		}
		return list;
	}

	public static String getChannelURL(String channelId) {
		return _channelURLs.get(channelId);
	}

	/**
	 * Binds rtpPort and writes the payload of every RTP packet that arrives there into pipeFile,
	 * which it empties first, until destroyResourceForPlayer closes the port.
	 */
	public static synchronized void initResourceForPlayer(int rtpPort, String pipeFile) {
		destroyResourceForPlayer();
		try {
			final DatagramSocket socket = new DatagramSocket(rtpPort);
			final OutputStream out = new FileOutputStream(pipeFile);
			_rtpSocket = socket;
			new Thread(new Runnable() {
				public void run() {
					byte[] buf = new byte[2048];
					DatagramPacket packet = new DatagramPacket(buf, buf.length);
					try {
						while (true) {
							socket.receive(packet);
							// fixed header, then the CSRC list and any header extension
							int offset = 12 + 4 * (buf[0] & 0x0F);
							if ((buf[0] & 0x10) != 0) {
								offset += 4 + 4 * (((buf[offset + 2] & 0xFF) << 8) | (buf[offset + 3] & 0xFF));
							}
							if (offset < packet.getLength()) {
								out.write(buf, offset, packet.getLength() - offset);
								out.flush();
							}
						}
					} catch (IOException e) {
						// the port was closed
					} finally {
						try {
							out.close();
						} catch (IOException e) {
						}
					}
				}
			}, "RTP receiver").start();
		} catch (IOException e) {
			Log.e(TAG, "player resource: " + e);
		}
	}

	public static synchronized void destroyResourceForPlayer() {
		if (_rtpSocket != null) {
			_rtpSocket.close();
			_rtpSocket = null;
		}
	}
}
