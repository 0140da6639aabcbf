/*
 * Jackson target for one entry of a volume's aggregates list; only the aggregate name is bound.
 */
package com.garrenex.iscsigw.dto.ontap.volume.detail;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;

/**
 * An aggregate a volume is on.
 */
@Getter
@JsonIgnoreProperties(ignoreUnknown = true)
public class AggregatesItem {
    @JsonProperty("name")
    private String name;
}
