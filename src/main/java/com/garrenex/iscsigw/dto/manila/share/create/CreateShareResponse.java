package com.garrenex.iscsigw.dto.manila.share.create;

import com.garrenex.iscsigw.dto.manila.share.detail.Share;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;

/**
 * Share create answer; the created share has the same shape as in the share detail.
 */
@Getter
@JsonIgnoreProperties(ignoreUnknown = true)
public class CreateShareResponse {
    /**
     * Unknown keys are ignored, so the answer maps with the same Share class as the detail call.
     */
    @JsonProperty("share")
    private Share share;
}
