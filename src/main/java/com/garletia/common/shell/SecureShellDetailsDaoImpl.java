/*
 * Stores SecureShellDetails objects through AbstractReflectionDao under the name
 * secureShellDetails, passing true where the profile DAOs pass false.
 */
package com.garletia.common.shell;

import org.mule.galaxy.impl.jcr.onm.AbstractReflectionDao;

public class SecureShellDetailsDaoImpl extends AbstractReflectionDao<SecureShellDetails> {

    public SecureShellDetailsDaoImpl() throws Exception {
        super(SecureShellDetails.class, "secureShellDetails", true);
    }

}
