package com.garrenex.iscsigw.exception;

import lombok.Getter;
import org.springframework.http.HttpStatus;

/**
 * A backend CLI command whose output reported an error; the message is that output.
 */
@Getter
public class CommandFailException extends RuntimeException {
    /**
     * The thrower picks the status; the tests match the CLI text in getMessage.
     */
    private final HttpStatus httpStatus;

    public CommandFailException(String message, HttpStatus httpStatus) {
        super(message);
        this.httpStatus = httpStatus;
    }
}
