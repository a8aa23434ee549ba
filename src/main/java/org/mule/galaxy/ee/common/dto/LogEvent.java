package org.mule.galaxy.ee.common.dto;

import de.novanic.eventservice.client.event.Event;
import de.novanic.eventservice.client.event.domain.Domain;
import de.novanic.eventservice.client.event.domain.DomainFactory;

/**
 * Carries one log record of a server to the clients listening to that server's log. Each server
 * has its own event domain, made by createDomain.
 */
public class LogEvent implements Event {

    private static final String DOMAIN_PREFIX = "log.";

    private LogRecord logRecord;

    public LogEvent() {
    }

    public LogEvent(LogRecord logRecord) {
        this.logRecord = logRecord;
    }

    public static Domain createDomain(String serverId) {
        return DomainFactory.getDomain(DOMAIN_PREFIX + serverId);
    }

    public LogRecord getLogRecord() {
        return logRecord;
    }
}
