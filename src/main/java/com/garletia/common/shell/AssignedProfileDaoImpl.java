/*
 * Stores SecureShellServiceImpl.AssignedProfile objects through AbstractReflectionDao under the
 * name assignedProfile, with each node named after the server id.
 */
package com.garletia.common.shell;

import com.garletia.common.client.SecureShellServiceImpl;

import org.apache.jackrabbit.util.ISO9075;
import org.mule.galaxy.impl.jcr.onm.AbstractReflectionDao;

public class AssignedProfileDaoImpl extends AbstractReflectionDao<SecureShellServiceImpl.AssignedProfile> {

    public AssignedProfileDaoImpl() throws Exception {
        super(SecureShellServiceImpl.AssignedProfile.class, "assignedProfile", false);
    }

    @Override
    protected String generateNodeName(SecureShellServiceImpl.AssignedProfile assignedProfile) {
        return ISO9075.encode(assignedProfile.getServerId());
    }

    @Override
    protected String getObjectNodeName(SecureShellServiceImpl.AssignedProfile assignedProfile) {
        return assignedProfile.getServerId();
    }

    
    
}
