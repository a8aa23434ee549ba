/*
 * Stand-in for the agent's log service: the log of every managed server is the log of this JVM.
 */
package com.garletia.common.agent.standin;

import com.garletia.common.agent.log.LogRecord;
import com.garletia.common.agent.log.LogService;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.logging.Handler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * A handler on the root java.util.logging logger (commons-logging writes there) that keeps the
 * last records logged in this JVM, numbered in the order they were logged.
 */
public class LogServiceStandIn extends Handler implements LogService {

    private static final int MAX_RECORDS = 1000;

    private final LinkedList<LogRecord> records = new LinkedList<LogRecord>();
    private int count;
    private AgentStandIn agent;

    public LogServiceStandIn() {
        setFormatter(new SimpleFormatter());
    }

    public void initialize() {
        Logger.getLogger("").addHandler(this);
    }

    /**
     * Returns the kept records numbered from on, and the number of the next record to come.
     */
    public synchronized Result getLastLogRecords(int from) {
        agent.assertUp();
        int skip = Math.max(0, Math.min(from, count) - (count - records.size()));
        return new Result(new ArrayList<LogRecord>(records.subList(skip, records.size())), count);
    }

    @Override
    public synchronized void publish(java.util.logging.LogRecord logged) {
        if (!isLoggable(logged)) {
            return;
        }
        LogRecord record = new LogRecord();
        record.setTimestamp(logged.getMillis());
        record.setLevel(logged.getLevel().intValue());
        record.setLevelLabel(logged.getLevel().getName());
        record.setLogger(logged.getLoggerName());
        record.setClassName(logged.getSourceClassName());
        record.setMethodName(logged.getSourceMethodName());
        record.setMessage(getFormatter().formatMessage(logged));
        if (logged.getThrown() != null) {
            StringWriter trace = new StringWriter();
            logged.getThrown().printStackTrace(new PrintWriter(trace));
            record.setThrowable(trace.toString());
        }
        records.add(record);
        count++;
        if (records.size() > MAX_RECORDS) {
            records.removeFirst();
        }
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
        Logger.getLogger("").removeHandler(this);
    }

    public void setAgent(AgentStandIn agent) {
        this.agent = agent;
    }
}
