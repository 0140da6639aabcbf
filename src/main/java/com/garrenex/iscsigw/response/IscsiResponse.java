/*
 * Generic response wrapper, built through Lombok's builder, pairing an HttpStatus code with a
 * payload of any type T.
 */
package com.garrenex.iscsigw.response;

import io.swagger.v3.oas.annotations.media.Schema;

import org.springframework.http.HttpStatus;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class IscsiResponse<T> {

	@Schema(description = "http status", example = "OK")
	private HttpStatus responseCode;

	private T responseData;
}
