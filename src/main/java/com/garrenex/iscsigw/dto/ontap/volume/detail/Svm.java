/*
 * Jackson target for a volume's svm object; only its uuid is bound and other keys are ignored.
 */
package com.garrenex.iscsigw.dto.ontap.volume.detail;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;

/**
 * The vserver a volume belongs to.
 */
@Getter
@JsonIgnoreProperties(ignoreUnknown = true)
public class Svm {
    @JsonProperty("uuid")
    private String uuid;
}
