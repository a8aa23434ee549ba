/*
 * Checks raised-alert listing, paging, statistics, read marks and access control, and checks that
 * alert destinations and notifications deliver mail and SNMP traps. start() starts the console
 * through TestConsole and registers server s1 in group A and s2 in group B. It also starts two
 * GreenMail SMTP servers and two SNMPv3 trap receivers, all on ports chosen at bind time. Every
 * test shares this static state, and clean() removes notifications, destinations, mail and queued
 * traps before each test, but it keeps raised alerts. Tests raise alerts through raise(), which
 * saves them, then wait for mail or poll the trap queues. installed() reads the event manager's
 * AlertListener instances to see which notifications are active.
 */
package com.garletia.console.alert;

import static com.garletia.console.alert.AlertNotification.DestinationType.*;
import static com.garletia.console.alert.AlertSeverity.*;
import static com.garletia.console.client.alert.renderer.AlertDefinitionTypes.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import com.garletia.common.server.ServerManager;
import com.garletia.console.TestConsole;
import com.garletia.console.alert.AlertNotification.DestinationType;
import com.garletia.console.alert.builder.AlertListener;
import com.garletia.console.client.alert.renderer.AlertDefinitionTypes;
import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.*;

import java.util.*;
import java.util.concurrent.*;
import java.util.stream.Collectors;

import javax.mail.internet.MimeMessage;

import org.junit.*;
import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.ee.common.dto.Server;
import org.mule.galaxy.ee.common.dto.ServerGroup;
import org.mule.galaxy.event.EventManager;
import org.mule.galaxy.security.AccessException;
import org.mule.galaxy.security.User;
import org.mule.galaxy.security.UserManager;
import org.mule.galaxy.util.SecurityUtils;
import org.snmp4j.*;
import org.snmp4j.mp.*;
import org.snmp4j.security.*;
import org.snmp4j.smi.*;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Raised alerts, alert destinations and notifications through the console as the start wires it,
 * with two SMTP servers and an SNMP trap receiver on 127.0.0.1.
 */
public class AlertNotificationsTest {

    /**
     * Sent as the "oid" property of both SNMP destinations; the notifications test expects it back
     * as the value of the trap's second variable binding.
     */
    private static final String OID = "1.3.6.1.4.1.99.1";
    private static ClassPathXmlApplicationContext ctx;
    private static AlertManager am;
    private static AlertServiceImpl as;
    private static Server s1, s2;
    private static String gA, gB, trapTarget, trapTarget2;
    private static GreenMail mailA, mailB;
    /**
     * Kept so that stop() can close every receiver that receiver() opened.
     */
    private static final List<Snmp> receivers = new ArrayList<Snmp>();
    /**
     * Filled on the SNMP listener thread with every message that reaches bob's receiver; tests
     * poll it with a timeout, and clean() empties it.
     */
    private static final BlockingQueue<CommandResponderEvent> traps = new LinkedBlockingQueue<CommandResponderEvent>();
    /**
     * The same for alice's receiver, which only the "Traps 2" destination addresses.
     */
    private static final BlockingQueue<CommandResponderEvent> traps2 = new LinkedBlockingQueue<CommandResponderEvent>();
    /**
     * alert() pre-increments this, so each alert gets a strictly later timestamp than the one
     * before; the newest-first orders asserted in raisedAlerts (Threads, Disk, Heap) depend on
     * that.
     */
    private static long time = System.currentTimeMillis();

    @BeforeClass
    public static void start() throws Exception {
        // Both managers come from the started context; the service calls are the ones
        // raisedAlertsNeedViewAlerts expects to refuse a user without access.
        ctx = TestConsole.start();
        am = (AlertManager) ctx.getBean("alertManager");
        as = (AlertServiceImpl) ctx.getBean("alertService");
        // An unchecked cast, because getBean returns Object.
        ServerManager<Server> sm = (ServerManager<Server>) ctx.getBean("serverManager");
        // saveServerGroup returns the new group's id, which register and the group queries take.
        gA = sm.saveServerGroup(new ServerGroup(null, "A"));
        gB = sm.saveServerGroup(new ServerGroup(null, "B"));
        // The address "s1:18095" becomes the server name that names() prints, as in
        // "Disk@s1:18095".
        s1 = sm.register("s1:18095", "/agent", asList(gA));
        s2 = sm.register("s2:18096", "/agent", asList(gB));

        // ops/secret is the login that mailDestination gives with "secured" set to true, so the
        // mail destinations authenticate against this user.
        GreenMailConfiguration user = GreenMailConfiguration.aConfig().withUser("ops@localhost", "ops", "secret");
        // Port 0 lets the system pick a free port; mailDestination reads the real port back
        // through getSmtp().getPort(). A second server lets the destinations test move a
        // destination from A to B.
        mailA = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp")).withConfiguration(user);
        mailB = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp")).withConfiguration(user);
        mailA.start();
        mailB.start();

        // Each receiver knows only its own user and keys, so a trap that arrives in a queue shows
        // the sender used that user's credentials.
        trapTarget = receiver("bob", "authpass1", "privpass1", traps);
        trapTarget2 = receiver("alice", "authpass2", "privpass2", traps2);
    }

    /** Starts an SNMP v3 trap receiver that knows only the user; returns its address. */
    private static String receiver(String user, String password, String passphrase,
                                   BlockingQueue<CommandResponderEvent> queue) throws Exception {
        // Port 0 again; the bound port is read back at the end for the returned target address.
        DefaultUdpTransportMapping udp = new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/0"));
        MessageDispatcherImpl md = new MessageDispatcherImpl();
        // A fresh local engine ID with engine boots of 0.
        USM usm = new USM(SecurityProtocols.getInstance(), new OctetString(MPv3.createLocalEngineID()), 0);
        // The user authenticates with MD5 and encrypts with DES, keyed from the given password and
        // passphrase.
        usm.addUser(new OctetString(user), null, new UsmUser(new OctetString(user), AuthMD5.ID,
            new OctetString(password), PrivDES.ID, new OctetString(passphrase)));
        // Only the v3 message model is added, so this receiver processes no v1 or v2c messages.
        md.addMessageProcessingModel(new MPv3(usm));
        Snmp receiver = new Snmp(md, udp);
        // Every incoming PDU is queued as it arrives, without regard to its type.
        receiver.addCommandResponder(e -> queue.add(e));
        receiver.listen();
        receivers.add(receiver);
        return "udp:127.0.0.1/" + udp.getListenAddress().getPort();
    }

    @AfterClass
    public static void stop() throws Exception {
        // Closes the receivers first, then the mail servers, then the console context.
        for (Snmp receiver : receivers) {
            receiver.close();
        }
        mailA.stop();
        mailB.stop();
        ctx.close();
    }

    @Before
    public void clean() throws Exception {
        // Raised alerts are left in place, so raisedAlerts deletes them itself before counting.
        for (AlertNotification n : am.getAlertNotifications()) {
            am.deleteAlertNotification(n.getId());
        }
        for (AlertDestination d : am.getAlertDestinations()) {
            am.deleteAlertDestination(d.getId());
        }
        // Emptying the mailboxes and queues lets each test count messages and traps from zero.
        mailA.purgeEmailFromAllMailboxes();
        mailB.purgeEmailFromAllMailboxes();
        traps.clear();
        traps2.clear();
    }

    @Test
    public void raisedAlerts() throws Exception {
        // Clears alerts that earlier tests raised, which clean() keeps.
        as.deleteAllRaisedAlerts();
        RaisedAlert heap = raise("Heap", LOG, CRITICAL, s1);
        RaisedAlert disk = raise("Disk", LOG, FATAL, s1);
        raise("Threads", LOG, INFO, s2);

        // The list is newest first: Threads, Disk, Heap. Starting at 1 with a count of 2 gives
        // Disk, then Heap.
        assertEquals(asList("Disk@s1:18095", "Heap@s1:18095"), names(as.getRaisedAlerts(null, 1, 2).getData()));
        // Filtering by s1's id and taking one alert gives s1's newest alert, Disk.
        assertEquals("Disk", as.getRaisedAlerts(s1.getId(), 0, 1).getData().get(0).getName());
        assertEquals(asList("Threads@s2:18096", "Disk@s1:18095", "Heap@s1:18095"),
                     names(as.getRaisedAlertsForGroups(asList(gA, gB), 0, 10).getData()));
        // Group A holds only s1, so the statistics cover Heap and Disk: total 2, critical 1, fatal
        // 1, unread 2. A page of one gives the newest alert, Disk.
        AlertPortletInfo info = as.getAlertPortletInfo(asList(gA), 0, 1);
        assertEquals("2 1 1 2", statistics(info.getStatistics()));
        assertEquals(asList("Disk@s1:18095"), names(info.getAlerts().getData()));

        // the user's summary gives the unread alerts new since the last check, once
        as.markRaisedAlertsAsRead(new String[] {heap.getId()});
        // Heap is now read, so Disk and Threads are the 2 unread alerts, and both count as new on
        // this first check.
        AlertSummary summary = as.getRaisedAlertSummaryForUser(0, 10);
        assertEquals(2, summary.getUnread());
        assertEquals(new HashSet<String>(asList("Disk@s1:18095", "Threads@s2:18096")),
                     new HashSet<String>(names(summary.getNewAlerts().getData())));
        assertEquals(0, as.getRaisedAlertSummaryForUser(0, 10).getNewAlerts().getData().size());

        // Across both groups: 3 alerts, 1 critical (Heap), 1 fatal (Disk), and 2 unread because
        // Heap was marked read.
        assertEquals("3 1 1 2", statistics(am.getAlertStatistics(asList(gA, gB))));
        as.markAllRaisedAlertsAsRead();
        assertEquals(0, am.getUnreadRaisedAlerts(0, 10).getTotal());
        // After Disk is deleted, Threads and Heap remain, still newest first.
        as.deleteRaisedAlerts(new String[] {disk.getId()});
        assertEquals(asList("Threads@s2:18096", "Heap@s1:18095"), names(as.getRaisedAlerts(null, 0, 10).getData()));
        as.deleteAllRaisedAlerts();
        assertEquals(0, as.getRaisedAlerts(null, 0, 10).getTotalLength());
    }

    @Test
    public void raisedAlertsNeedViewAlerts() throws Exception {
        // The guest is saved without any group or permission set here, so it is expected to have
        // no alert access.
        User guest = new User();
        guest.setUsername("guest");
        ((UserManager) ctx.getBean("userManager")).save(guest);
        // "x" need not name an alert, because each call is expected to fail its access check.
        final String[] ids = {"x"};
        List<Callable<Object>> calls = asList(
            () -> as.getRaisedAlerts(null, 0, 10), () -> as.getRaisedAlertsForGroups(asList(gA), 0, 10),
            () -> as.getAlertPortletInfo(asList(gA), 0, 10), () -> as.getRaisedAlertSummaryForUser(0, 10),
            () -> { as.markRaisedAlertsAsRead(ids); return null; },
            () -> { as.deleteRaisedAlerts(ids); return null; }, () -> { as.deleteAllRaisedAlerts(); return null; });
        SecurityUtils.setCurrentUser(guest);
        try {
            // The index in the failure message identifies which call in the list was allowed. An
            // exception other than AccessException ends the test with an error.
            for (int i = 0; i < calls.size(); i++) {
                try {
                    calls.get(i).call();
                    fail("call " + i + " was allowed");
                } catch (AccessException expected) {
                }
            }
        } finally {
            // Puts the admin back as the current user, so that later tests sharing this context
            // are not run as the guest.
            TestConsole.signInAdmin(ctx);
        }
    }

    @Test
    public void destinations() throws Exception {
        AlertDestination mail = mailDestination(mailA);
        am.saveAlertDestination(mail);
        // The SMTP password is stored and read back unchanged.
        assertEquals("secret", am.getAlertDestination(mail.getId()).getProperties().get("password"));
        // After clean() this is the only destination.
        assertEquals("Mail", am.getAlertDestinations().get(0).getName());
        try {
            // Names a destination that does not exist; the manager wraps the
            // IllegalArgumentException in a RuntimeException.
            am.saveAlertNotification(notification("Nowhere", "No such", Email));
            fail("a notification to an unknown destination was saved");
        } catch (RuntimeException expected) {
            assertTrue(expected.getCause() instanceof IllegalArgumentException);
        }
        // The failed save leaves no notification behind.
        assertTrue(am.getAlertNotifications().isEmpty());
        // With no filters set, the notification takes every alert; the subject renders ${name} and
        // the body renders ${description}.
        am.saveAlertNotification(notification("To ops", "Mail", Email, "subject", "${name}", "body", "${description}"));
        try {
            // A second notification with the same name fails with DuplicateItemException as the
            // cause, and the first one stays.
            am.saveAlertNotification(notification("To ops", "Mail", Email, "subject", "not stored", "body", "-"));
            fail("a second notification of that name was saved");
        } catch (RuntimeException expected) {
            assertTrue(expected.getCause() instanceof DuplicateItemException);
        }
        // Saving the alert is what reaches the installed notification and makes it send the mail.
        raise("Heap", LOG, WARNING, s1);
        // Waits up to 10 seconds for one message.
        assertTrue(mailA.waitForIncomingEmail(10000, 1));
        assertEquals("Heap", mailA.getReceivedMessages()[0].getSubject());

        // saving a destination reinstalls its notifications
        mail.getProperties().put("port", String.valueOf(mailB.getSmtp().getPort()));
        // mail still carries the id from its first save, so this save updates the destination, now
        // pointing at mailB's port.
        am.saveAlertDestination(mail);
        raise("Disk", LOG, WARNING, s1);
        assertTrue(mailB.waitForIncomingEmail(10000, 1));
        // mailA still holds only the Heap message, so Disk went to mailB alone.
        assertEquals(1, mailA.getReceivedMessages().length);

        // deleting one uninstalls them
        am.deleteAlertDestination(mail.getId());
        assertTrue(am.getAlertDestinations().isEmpty());
        assertTrue(installed().isEmpty());
    }

    @Test
    public void notifications() throws Exception {
        am.saveAlertDestination(mailDestination(mailA));
        // A v3 destination for bob, whose credentials match the first receiver; "localAddress"
        // uses port 0.
        am.saveAlertDestination(destination("Traps", "oid", OID, "localAddress", "udp:127.0.0.1/0", "targetAddress", trapTarget,
            "version", "3", "userName", "bob", "authenticationPassword", "authpass1", "privacyPassphrase", "privpass1"));
        // ${severity} renders as the upper-case name, as the subject "[CRITICAL] Disk" shows.
        AlertNotification mail = notification("Critical disk", "Mail", Email, "subject", "[${severity}] ${name}", "body", "${description}");
        // All four filters must match: name Disk, type Log, severity Critical and server s1, which
        // is given by its name.
        mail.setAlertNames(asList("Disk"));
        mail.setAlertTypes(asList("Log"));
        mail.setSeverities(asList("Critical"));
        mail.setServers(asList(s1.getName()));
        am.saveAlertNotification(mail);
        // Has no filters, so every alert yields a trap whose value renders as "<name>:
        // <description>".
        AlertNotification trap = notification("Trap", "Traps", SNMP, "value", "${name}: ${description}");
        am.saveAlertNotification(trap);
        // Alice's destination is saved after the first notification to show that its own
        // notification is installed as well.
        am.saveAlertDestination(destination("Traps 2", "oid", OID, "localAddress", "udp:127.0.0.1/0", "targetAddress", trapTarget2,
            "version", "3", "userName", "alice", "authenticationPassword", "authpass2", "privacyPassphrase", "privpass2"));
        am.saveAlertNotification(notification("Trap 2", "Traps 2", SNMP, "value", "${name}"));

        // This alert matches every filter, so it produces one mail, one trap to bob and one trap
        // to alice.
        raise("Disk", LOG, CRITICAL, s1);
        assertTrue(mailA.waitForIncomingEmail(10000, 1));
        MimeMessage message = mailA.getReceivedMessages()[0];
        assertEquals("[CRITICAL] Disk", message.getSubject());
        // The body is the description that alert() builds, "<name> went off".
        assertEquals("Disk went off", GreenMailUtil.getBody(message).trim());
        // poll returns null after 10 seconds if no trap came, which makes the next line fail.
        CommandResponderEvent e = traps.poll(10, TimeUnit.SECONDS);
        assertEquals("bob", new String(e.getSecurityName()));
        // The bindings are, in order, the alert name, the destination's OID, and the rendered
        // "value" template.
        assertEquals("[1.3.6.1.2.1.1.5.0 = Disk, 1.3.6.1.6.3.1.1.4.1.0 = " + OID + ", 1.3.6.1.2.1.1.1.0 = Disk: Disk went off]",
                     e.getPDU().getVariableBindings().toString());
        assertEquals("alice", new String(traps2.poll(10, TimeUnit.SECONDS).getSecurityName()));

        // each filter rejects on its own: name, type, severity, server
        AlertListener listener = installed().get("Critical disk");
        // Calling the listener directly skips saving. Each alert differs from Disk/Log/Critical/s1
        // in exactly one field, so each filter is tested alone.
        for (RaisedAlert a : asList(alert("Heap", LOG, CRITICAL, s1), alert("Disk", SERVER_DOWN, CRITICAL, s1),
                                    alert("Disk", LOG, FATAL, s1), alert("Disk", LOG, CRITICAL, s2))) {
            listener.onRaisedAlert(new RaisedAlertEvent(a));
        }
        // The count stays at the one mail from the matching alert.
        assertEquals(1, mailA.getReceivedMessages().length);

        // Deleting "Trap" uninstalls its listener. Saving the renamed notification replaces
        // "Critical disk" instead of adding a second listener.
        am.deleteAlertNotification(trap.getId());
        mail.setName("Disk mail");
        am.saveAlertNotification(mail);
        assertEquals(new HashSet<String>(asList("Disk mail", "Trap 2")), installed().keySet());
    }

    /**
     * Saving the alert is what drives the installed notifications, unlike alert(), whose result
     * reaches a listener only when the test calls it.
     */
    private static RaisedAlert raise(String name, AlertDefinitionTypes type, AlertSeverity severity, Server server) throws Exception {
        RaisedAlert a = alert(name, type, severity, server);
        am.saveRaisedAlert(a);
        return a;
    }

    /**
     * Builds an unsaved alert with only the server id set; the server name that names() reads is
     * not set here.
     */
    private static RaisedAlert alert(String name, AlertDefinitionTypes type, AlertSeverity severity, Server server) {
        RaisedAlert a = new RaisedAlert();
        a.setName(name);
        // The alert stores the type's id, not the enum itself.
        a.setType(type.getId());
        a.setSeverity(severity);
        a.setDescription(name + " went off");
        a.setServerId(server.getId());
        a.setTimestamp(++time);
        return a;
    }

    private static List<String> names(List<RaisedAlert> alerts) {
        // Formats each alert as "name@serverName", e.g. "Disk@s1:18095".
        return alerts.stream().map(a -> a.getName() + "@" + a.getServerName()).collect(Collectors.toList());
    }

    private static String statistics(AlertStatistics s) {
        // Formats the counts as "total critical fatal unread", e.g. "2 1 1 2".
        return s.getTotal() + " " + s.getCritical() + " " + s.getFatal() + " " + s.getUnread();
    }

    /**
     * Takes alternating keys and values. An odd count throws ArrayIndexOutOfBoundsException, and a
     * repeated key keeps its last value.
     */
    private static Map<String, String> map(String... keysAndValues) {
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static AlertDestination destination(String name, String... properties) {
        AlertDestination d = new AlertDestination();
        d.setName(name);
        d.setProperties(map(properties));
        return d;
    }

    private static AlertDestination mailDestination(GreenMail server) {
        // SMTP settings for the given GreenMail server: no SSL, authenticated as ops/secret, on
        // the port that server actually bound.
        return destination("Mail", "server", "127.0.0.1", "port", String.valueOf(server.getSmtp().getPort()),
                           "useSSL", "false", "secured", "true", "username", "ops", "password", "secret");
    }

    /**
     * Builds an unsaved notification that points at a destination by name.
     */
    private static AlertNotification notification(String name, String destination, DestinationType type, String... properties) {
        AlertNotification n = new AlertNotification();
        n.setName(name);
        n.setDestination(destination);
        n.setDestinationType(type);
        n.setProperties(map(properties));
        // Every notification gets these sender and recipient addresses, SNMP ones too, and they
        // override any "from" or "to" passed in properties.
        n.getProperties().putAll(map("from", "console@localhost", "to", "ops@localhost"));
        return n;
    }

    /** The installed notification listeners by name. */
    private static Map<String, AlertListener> installed() {
        // Collectors.toMap throws IllegalStateException if two installed listeners share a name,
        // and it drops every listener that is not an AlertListener.
        return ((EventManager) ctx.getBean("eventManager")).getListeners().stream().filter(l -> l instanceof AlertListener)
            .map(l -> (AlertListener) l).collect(Collectors.toMap(AlertListener::getName, l -> l));
    }
}
