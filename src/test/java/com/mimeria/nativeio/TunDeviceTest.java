/*
 * Builds an IPv4/UDP packet by hand and writes it into a TUN device made by the test, then checks
 * that the kernel delivers the payload to a UDP socket bound on the device's local address. The
 * packet therefore reaches the socket as incoming traffic from the peer address. The test needs
 * the `ip` tool and the rights to create and configure the interface.
 */
package com.mimeria.nativeio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class TunDeviceTest {

    @Test
    void writtenPacketReachesLocalSocket() throws Exception {
        TunDevice tun = new TunDevice("tun_test");
        new ProcessBuilder("ip", "addr", "add", "169.254.2.1", "peer", "169.254.2.2", "dev", "tun_test").inheritIO().start().waitFor();
        new ProcessBuilder("ip", "link", "set", "tun_test", "up").inheritIO().start().waitFor();
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress("169.254.2.1", 0))) {
            socket.setSoTimeout(3000);
            byte[] payload = "through-tun".getBytes(StandardCharsets.US_ASCII);
            // Sizes are 4 bytes of packet information, a 20-byte IPv4 header, an 8-byte UDP
            // header, and then the payload.
            ByteBuffer packet = ByteBuffer.allocate(4 + 28 + payload.length);
            packet.putInt(0x0800); // packet information: no flags, protocol IPv4
            // 0x4500 is version 4 with a 5-word header. It is followed by the total length, zero
            // id and flags, 0x4011 (TTL 64, protocol 17 UDP), a zero checksum placeholder, and the
            // source .2.2 and destination .2.1.
            packet.putShort((short) 0x4500).putShort((short) (28 + payload.length)).putInt(0).putShort((short) 0x4011)
                    .putShort((short) 0).put(new byte[] {(byte) 169, (byte) 254, 2, 2, (byte) 169, (byte) 254, 2, 1});
            // A zero UDP checksum means none under IPv4, so only the IP header checksum must be
            // computed.
            packet.putShort((short) 5555).putShort((short) socket.getLocalPort())
                    .putShort((short) (8 + payload.length)).putShort((short) 0).put(payload);
            byte[] data = packet.array();
            long sum = 0;
            // Sums the ten header words at bytes 4..23, past the packet-information prefix, while
            // the checksum field is still zero.
            for (int i = 4; i < 24; i += 2) sum += ((data[i] & 0xFF) << 8) | (data[i + 1] & 0xFF);
            while ((sum >> 16) > 0) sum = (sum & 0xFFFF) + (sum >> 16);
            // Offset 14 is 4 + 10, the IPv4 checksum field.
            packet.putShort(14, (short) ~sum);

            tun.writePacket(data);

            DatagramPacket received = new DatagramPacket(new byte[64], 64);
            socket.receive(received);
            assertEquals("through-tun", new String(received.getData(), 0, received.getLength(), StandardCharsets.US_ASCII));
            assertEquals(InetAddress.getByName("169.254.2.2"), received.getAddress());
        }
    }
}
