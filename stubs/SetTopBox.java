/*
 * Stand-in set-top box (a device, which this project does not rebuild), for trying the remote
 * control on this machine. It listens on UDP 127.0.0.255:32773 (0x8005), the scan's broadcast
 * address when the device's Wi-Fi address is 127.0.0.x, and prints every datagram it receives.
 * It answers MOBILE_SCAN with STB_RESPOND:<name>:<customer id> once for each box of its arguments,
 * and the key "text" with input:<text>.
 *
 * Start: java stubs/SetTopBox.java <text> <name>:<customer id> [<name>:<customer id> ...]
 */
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class SetTopBox {
    public static void main(String[] args) throws Exception {
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress("127.0.0.255", 0x8005));
        System.out.println("set-top box on " + socket.getLocalSocketAddress());
        byte[] buf = new byte[1024];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            socket.receive(packet);
            String message = new String(buf, 0, packet.getLength(), StandardCharsets.UTF_8);
            System.out.println("received: " + message);
            if (message.equals("MOBILE_SCAN")) {
                for (int i = 1; i < args.length; i++) {
                    answer(socket, packet, "STB_RESPOND:" + args[i]);
                }
            } else if (message.equals("text")) {
                answer(socket, packet, "input:" + args[0]);
            }
        }
    }

    static void answer(DatagramSocket socket, DatagramPacket to, String message) throws Exception {
        byte[] data = message.getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(data, data.length, to.getSocketAddress()));
    }
}
