/*
 * Jackson target for the top level of a vserver delete response, holding its job.
 */
package com.garrenex.iscsigw.dto.ontap.vserver.delete;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;

@Getter
public class DeleteVserverDto {
    @JsonProperty("job")
    private Job job;
}
