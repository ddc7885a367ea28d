/*
 * A stand-in for one network device, for trying the program in the lab of stubs/lab.sh; it is not
 * the device. It answers the legacy and protocol-1 packets from its arguments and a small state:
 *   java stubs/DeviceStub.java IFACE MAC FIRMWARE KIND   (MAC as 00-15-6D-0A-0B-0C,
 *                                                         KIND legacy, multicast or dualboot)
 * Standard input: "power" switches it off and on (a booting device does not answer the legacy
 * discovery), "button" confirms a dual-boot reset on it.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * main turns the MAC into bytes and a 48-bit id, takes the interface's last IPv4 address and
 * builds info, then serves the legacy port and, unless KIND is legacy, the protocol port, plus a
 * one-second tick that repeats the state report while booting. Commands, the power and button
 * lines and the timer tasks all change state under the class lock, so their changes run one at a
 * time. set multicasts each change, and the boots counter lets only the latest power cycle end its
 * boot.
 */
public class DeviceStub {
    static final int BOOT = 1, READY = 2, RESETING = 4, EXTENDED = 8, MARKED = 16;
    static final int PROTO_PORT = 45678, LEGACY_PORT = 10001;

    static InetAddress group;
    static MulticastSocket proto;
    static String kind;
    static long id;
    /** MAC, IPv4 address, firmware length and firmware: the payload of both discovery replies. */
    static byte[] info;
    static int state = READY;
    static int boots = 0;
    static boolean confirm = false;
    static ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();

    public static void main(String[] args) throws Exception {
        NetworkInterface ni = NetworkInterface.getByName(args[0]);
        byte[] mac = new byte[6];
        String[] hex = args[1].split("-");
        for (int i = 0; i < mac.length; i++) {
            mac[i] = (byte) Integer.parseInt(hex[i], 16);
            id = (id << 8) | (mac[i] & 0xFF);
        }
        byte[] ip = new byte[4];
        for (InetAddress a : java.util.Collections.list(ni.getInetAddresses())) {
            if (a instanceof Inet4Address) ip = a.getAddress();
        }
        byte[] fw = args[2].getBytes("UTF-8");
        info = ByteBuffer.allocate(14 + fw.length).put(mac).put(ip).putInt(fw.length).put(fw).array();
        kind = args[3];
        group = InetAddress.getByName("233.89.188.1");

        MulticastSocket legacy = open(ni, LEGACY_PORT);
        new Thread(() -> serve(legacy)).start();
        if (!kind.equals("legacy")) {
            proto = open(ni, PROTO_PORT);
            new Thread(() -> serve(proto)).start();
            timer.scheduleAtFixedRate(DeviceStub::tick, 1, 1, TimeUnit.SECONDS);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().equals("power")) power();
            if (line.trim().equals("button")) button();
        }
    }

    static MulticastSocket open(NetworkInterface ni, int port) throws IOException {
        MulticastSocket s = new MulticastSocket(port);
        s.setNetworkInterface(ni);
        s.joinGroup(new InetSocketAddress(group, port), ni);
        // Other stand-ins on this host do not hear its reports.
        s.setOption(StandardSocketOptions.IP_MULTICAST_LOOP, false);
        return s;
    }

    static void serve(MulticastSocket s) {
        byte[] buf = new byte[1500];
        while (true) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                s.receive(p);
                ByteBuffer in = ByteBuffer.wrap(buf, 0, p.getLength());
                if (s != proto && in.limit() == 2 && buf[0] == 0 && buf[1] == 0 && (state & BOOT) == 0) {
                    byte[] reply = ByteBuffer.allocate(2 + info.length).put(new byte[2]).put(info).array();
                    s.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
                } else if (s == proto && in.limit() >= 20 && buf[0] == 1) {
                    command(in, p.getSocketAddress());
                }
            } catch (IOException e) {
                System.err.println(e);
            }
        }
    }

    static synchronized void command(ByteBuffer in, SocketAddress from) {
        byte cmd = in.get(2);
        long asker = in.getLong(4), dest = in.getLong(12);
        if (dest != id && dest != -1) return;
        if (cmd == 0) send(0, asker, info, from);
        if (cmd == 3) send(3, asker, new byte[] {(byte) state}, from);
        if (cmd == 4 && (state & BOOT) != 0 && in.limit() > 20 && in.get(20) > 0) set(state | EXTENDED);
        if (cmd == 5 && (state & BOOT) != 0) set(READY);
        if (cmd == 2 && (state & (BOOT | EXTENDED)) == (BOOT | EXTENDED)) {
            if (kind.equals("multicast")) {
                set(RESETING);
                timer.schedule(DeviceStub::power, 2, TimeUnit.SECONDS);
            } else if ((state & MARKED) == 0) {
                set(state | MARKED);
                confirm = true;
                timer.schedule(() -> set(READY), 2, TimeUnit.SECONDS);
            }
        }
    }

    static synchronized void power() {
        set(BOOT);
        int boot = ++boots;
        timer.schedule(() -> end_boot(boot), 10, TimeUnit.SECONDS);
    }

    static synchronized void end_boot(int boot) {
        if (boot == boots && state == BOOT) set(READY);
    }

    static synchronized void button() {
        if (!confirm) return;
        confirm = false;
        set(RESETING);
        timer.schedule(DeviceStub::power, 2, TimeUnit.SECONDS);
    }

    static synchronized void set(int s) {
        if (s == state) return;
        state = s;
        System.out.println("state " + s);
        report();
    }

    static synchronized void tick() {
        if ((state & BOOT) != 0) report();
    }

    static void report() {
        if (proto != null) send(3, -1, new byte[] {(byte) state}, new InetSocketAddress(group, PROTO_PORT));
    }

    static void send(int cmd, long dest, byte[] payload, SocketAddress to) {
        ByteBuffer b = ByteBuffer.allocate(20 + payload.length);
        b.put((byte) 1).put((byte) 0).put((byte) cmd).put((byte) 0).putLong(id).putLong(dest).put(payload);
        try {
            proto.send(new DatagramPacket(b.array(), b.capacity(), to));
        } catch (IOException e) {
            System.err.println(e);
        }
    }
}
