/*
 * A plain serializable bean with four byte figures of one memory pool plus its name and type,
 * returned in the list from MemoryService.getMemoryPools. Values are stored as given; nothing
 * checks that used stays within committed or max.
 */
package com.garletia.common.agent.memory;

import java.io.Serializable;

/**
 * The usage of one memory pool of a managed server's JVM, in bytes. max is -1 when undefined.
 */
public class MemoryPool implements Serializable {

    private static final long serialVersionUID = 1L;

    private long committed;
    private long init;
    /**
     * Test for -1 before dividing by it, e.g. for a fill ratio; used / -1 would give a negative
     * ratio.
     */
    private long max;
    private long used;
    private String name;
    private String type;

    public MemoryPool() {
    }

    public long getCommitted() {
        return committed;
    }

    public void setCommitted(long committed) {
        this.committed = committed;
    }

    public long getInit() {
        return init;
    }

    public void setInit(long init) {
        this.init = init;
    }

    public long getMax() {
        return max;
    }

    public void setMax(long max) {
        this.max = max;
    }

    public long getUsed() {
        return used;
    }

    public void setUsed(long used) {
        this.used = used;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
