/*
 * JPA entity storing a project, tier, volume name and vServer name under a random UUID string key,
 * with creation and update timestamps filled in automatically.
 */
package com.garrenex.iscsigw.entity;

import java.time.LocalDateTime;
import java.util.UUID;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.PreUpdate;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Entity
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
public class ObjectReserved {
    
    @Id
    @Builder.Default
    private final String id = defaultId();
    @Builder.Default
    private final LocalDateTime createTime = defaultCreateTime();
    @Builder.Default
    private LocalDateTime updateTime = defaultUpdateTime();
    private String projectId;
    private String tierId;
    private String volumeName;
    private String vServerName;
    
    private static String defaultId(){
        return UUID.randomUUID().toString();
    }
    
    private static LocalDateTime defaultCreateTime(){
        return LocalDateTime.now();
    }
    
    /**
     * Read separately from createTime's default, so a new instance starts with both times nearly
     * equal, and only preUpdate advances updateTime afterwards.
     */
    private static LocalDateTime defaultUpdateTime(){
        return LocalDateTime.now();
    }
    
    /**
     * Runs before JPA flushes an update of this entity, setting updateTime to the current local
     * time that the update then writes.
     */
    @PreUpdate
    void preUpdate() {
        this.updateTime = LocalDateTime.now();
    }
    
}
