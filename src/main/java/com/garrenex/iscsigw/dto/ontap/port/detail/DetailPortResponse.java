package com.garrenex.iscsigw.dto.ontap.port.detail;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;

/**
 * Ethernet port detail: its name and the node it is on.
 */
@Getter
@JsonIgnoreProperties(ignoreUnknown = true)
public class DetailPortResponse {
    @JsonProperty("name")
    private String name;
    /**
     * Nested node object with name and uuid; null if absent.
     */
    @JsonProperty("node")
    private Node node;
}
