package org.mule.galaxy.ee.common.dto;

import java.util.Map;

/**
 * A registered server. Its name is the host (host:port) its agent is reached at, below the
 * context path; the metadata is what the agent told about the server when it last came up.
 */
public class Server extends AbstractServer {

    private String contextPath;
    private Map<String, String> metadata;

    public String getContextPath() {
        return contextPath;
    }

    public void setContextPath(String contextPath) {
        this.contextPath = contextPath;
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }

    public void setMetadata(Map<String, String> metadata) {
        this.metadata = metadata;
    }
}
