package com.garletia.common.agent.memory;

import java.util.List;

/**
 * The agent's memory view of the server chosen by RemoteContext.
 */
public interface MemoryService {

    List<MemoryPool> getMemoryPools();

    void adviseGarbageCollection();

    void adviseFinalization();
}
