package com.garletia.common.agent.discovery;

import java.util.Map;

/**
 * Supplies extra properties that are announced with a server.
 */
public interface ServerMetadataFactory {

    Map<String, String> createServerMetadata();
}
