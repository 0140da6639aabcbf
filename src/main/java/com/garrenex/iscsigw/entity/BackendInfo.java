/*
 * JPA entity storing how to reach one backend storage system: CLI and API credentials, an IP, a
 * protocol and a host name. The host name column is unique, so each backend maps to at most one
 * row, and the repository looks rows up by that name.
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
public class BackendInfo {
    /**
     * Primary Key
     */
    @Id
    @GeneratedValue
    private Long backendId;

    /**
     * CLI 계정 정보
     */
    private String cliAccountId;
    private String cliPassword;

    /**
     * API 계정 정보
     */
    private String apiAccountId;
    private String apiPassword;

    /**
     * Backend Storage 정보
     */
    @Column(unique = true)
    private String hostName;
    private String backendIp;
    private String backendProtocol;
}
