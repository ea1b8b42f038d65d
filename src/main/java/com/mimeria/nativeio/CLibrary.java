/*
 * Loads the C library through JNA so Java code can call ioctl on raw descriptors.
 */
package com.mimeria.nativeio;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

public interface CLibrary extends Library {
    CLibrary INSTANCE = Native.load("c", CLibrary.class);
    int ioctl(int fd, int request, Pointer p);
}
