/*
 * Stores SecureShellServiceImpl.Profile objects through AbstractReflectionDao under the name
 * shellProfile, keyed by profile name.
 */
package com.garletia.common.shell;

import com.garletia.common.client.SecureShellServiceImpl;

import org.apache.jackrabbit.util.ISO9075;
import org.mule.galaxy.impl.jcr.onm.AbstractReflectionDao;

public class ProfileDaoImpl  extends AbstractReflectionDao<SecureShellServiceImpl.Profile> {

    public ProfileDaoImpl() throws Exception {
        super(SecureShellServiceImpl.Profile.class, "shellProfile", false);
    }

    @Override
    protected String generateNodeName(SecureShellServiceImpl.Profile profile) {
        return ISO9075.encode(profile.getName());
    }

    @Override
    protected String getObjectNodeName(SecureShellServiceImpl.Profile profile) {
        return profile.getName();
    }

}
