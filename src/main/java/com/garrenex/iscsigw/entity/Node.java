/*
 * JPA entity for a node row with a Java-generated String id and creation time, and an updateTime
 * refreshed by JPA before each update flush. A node belongs lazily to a Tier through the tier_id
 * column, and its ports are mapped by Port's node field, so Port owns that foreign key. Removing a
 * Node removes its ports, but saving one does not persist new ports. Instances come from the
 * no-arg constructor or the builder, which apply the defaults only to id and timestamp fields left
 * unset.
 */
package com.garrenex.iscsigw.entity;

import java.time.LocalDateTime;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.PreUpdate;

@Entity
public class Node {
    /**
     * Final and assigned in every constructor; with no builder call the id is a fresh random UUID.
     */
    @Id
    private final String nodeId;
    private final LocalDateTime createTime;
    private LocalDateTime updateTime;
    /**
     * Owning side of the Tier link: setTier changes tier_id on the next flush, and the Tier loads
     * only when first accessed.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "tier_id")
    private Tier tier;

    /**
     * Inverse side: adding a Port here writes no node_id unless Port.addNode is also called. Only
     * REMOVE cascades, so new ports must be saved on their own.
     */
    @OneToMany(mappedBy = "node", cascade = CascadeType.REMOVE)
    private List<Port> ports;
    private String nodeName;
    private String nodeUuid;

    /**
     * Runs only before an update flush of a managed Node, so an insert keeps the constructor's
     * updateTime.
     */
    @PreUpdate
    void preUpdate() {
        updateTime = LocalDateTime.now();
    }

    /**
     * Creates the list on first use when it is null, e.g. when built without ports. It does not
     * set the port's node, so callers pair it with Port.addNode.
     */
    public void addPort(Port port){
        if(ports == null) {
            ports = new LinkedList<>();
        }
        ports.add(port);
    }

    public void setTier(Tier tier) {
        this.tier = tier;
    }

    /**
     * A new random UUID on each call, so Nodes built without an explicit id get distinct keys.
     */
    private static String defaultNodeId() {
        return UUID.randomUUID().toString();
    }

    private static LocalDateTime defaultCreateTime() {
        return LocalDateTime.now();
    }

    private static LocalDateTime defaultUpdateTime() {
        return LocalDateTime.now();
    }

    public static NodeBuilder builder(){
        return new NodeBuilder();
    }

    public String getNodeId() {
        return this.nodeId;
    }

    public LocalDateTime getCreateTime() {
        return this.createTime;
    }

    public LocalDateTime getUpdateTime() {
        return this.updateTime;
    }

    public Tier getTier() {
        return this.tier;
    }

    public List<Port> getPorts() {
        return this.ports;
    }

    public String getNodeName() {
        return this.nodeName;
    }

    public String getNodeUuid() {
        return this.nodeUuid;
    }

    /**
     * Fills id and both timestamps with defaults so a Node made this way is ready to save.
     */
    public Node() {
        this.nodeId = defaultNodeId();
        this.createTime = defaultCreateTime();
        this.updateTime = defaultUpdateTime();
    }

    /**
     * Stores every argument unchanged, including a null id and the ports list reference itself.
     */
    public Node(final String nodeId, final LocalDateTime createTime,
            final LocalDateTime updateTime, final Tier tier, final List<Port> ports,
            final String nodeName, final String nodeUuid) {
        this.nodeId = nodeId;
        this.createTime = createTime;
        this.updateTime = updateTime;
        this.tier = tier;
        this.ports = ports;
        this.nodeName = nodeName;
        this.nodeUuid = nodeUuid;
    }

    /**
     * The *Set flags let build tell an explicit null from an unset field; only unset ones get
     * defaults.
     */
    public static class NodeBuilder {
        private boolean nodeIdSet;
        private String nodeIdValue;
        private boolean createTimeSet;
        private LocalDateTime createTimeValue;
        private boolean updateTimeSet;
        private LocalDateTime updateTimeValue;
        private Tier tier;
        private List<Port> ports;
        private String nodeName;
        private String nodeUuid;

        NodeBuilder() {
        }

        public NodeBuilder nodeId(final String nodeId) {
            this.nodeIdValue = nodeId;
            this.nodeIdSet = true;
            return this;
        }

        public NodeBuilder createTime(final LocalDateTime createTime) {
            this.createTimeValue = createTime;
            this.createTimeSet = true;
            return this;
        }

        public NodeBuilder updateTime(final LocalDateTime updateTime) {
            this.updateTimeValue = updateTime;
            this.updateTimeSet = true;
            return this;
        }

        public NodeBuilder tier(final Tier tier) {
            this.tier = tier;
            return this;
        }

        /**
         * Keeps the caller's list reference, so later addPort calls change that same list; an
         * unmodifiable list makes addPort throw.
         */
        public NodeBuilder ports(final List<Port> ports) {
            this.ports = ports;
            return this;
        }

        public NodeBuilder nodeName(final String nodeName) {
            this.nodeName = nodeName;
            return this;
        }

        public NodeBuilder nodeUuid(final String nodeUuid) {
            this.nodeUuid = nodeUuid;
            return this;
        }

        /**
         * Defaults are taken at build time: builder().nodeName("n").build() gets a new UUID and
         * current times, while nodeId(null) keeps a null id because the flag is set.
         */
        public Node build() {
            String nodeIdValue = this.nodeIdValue;
            if (!this.nodeIdSet) {
                nodeIdValue = Node.defaultNodeId();
            }
            LocalDateTime createTimeValue = this.createTimeValue;
            if (!this.createTimeSet) {
                createTimeValue = Node.defaultCreateTime();
            }
            LocalDateTime updateTimeValue = this.updateTimeValue;
            if (!this.updateTimeSet) {
                updateTimeValue = Node.defaultUpdateTime();
            }
            return new Node(nodeIdValue, createTimeValue, updateTimeValue, tier, ports,
                nodeName, nodeUuid);
        }

        @Override
        public String toString() {
            return "Node.NodeBuilder(nodeId$value=" + this.nodeIdValue + ", createTime$value=" +
                this.createTimeValue + ", updateTime$value=" + this.updateTimeValue +
                ", tier=" + this.tier + ", ports=" + this.ports + ", nodeName=" + this.nodeName +
                ", nodeUuid=" + this.nodeUuid + ")";
        }
    }
}
