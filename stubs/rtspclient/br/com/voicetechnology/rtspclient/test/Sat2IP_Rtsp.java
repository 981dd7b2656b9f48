/*
 * Stand-in for an outside RTSP client library that no registry serves: a small working
 * replacement with only the members that the app calls. setup_blocked sends SETUP (with the RTP
 * port that get_rtp_port gives) and PLAY over one TCP connection and waits for both answers; the
 * stream id of the SETUP answer (header com.ses.streamID) goes to the GotStreamIdListener. A live
 * session (server type 0) is played as rtsp://host:port/stream=<id>, a recording as the URL it was
 * set up with. When the server closes the connection, as at the end of a recording, the
 * EndOfFileListener hears it; teardown sends TEARDOWN and closes the connection.
 */
package br.com.voicetechnology.rtspclient.test;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.Socket;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class Sat2IP_Rtsp
{
	public interface GotStreamIdListener
	{
		void onGotStreamId(int streamId);
	}

	public interface EndOfFileListener
	{
		void onEndOfFile();
	}

	private int serverType = 0;
	private EndOfFileListener eofListener;
	private GotStreamIdListener gsiListener;
	private final int rtpPort;
	private Socket socket;
	private BufferedReader in;
	private OutputStream out;
	private String session;
	private String url;
	private int cseq = 0;
	private volatile boolean closing = false;

	public Sat2IP_Rtsp()
	{
		int port = 0;
		try
		{
			// A free UDP port for the stream; the player side binds it after setup.
			DatagramSocket probe = new DatagramSocket();
			port = probe.getLocalPort();
			probe.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		rtpPort = port;
	}

	public void set_server_type(int type)
	{
		serverType = type;
	}

	public void set_eof_listener(EndOfFileListener listener)
	{
		eofListener = listener;
	}

	public void set_gsi_listener(GotStreamIdListener listener)
	{
		gsiListener = listener;
	}

	public int get_rtp_port()
	{
		return rtpPort;
	}

	public boolean setup_blocked(String serverUrl, String query)
	{
		try
		{
			URI uri = new URI(serverUrl);
			socket = new Socket(uri.getHost(), uri.getPort() == -1 ? 554 : uri.getPort());
			socket.setSoTimeout(10 * 1000);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "US-ASCII"));
			out = socket.getOutputStream();

			url = serverUrl + query;
			Map<String, String> reply = request("SETUP", url,
					"Transport: RTP/AVP;unicast;client_port=" + rtpPort + "-" + (rtpPort + 1));
			if (reply == null || reply.get("session") == null)
			{
				close();
				return false;
			}
			session = reply.get("session").split(";")[0].trim();
			String streamId = reply.get("com.ses.streamid");
			if (streamId != null)
			{
				if (gsiListener != null)
				{
					gsiListener.onGotStreamId(Integer.parseInt(streamId));
				}
				if (serverType == 0)
				{
					url = "rtsp://" + uri.getRawAuthority() + "/stream=" + streamId;
				}
			}
			if (request("PLAY", url, "Session: " + session) == null)
			{
				close();
				return false;
			}
			socket.setSoTimeout(0);
			new Thread(endOfFileWatch, "RTSP end of file").start();
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			close();
			return false;
		}
	}

	public void teardown()
	{
		if (socket == null || closing)
		{
			return;
		}
		closing = true;
		try
		{
			send("TEARDOWN", url, "Session: " + session);
		}
		catch (IOException e)
		{
			// the server has gone already
		}
		close();
	}

	/**
	 * After PLAY nothing more is read but the end of the connection.
	 */
	private final Runnable endOfFileWatch = new Runnable()
	{
		public void run()
		{
			try
			{
				while (in.read() != -1)
				{
				}
			}
			catch (IOException e)
			{
			}
			if (!closing && eofListener != null)
			{
				eofListener.onEndOfFile();
			}
		}
	};

	private void send(String method, String target, String header) throws IOException
	{
		cseq++;
		String message = method + " " + target + " RTSP/1.0\r\nCSeq: " + cseq + "\r\n" + header + "\r\n\r\n";
		out.write(message.getBytes("US-ASCII"));
		out.flush();
	}

	/**
	 * Returns the answer's headers, names in lower case, or null unless the server answers 200.
	 */
	private Map<String, String> request(String method, String target, String header) throws IOException
	{
		send(method, target, header);
		String status = in.readLine();
		Map<String, String> headers = new HashMap<String, String>();
		String line;
		while ((line = in.readLine()) != null && line.length() > 0)
		{
			int colon = line.indexOf(':');
			if (colon > 0)
			{
				headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
			}
		}
		if (status == null || !status.startsWith("RTSP/1.0 200"))
		{
			return null;
		}
		return headers;
	}

	private void close()
	{
		closing = true;
		try
		{
			if (socket != null)
			{
				socket.close();
			}
		}
		catch (IOException e)
		{
		}
	}
}
