package com.garrenex.iscsigw.dto.ontap.port.listportwithipspacename;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;

/**
 * One record of a collection: its uuid and name.
 */
@Getter
@JsonIgnoreProperties(ignoreUnknown = true)
public class RecordsItem {
    /**
     * Shared by the port, volume and QoS policy lists, which all read uuid and name.
     */
    @JsonProperty("uuid")
    private String uuid;
    @JsonProperty("name")
    private String name;
}
