package com.garrenex.iscsigw.dto.manila.shareserver.detail;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;

/**
 * Share server detail of the shared file system API.
 */
@Getter
@JsonIgnoreProperties(ignoreUnknown = true)
public class DetailShareServerResponse {
    /**
     * Wrapped under share_server; null if the answer has no such key.
     */
    @JsonProperty("share_server")
    private ShareServer shareServer;
}
