/*
 * Spring Data CRUD repository for Node entities keyed by String id.
 */
package com.garrenex.iscsigw.entity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface NodeRepository extends JpaRepository<Node, String> {

}
