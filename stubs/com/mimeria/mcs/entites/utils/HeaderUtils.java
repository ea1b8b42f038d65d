// Stand-in for the host's header utilities; not part of this project.
package com.mimeria.mcs.entites.utils;

public final class HeaderUtils {

    private HeaderUtils() {
    }

    /**
     * The 2-byte SRS-3 header: the type in the top 4 bits, the IP packet's length in the low 12.
     */
    public static short buildSrs3Header(int type, int length) {
        return (short) (((type & 0x0F) << 12) | (length & 0x0FFF));
    }
}
