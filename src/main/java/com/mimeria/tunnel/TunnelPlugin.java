/*
 * Bridges IPv4 traffic between a local TUN interface and SNCommService. The uplink loop reads
 * packets from the TUN device and looks up the destination's session in Redis. It then rewrites
 * source and destination, recomputes checksums and hands a fixed-size framed buffer to routeOut.
 * The downlink loop receives UDP datagrams and passes their bytes to routeIn. onEnable builds the
 * TUN device, the pcap handle, the UDP socket and two worker threads in that order, and both loops
 * poll the shared volatile running flag. Sessions sit in Redis hashes keyed by address, each
 * resolving to a token that indexes the session JSON in tunnel:map.
 */
package com.mimeria.tunnel;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.snaju.nebula.SpaceSDK;
import com.snaju.nebula.entities.plugin.SpacePlugin;
import com.mimeria.mcs.entites.utils.HeaderUtils;
import com.mimeria.mcs.services.RedisService;
import com.mimeria.mcs.services.SNCommService;
import com.mimeria.nativeio.TunDevice;

import fr.devnied.bitlib.BytesUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32C;

import javax.crypto.Cipher;

import org.pcap4j.core.BpfProgram;
import org.pcap4j.core.NotOpenException;
import org.pcap4j.core.PcapHandle;
import org.pcap4j.core.PcapNativeException;
import org.pcap4j.core.PcapNetworkInterface;
import org.pcap4j.core.Pcaps;

public class TunnelPlugin extends SpacePlugin {

    private static final int SRS3_TYPE_IP       = 1;
    private static final int SRS_IV_LEN         = 12;
    private static final int SRS_TAG_LEN        = 16;
    private static final int SRS_HEADER_LEN     = 2;
    private static final int SRS_CRC_LEN        = 4;
    /**
     * Every buffer handed to routeOut has exactly this size.
     */
    private static final int PLAINTEXT_LEN      = 998;
    /**
     * Room left for the IP packet once the 2-byte header is placed: 998 - 2 = 996 bytes.
     */
    private static final int MAX_PAYLOAD        = PLAINTEXT_LEN - SRS_HEADER_LEN;
    /**
     * Equals the IV, plaintext, tag and CRC lengths summed: 12 + 998 + 16 + 4 = 1030. The downlink
     * sizes its receive buffer to it.
     */
    private static final int FINAL_FRAME_LEN    = 1030;

    private static final String TUN_INTERFACE_NAME = "tun_nebula";
    /**
     * The capture interface and the physical IP can both be overridden with JVM system properties.
     * The IP also builds the pcap filter and replaces the source address of each forwarded packet.
     */
    private static final String PHYSICAL_INTERFACE_NAME = System.getProperty("tunnel.interface", "enp1s0f0");
    private static final String MY_PHYSICAL_IP = System.getProperty("tunnel.physicalIp", "10.10.10.65");
    private static final String TUN_GATEWAY_IP = "169.254.1.1";
    private DatagramSocket udpSocket;
    private TunDevice tun;
    private PcapHandle pcapHandle;
    private ExecutorService executor;
    /**
     * Volatile, so when onDisable clears it both worker threads see the change without locking.
     */
    private volatile boolean running = false;
    private byte[] myPhysicalIpBytes;

    /**
     * Addresses are resolved to raw bytes once, at construction, so the uplink can write them
     * straight into packet headers. The keys stay as hex strings.
     */
    private static class TunnelSession {
        final String id;
        final byte[] virtualIpBytes;
        final byte[] targetIpBytes;
        final String txKey;
        final String rxKey;

        public TunnelSession(String id, String virtualIp, String targetIp, String txKey, String rxKey) throws Exception {
            this.id = id;
            // getByName parses a literal address without a lookup, but a host name here would
            // trigger DNS resolution and can throw UnknownHostException.
            this.virtualIpBytes = InetAddress.getByName(virtualIp).getAddress();
            this.targetIpBytes = InetAddress.getByName(targetIp).getAddress();
            this.txKey = txKey;
            this.rxKey = rxKey;
        }
    }

    @Override
    public void onEnable() {
        try {
            System.out.println("Initializing SRS-3 Uplink (Java Encoder: header+AES-GCM+CRC32C)\u2026");
            setupTun();
            setupPcap();
            // Resolved before the threads start, because the uplink writes these bytes into every
            // forwarded packet.
            myPhysicalIpBytes = InetAddress.getByName(MY_PHYSICAL_IP).getAddress();
            // The no-argument constructor binds an ephemeral local port. The downlink receives on
            // this socket and logs that port.
            udpSocket = new DatagramSocket();
            // Raised before submitting the tasks, otherwise both loops would see false and return
            // at once.
            running = true;
            // Two threads, one for each loop, so the blocking TUN read and the blocking socket
            // receive never wait on each other.
            executor = Executors.newFixedThreadPool(2);
            executor.submit(() -> { while (running) uplinkThread(); });
            executor.submit(this::downlinkThread);
        } catch (Exception e) {
            e.printStackTrace();
            // A failure at any step tears down whatever was already created.
            onDisable();
        }
    }

    /**
     * Maps a target IP to a token through the tunnel:uplink hash, then resolves it as
     * getSessionFromToken does. Returns null when either lookup misses.
     */
    public TunnelSession getSessionFromTargetIp(String targetIp) throws Exception {
        String token = SpaceSDK.inject(RedisService.class).getRedisConnection().sync().hget("tunnel:uplink", targetIp);
        return getSessionFromToken(token);
    }

    /**
     * Same lookup through the tunnel:downlink hash keyed by virtual IP. The uplink calls this for
     * each packet, so every forwarded packet costs three synchronous Redis calls.
     */
    public TunnelSession getSessionFromVirtualIp(String virtualIp) throws Exception {
        String token = SpaceSDK.inject(RedisService.class).getRedisConnection().sync().hget("tunnel:downlink", virtualIp);
        return getSessionFromToken(token);
    }

    /**
     * Returns null for a null token or one absent from tunnel:map. Otherwise it parses the stored
     * JSON, which must carry id, virtual, target and a crypto object with tx and rx. If a member
     * is missing, Gson returns null for it and the chained call throws NullPointerException.
     */
    public TunnelSession getSessionFromToken(String token) throws Exception {
        if (token == null) return null;
        if (!SpaceSDK.inject(RedisService.class).getRedisConnection().sync().hexists("tunnel:map", token)) {
            return null;
        }
        String jsonRaw = SpaceSDK.inject(RedisService.class).getRedisConnection().sync().hget("tunnel:map", token);
        JsonObject json = JsonParser.parseString(jsonRaw).getAsJsonObject();
        String id = json.get("id").getAsString();
        String virtual = json.get("virtual").getAsString();
        String target = json.get("target").getAsString();
        JsonObject crypto = json.getAsJsonObject("crypto");
        String txKeyHex = crypto.get("tx").getAsString();
        String rxKeyHex = crypto.get("rx").getAsString();
        return new TunnelSession(id, virtual, target, txKeyHex, rxKeyHex);
    }


    /**
     * Reads every entry of tunnel:map. Unlike getSessionFromToken, it takes keys from the
     * top-level txKey and rxKey members and substitutes a fixed hex string when either is absent.
     * A malformed entry aborts the whole call.
     */
    public List<TunnelSession> getAllSessions() throws Exception {
        List<TunnelSession> sessions = new ArrayList<>();
        Map<String, String> redisMap = SpaceSDK.inject(RedisService.class).getRedisConnection().sync().hgetall("tunnel:map");
        for (String jsonRaw : redisMap.values()) {
            JsonObject json = JsonParser.parseString(jsonRaw).getAsJsonObject();
            String id = json.get("id").getAsString();
            String virtual = json.get("virtual").getAsString();
            String target = json.get("target").getAsString();
            String rxKeyHex = json.has("rxKey") ? json.get("rxKey").getAsString() : "0000000000000000000000000000000000000000000000000000000000000000";
            String txKeyHex = json.has("txKey") ? json.get("txKey").getAsString() : "0000000000000000000000000000000000000000000000000000000000000000";
            sessions.add(new TunnelSession(id, virtual, target, txKeyHex, rxKeyHex));
        }
        return sessions;
    }


    /**
     * Creates the interface, then brings it up, sets its MTU to MAX_PAYLOAD, gives it the gateway
     * address and routes the tunnel subnet through it. A failing ip command does not stop setup.
     */
    private void setupTun() throws Exception {
        tun = new TunDevice(TUN_INTERFACE_NAME);
        runCommand("ip", "link", "set", TUN_INTERFACE_NAME, "up");
        runCommand("ip", "link", "set", "dev", TUN_INTERFACE_NAME, "mtu", String.valueOf(MAX_PAYLOAD));
        runCommand("ip", "addr", "add", TUN_GATEWAY_IP + "/32", "dev", TUN_INTERFACE_NAME);
        runCommand("ip", "route", "add", "10.1.0.0/16", "dev", TUN_INTERFACE_NAME);
    }

    private void setupPcap() throws PcapNativeException, NotOpenException {
        PcapNetworkInterface nif = Pcaps.getDevByName(PHYSICAL_INTERFACE_NAME);
        // Snap length 65536, promiscuous mode and a 10 ms read timeout. The BPF filter then keeps
        // only packets addressed to the physical IP.
        pcapHandle = nif.openLive(65536, PcapNetworkInterface.PromiscuousMode.PROMISCUOUS, 10);
        pcapHandle.setFilter("dst host " + MY_PHYSICAL_IP, BpfProgram.BpfCompileMode.OPTIMIZE);
    }

    /**
     * Turns each pair of hex characters into one byte, high nibble first, so "1f" gives (1 << 4) |
     * 15 = 0x1F. An odd-length string throws StringIndexOutOfBoundsException on its last
     * character.
     */
    private static byte[] hexToBytes(String s) {
        int len = s.length();
        byte[] out = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            out[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    | Character.digit(s.charAt(i+1), 16));
        }
        return out;
    }

    /**
     * Any exception leaves the loop, and its trace is printed only while running. onEnable starts
     * the loop again while running, so the uplink goes on with the next packet.
     */
    private void uplinkThread() {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            SecureRandom rnd = new SecureRandom();
            CRC32C crc = new CRC32C();
            while (running) {
                // readPacket blocks until the kernel routes a packet to the interface. It throws
                // on EOF, which ends this call of uplinkThread.
                byte[] rawData = tun.readPacket();
                // Requiring more than 4 bytes guarantees index 4 exists for the version test
                // below.
                if (rawData == null || rawData.length <= 4) continue;
                // The TUN device is opened without IFF_NO_PI, so each packet
                // starts with a 4-byte packet information header before the IP header.
                if ((rawData[4] & 0xF0) != 0x40) continue;
                // Only IPv4 passes the version-nibble test. The slice starts at the IP header and
                // shares rawData's bytes, so the offsets below are IPv4 header offsets.
                ByteBuffer ipWrapper = ByteBuffer.wrap(rawData);
                ipWrapper.position(4); // Skip packet information header
                ByteBuffer ipPacket = ipWrapper.slice();
                // Offset 16 of the IPv4 header is the destination address, read as a dotted string
                // to key the Redis lookup.
                String dstIp = getIpString(ipPacket, 16);
                TunnelSession session = getSessionFromVirtualIp(dstIp);
                // Packets whose destination has no session are dropped without a log.
                if (session == null) continue;
                // The source field at offset 12 becomes this host's physical IP, and the
                // destination field at offset 16 becomes the session's target.
                ipPacket.position(12);
                ipPacket.put(myPhysicalIpBytes);
                ipPacket.position(16);
                ipPacket.put(session.targetIpBytes);
                // rewind puts position back at 0, which the checksum methods take as the start of
                // the IP header. They use absolute access only, so position is still 0 when the
                // whole packet is copied out below.
                ipPacket.rewind();
                // Both addresses feed the IPv4 header checksum and the TCP/UDP pseudo-header, so
                // every checksum is stale after the rewrite.
                recalcChecksums(ipPacket);
                byte[] tunData = new byte[ipPacket.remaining()];
                ipPacket.get(tunData);

                // Checked after rewriting, against 996. setupTun sets the MTU to this, so the kernel
                // fragments larger datagrams first.
                if (tunData.length > MAX_PAYLOAD) {
                    System.out.println("Dropping oversize IP packet: "
                            + tunData.length + " bytes (max " + MAX_PAYLOAD + ")");
                    continue;
                }
                // Fixed 998-byte layout: 2-byte header, then the IP packet, then zeros. For
                // example, a 60-byte packet leaves 998 - 2 - 60 = 936 padding bytes.
                ByteBuffer plaintext = ByteBuffer.allocate(PLAINTEXT_LEN);
                plaintext.order(ByteOrder.BIG_ENDIAN);
                // Built from the type and the unpadded packet length.
                short header = HeaderUtils.buildSrs3Header(SRS3_TYPE_IP, tunData.length);
                plaintext.putShort(header);
                plaintext.put(tunData);
                while (plaintext.position() < PLAINTEXT_LEN) plaintext.put((byte) 0);
                // array() returns the buffer's backing array, so one and the same 998-byte array
                // goes to all three routeOut calls.
                byte[] pt = plaintext.array();
                SpaceSDK.inject(SNCommService.class).routeOut(pt, 1);
                SpaceSDK.inject(SNCommService.class).routeOut(pt, 2);
                SpaceSDK.inject(SNCommService.class).routeOut(pt, 3);
            }
        } catch (Exception e) {
            if(running)
                e.printStackTrace();
        }

    }

    /**
     * Runs once for the life of the plugin. It blocks on the UDP socket, copies each datagram and
     * hands the copy to routeIn. Only a SocketException, such as the one raised when onDisable
     * closes the socket, or running turning false ends the loop.
     */
    private void downlinkThread() {
        // The socket truncates datagrams longer than the buffer.
        byte[] buffer = new byte[FINAL_FRAME_LEN];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        System.out.println("\u2705 Downlink Thread Started. Listening on "
                + udpSocket.getLocalAddress().getHostAddress() + ":" + udpSocket.getLocalPort());
        while (running) {
            try {
                System.out.println("Inside downlink thread");
                udpSocket.receive(packet);
                String senderIp = packet.getAddress().getHostAddress();
                int senderPort = packet.getPort();
                int receivedLength = packet.getLength();
                System.out.printf("\u2b07\ufe0f Received UDP reply from %s:%d. Length: %d bytes.\n",
                        senderIp, senderPort, receivedLength);
                // The copy is needed because the next receive overwrites buffer.
                byte[] receivedData = Arrays.copyOf(buffer, receivedLength);
                System.out.println("HEX DUMP: " + BytesUtils.bytesToString(receivedData));
                System.out.println("------------------------------------------");
                SpaceSDK.inject(SNCommService.class).routeIn(receivedData);
            } catch (SocketTimeoutException e) {
                // Timeout is normal when no traffic
                // Don't spam logs
            } catch (SocketException e) {
                if (running) {
                    System.err.println("Socket closed unexpectedly: " + e.getMessage());
                }
                // The loop ends for good; nothing resubmits this thread the way the uplink task
                // restarts its loop.
                break;
            } catch (Exception e) {
                // Any other error is logged, and the loop moves on to the next datagram.
                if (running) {
                    System.err.println("Downlink processing error: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }

    }


    /**
     * Both methods expect the buffer positioned at the start of the IPv4 header, and both leave
     * the position unchanged.
     */
    private void recalcChecksums(ByteBuffer ipData) {
        recalcIPv4Checksum(ipData);
        recalcTransportChecksum(ipData);
    }

    /**
     * Sums the header as 16-bit words, folds carries back into the low 16 bits and stores the
     * complement. For example, IHL 5 gives a 20-byte header and ten words, and a sum of 0x2A1B3
     * folds to 0xA1B3 + 0x2 = 0xA1B5.
     */
    private void recalcIPv4Checksum(ByteBuffer ipData) {
        int pos = ipData.position();
        // The field must be zero while summing, or its old value would be included in the new
        // checksum.
        ipData.putShort(pos + 10, (short) 0);
        int headerLen = (ipData.get(pos) & 0x0F) * 4;
        long sum = 0;
        for (int i = 0; i < headerLen; i += 2) {
            sum += (ipData.getShort(pos + i) & 0xFFFF);
        }
        while ((sum >> 16) > 0) sum = (sum & 0xFFFF) + (sum >> 16);
        ipData.putShort(pos + 10, (short) ~sum);
    }

    private void recalcTransportChecksum(ByteBuffer ipData) {
        int pos = ipData.position();
        int hlen = (ipData.get(pos) & 0x0F) * 4;
        int proto = ipData.get(pos + 9) & 0xFF;
        // A fragment holds only part of the datagram, and after the first no transport header, so
        // its checksum can't be recomputed here. A first UDP fragment gets 0, which means none.
        int frag = ipData.getShort(pos + 6) & 0x3FFF;
        // The 0x3FFF mask keeps the MF flag and the fragment offset and drops DF. A packet with
        // only DF set therefore gives 0 and is recomputed, while 0x2000 means MF set at offset 0.
        if (frag == 0x2000 && proto == 17) ipData.putShort(pos + hlen + 6, (short) 0);
        if (frag != 0) return;
        // Only TCP (6) and UDP (17) are handled; other protocols keep their checksum as it was.
        if (proto == 6) recalcTCP(ipData, pos, hlen);
        else if (proto == 17) recalcUDP(ipData, pos, hlen);
    }

    /**
     * The checksum covers a pseudo-header and the whole segment. The pseudo-header holds the
     * source and destination words at offsets 12 to 18, protocol 6 and the TCP length. That length
     * comes from the IP total-length field, not from the buffer size. An odd length pads the last
     * byte as a high byte, so 21 bytes puts byte 20 into bits 8 to 15.
     */
    private void recalcTCP(ByteBuffer ipData, int pos, int hlen) {
        // TCP keeps its checksum 16 bytes into its header.
        int cks = pos + hlen + 16;
        ipData.putShort(cks, (short) 0);
        int ipTotal = ipData.getShort(pos + 2) & 0xFFFF;
        int tcpLen = ipTotal - hlen;
        long sum = 0;
        sum += (ipData.getShort(pos + 12) & 0xFFFF);
        sum += (ipData.getShort(pos + 14) & 0xFFFF);
        sum += (ipData.getShort(pos + 16) & 0xFFFF);
        sum += (ipData.getShort(pos + 18) & 0xFFFF);
        sum += 6;
        sum += tcpLen;
        for (int i = 0; i < tcpLen; i += 2) {
            if (i + 1 >= tcpLen) sum += ((ipData.get(pos + hlen + i) & 0xFF) << 8);
            else sum += (ipData.getShort(pos + hlen + i) & 0xFFFF);
        }
        while ((sum >> 16) > 0) sum = (sum & 0xFFFF) + (sum >> 16);
        ipData.putShort(cks, (short) ~sum);
    }

    /**
     * Same sum as recalcTCP, with protocol 17 and the UDP checksum 6 bytes into its header.
     */
    private void recalcUDP(ByteBuffer ipData, int pos, int hlen) {
        int cks = pos + hlen + 6;
        ipData.putShort(cks, (short) 0);
        int ipTotal = ipData.getShort(pos + 2) & 0xFFFF;
        int udpLen = ipTotal - hlen;
        long sum = 0;
        sum += (ipData.getShort(pos + 12) & 0xFFFF);
        sum += (ipData.getShort(pos + 14) & 0xFFFF);
        sum += (ipData.getShort(pos + 16) & 0xFFFF);
        sum += (ipData.getShort(pos + 18) & 0xFFFF);
        sum += 17;
        sum += udpLen;
        for (int i = 0; i < udpLen; i += 2) {
            if (i + 1 >= udpLen) sum += ((ipData.get(pos + hlen + i) & 0xFF) << 8);
            else sum += (ipData.getShort(pos + hlen + i) & 0xFFFF);
        }
        while ((sum >> 16) > 0) sum = (sum & 0xFFFF) + (sum >> 16);
        int checksum = (int) ~sum;
        if (checksum == 0) checksum = 0xFFFF;
        ipData.putShort(cks, (short) checksum);
    }

    /**
     * Builds a dotted string from four bytes at an absolute offset. Each byte is masked with 0xFF
     * so values above 127 don't print as negative.
     */
    private String getIpString(ByteBuffer data, int offset) {
        return (data.get(offset) & 0xFF) + "."
                + (data.get(offset + 1) & 0xFF) + "."
                + (data.get(offset + 2) & 0xFF) + "."
                + (data.get(offset + 3) & 0xFF);
    }

    private void runCommand(String... cmd) throws Exception {
        // Inherits this process's stdout and stderr and waits for the command to exit, ignoring
        // its exit status.
        new ProcessBuilder(cmd).inheritIO().start().waitFor();
    }

    @Override
    public void onDisable() {
        // running is cleared first so the loops stop and suppress error logs. This is also called
        // from a failed onEnable, so each field may still be null. Closing the socket ends a
        // blocked receive. shutdownNow does not interrupt a blocked tun read, so the uplink exits
        // only after the next packet arrives.
        running = false;
        if (executor != null) executor.shutdownNow();
        if (pcapHandle != null) pcapHandle.close();
        if (udpSocket != null) udpSocket.close();
        // The link is only taken down, not deleted. Errors are ignored, so a failing command does
        // not stop shutdown.
        try { runCommand("ip", "link", "set", TUN_INTERFACE_NAME, "down"); } catch (Exception ignored) {}
    }
}
