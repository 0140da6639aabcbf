package com.garrenex.iscsigw.dto.manila.sharenetwork.detail;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;

/**
 * A share network; only its subnet is mapped.
 */
@Getter
@JsonIgnoreProperties(ignoreUnknown = true)
public class ShareNetwork {
    /**
     * The only field read from the share network; other keys are dropped.
     */
    @JsonProperty("neutron_subnet_id")
    private String neutronSubnetId;
}
