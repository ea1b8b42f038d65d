/*
 * Runs TunnelPlugin against a real Redis server, the kernel's interfaces and routes, and standard
 * output. Redis is seeded with the hashes tunnel:downlink (virtual IP to token), tunnel:uplink
 * (target IP to token) and tunnel:map (token to session JSON). System.out is copied into a buffer,
 * and the plug-in is enabled once. Ordered tests then match printed routeOut, routeIn and log
 * lines against packets the test sends. The order is required: tests 4 and 6 add and remove Redis
 * entries that later checks count, and test 7 disables the plug-in for good.
 */
package com.mimeria.tunnel;

import static org.junit.jupiter.api.Assertions.*;

import com.mimeria.mcs.services.RedisService;
import com.snaju.nebula.SpaceSDK;

import fr.devnied.bitlib.BytesUtils;

import io.lettuce.core.api.sync.RedisCommands;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.pcap4j.core.PcapHandle;

/**
 * Enables the plug-in once for this JVM, as the host does, with tunnel.interface=lo and
 * tunnel.physicalIp=127.0.0.1 (set by the build), and one session: 10.1.0.5 to 127.0.0.2.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TunnelPluginTest {

    private static final String SESSION =
            "{\"id\":\"s1\",\"virtual\":\"10.1.0.5\",\"target\":\"127.0.0.2\",\"crypto\":{\"tx\":\"aa\",\"rx\":\"bb\"}}";
    /**
     * Group 1 is the route digit and group 2 the frame as space-separated uppercase hex, as
     * routeOut prints it.
     */
    private static final Pattern ROUTE_OUT = Pattern.compile("routeOut route=(\\d) length=\\d+: ([0-9A-F ]+)\\R");

    /**
     * Holds all output since enable and is never cleared. Plug-in threads print concurrently, so
     * every access locks on it.
     */
    private static final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private static RedisCommands<String, String> redis;
    private static TunnelPlugin plugin;

    @BeforeAll
    static void enable() throws Exception {
        redis = SpaceSDK.inject(RedisService.class).getRedisConnection().sync();
        // Clears entries left by earlier runs so lookups and session counts start from these three
        // only.
        redis.del("tunnel:downlink", "tunnel:uplink", "tunnel:map");
        redis.hset("tunnel:downlink", "10.1.0.5", "tok1");
        redis.hset("tunnel:uplink", "127.0.0.2", "tok1");
        redis.hset("tunnel:map", "tok1", SESSION);
        PrintStream console = System.out;
        // Copies each byte to the real console and to the buffer; autoflush is on so lines appear
        // as printed.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                console.write(b);
                synchronized (output) {
                    output.write(b);
                }
            }
        }, true));
        plugin = new TunnelPlugin();
        plugin.onEnable();
        // Blocks until the downlink socket reports its address, so tests never race the plug-in's
        // start-up.
        awaitOutput("Listening on ");
    }

    @Test
    @Order(1)
    void enableBringsUpTunPcapAndBothLoops() throws Exception {
        String link = run("ip", "addr", "show", "dev", "tun_nebula");
        assertTrue(link.contains(",UP"), link);
        assertTrue(link.contains("mtu 996"), link);
        assertTrue(link.contains("inet 169.254.1.1/32"), link);
        assertTrue(run("ip", "route", "show", "10.1.0.0/16").contains("dev tun_nebula"));
        assertTrue(((PcapHandle) field(plugin, "pcapHandle")).isOpen());
        // The downlink loop announces itself; the uplink loop is shown by the uplink tests.
        assertTrue(awaitOutput("Listening on ").contains("Inside downlink thread"));
    }

    @Test
    @Order(2)
    void uplinkRewritesChecksumsAndFramesUdp() throws Exception {
        byte[] payload = "uplink-udp".getBytes(StandardCharsets.US_ASCII);
        sendToVirtualIp("10.1.0.5", payload);
        byte[] frame = awaitFrame(f -> hex(f).contains(hex(payload) + " 00"));
        // 998 is the 2-byte header plus 996, the interface MTU; a shorter packet is zero-padded up
        // to it.
        assertEquals(998, frame.length);
        int ipLen = 20 + 8 + payload.length;
        // Type 1 sits in the top 4 bits and the IP length in the low 12; a 10-byte payload gives
        // ipLen 38, so 0x1026.
        assertEquals(0x1000 | ipLen, ((frame[0] & 0xFF) << 8) | (frame[1] & 0xFF));
        assertArrayEquals(new byte[] {127, 0, 0, 1, 127, 0, 0, 2}, Arrays.copyOfRange(frame, 2 + 12, 2 + 20));
        // Summing a header over a valid checksum folds to 0xFFFF, so the rewritten addresses must
        // have been re-checksummed.
        assertEquals(0xFFFF, sum(frame, 2, 20, 0), "IPv4 checksum");
        assertEquals(0xFFFF, sum(frame, 2 + 20, ipLen - 20, pseudoHeader(frame, 17, ipLen - 20)), "UDP checksum");
        assertArrayEquals(new byte[998 - 2 - ipLen], Arrays.copyOfRange(frame, 2 + ipLen, 998), "padding");

        // Over the MTU, the kernel fragments it: 976 bytes of the datagram, then the last 32.
        byte[] big = new byte[1000];
        Arrays.fill(big, (byte) 0x5A);
        sendToVirtualIp("10.1.0.5", big);
        // With a 996 MTU, the first fragment carries 976 bytes, and flags 0x20 (more fragments) at
        // offset 0. The last has offset 976/8 = 122 with no flags. 8 + 1000 = 1008 bytes split 976
        // + 32.
        byte[] first = awaitFrame(f -> f[2 + 9] == 17 && f[2 + 6] == 0x20 && f[2 + 7] == 0);
        byte[] last = awaitFrame(f -> f[2 + 9] == 17 && f[2 + 6] == 0 && f[2 + 7] == 976 / 8);
        byte[] datagram = new byte[1008];
        System.arraycopy(first, 2 + 20, datagram, 0, 976);
        System.arraycopy(last, 2 + 20, datagram, 976, 32);
        assertArrayEquals(big, Arrays.copyOfRange(datagram, 8, 1008));
        // Bytes 6..7 of the reassembled UDP header are expected to be zero.
        assertArrayEquals(new byte[2], Arrays.copyOfRange(datagram, 6, 8), "no UDP checksum");
    }

    @Test
    @Order(3)
    void uplinkRecomputesTcpChecksum() throws Exception {
        // Checked before connecting so the SYN goes into the TUN rather than out of the machine.
        assertRouteThroughTun();
        try (Socket socket = new Socket()) {
            // Nothing answers the SYN; the connect times out after it has gone into the TUN.
            assertThrows(SocketTimeoutException.class,
                    () -> socket.connect(new InetSocketAddress("10.1.0.5", 4444), 300));
        }
        // Protocol 6 is TCP; IP offset 22..23 is the TCP destination port.
        byte[] frame = awaitFrame(f -> f[2 + 9] == 6 && ((f[2 + 22] & 0xFF) << 8 | (f[2 + 23] & 0xFF)) == 4444);
        // The IP length comes from the low 12 bits of the 2-byte header.
        int ipLen = (frame[0] & 0x0F) << 8 | (frame[1] & 0xFF);
        assertEquals(0xFFFF, sum(frame, 2 + 20, ipLen - 20, pseudoHeader(frame, 6, ipLen - 20)), "TCP checksum");
    }

    @Test
    @Order(4)
    void uplinkDropsUnmappedAndGoesOnPastBrokenSessions() throws Exception {
        redis.hset("tunnel:downlink", "10.1.0.6", "bad");
        redis.hset("tunnel:map", "bad", "{\"id\":\"s2\"}");
        byte[] unmapped = "uplink-unmapped".getBytes(StandardCharsets.US_ASCII);
        sendToVirtualIp("10.1.0.99", unmapped);
        sendToVirtualIp("10.1.0.6", unmapped);
        // The uplink takes packets in order: once this one is out, the two before it were handled.
        byte[] mapped = "uplink-after".getBytes(StandardCharsets.US_ASCII);
        sendToVirtualIp("10.1.0.5", mapped);
        awaitFrame(f -> hex(f).contains(hex(mapped)));
        // Searches the whole accumulated output, so no routeOut at any time carried these bytes.
        assertFalse(output().contains(hex(unmapped)), "unmapped packet reached routeOut");
        // Removed so the session count in test 6 sees only the sessions it expects.
        redis.hdel("tunnel:map", "bad");
    }

    @Test
    @Order(5)
    void downlinkHandsDatagramsToRouteIn() throws Exception {
        // Parses the port from the downlink's own log line.
        Matcher port = Pattern.compile("Listening on \\S*:(\\d+)").matcher(awaitOutput("Listening on "));
        assertTrue(port.find());
        byte[] data = "downlink".getBytes(StandardCharsets.US_ASCII);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), Integer.parseInt(port.group(1))));
        }
        awaitOutput("HEX DUMP: " + hex(data));
        // 8 is the length of "downlink"; the hex dump must come before it is routed in.
        awaitOutput("routeIn length=8: " + hex(data));
    }

    @Test
    @Order(6)
    void sessionLookups() throws Exception {
        Object byVirtual = plugin.getSessionFromVirtualIp("10.1.0.5");
        assertEquals("s1", field(byVirtual, "id"));
        assertArrayEquals(new byte[] {127, 0, 0, 2}, (byte[]) field(byVirtual, "targetIpBytes"));
        assertEquals("aa", field(byVirtual, "txKey"));
        assertEquals("s1", field(plugin.getSessionFromTargetIp("127.0.0.2"), "id"));
        assertNull(plugin.getSessionFromVirtualIp("10.1.0.99"));
        // Both null and unknown tokens give null rather than throw.
        assertNull(plugin.getSessionFromToken(null));
        assertNull(plugin.getSessionFromToken("unknown"));

        // This session has no target, and parsing it is expected to throw.
        redis.hset("tunnel:map", "broken", "{\"id\":\"s2\",\"virtual\":\"10.1.0.6\",\"crypto\":{\"tx\":\"aa\",\"rx\":\"bb\"}}");
        assertThrows(Exception.class, () -> plugin.getSessionFromToken("broken"));
        redis.hset("tunnel:map", "broken", SESSION.replace("s1", "s2").replace("10.1.0.5", "10.1.0.6"));
        // The count is s1 plus "broken"; "bad" was removed in test 4.
        assertEquals(2, plugin.getAllSessions().size());
        redis.hdel("tunnel:map", "broken");
    }

    @Test
    @Order(7)
    void disableClosesPcapAndSocketAndSetsLinkDown() throws Exception {
        // Read before disabling, while the socket field still refers to the open socket.
        int port = ((DatagramSocket) field(plugin, "udpSocket")).getLocalPort();
        plugin.onDisable();
        assertFalse(((PcapHandle) field(plugin, "pcapHandle")).isOpen());
        // Binding the same port succeeds only once the plug-in's socket is closed; otherwise it
        // throws and the test fails.
        new DatagramSocket(port).close();
        assertFalse(run("ip", "link", "show", "tun_nebula").contains(",UP"));
    }

    /** Sends only once the route for 10.1.0.0/16 goes through tun_nebula, so nothing leaves the machine. */
    private static void sendToVirtualIp(String ip, byte[] payload) throws Exception {
        assertRouteThroughTun();
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(payload, payload.length, InetAddress.getByName(ip), 9999));
        }
    }

    private static void assertRouteThroughTun() throws Exception {
        assertTrue(run("ip", "route", "get", "10.1.0.5").contains("dev tun_nebula"), "no route through tun_nebula");
    }

    /** Waits for the frame that match accepts, handed to routeOut on routes 1, 2 and 3 alike. */
    private static byte[] awaitFrame(Predicate<byte[]> match) throws Exception {
        List<MatchResult> found = List.of();
        // Polls every 50 ms for up to 5 s until three matching frames appear. Because output only
        // grows, the predicate must match exactly one frame's three routings, or the assertions
        // below fail.
        for (long end = System.currentTimeMillis() + 5000; found.size() < 3 && System.currentTimeMillis() < end; Thread.sleep(50)) {
            found = ROUTE_OUT.matcher(output()).results()
                    .filter(r -> match.test(BytesUtils.fromString(r.group(2)))).collect(Collectors.toList());
        }
        // The same frame must be handed out on routes 1, 2 and 3, in that order.
        assertEquals(List.of("1", "2", "3"), found.stream().map(r -> r.group(1)).collect(Collectors.toList()));
        assertEquals(found.get(0).group(2), found.get(1).group(2));
        assertEquals(found.get(0).group(2), found.get(2).group(2));
        return BytesUtils.fromString(found.get(0).group(2));
    }

    private static String awaitOutput(String text) throws Exception {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            // Returns all output so far, not only the matching line.
            if (output().contains(text)) return output();
        }
        // fail throws; the return only satisfies the compiler's type check.
        return fail("not printed: " + text);
    }

    private static String output() {
        synchronized (output) {
            return output.toString(StandardCharsets.UTF_8);
        }
    }

    /** The TCP/UDP pseudo-header's sum for the IPv4 packet that starts at frame[2]. */
    private static long pseudoHeader(byte[] frame, int proto, int length) {
        // Adds the source and destination addresses (8 bytes from IP offset 12) to protocol +
        // length, given as the start value; folding happens later in sum.
        return sum(frame, 2 + 12, 8, proto + length);
    }

    /** The folded one's complement sum of 16-bit words; 0xFFFF over a valid checksum. */
    private static int sum(byte[] data, int off, int len, long start) {
        long sum = start;
        for (int i = 0; i < len; i += 2) {
            // An odd length pads the last byte with a zero low byte.
            sum += ((data[off + i] & 0xFF) << 8) | (i + 1 < len ? data[off + i + 1] & 0xFF : 0);
        }
        while ((sum >> 16) > 0) sum = (sum & 0xFFFF) + (sum >> 16);
        return (int) sum;
    }

    private static String hex(byte[] data) {
        return BytesUtils.bytesToString(data);
    }

    private static Object field(Object target, String name) throws Exception {
        // Finds only fields declared on the object's own class, not inherited ones.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /**
     * Merges stderr into stdout and reads it all before waitFor, so a full pipe cannot stall the
     * process; EnableFailureTest uses it too.
     */
    static String run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        return out;
    }
}
