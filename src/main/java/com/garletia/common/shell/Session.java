/*
 * A closeable connection that runs commands; each run is a Future whose Result gives the exit code
 * and both outputs as streams, and it can be sent a signal while it runs.
 */
package com.garletia.common.shell;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Future;

public interface Session extends Closeable {

    Execution execute(String command) throws IOException;

    static interface Execution extends Future<Execution.Result> {

        static interface Result {
            int getExitCode();

            InputStream getStandardOutput();

            InputStream getErrorOutput();

        }

        void sendSignal(String signal) throws IOException;

    }
}
