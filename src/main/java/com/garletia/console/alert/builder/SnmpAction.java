/*
 * Sends each raised alert as an SNMP trap carrying the alert name, a trap OID from the builder and
 * a text value. initialize must run before doAction: it takes a ready Snmp from the builder or
 * builds one over a UDP transport bound to the builder's local address. For version 3 it uses
 * AUTH_PRIV with a single USM user authenticated by MD5 and encrypted with DES; other versions use
 * a community target. destroy closes whichever Snmp is held, including one supplied by the
 * builder.
 */
package com.garletia.console.alert.builder;

import com.garletia.console.alert.RaisedAlert;

import java.io.IOException;

import org.snmp4j.CommunityTarget;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.TransportMapping;
import org.snmp4j.UserTarget;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class SnmpAction implements AlertAction {

    private Snmp snmp;
    private SnmpActionBuilder builder;
    /**
     * Made once per action and used as the USM's local engine id, so each action's version 3
     * messages carry their own id.
     */
    private byte[] engineId = MPv3.createLocalEngineID();
    
    public SnmpAction(SnmpActionBuilder snmpActionBuilder) {
        this.builder = snmpActionBuilder;
    }

    public void initialize() throws IOException {
        if (builder.snmp != null) { 
            this.snmp = builder.snmp;
        } else {
            this.snmp = createSnmp();
        }
    }

    public void doAction(RaisedAlert alert) throws Exception {
        PDU pdu;
        
        // Version 3 needs a ScopedPDU; other versions take a plain PDU.
        if (builder.snmpVersion == SnmpConstants.version3) {
            pdu = new ScopedPDU();
        } else {
            pdu = new PDU();
        }

        pdu.setType(PDU.TRAP);
        pdu.add(new VariableBinding(SnmpConstants.sysName, new OctetString(
                alert.getName())));
        pdu.add(new VariableBinding(SnmpConstants.snmpTrapOID, new OID(
                builder.oid)));
        pdu.add(new VariableBinding(SnmpConstants.sysDescr, new OctetString(
                getValue(alert))));
        snmp.send(pdu, createTarget(alert));
    }

    protected Target createTarget(RaisedAlert alert) {
        // A target factory in the builder takes over completely, so the address, retries, timeout
        // and version set below are then ignored.
        if (builder.target != null) {
            return builder.target.build(alert);
        } 
        
        Target target;
        if (builder.snmpVersion == SnmpConstants.version3) {
            target = new UserTarget();
            ((UserTarget) target).setSecurityLevel(SecurityLevel.AUTH_PRIV);
            ((UserTarget) target).setSecurityName(new OctetString(builder.userName));
        } else {
            // Targets other than version 3 always use the fixed community string public.
            target = new CommunityTarget();
            ((CommunityTarget) target).setCommunity(new OctetString("public"));
        }
        
        target.setAddress(getTargetAddress());
        target.setRetries(builder.retries);
        target.setTimeout(builder.timeout);
        target.setVersion(builder.snmpVersion);
        
        return target;
    }

    private String getValue(RaisedAlert alert) {
        if (builder.value != null)
            return builder.value.build(alert);

        return alert.getDescription();
    }

    protected Snmp createSnmp() throws IOException {
        TransportMapping transport = createTransport();
        
        if (builder.snmpVersion == SnmpConstants.version3) {
            // A dispatcher of its own, so its USM holds this action's user alone. The protocols
            // are the ones new Snmp(transport) would add.
            SecurityProtocols.getInstance().addDefaultProtocols();
            MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
            dispatcher.addMessageProcessingModel(new MPv3(createSecurityModel()));
            return new Snmp(dispatcher, transport);
        }
        return new Snmp(transport);
    }

    protected TransportMapping createTransport()
            throws IOException {
        
        UdpAddress localAdress = getLocalAddress();
        // GenericAddress.parse returns null for text it cannot read, which is reported here
        // instead of failing later inside the transport.
        if (localAdress == null) {
            throw new IllegalArgumentException(String.format(
                    "Invalid local address <%s>", builder.localAddress));
        }

        return new DefaultUdpTransportMapping(localAdress, true);
    }

    private UdpAddress getLocalAddress() {
        return (UdpAddress) GenericAddress.parse(builder.localAddress);
    }

    private UdpAddress getTargetAddress() {
        return (UdpAddress) GenericAddress.parse(builder.targetAddress);
    }

    protected USM createSecurityModel() {
        // The engine boots count starts at 0 for every new model.
        USM usm = new USM(SecurityProtocols.getInstance(), new OctetString(
                engineId), 0);
        // The user name is both the USM key and the security name that createTarget puts on the
        // UserTarget; they must match for this user's keys to be applied.
        UsmUser user = new UsmUser(new OctetString(builder.userName), AuthMD5.ID, new OctetString(
                builder.authenticationPassword), PrivDES.ID,
                new OctetString(builder.privacyPassphrase));
        usm.addUser(new OctetString(builder.userName), user);
        return usm;
    }

    public Snmp getSnmp() {
        return snmp;
    }
    
    public void destroy() throws IOException {
        if (snmp != null)
            snmp.close();
    }
}
