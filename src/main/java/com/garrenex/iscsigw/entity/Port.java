/*
 * JPA entity for a port row with a Java-generated String id and creation time, and an updateTime
 * refreshed by JPA before each update flush. Each port points lazily to its Node through node_id,
 * and this side owns the foreign key that Node's ports list mirrors. Instances come from the
 * no-arg constructor or the builder, which default id and timestamps only when the builder was not
 * given them.
 */
package com.garrenex.iscsigw.entity;

import java.time.LocalDateTime;
import java.util.UUID;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.PreUpdate;

@Entity
public class Port {
    /**
     * Generated in Java, so a Port has its key before it is saved; without a builder value it is a
     * random UUID.
     */
    @Id
    private final String portId;
    private final LocalDateTime createTime;
    private LocalDateTime updateTime;
    /**
     * Owning side of the Node link: whatever is set here becomes node_id on flush, whether or not
     * Node.ports lists this port.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "node_id")
    private Node node;
    private String portName;
    private String portUuid;

    /**
     * Only before an update flush of a managed Port; inserts keep the constructor's updateTime.
     */
    @PreUpdate
    void preUpdate() {
        updateTime = LocalDateTime.now();
    }

    /**
     * Sets only this side of the link and does not add the port to node.ports; pair it with
     * Node.addPort to keep both sides consistent in memory.
     */
    public void addNode(Node node) {
        this.node = node;
    }

    /**
     * A fresh random UUID on each call.
     */
    private static String defaultPortId() {
        return UUID.randomUUID().toString();
    }

    private static LocalDateTime defaultCreateTime() {
        return LocalDateTime.now();
    }

    private static LocalDateTime defaultUpdateTime() {
        return LocalDateTime.now();
    }

    public static PortBuilder builder(){
        return new PortBuilder();
    }

    public String getPortId() {
        return this.portId;
    }

    public LocalDateTime getCreateTime() {
        return this.createTime;
    }

    public LocalDateTime getUpdateTime() {
        return this.updateTime;
    }

    public Node getNode() {
        return this.node;
    }

    public String getPortName() {
        return this.portName;
    }

    public String getPortUuid() {
        return this.portUuid;
    }

    /**
     * Assigns defaults for id and both timestamps so a Port made this way can be saved as is.
     */
    public Port() {
        this.portId = defaultPortId();
        this.createTime = defaultCreateTime();
        this.updateTime = defaultUpdateTime();
    }

    /**
     * Stores every argument as given, with no defaults, so null values stay null.
     */
    public Port(final String portId, final LocalDateTime createTime,
            final LocalDateTime updateTime, final Node node, final String portName,
            final String portUuid) {
        this.portId = portId;
        this.createTime = createTime;
        this.updateTime = updateTime;
        this.node = node;
        this.portName = portName;
        this.portUuid = portUuid;
    }

    /**
     * Tracks whether id and timestamps were set, so build can keep an explicit null and default
     * only the untouched ones.
     */
    public static class PortBuilder {
        private boolean portIdSet;
        private String portIdValue;
        private boolean createTimeSet;
        private LocalDateTime createTimeValue;
        private boolean updateTimeSet;
        private LocalDateTime updateTimeValue;
        private Node node;
        private String portName;
        private String portUuid;

        PortBuilder() {
        }

        /**
         * Sets the flag even for a null argument, which makes build keep a null id.
         */
        public PortBuilder portId(final String portId) {
            this.portIdValue = portId;
            this.portIdSet = true;
            return this;
        }

        public PortBuilder createTime(final LocalDateTime createTime) {
            this.createTimeValue = createTime;
            this.createTimeSet = true;
            return this;
        }

        public PortBuilder updateTime(final LocalDateTime updateTime) {
            this.updateTimeValue = updateTime;
            this.updateTimeSet = true;
            return this;
        }

        public PortBuilder node(final Node node) {
            this.node = node;
            return this;
        }

        public PortBuilder portName(final String portName) {
            this.portName = portName;
            return this;
        }

        public PortBuilder portUuid(final String portUuid) {
            this.portUuid = portUuid;
            return this;
        }

        /**
         * builder().portName("p").build() gets a new UUID and two now() values that may differ
         * slightly; builder().portId("x").build() keeps "x". Defaults are computed here, not when
         * the builder was created.
         */
        public Port build() {
            String portIdValue = this.portIdValue;
            if (!this.portIdSet) {
                portIdValue = Port.defaultPortId();
            }
            LocalDateTime createTimeValue = this.createTimeValue;
            if (!this.createTimeSet) {
                createTimeValue = Port.defaultCreateTime();
            }
            LocalDateTime updateTimeValue = this.updateTimeValue;
            if (!this.updateTimeSet) {
                updateTimeValue = Port.defaultUpdateTime();
            }
            return new Port(portIdValue, createTimeValue, updateTimeValue, node,
                portName, portUuid);
        }

        @Override
        public String toString() {
            return "Port.PortBuilder(portId$value=" + this.portIdValue + ", createTime$value=" +
                this.createTimeValue + ", updateTime$value=" + this.updateTimeValue +
                ", node=" + this.node + ", portName=" + this.portName + ", portUuid=" +
                this.portUuid + ")";
        }
    }
}
