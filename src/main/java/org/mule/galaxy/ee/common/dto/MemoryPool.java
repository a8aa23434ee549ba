/*
 * Serializable snapshot of one JVM memory pool, returned in lists by ServerService.getMemoryPools;
 * GWT RPC fills it through the no-argument constructor and setters, which store values unchecked.
 */
package org.mule.galaxy.ee.common.dto;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Usage of one memory pool of a server's JVM, in bytes. type tells heap from non-heap.
 */
public class MemoryPool implements IsSerializable {

    private String name;
    private String type;
    private long init;
    private long used;
    private long committed;
    /**
     * Each of the four sizes is set on its own and reads 0 until set; the class does not relate
     * them to one another.
     */
    private long max;

    public MemoryPool() {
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

    public long getInit() {
        return init;
    }

    public void setInit(long init) {
        this.init = init;
    }

    public long getUsed() {
        return used;
    }

    public void setUsed(long used) {
        this.used = used;
    }

    public long getCommitted() {
        return committed;
    }

    public void setCommitted(long committed) {
        this.committed = committed;
    }

    public long getMax() {
        return max;
    }

    public void setMax(long max) {
        this.max = max;
    }
}
