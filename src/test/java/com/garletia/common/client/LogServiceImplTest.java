/*
 * Checks that the log service forwards records logged in this JVM as LogEvent events to a client
 * registered on the server's event domain. listen calls are counted: after two listens, records
 * keep arriving after one unlisten and stop only after the second. awaitReceived polls the
 * registered client's event queue and keeps only records from this class's logger, in the order
 * they arrive.
 */
package com.garletia.common.client;

import static org.junit.Assert.assertEquals;

import com.garletia.common.server.ServerManager;
import com.garletia.console.TestConsole;

import de.novanic.eventservice.client.event.DomainEvent;
import de.novanic.eventservice.service.registry.EventRegistryFactory;
import de.novanic.eventservice.service.registry.user.UserInfo;
import de.novanic.eventservice.service.registry.user.UserManagerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mule.galaxy.ee.common.dto.LogEvent;
import org.mule.galaxy.ee.common.dto.LogRecord;
import org.mule.galaxy.ee.common.rpc.LogService;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class LogServiceImplTest {

    private static ClassPathXmlApplicationContext context;

    private final Log log = LogFactory.getLog(getClass());
    /**
     * Filled across all awaitReceived calls, so the counts passed to it are running totals, not
     * per-call numbers.
     */
    private final List<String> received = new ArrayList<String>();

    @BeforeClass
    public static void start() throws Exception {
        context = TestConsole.start();
    }

    @AfterClass
    public static void stop() {
        context.close();
    }

    @Test
    public void recordsArriveInOrderOnceWhileAnyoneListens() throws Exception {
        LogService logs = (LogService) context.getBean("logService");
        ServerManager<?> servers = (ServerManager<?>) context.getBean("serverManager");
        String server = servers.register("localhost:18052", "/agent", null).getId();
        String client = "client-" + System.nanoTime();
        // Registering the client on the server's LogEvent domain is what makes forwarded records
        // queue up for retrieval through the UserInfo below.
        EventRegistryFactory.getInstance().getEventRegistry()
            .registerUser(LogEvent.createDomain(server), client, null);
        UserInfo user = UserManagerFactory.getInstance().getUserManager().getUser(client);

        logs.listen(server);
        // A second listen on the same server; if each listen forwarded its own copy, duplicates
        // would break the exact list asserted after record 4.
        logs.listen(server);
        log.info("record 1");
        log.warn("record 2");
        log.info("record 3");
        awaitReceived(user, 3, 10000);

        logs.unlisten(server);
        log.info("record 4");
        // One listen is still active after the first unlisten, so record 4 must still arrive.
        awaitReceived(user, 4, 10000);
        assertEquals(Arrays.asList("record 1", "record 2", "record 3", "record 4"), received);

        logs.unlisten(server);
        log.info("record 5");
        // The count never reaches 5, so this waits the full 6 seconds, and the size check then
        // shows record 5 was not forwarded.
        awaitReceived(user, 5, 6000);
        assertEquals(4, received.size());
    }

    /**
     * Returns either once count records have been collected or at the deadline, without failing on
     * timeout; the caller's assertions decide the outcome.
     */
    private void awaitReceived(UserInfo user, int count, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (received.size() < count && System.currentTimeMillis() < end) {
            for (DomainEvent event : user.retrieveEvents(1000)) {
                LogRecord record = ((LogEvent) event.getEvent()).getLogRecord();
                // Records from other loggers, such as console startup output, share the domain and
                // are dropped here.
                if (getClass().getName().equals(record.getLogger())) {
                    received.add(record.getMessage());
                }
            }
            Thread.sleep(100);
        }
    }
}
