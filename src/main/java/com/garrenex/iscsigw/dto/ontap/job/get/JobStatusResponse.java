package com.garrenex.iscsigw.dto.ontap.job.get;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;

/**
 * State of a cluster job, and its message.
 */
@Getter
@JsonIgnoreProperties(ignoreUnknown = true)
public class JobStatusResponse {
    /**
     * The raw state string; callers compare it, and no enum is mapped here.
     */
    @JsonProperty("state")
    private String state;
    @JsonProperty("message")
    private String message;
}
