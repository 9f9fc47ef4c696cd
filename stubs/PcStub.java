// Stand-in for the PC companion program, which is not part of this repository and can't be had here.
// It plays one PC for the app: it answers the app's UDP discovery on port 8765 with this PC's id, name,
// address, page port, MAC and OS, serves a plain page on the page port, and, as the stand-in for the PC's
// network card, prints each Wake-on-LAN packet that reaches UDP port 9 and carries its MAC.
//
// Run: java stubs/PcStub.java NAME PAGE_PORT [MAC]
// MAC (aa:bb:cc:dd:ee:ff) defaults to this machine's network card, none where there is none.
// Several can run on one machine.
import com.sun.net.httpserver.HttpServer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HexFormat;

public class PcStub {
    private static final HexFormat MAC_FORMAT = HexFormat.ofDelimiter(":").withUpperCase();

    public static void main(String[] args) throws Exception {
        String name = args[0];
        int pagePort = Integer.parseInt(args[1]);
        byte[] mac = args.length > 2 ? MAC_FORMAT.parseHex(args[2]) : cardMac();
        String macText = mac == null ? "" : MAC_FORMAT.formatHex(mac);
        String os = System.getProperty("os.name") + " " + System.getProperty("os.version");
        String id = InetAddress.getLocalHost().getHostName() + "-" + pagePort;

        HttpServer page = HttpServer.create(new InetSocketAddress(pagePort), 0);
        page.createContext("/", exchange -> {
            byte[] body = ("<!doctype html><title>" + name + "</title><h1>" + name + "</h1>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            System.out.println("page " + exchange.getRequestURI() + " for " + exchange.getRemoteAddress());
        });
        page.start();

        DatagramSocket discovery = listen(8765);
        if (mac != null) {
            // The magic packet: 6 x FF, then the MAC 16 times.
            byte[] magic = new byte[102];
            Arrays.fill(magic, 0, 6, (byte) 0xFF);
            for (int i = 0; i < 16; i++) System.arraycopy(mac, 0, magic, 6 + 6 * i, 6);
            DatagramSocket card = listen(9);
            new Thread(() -> {
                byte[] buf = new byte[1024];
                while (true) {
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);
                    try {
                        card.receive(packet);
                    } catch (Exception e) {
                        return;
                    }
                    if (Arrays.equals(buf, 0, Math.min(packet.getLength(), 102), magic, 0, 102)) {
                        System.out.println("Wake-on-LAN for " + macText + " from " + packet.getSocketAddress());
                    }
                }
            }).start();
        }
        System.out.println(name + " ready: discovery on UDP 8765, page on port " + pagePort + ", MAC " + (mac == null ? "none" : macText));

        byte[] buf = new byte[4096];
        while (true) {
            DatagramPacket request = new DatagramPacket(buf, buf.length);
            discovery.receive(request);
            if (!new String(buf, 0, request.getLength(), StandardCharsets.UTF_8).contains("\"discover\"")) continue;
            String reply = "{\"id\":" + quote(id) + ",\"name\":" + quote(name) + ",\"ip\":" + quote(addressToward(request))
                + ",\"port\":" + pagePort + ",\"mac\":" + quote(macText) + ",\"os\":" + quote(os) + "}";
            byte[] data = reply.getBytes(StandardCharsets.UTF_8);
            discovery.send(new DatagramPacket(data, data.length, request.getSocketAddress()));
            System.out.println("discovery from " + request.getSocketAddress() + ": " + reply);
        }
    }

    /** A UDP socket on the port, shared with the other stand-ins on this machine. */
    private static DatagramSocket listen(int port) throws Exception {
        DatagramSocket socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(port));
        return socket;
    }

    /** This machine's address on the route to the one that asked. */
    private static String addressToward(DatagramPacket request) throws Exception {
        try (DatagramSocket probe = new DatagramSocket()) {
            probe.connect(request.getAddress(), request.getPort());
            return probe.getLocalAddress().getHostAddress();
        }
    }

    private static byte[] cardMac() throws Exception {
        for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            byte[] mac = nic.getHardwareAddress();
            if (!nic.isLoopback() && nic.isUp() && mac != null && mac.length == 6) return mac;
        }
        return null;
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
