package com.garrenex.iscsigw.dto.network.subnet.detailsubnet;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;

/**
 * A subnet; only its CIDR is mapped.
 */
@Getter
@JsonIgnoreProperties(ignoreUnknown = true)
public class Subnet {
    /**
     * The CIDR as a plain string; it is not parsed or checked here.
     */
    @JsonProperty("cidr")
    private String cidr;
}
