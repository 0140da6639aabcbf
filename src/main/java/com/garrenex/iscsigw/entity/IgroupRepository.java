/*
 * Plain CRUD access to initiator groups keyed by their UUID string.
 */
package com.garrenex.iscsigw.entity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface IgroupRepository extends JpaRepository<Igroup, String> {
}
