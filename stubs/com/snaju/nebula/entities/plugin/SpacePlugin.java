// Stand-in for the host program's plug-in base class; not part of this project.
package com.snaju.nebula.entities.plugin;

public abstract class SpacePlugin {

    public abstract void onEnable();

    public abstract void onDisable();
}
