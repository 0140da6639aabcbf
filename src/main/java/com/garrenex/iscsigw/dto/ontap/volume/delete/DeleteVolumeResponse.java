/*
 * Jackson target for a volume delete answer. It reuses the Job type of the vserver delete answer,
 * so both deletes are read the same way.
 */
package com.garrenex.iscsigw.dto.ontap.volume.delete;

import com.garrenex.iscsigw.dto.ontap.vserver.delete.Job;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;

/**
 * Volume delete answer: the job that deletes it.
 */
@Getter
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeleteVolumeResponse {
    @JsonProperty("job")
    private Job job;
}
