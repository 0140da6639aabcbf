/*
 * Carries one message string; @JsonProperty lets Jackson serialize the field without a getter.
 */
package com.garrenex.iscsigw.response.exception;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SimpleResponse {

    @JsonProperty
    String message;

    public SimpleResponse(String message) {
        this.message = message;
    }
}
