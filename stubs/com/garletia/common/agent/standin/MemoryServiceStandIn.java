/*
 * Reports the memory pools of the JVM running this code for every server id, and advised garbage
 * collection or finalization acts on this JVM whichever server the call names, while the agent,
 * running inside each managed server, acts on that server's JVM.
 */
package com.garletia.common.agent.standin;

import com.garletia.common.agent.memory.MemoryPool;
import com.garletia.common.agent.memory.MemoryService;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stand-in for the agent's memory service: the memory pools of this JVM from its MXBeans, and
 * garbage collection and finalization run in this JVM.
 */
public class MemoryServiceStandIn implements MemoryService {

    private final Log log = LogFactory.getLog(getClass());

    private AgentStandIn agent;

    public List<MemoryPool> getMemoryPools() {
        agent.assertUp();
        List<MemoryPool> pools = new ArrayList<MemoryPool>();
        for (MemoryPoolMXBean bean : ManagementFactory.getMemoryPoolMXBeans()) {
            MemoryUsage usage = bean.getUsage();
            MemoryPool pool = new MemoryPool();
            pool.setName(bean.getName());
            pool.setType(bean.getType().toString());
            pool.setInit(usage.getInit());
            pool.setUsed(usage.getUsed());
            pool.setCommitted(usage.getCommitted());
            pool.setMax(usage.getMax());
            pools.add(pool);
        }
        return pools;
    }

    public void adviseGarbageCollection() {
        log.info("Garbage collection advised on server " + agent.assertUp() + ".");
        System.gc();
    }

    public void adviseFinalization() {
        log.info("Finalization advised on server " + agent.assertUp() + ".");
        System.runFinalization();
    }

    public void setAgent(AgentStandIn agent) {
        this.agent = agent;
    }
}
