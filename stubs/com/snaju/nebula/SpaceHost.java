// Stand-in for the host program that loads a plug-in; not part of this project.
package com.snaju.nebula;

import com.snaju.nebula.entities.plugin.SpacePlugin;

/**
 * Creates the plug-in class named by the first argument, enables it, disables it when the
 * process is stopped, and keeps the process running until then.
 */
public final class SpaceHost {

    public static void main(String[] args) throws Exception {
        SpacePlugin plugin = (SpacePlugin) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        plugin.onEnable();
        Runtime.getRuntime().addShutdownHook(new Thread(plugin::onDisable));
        Thread.currentThread().join();
    }
}
