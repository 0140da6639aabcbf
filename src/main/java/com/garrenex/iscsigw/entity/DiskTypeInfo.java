/*
 * JPA entity mapping a front-end disk type name to the backend storage's disk type. frontDiskType
 * is unique, and the repository searches it ignoring case.
 */
package com.garrenex.iscsigw.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import lombok.Getter;
import lombok.NoArgsConstructor;

@Entity
@Getter
@NoArgsConstructor(force = true)
public class DiskTypeInfo {
    /**
     * Primary Key
     */
    @Id
    @GeneratedValue
    private Long diskTypeId;

    /**
     * 백엔드 스토리지의 Disk Type
     */
    private String originalDiskType;

    /**
     * 프론트엔드의 Disk Type
     */
    @Column(unique = true)
    private String frontDiskType;
}
