/*
 * Extends Shell with two authenticated ways to open a Session: user and password, or user and
 * private key with passphrase.
 */
package com.garletia.common.shell.ssh;

import com.garletia.common.shell.Session;
import com.garletia.common.shell.Shell;

import java.io.IOException;

public interface SecureShell extends Shell {

    Session newSession(String host, int port, String user, String password) throws IOException;

    Session newSession(String host, int port, String user, String passphrase, String key) throws IOException;
}
