/*
 * Opens the Linux TUN clone device and turns it into a TUN interface with one TUNSETIFF ioctl. It
 * then wraps the same descriptor in an input and an output stream for whole-packet reads and
 * writes. The streams exist only after the ioctl returns non-negative, so readPacket and
 * writePacket need a constructor that succeeded.
 */
package com.mimeria.nativeio;

import com.sun.jna.Memory;

import java.io.EOFException;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

public class TunDevice {

    private static final int TUNSETIFF = 0x400454ca;
    private static final short IFF_TUN = 0x0001;
    private static final short IFF_NO_PI = 0x1000;

    private final FileInputStream in;
    private final FileOutputStream out;
    private final String name;

    public TunDevice(String ifaceName) throws IOException {

        RandomAccessFile tunFile =
                new RandomAccessFile("/dev/net/tun", "rw");

        // FileDescriptor exposes no number, so getFd reads its private int field by reflection for
        // the native call.
        int fd = getFd(tunFile.getFD());

        byte[] ifr = new byte[40];

        byte[] nameBytes = ifaceName.getBytes(StandardCharsets.US_ASCII);

        // The request starts zeroed, so copying at most 15 bytes leaves a terminating zero in the
        // 16-byte name slot. A longer name is cut to 15 bytes in the request, while getName still
        // returns the full string.
        System.arraycopy(nameBytes, 0, ifr, 0,
                Math.min(nameBytes.length, 15));

        // offset 16 = ifru_flags
        ifr[16] = (byte) IFF_TUN;

        // ioctl takes a pointer, so the request is copied into native memory first.
        Memory mem = new Memory(ifr.length);
        mem.write(0, ifr, 0, ifr.length);

        int ret = CLibrary.INSTANCE.ioctl(fd, TUNSETIFF, mem);

        if (ret < 0) {
            tunFile.close();
            throw new IOException("Failed to create tun interface");
        }

        in  = new FileInputStream(tunFile.getFD());
        // Both streams share tunFile's descriptor, which stays open for as long as the device is
        // used.
        out = new FileOutputStream(tunFile.getFD());
        name = ifaceName;

        System.out.println("TUN device created: " + ifaceName);
    }

    private static int getFd(FileDescriptor fd) throws IOException {
        try {
            Field field = FileDescriptor.class.getDeclaredField("fd");
            field.setAccessible(true);
            return field.getInt(fd);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new IOException("Unable to access FileDescriptor.fd", e);
        }
    }

    public byte[] readPacket() throws IOException {
        // One read returns one packet. 2048 holds the 996-byte MTU set by TunnelPlugin plus the
        // 4-byte header.
        byte[] buf = new byte[2048];
        int len = in.read(buf);
        if (len < 0) {
            throw new EOFException("TUN read returned EOF");
        }
        byte[] data = new byte[len];
        System.arraycopy(buf, 0, data, 0, len);
        return data;
    }


    public void writePacket(byte[] data) throws IOException {
        out.write(data);
        out.flush();
    }

    public String getName() {
        return name;
    }
}
