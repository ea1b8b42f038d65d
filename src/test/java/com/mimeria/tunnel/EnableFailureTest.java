package com.mimeria.tunnel;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Runs in a JVM of its own, so the TUN is free and the interface setting can be set first. */
class EnableFailureTest {

    @Test
    void missingInterfaceLeavesLinkDown() throws Exception {
        System.setProperty("tunnel.interface", "nosuch0");
        new TunnelPlugin().onEnable();
        String link = TunnelPluginTest.run("ip", "link", "show", "tun_nebula");
        assertTrue(link.contains("tun_nebula"), link);
        assertFalse(link.contains(",UP"), link);
    }
}
