/*
 * Jackson target for one share of the shared file system API. Each field is bound to its
 * snake_case key and any other key is skipped, so a key missing from the answer leaves its field
 * null.
 */
package com.garrenex.iscsigw.dto.manila.share.detail;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;

/**
 * A share as the shared file system API describes it.
 */
@Getter
@JsonIgnoreProperties(ignoreUnknown = true)
public class Share {
    @JsonProperty("id")
    private String id;
    @JsonProperty("status")
    private String status;
    @JsonProperty("share_server_id")
    private String shareServerId;
    @JsonProperty("host")
    private String host;
    @JsonProperty("export_location")
    private String exportLocation;
}
