/*
 * Holds the SSH settings one user keeps for one server as plain bean properties: the five-argument
 * constructor fills the server id, the user id held by AbstractUserIdentifiable, host, port and
 * login name, while password, passphrase and key stay null until set.
 */
package com.garletia.common.shell;

import com.garletia.common.charts.AbstractUserIdentifiable;

/**
 * How one user reaches one server over SSH: with a password, or with a private key and its
 * passphrase.
 */
public class SecureShellDetails extends AbstractUserIdentifiable {

    private String serverId;
    private String host;
    /**
     * Kept as text exactly as given; nothing here checks that it is a number.
     */
    private String port;
    private String userName;
    private String password;
    private String passphrase;
    /**
     * The private key that the passphrase belongs to, stored here as a String.
     */
    private String key;

    /**
     * Leaves every field null, for code that fills the object through the setters.
     */
    public SecureShellDetails() {
    }

    public SecureShellDetails(final String serverId,
                              final String userId,
                              final String host,
                              final String port,
                              final String userName) {
        super(userId);
        this.serverId = serverId;
        this.host = host;
        this.port = port;
        this.userName = userName;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(final String serverId) {
        this.serverId = serverId;
    }

    public String getHost() {
        return host;
    }

    public void setHost(final String host) {
        this.host = host;
    }

    public String getPort() {
        return port;
    }

    public void setPort(final String port) {
        this.port = port;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(final String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(final String password) {
        this.password = password;
    }

    public String getPassphrase() {
        return passphrase;
    }

    public void setPassphrase(final String passphrase) {
        this.passphrase = passphrase;
    }

    public String getKey() {
        return key;
    }

    public void setKey(final String key) {
        this.key = key;
    }
}
