/*
 * Wraps the self link found inside a job's _links object.
 */
package com.garrenex.iscsigw.dto.ontap.vserver.delete;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;

@Getter
public class Links {
    @JsonProperty("self")
    private Self self;
}
