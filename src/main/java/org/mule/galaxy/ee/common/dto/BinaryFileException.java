package org.mule.galaxy.ee.common.dto;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Thrown when the contents of a file are asked for as text but the file looks binary.
 */
public class BinaryFileException extends Exception implements IsSerializable {

    public BinaryFileException() {
    }
}
