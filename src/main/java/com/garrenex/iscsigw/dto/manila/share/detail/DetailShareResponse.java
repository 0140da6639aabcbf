package com.garrenex.iscsigw.dto.manila.share.detail;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;

/**
 * Share detail of the shared file system API; only the share object is mapped.
 */
@Getter
@JsonIgnoreProperties(ignoreUnknown = true)
public class DetailShareResponse {
    /**
     * Null if the answer has no share key; other keys are ignored.
     */
    @JsonProperty("share")
    private Share share;
}
