/*
 * Streams log records from remote servers to browser clients as push events. Clients call listen
 * and unlisten with a server id. The first listen for an id starts a RecordPoller, later ones only
 * raise its count, and the poller is cancelled when the count falls back to zero. Each poller
 * periodically asks the agent log service for records after the last index it saw. It wraps each
 * record in a LogEvent and adds it to that server's event domain through this servlet.
 */
package com.garletia.common.client;

import com.garletia.common.agent.log.LogRecord;
import com.garletia.common.remoting.RemoteContext;

import de.novanic.eventservice.client.event.domain.Domain;
import de.novanic.eventservice.service.EventExecutorService;
import de.novanic.eventservice.service.RemoteEventServiceServlet;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.galaxy.ee.common.dto.LogEvent;
import org.mule.galaxy.ee.common.rpc.LogService;
import org.mule.galaxy.impl.jcr.JcrUtil;
import org.mule.galaxy.util.SecurityUtils;
import org.springmodules.jcr.JcrCallback;
import org.springmodules.jcr.SessionFactory;

public class LogServiceImpl extends RemoteEventServiceServlet implements LogService {

    private static final long serialVersionUID = 1L;
    protected static final Log LOG = LogFactory.getLog("com.garletia.common.client.log");
    private final com.garletia.common.agent.log.LogService logService;
    private final SessionFactory sessionFactory;
    /**
     * Holds one poller per watched server id; entries are added and removed only inside the
     * synchronized listen and unlisten.
     */
    private final Map<String, RecordPoller> listened = new ConcurrentHashMap<String, RecordPoller>();

    public LogServiceImpl(final com.garletia.common.agent.log.LogService logService,
                          final SessionFactory sessionFactory) {
        this.logService = logService;
        this.sessionFactory = sessionFactory;
    }

    /**
     * Synchronized so the containsKey check and the put happen together; otherwise two concurrent
     * first calls for one id could each create a poller. For example, two listens for one id leave
     * a single poller with a count of 2.
     */
    @Override
    public synchronized void listen(final String serverId) {
        if (listened.containsKey(serverId)) {
            listened.get(serverId).incrementCount();
            return;
        }

        RecordPoller poller = new RecordPoller(logService, serverId, sessionFactory, this);
        listened.put(serverId, poller);
    }

    /**
     * Decrements the listener count, and only at 0 removes the poller and stops it. After listen,
     * listen, unlisten the count is 1 and polling goes on; a second unlisten takes it to 0 and
     * cancels the task.
     */
    @Override
    public synchronized void unlisten(final String serverId) {
        if (listened.get(serverId).decrementCount() == 0) {
            listened.remove(serverId).cancel();
        }
    }

    /**
     * Owns the scheduled polling task for one server, together with its listener count and its
     * read position in that server's log.
     */
    private static class RecordPoller {
        private final Domain serverDomain;
        private final ScheduledFuture<?> future;
        /**
         * Shared by every poller, so at most 10 polls run at the same time across all watched
         * servers.
         */
        private static final ScheduledExecutorService EXECUTOR_SERVICE = Executors.newScheduledThreadPool(10);
        /**
         * Starts at 1 because a poller is created for its first listener.
         */
        private final AtomicInteger count = new AtomicInteger(1);
        /**
         * Index handed to the agent; each run replaces it with the last index the agent returned,
         * so the next run asks only for records after those already published.
         */
        private final AtomicInteger lastRecordIndex = new AtomicInteger(0);

        public RecordPoller(final com.garletia.common.agent.log.LogService logService,
                            final String serverId,
                            final SessionFactory sessionFactory,
                            final EventExecutorService eventExecutorService) {
            serverDomain = LogEvent.createDomain(serverId);
            // The first run starts after 1 second, then each later run starts 5 seconds after the
            // previous one finishes, so slow runs never overlap.
            future = EXECUTOR_SERVICE.scheduleWithFixedDelay(new Runnable() {
                public void run() {
                    try {
                        SecurityUtils.doPrivileged(new Runnable() {
                            public void run() {
                                try {
                                    JcrUtil.doInTransaction(sessionFactory, new JcrCallback() {
                                        @Override
                                        public Object doInJcr(final Session session) throws IOException, RepositoryException {
                                            // Set before the agent call so that the call goes to
                                            // this poller's server.
                                            RemoteContext.setServerId(serverId);

                                            com.garletia.common.agent.log.LogService.Result result = logService.getLastLogRecords(lastRecordIndex.get());
                                            List<com.garletia.common.agent.log.LogRecord> records = result.getRecords();
                                            lastRecordIndex.set(result.getLastIndex());

                                            for (com.garletia.common.agent.log.LogRecord logRecord : records) {
                                                eventExecutorService.addEvent(serverDomain, new LogEvent(toDTO(logRecord)));
                                            }
                                            return null;
                                        }
                                    });
                                } catch (Exception e) {
                                    // Failures are logged rather than thrown, because an exception
                                    // escaping a fixed-delay task would stop all later runs of it.
                                    if (LOG.isWarnEnabled()) {
                                        LOG.warn("Got exception while retrieving log records", e);
                                    }
                                }
                            }
                        });
                    } catch (Exception e) {
                        // Catches failures raised by doPrivileged itself, which the inner handler
                        // never sees.
                        if (LOG.isWarnEnabled()) {
                            LOG.warn("Got exception while retrieving log records", e);
                        }
                    }
                }
            }, 1, 5, TimeUnit.SECONDS);
        }

        /**
         * Copies each field of the agent record into the transport DTO one to one.
         */
        private org.mule.galaxy.ee.common.dto.LogRecord toDTO(final LogRecord logRecord) {
            org.mule.galaxy.ee.common.dto.LogRecord record = new org.mule.galaxy.ee.common.dto.LogRecord();

            record.setTimestamp(logRecord.getTimestamp());
            record.setLevel(logRecord.getLevel());
            record.setLevelLabel(logRecord.getLevelLabel());
            record.setLogger(logRecord.getLogger());
            record.setMethodName(logRecord.getMethodName());
            record.setClassName(logRecord.getClassName());
            record.setMessage(logRecord.getMessage());
            record.setThrowable(logRecord.getThrowable());

            return record;
        }

        public void incrementCount() {
            count.incrementAndGet();
        }

        public int decrementCount() {
            return count.decrementAndGet();
        }

        public void cancel() {
            // Passing true interrupts a poll that is running at that moment.
            future.cancel(true);
        }
    }
}
