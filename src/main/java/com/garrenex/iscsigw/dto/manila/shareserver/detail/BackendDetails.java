package com.garrenex.iscsigw.dto.manila.shareserver.detail;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;

/**
 * Backend details of a share server; the vserver it runs in.
 */
@Getter
@JsonIgnoreProperties(ignoreUnknown = true)
public class BackendDetails {
    /**
     * Null when backend_details has no vserver_name; other backend keys are ignored.
     */
    @JsonProperty("vserver_name")
    private String vserverName;
}
