package com.garrenex.iscsigw.dto.manila.sharenetwork.detail;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;

/**
 * Share network detail of the shared file system API.
 */
@Getter
@JsonIgnoreProperties(ignoreUnknown = true)
public class DetailShareNetworkResponse {
    /**
     * Wrapped under share_network; null when that key is missing from the answer.
     */
    @JsonProperty("share_network")
    private ShareNetwork shareNetwork;
}
