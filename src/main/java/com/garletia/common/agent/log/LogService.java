package com.garletia.common.agent.log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the log records of the server chosen by RemoteContext, by their running index.
 */
public interface LogService {

    /**
     * Returns the records from index from on; the result's last index is the from of the next
     * call.
     */
    Result getLastLogRecords(int from);

    /**
     * The records read and the index after the last of them.
     */
    static class Result implements Serializable {

        private static final long serialVersionUID = 1L;

        private List<LogRecord> records = new ArrayList<LogRecord>();
        private int lastIndex;

        public Result() {
        }

        public Result(List<LogRecord> records, int lastIndex) {
            this.records = records;
            this.lastIndex = lastIndex;
        }

        public List<LogRecord> getRecords() {
            return records;
        }

        public int getLastIndex() {
            return lastIndex;
        }
    }
}
