/*
 * Spring Data CRUD repository for Lun entities keyed by String id.
 */
package com.garrenex.iscsigw.entity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface LunRepository extends JpaRepository<Lun, String> {

}
