/*
 * Request body pairing a volume id with an iqn; Lombok @Data generates accessors and equality.
 */
package com.garrenex.iscsigw.request.initiator.createinitiator;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

@Data
public class InitiatorDto {
	
	@Schema(description = "volume id")
	private String volumeId;
	
	@Schema(description = "iqn")
	private String iqn;
	
}
