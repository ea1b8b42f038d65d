// Stand-in for the host's space-network link service; not part of this project. It prints what
// it is handed and does no encryption, framing or routing of its own.
package com.mimeria.mcs.services;

import fr.devnied.bitlib.BytesUtils;

public class SNCommService {

    public void routeOut(byte[] frame, int route) {
        System.out.println("routeOut route=" + route + " length=" + frame.length + ": "
                + BytesUtils.bytesToString(frame));
    }

    public void routeIn(byte[] data) {
        System.out.println("routeIn length=" + data.length + ": " + BytesUtils.bytesToString(data));
    }
}
