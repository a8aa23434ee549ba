/*
 * Opens a Session to a host and port, or throws IOException.
 */
package com.garletia.common.shell;

import java.io.IOException;

public interface Shell {

    Session newSession(String host, int port) throws IOException;

}
