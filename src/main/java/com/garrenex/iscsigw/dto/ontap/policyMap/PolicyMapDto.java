package com.garrenex.iscsigw.dto.ontap.policyMap;

import com.garrenex.iscsigw.dto.ontap.port.listportwithipspacename.RecordsItem;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;

import java.util.List;

/**
 * QoS policies found by name; each record carries the policy uuid.
 */
@Getter
@JsonIgnoreProperties(ignoreUnknown = true)
public class PolicyMapDto {
    /**
     * Reuses the port RecordsItem, since each record of both collections gives uuid and name.
     */
    @JsonProperty("records")
    private List<RecordsItem> records;
}
