/*
 * Has no setters, so its values come only from the four-argument constructor or from GWT RPC
 * deserialization.
 */
package org.mule.galaxy.ee.common.dto;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * A named set of shell commands that start, stop and restart a server.
 */
public class CommandProfile implements IsSerializable {

    private String name;
    private String startCommand;
    private String stopCommand;
    private String restartCommand;

    /**
     * Leaves every field null; GWT RPC needs a no-argument constructor to rebuild the object.
     */
    public CommandProfile() {
    }

    /**
     * Stores the arguments as given, without null or blank checks, so a profile may lack any of
     * its commands.
     */
    public CommandProfile(final String name,
                          final String startCommand,
                          final String stopCommand,
                          final String restartCommand) {
        this.name = name;
        this.startCommand = startCommand;
        this.stopCommand = stopCommand;
        this.restartCommand = restartCommand;
    }

    public String getName() {
        return name;
    }

    public String getStartCommand() {
        return startCommand;
    }

    public String getStopCommand() {
        return stopCommand;
    }

    public String getRestartCommand() {
        return restartCommand;
    }
}
