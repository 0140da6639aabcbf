/*
 * Jackson target for a subnet detail answer of the network API. The subnet sits under the subnet
 * key, and unmapped keys are ignored.
 */
package com.garrenex.iscsigw.dto.network.subnet.detailsubnet;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;

/**
 * Subnet detail of the network API.
 */
@Getter
@JsonIgnoreProperties(ignoreUnknown = true)
public class DetailSubnetResponse {
    @JsonProperty("subnet")
    private Subnet subnet;
}
