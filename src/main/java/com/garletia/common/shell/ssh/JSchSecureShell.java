/*
 * Opens SSH sessions with the JSch library and wraps each connected session in a JSchSession. A
 * static block sets JSch's process-wide configuration once, when the class loads, so it applies to
 * every JSch instance. Only the two authenticated overloads connect; the plain host and port form
 * always throws.
 */
package com.garletia.common.shell.ssh;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.garletia.common.shell.Session;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Properties;

public class JSchSecureShell implements SecureShell {

    static {
        // Setting default props for the ssh implementation
        Hashtable<String, String> config = new Hashtable<String, String>();
        config.put("StrictHostKeyChecking", "no");
        config.put("PreferredAuthentications", "publickey,keyboard-interactive");
        // Global configs are not very good for a multi-threaded environment.
        JSch.setConfig(config);
    }

    /**
     * Writes each JSch log message to standard error after its level label; isEnabled returns true
     * for every level, so nothing is filtered, and a level missing from the table prints as null.
     */
    private static class Logger implements com.jcraft.jsch.Logger {
        private static final Hashtable<Integer, String> LEVEL_LABELS = new Hashtable<Integer, String>();
        static {
           LEVEL_LABELS.put(DEBUG, "DEBUG: ");
           LEVEL_LABELS.put(INFO, "INFO: ");
           LEVEL_LABELS.put(WARN, "WARN: ");
           LEVEL_LABELS.put(ERROR, "ERROR: ");
           LEVEL_LABELS.put(FATAL, "FATAL: ");
         }

        public boolean isEnabled(int level) {
            return true;
        }

        public void log(int level, String message) {
            System.err.print(LEVEL_LABELS.get(level));
            System.err.println(message);
        }
          
    }
    
    public Session newSession(String hostname, int port) throws IOException {
        throw new UnsupportedOperationException("This shell only supports authenticated connection.");
    }

    public Session newSession(String host, int port, String user, String password) throws IOException {
        try {
            // connect() does the handshake and password login; a JSchException from either step
            // comes back wrapped in an IOException.
            com.jcraft.jsch.Session session = new JSch().getSession(user, host, port);
            session.setPassword(password);
            session.connect();
            return new JSchSession(session);
        } catch (JSchException ex) {
            throw new IOException(ex);
        }
    }

    public Session newSession(String host, int port, String user, String passphrase, String key) throws IOException {
        try {
            JSch jsch = new JSch();
            // The key text becomes private-key bytes in the platform default charset, with no
            // public key, and a null passphrase stays null; a new JSch per call keeps this
            // identity to this session.
            jsch.addIdentity(user, key.getBytes(), null, passphrase == null ? null : passphrase.getBytes());
            com.jcraft.jsch.Session session = jsch.getSession(user, host, port);
            session.connect();
            return new JSchSession(session);
        } catch (JSchException ex) {
            throw new IOException(ex);
        }
    }

}
