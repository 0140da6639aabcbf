/*
 * JPA entity recording an error message of up to 1000 characters, tied to a volume id. The id
 * defaults to a random UUID and both timestamps default to the current time when the object is
 * built. The @PreUpdate hook refreshes updateTime before each update is flushed.
 */
package com.garrenex.iscsigw.entity;

import java.time.LocalDateTime;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.PreUpdate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Entity
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ErrorLog {
    private static final Logger log = LoggerFactory.getLogger(ErrorLog.class);

    /**
     * Primary Key
     */
    @Id
    @Builder.Default
    private final String errorId = UUID.randomUUID().toString();

    /**
     * Create Time
     */
    @Builder.Default
    private final LocalDateTime createTime = LocalDateTime.now();


    /**
     * Update Time
     */
    @Builder.Default
    private LocalDateTime updateTime = LocalDateTime.now();

    @PreUpdate
    private void preUpdate() {
        updateTime = LocalDateTime.now();
    }

    /**
     * 에러 메세지
     */
    @Column(length = 1000)
    private String message;

    private String volumeId;

    /**
     * Only message has a getter; the id, timestamps and volumeId are not readable from outside.
     */
    public String getMessage() {
        return message;
    }

}
