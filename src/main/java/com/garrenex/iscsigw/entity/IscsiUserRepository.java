/*
 * Finds iSCSI users by project id.
 */
package com.garrenex.iscsigw.entity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface IscsiUserRepository extends JpaRepository<IscsiUser, String> {

    /**
     * Because projectId is unique, this list holds at most one user.
     */
    List<IscsiUser> findAllByProjectId(String projectId);
    IscsiUser findByProjectId(String projectId);
}
