package com.garrenex.iscsigw.dto.manila.shareserver.detail;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;

/**
 * The share server: its backend host, its share network and its backend details.
 */
@Getter
@JsonIgnoreProperties(ignoreUnknown = true)
public class ShareServer {
    @JsonProperty("host")
    private String host;
    @JsonProperty("share_network_id")
    private String shareNetworkId;
    /**
     * A nested object, not a string; null when the server reports no backend details.
     */
    @JsonProperty("backend_details")
    private BackendDetails backendDetails;
}
