/*
 * Turns exceptions thrown from Spring MVC controllers into HTTP responses whose body is an
 * IscsiResponse wrapping a SimpleResponse message. Each handler builds that wrapper with a status
 * and text, logs at debug level, and returns it as a ResponseEntity. Command and normal failures
 * take both status and message from the exception, so the code that throws them picks the HTTP
 * code. Data integrity violations always become 500 with a fixed retry-later text. Extending
 * ResponseEntityExceptionHandler keeps Spring's built-in handling of standard MVC exceptions
 * alongside these three.
 */
package com.garrenex.iscsigw.exception;

import com.garrenex.iscsigw.response.IscsiResponse;
import com.garrenex.iscsigw.response.exception.SimpleResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.servlet.mvc.method.annotation.ResponseEntityExceptionHandler;

@ControllerAdvice
public class ExceptionController extends ResponseEntityExceptionHandler {

  private static final Logger log = LoggerFactory.getLogger(ExceptionController.class);

  /**
   * The status is read from the exception once for the body and once for the response line, so the
   * two always agree.
   */
  @ExceptionHandler(value = CommandFailException.class)
  private ResponseEntity handleCommandFailException(CommandFailException commandFailException) {

    IscsiResponse<SimpleResponse> iscsiResponse = IscsiResponse.<SimpleResponse>builder()
        .responseCode(commandFailException.getHttpStatus())
        .responseData(new SimpleResponse(commandFailException.getMessage())).build();
    log.debug(commandFailException.getMessage());
    return ResponseEntity.status(commandFailException.getHttpStatus()).body(iscsiResponse);
  }

  @ExceptionHandler(value = NormalException.class)
  private ResponseEntity handleNormalException(NormalException normalException) {

    IscsiResponse<SimpleResponse> iscsiResponse = IscsiResponse.<SimpleResponse>builder()
        .responseCode(normalException.getHttpStatus())
        .responseData(new SimpleResponse(normalException.getMessage()))
        .build();
    log.debug(normalException.getMessage());
    return ResponseEntity.status(iscsiResponse.getResponseCode()).body(iscsiResponse);
  }

  @ExceptionHandler(value = DataIntegrityViolationException.class)
  private ResponseEntity handleUniqueException(DataIntegrityViolationException e) {

    // Neither the caught exception nor its message is logged or returned; the client sees only the
    // fixed text below.
    log.debug("unique key error released.");
    IscsiResponse<SimpleResponse> iscsiResponse = IscsiResponse.<SimpleResponse>builder()
        .responseCode(HttpStatus.INTERNAL_SERVER_ERROR)
        .responseData(new SimpleResponse("Need initialization time, try after 10 minute"))
        .build();
    return ResponseEntity.status(iscsiResponse.getResponseCode()).body(iscsiResponse);
  }
}
