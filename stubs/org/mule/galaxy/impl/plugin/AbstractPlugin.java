/*
 * Stand-in for the host platform's plugin base: what the host calls to install or upgrade a
 * plugin.
 */
package org.mule.galaxy.impl.plugin;

import org.mule.galaxy.Registry;

/**
 * A plugin of the host. The host calls {@link #install()} on a fresh repository and
 * {@link #upgrade(int)} on one where an older version of the plugin was installed.
 */
public abstract class AbstractPlugin {

    protected Registry registry;

    public void install() throws Exception {
        doInstall();
    }

    /**
     * @param previousVersion the version that was installed
     */
    public void upgrade(int previousVersion) throws Exception {
        doUpgrade(previousVersion);
    }

    protected abstract void doInstall() throws Exception;

    protected void doUpgrade(int previousVersion) throws Exception {
    }

    public boolean isUpgradeSupported() {
        return false;
    }

    public abstract int getVersion();

    public void setRegistry(Registry registry) {
        this.registry = registry;
    }
}
