/*
 * Holds the job's uuid and its nested _links object, both bound by Jackson.
 */
package com.garrenex.iscsigw.dto.ontap.vserver.delete;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;

@Getter
public class Job {
    @JsonProperty("_links")
    private Links links;
    @JsonProperty("uuid")
    private String uuid;
}
