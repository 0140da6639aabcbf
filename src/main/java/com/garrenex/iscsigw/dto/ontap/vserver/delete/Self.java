/*
 * Carries the href string of the self link, bound from JSON.
 */
package com.garrenex.iscsigw.dto.ontap.vserver.delete;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;

@Getter
public class Self {
    @JsonProperty("href")
    private String href;
}
