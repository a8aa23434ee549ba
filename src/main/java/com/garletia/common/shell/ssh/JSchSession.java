/*
 * Runs commands over one connected JSch session. execute opens an exec channel per command and
 * wraps it in an Execution, a FutureTask that submits itself to the session's pool as soon as it
 * is built. Its ChannelCallable connects the channel, collects output until the channel closes,
 * and returns a Result over the exit status and buffered output. close disconnects and calls
 * shutdownNow, which interrupts running executions and drops queued ones.
 */
package com.garletia.common.shell.ssh;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSchException;
import com.garletia.common.shell.Session;
import com.garletia.common.util.Arrays;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import org.apache.commons.io.IOUtils;

public class JSchSession implements Session {

    private static class ChannelCallable implements Callable<Session.Execution.Result> {

        private final Channel channel;

        private static final long CHANNEL_CONSUMPTION_SLEEP_TIME = 100;

        public ChannelCallable(Channel channel) {
            this.channel = channel;
        }

        public Session.Execution.Result call() throws Exception {
            final List<byte[]> standardOutput = new LinkedList<byte[]>();

            // Both streams are set up before connect(), so output the command writes from its
            // start has somewhere to go.
            InputStream standardOutputStream = channel.getInputStream();
            // The error output is kept as it arrives, so it cannot fill up and stall the channel
            // while the standard output is read to its end.
            final ByteArrayOutputStream errorOutputStream = new ByteArrayOutputStream();
            channel.setExtOutputStream(errorOutputStream);

            channel.connect();

            try {
                while (!channel.isClosed()) {
                    // IOUtils.toByteArray reads to the end of the stream, so the first pass
                    // usually takes all the output and later passes add empty arrays; the 100 ms
                    // sleep paces the closed check. An interrupt re-sets the flag but does not end
                    // the loop.
                    standardOutput.add(IOUtils.toByteArray(standardOutputStream));
                    try { Thread.sleep(CHANNEL_CONSUMPTION_SLEEP_TIME); } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                    }
                }
            } finally {
                // Disconnecting in finally releases the channel even when reading throws.
                channel.disconnect();
            }

            return new Session.Execution.Result() {

                public int getExitCode() {
                    return channel.getExitStatus();
                }

                public InputStream getStandardOutput() {
                    // Each call builds a new stream over the chunks in the order they were read,
                    // so the output can be read more than once.
                    return new ByteArrayInputStream(Arrays.concat(standardOutput.toArray(new byte[standardOutput.size()][])));
                }

                public InputStream getErrorOutput() {
                    return new ByteArrayInputStream(errorOutputStream.toByteArray());
                }

            };
        }

    }

    private class Execution extends FutureTask<Session.Execution.Result> implements Session.Execution {
        
        private final ChannelExec channel;

        public Execution(ChannelExec channel) throws IOException {
            super(new ChannelCallable(channel));
            this.channel = channel;
            // Submitting from the constructor means the command starts, or waits for a free thread
            // when ten are busy, before execute even returns it.
            executor.execute(this);
        }

        public void sendSignal(String signal) throws IOException {
            // Cancellation is checked first because a cancelled FutureTask also reports isDone as
            // true, which would otherwise lead to an IllegalStateException.
            if (isCancelled()) {
                throw new CancellationException();
            }
            if (isDone()) {
                throw new IllegalStateException("Execution already terminated.");
            }
            try {
                channel.sendSignal(signal);
            } catch (Exception ex) {
                throw new IOException(ex);
            }
        }
        
    }

    /**
     * At most ten commands of this session run at once; later ones wait in the pool's queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(10);

    private final com.jcraft.jsch.Session session;
    
    public JSchSession(com.jcraft.jsch.Session session) {
        this.session = session;
    }

    public Session.Execution execute(String command) throws IOException {
        try {
            ChannelExec channel = (ChannelExec) session.openChannel("exec");
            channel.setCommand(command);
            // The command is given no standard input.
            channel.setInputStream(null);
            return new Execution(channel);
        } catch (JSchException ex) {
            throw new IOException(ex);
        }
    }
    
    public void close() throws IOException {
        if (session.isConnected()) {
            session.disconnect();
        }
        executor.shutdownNow();
    }

}
