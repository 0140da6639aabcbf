package com.garrenex.iscsigw.dto.ontap.volume.listwithname;

import com.garrenex.iscsigw.dto.ontap.port.listportwithipspacename.RecordsItem;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;

import java.util.List;

/**
 * Volumes found by name; each record carries the volume uuid.
 */
@Getter
@JsonIgnoreProperties(ignoreUnknown = true)
public class VolumeListWithNameResponse {
    /**
     * A missing name gives no first record; the tests expect IndexOutOfBoundsException then.
     */
    @JsonProperty("records")
    private List<RecordsItem> records;
}
