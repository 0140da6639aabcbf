package com.garrenex.iscsigw.dto.ontap.volume.detail;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;

import java.util.List;

/**
 * Volume detail: the aggregates it is on and its vserver.
 */
@Getter
@JsonIgnoreProperties(ignoreUnknown = true)
public class VolumeDetailResponse {
    /**
     * Null, not empty, when the answer omits the aggregates key.
     */
    @JsonProperty("aggregates")
    private List<AggregatesItem> aggregates;
    @JsonProperty("svm")
    private Svm svm;
}
