/*
 * Jackson target for a port list. Its records reuse RecordsItem, so each entry keeps only its uuid
 * and name.
 */
package com.garrenex.iscsigw.dto.ontap.port.listportwithipspacename;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;

import java.util.List;

/**
 * Ethernet ports of one ipspace.
 */
@Getter
@JsonIgnoreProperties(ignoreUnknown = true)
public class ListPortWithIpspaceNameResponse {
    @JsonProperty("records")
    private List<RecordsItem> records;
}
