/*
 * Jackson target for the node a port is on, bound by name and uuid. Other keys are ignored.
 */
package com.garrenex.iscsigw.dto.ontap.port.detail;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;

/**
 * The node a port is on.
 */
@Getter
@JsonIgnoreProperties(ignoreUnknown = true)
public class Node {
    @JsonProperty("name")
    private String name;
    @JsonProperty("uuid")
    private String uuid;
}
