/*
 * JPA entity for a LUN row whose String id and creation time are fixed once the object is built,
 * while updateTime is refreshed by the JPA PreUpdate callback before each update flush. The LUN
 * owns the lazily loaded link to its Volume through the volume_id column. The Igroup side owns
 * their shared link, and persisting or removing a Lun cascades to that Igroup. New instances come
 * from the no-arg constructor or the builder, which apply the same defaults (random UUID id,
 * current time) only to fields the builder was not given. Only path and lunAndIgroupMapping have
 * setters.
 */
package com.garrenex.iscsigw.entity;

import java.time.LocalDateTime;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.PreUpdate;

import org.springframework.lang.Nullable;

@Entity
public class Lun {
    /**
     * The id is generated in Java, not by the database, so a new Lun already has its key before it
     * is saved.
     */
    @Id
    private final String lunId;
    private final LocalDateTime createTime;
    private LocalDateTime updateTime;

    /**
     * Owning side of the Volume link: saving a Lun writes volume_id, and the Volume is fetched
     * only when first accessed.
     */
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "volume_id")
    private Volume volume;

    /**
     * The foreign key lives on Igroup's lun field, so assigning igroup here without setting that
     * field writes no link; PERSIST and REMOVE cascade from Lun to the Igroup.
     */
    @OneToOne(mappedBy = "lun", cascade = {CascadeType.PERSIST, CascadeType.REMOVE})
    private Igroup igroup;

    private String path;
    private String osType;
    private Long size;
    private String lunName;

    /**
     * Boxed so the nullable column can round-trip as null; callers must check the getter's result
     * before unboxing.
     */
    @Column(nullable = true)
    @Nullable
    private Integer lunAndIgroupMapping;



    /**
     * JPA calls this only before flushing an update of a managed Lun, not on insert, so a new row
     * keeps the updateTime set at construction.
     */
    @PreUpdate
    void preUpdate() {
        updateTime = LocalDateTime.now();
    }


    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Takes a primitive int, so this setter can never clear the value back to null; only the
     * builder or the full constructor can store null.
     */
    public void setLunAndIgroupMapping(int lunAndIgroupMapping) {
        this.lunAndIgroupMapping = lunAndIgroupMapping;
    }

    /**
     * Every call returns a new random UUID string, so two Luns built without an explicit id never
     * share one.
     */
    private static String defaultLunId() {
        return UUID.randomUUID().toString();
    }

    private static LocalDateTime defaultCreateTime() {
        return LocalDateTime.now();
    }

    private static LocalDateTime defaultUpdateTime() {
        return LocalDateTime.now();
    }

    public static LunBuilder builder(){
        return new LunBuilder();
    }

    public String getLunId() {
        return this.lunId;
    }

    public LocalDateTime getCreateTime() {
        return this.createTime;
    }

    public LocalDateTime getUpdateTime() {
        return this.updateTime;
    }

    public Volume getVolume() {
        return this.volume;
    }

    public Igroup getIgroup() {
        return this.igroup;
    }

    public String getPath() {
        return this.path;
    }

    public String getOsType() {
        return this.osType;
    }

    public Long getSize() {
        return this.size;
    }

    public String getLunName() {
        return this.lunName;
    }

    @Nullable
    public Integer getLunAndIgroupMapping() {
        return this.lunAndIgroupMapping;
    }

    /**
     * Each default is taken at construction, so even a Lun made without the builder has a non-null
     * id and both timestamps set.
     */
    public Lun() {
        this.lunId = defaultLunId();
        this.createTime = defaultCreateTime();
        this.updateTime = defaultUpdateTime();
    }

    /**
     * Stores every argument as given, with no defaults, so a null id or timestamp passed here
     * stays null.
     */
    public Lun(final String lunId, final LocalDateTime createTime, final LocalDateTime updateTime,
        final Volume volume, final Igroup igroup, final String path, final String osType,
        final Long size, final String lunName, @Nullable final Integer lunAndIgroupMapping) {
        this.lunId = lunId;
        this.createTime = createTime;
        this.updateTime = updateTime;
        this.volume = volume;
        this.igroup = igroup;
        this.path = path;
        this.osType = osType;
        this.size = size;
        this.lunName = lunName;
        this.lunAndIgroupMapping = lunAndIgroupMapping;
    }

    /**
     * The three *Set flags separate "never called" from "called with null": only unset fields fall
     * back to defaults in build.
     */
    public static class LunBuilder {
        private boolean lunIdSet;
        private String lunIdValue;
        private boolean createTimeSet;
        private LocalDateTime createTimeValue;
        private boolean updateTimeSet;
        private LocalDateTime updateTimeValue;
        private Volume volume;
        private Igroup igroup;
        private String path;
        private String osType;
        private Long size;
        private String lunName;
        private Integer lunAndIgroupMapping;

        LunBuilder() {
        }

        /**
         * Marks the id as set even when the argument is null, so build keeps that null rather than
         * generating a UUID.
         */
        public Lun.LunBuilder lunId(final String lunId) {
            this.lunIdValue = lunId;
            this.lunIdSet = true;
            return this;
        }

        public Lun.LunBuilder createTime(final LocalDateTime createTime) {
            this.createTimeValue = createTime;
            this.createTimeSet = true;
            return this;
        }

        public Lun.LunBuilder updateTime(final LocalDateTime updateTime) {
            this.updateTimeValue = updateTime;
            this.updateTimeSet = true;
            return this;
        }

        public Lun.LunBuilder volume(final Volume volume) {
            this.volume = volume;
            return this;
        }

        public Lun.LunBuilder igroup(final Igroup igroup) {
            this.igroup = igroup;
            return this;
        }

        public Lun.LunBuilder path(final String path) {
            this.path = path;
            return this;
        }

        public Lun.LunBuilder osType(final String osType) {
            this.osType = osType;
            return this;
        }

        public Lun.LunBuilder size(final Long size) {
            this.size = size;
            return this;
        }

        public Lun.LunBuilder lunName(final String lunName) {
            this.lunName = lunName;
            return this;
        }

        public Lun.LunBuilder lunAndIgroupMapping(@Nullable final Integer lunAndIgroupMapping) {
            this.lunAndIgroupMapping = lunAndIgroupMapping;
            return this;
        }

        /**
         * Defaults are computed here, not when the builder is created:
         * builder().lunName("a").build() gets a fresh UUID and two now() values, which may differ
         * slightly, while builder().lunId("x").build() keeps "x".
         */
        public Lun build() {
            String lunIdValue = this.lunIdValue;
            if (!this.lunIdSet) {
                lunIdValue = Lun.defaultLunId();
            }
            LocalDateTime createTimeValue = this.createTimeValue;
            if (!this.createTimeSet) {
                createTimeValue = Lun.defaultCreateTime();
            }
            LocalDateTime updateTimeValue = this.updateTimeValue;
            if (!this.updateTimeSet) {
                updateTimeValue = Lun.defaultUpdateTime();
            }
            return new Lun(lunIdValue, createTimeValue, updateTimeValue,
                volume, igroup, path, osType, size, lunName, lunAndIgroupMapping);
        }

        /**
         * Shows null for unset defaulted fields even though build would fill them, and prints
         * volume and igroup through their own toString.
         */
        @Override
        public String toString() {
            return "Lun.LunBuilder(lunId$value=" + this.lunIdValue + ", createTime$value=" +
                this.createTimeValue + ", updateTime$value=" + this.updateTimeValue +
                ", volume=" + this.volume + ", igroup=" + this.igroup +
                ", path=" + this.path + ", osType=" + this.osType +
                ", size=" + this.size + ", lunName=" + this.lunName +
                ", lunAndIgroupMapping=" + this.lunAndIgroupMapping + ")";
        }
    }

}
