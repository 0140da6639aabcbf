package com.garrenex.iscsigw.exception;

import lombok.Getter;
import org.springframework.http.HttpStatus;

/**
 * Unchecked, so services throw it without a throws clause; ExceptionController answers it with
 * its own HTTP status.
 */
@Getter
public class NormalException extends RuntimeException {
    /**
     * Kept apart from the message so each failure can pick its own response status.
     */
    private final HttpStatus httpStatus;

    public NormalException(String message, HttpStatus httpStatus) {
        super(message);
        this.httpStatus = httpStatus;
    }
}
