/*
 * Spring Data CRUD repository for Port entities keyed by String id.
 */
package com.garrenex.iscsigw.entity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PortRepository extends JpaRepository<Port, String> {

}
