/*
 * Stand-in DVB/PVR server (a device, which this project does not rebuild), for trying Big2Small on
 * this machine, all on 127.0.0.1. It answers the app's SSDP search for either server type on UDP
 * 1900 with the LOCATION of its list and its NAME; serves the lists over HTTP on 8875 (/dvb, /pvr:
 * id, RTSP URL, radio, encrypted, description, separated by tabs) from the data file; and takes
 * RTSP SETUP, PLAY and TEARDOWN on 8554. A setup gets a session and a stream id, or 404 for a
 * channel without a stream; PLAY sends the stream as RTP (MPEG-TS, 7 packets a datagram) to the
 * client's port, a live channel until TEARDOWN, a recording once, after which the server closes
 * the connection: the end of file. It prints every request it gets.
 *
 * Start: java stubs/DvbServer.java [stubs/dvbserver.txt]
 */
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class DvbServer {
    static final String HOST = "127.0.0.1";
    static final Map<String, String> TARGETS = Map.of(
            "urn:ses-com:device:SatIPServer:1", "dvb", "urn:elnodex:device:PVRServer:1", "pvr");
    static final List<String[]> items = new ArrayList<>();
    static final AtomicInteger streamIds = new AtomicInteger();

    public static void main(String[] args) throws Exception {
        for (String line : Files.readAllLines(Paths.get(args.length > 0 ? args[0] : "stubs/dvbserver.txt"))) {
            if (!line.startsWith("#") && !line.isBlank()) {
                items.add(line.split("\t"));
            }
        }
        HttpServer http = HttpServer.create(new InetSocketAddress(HOST, 8875), 0);
        for (String kind : TARGETS.values()) {
            http.createContext("/" + kind, exchange -> {
                System.out.println("list: " + exchange.getRequestURI());
                StringBuilder list = new StringBuilder();
                for (String[] item : items) {
                    if (item[0].equals(kind)) {
                        list.append(item[1]).append('\t').append(url(item)).append('\t').append(item[2])
                                .append('\t').append(item[3]).append('\t').append(item[5]).append('\n');
                    }
                }
                byte[] body = list.toString().getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
        }
        http.start();
        ServerSocket rtsp = new ServerSocket(8554, 50, InetAddress.getByName(HOST));
        new Thread(() -> {
            while (true) {
                try {
                    Socket connection = rtsp.accept();
                    new Thread(() -> serve(connection)).start();
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
        DatagramSocket ssdp = new DatagramSocket(new InetSocketAddress(HOST, 1900));
        System.out.println("DVB/PVR server on " + HOST + ": search 1900, lists 8875, RTSP 8554");
        byte[] buf = new byte[2048];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            ssdp.receive(packet);
            Map<String, String> headers = new HashMap<>();
            String[] lines = new String(buf, 0, packet.getLength(), StandardCharsets.UTF_8).split("\r\n");
            System.out.println("search: " + lines[0]);
            for (String line : lines) {
                header(headers, line);
            }
            String kind = TARGETS.get(headers.get("st"));
            if (lines[0].startsWith("M-SEARCH") && kind != null) {
                byte[] reply = ("HTTP/1.1 200 OK\r\nST: " + headers.get("st") + "\r\nLOCATION: http://" + HOST
                        + ":8875/" + kind + "\r\nNAME: Stub " + kind.toUpperCase() + " Server\r\n\r\n")
                        .getBytes(StandardCharsets.UTF_8);
                ssdp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            }
        }
    }

    /** Adds the line's header, its name in lower case, to headers. */
    static void header(Map<String, String> headers, String line) {
        int colon = line.indexOf(':');
        if (colon > 0) {
            headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
        }
    }

    static String url(String[] item) {
        return "rtsp://" + HOST + ":8554/" + (item[0].equals("dvb") ? "?src=1&sid=" + item[1] : "rec/" + item[1] + ".ts");
    }

    /** One RTSP connection: one session at the most. */
    static void serve(Socket connection) {
        String[] item = null;
        String session = null;
        int clientPort = 0;
        int streamId = 0;
        Thread[] streamer = { null };
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.US_ASCII));
            OutputStream out = connection.getOutputStream();
            String request;
            while ((request = in.readLine()) != null) {
                if (request.isEmpty()) {
                    continue;
                }
                System.out.println("rtsp: " + request);
                Map<String, String> headers = new HashMap<>();
                String line;
                while ((line = in.readLine()) != null && !line.isEmpty()) {
                    header(headers, line);
                }
                String[] parts = request.split(" ");
                String reply = "RTSP/1.0 200 OK\r\nCSeq: " + headers.get("cseq") + "\r\n";
                if (parts[0].equals("SETUP")) {
                    item = null;
                    for (String[] candidate : items) {
                        if (url(candidate).equals(parts[1]) && !candidate[4].equals("0")) {
                            item = candidate;
                        }
                    }
                    String transport = headers.getOrDefault("transport", "");
                    int at = transport.indexOf("client_port=");
                    if (item == null || at < 0) {
                        reply = "RTSP/1.0 404 Not Found\r\nCSeq: " + headers.get("cseq") + "\r\n";
                    } else {
                        clientPort = Integer.parseInt(transport.substring(at + 12).split("[-;]")[0]);
                        streamId = streamIds.incrementAndGet();
                        session = Long.toHexString(System.nanoTime());
                        reply += "Session: " + session + ";timeout=60\r\ncom.ses.streamID: " + streamId
                                + "\r\nTransport: RTP/AVP;unicast;client_port=" + clientPort + "-" + (clientPort + 1) + "\r\n";
                    }
                } else if ((parts[0].equals("PLAY") || parts[0].equals("TEARDOWN"))
                        && session != null && session.equals(headers.get("session"))) {
                    reply += "Session: " + session + "\r\n";
                    if (streamer[0] != null) {
                        streamer[0].interrupt();
                        streamer[0] = null;
                    }
                    if (parts[0].equals("PLAY")) {
                        String[] playing = item;
                        int port = clientPort;
                        streamer[0] = new Thread(() -> stream(playing, connection, port));
                        streamer[0].start();
                    } else {
                        session = null;
                    }
                } else {
                    // Any other method gets 454 here, OPTIONS and DESCRIBE included, as does PLAY
                    // or TEARDOWN without the current session. An RTSP server as used for Sat>IP
                    // answers OPTIONS with 200 and its list of supported methods.
                    reply = "RTSP/1.0 454 Session Not Found\r\nCSeq: " + headers.get("cseq") + "\r\n";
                }
                out.write((reply + "\r\n").getBytes(StandardCharsets.US_ASCII));
                out.flush();
            }
        } catch (IOException e) {
            // the connection has ended
        } finally {
            if (streamer[0] != null) {
                streamer[0].interrupt();
            }
        }
    }

    /** Sends the item's packets to the client's RTP port, every 10 ms. */
    static void stream(String[] item, Socket connection, int port) {
        boolean live = item[0].equals("dvb");
        int count = Integer.parseInt(item[4]);
        byte[] name = item[5].getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket()) {
            InetSocketAddress client = new InetSocketAddress(connection.getInetAddress(), port);
            byte[] packet = new byte[12 + 7 * 188];
            for (int i = 0; live || i < count; i++) {
                packet[0] = (byte) 0x80;
                packet[1] = 33; // MP2T
                packet[2] = (byte) (i >> 8);
                packet[3] = (byte) i;
                int timestamp = i * 900;
                for (int b = 0; b < 4; b++) {
                    packet[4 + b] = (byte) (timestamp >> (24 - 8 * b));
                    packet[8 + b] = (byte) (0x5A5A5A5A >> (24 - 8 * b));
                }
                for (int t = 0; t < 7; t++) {
                    int at = 12 + t * 188;
                    packet[at] = 0x47;
                    packet[at + 1] = 0x01;
                    packet[at + 2] = 0x00;
                    packet[at + 3] = (byte) (0x10 | ((i * 7 + t) & 0x0F));
                    for (int p = 4; p < 188; p++) {
                        // The payload is filler. Each 188-byte TS packet has a well-formed header
                        // (sync byte 0x47, PID 0x100, payload only, continuity counter (i*7+t) mod
                        // 16, so i=2, t=3 gives 0x11), followed by the item's description bytes
                        // repeated. Unlike a real server's stream, it holds no decodable audio or
                        // video.
                        packet[at + p] = name[p % name.length];
                    }
                }
                socket.send(new DatagramPacket(packet, packet.length, client));
                Thread.sleep(10);
            }
            System.out.println("end of stream: " + item[5]);
            connection.close();
        } catch (InterruptedException | IOException e) {
            // torn down
        }
    }
}
