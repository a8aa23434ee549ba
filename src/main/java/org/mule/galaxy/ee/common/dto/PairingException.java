package org.mule.galaxy.ee.common.dto;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Thrown when the console cannot pair with a server's agent while registering it.
 */
public class PairingException extends Exception implements IsSerializable {

    public PairingException() {
    }

    public PairingException(String message) {
        super(message);
    }
}
