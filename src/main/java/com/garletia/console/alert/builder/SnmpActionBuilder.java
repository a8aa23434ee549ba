package com.garletia.console.alert.builder;

import java.io.IOException;

import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.mp.SnmpConstants;

/**
 * Holds the trap settings that SnmpAction reads directly, so later changes affect an already built
 * action. Traps are sent as SNMP v2c unless version3() is called.
 */
public class SnmpActionBuilder {

    /**
     * A session to send with. Null makes the action open its own on localAddress.
     */
    protected Snmp snmp;

    protected int snmpVersion = SnmpConstants.version2c;

    protected String oid;

    /**
     * A custom target factory. Null makes the action build one from targetAddress, retries,
     * timeout and snmpVersion.
     */
    protected AlertFactory<? extends Target> target;

    protected int retries = 2;

    /**
     * In milliseconds.
     */
    protected long timeout = 1500;

    /**
     * The trap text. Null makes the action send the alert's description.
     */
    protected AlertFactory<String> value;

    /**
     * e.g. "udp:0.0.0.0/0"
     */
    protected String localAddress;

    /**
     * e.g. "udp:127.0.0.1/162"
     */
    protected String targetAddress;

    protected String userName;

    protected String authenticationPassword;

    protected String privacyPassphrase;

    public SnmpActionBuilder oid(String oid) {
        this.oid = oid;
        return this;
    }

    public SnmpActionBuilder localAddress(String localAddress) {
        this.localAddress = localAddress;
        return this;
    }

    public SnmpActionBuilder targetAddress(String targetAddress) {
        this.targetAddress = targetAddress;
        return this;
    }

    public SnmpActionBuilder value(AlertFactory<String> value) {
        this.value = value;
        return this;
    }

    public SnmpActionBuilder version3() {
        this.snmpVersion = SnmpConstants.version3;
        return this;
    }

    public SnmpActionBuilder userName(String userName) {
        this.userName = userName;
        return this;
    }

    public SnmpActionBuilder authenticationPassword(String authenticationPassword) {
        this.authenticationPassword = authenticationPassword;
        return this;
    }

    public SnmpActionBuilder privacyPassphrase(String privacyPassphrase) {
        this.privacyPassphrase = privacyPassphrase;
        return this;
    }

    /**
     * oid is required, and targetAddress unless a target factory is set. The returned action opens
     * its session in initialize, not here.
     */
    public AlertAction build() throws IOException {
        if (oid == null)
            throw new IllegalArgumentException("A trap OID must be specified.");

        if (targetAddress == null && target == null)
            throw new IllegalArgumentException("A target address must be specified.");

        return new SnmpAction(this);
    }

}
