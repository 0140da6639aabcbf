/*
 * Immutable row describing one initiator by id and IQN, together with the volume id and name it is
 * paired with; the @Schema descriptions feed the generated OpenAPI documentation.
 */
package com.garrenex.iscsigw.response.initiator.getinitiatorlist;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
public class InitiatorResponseDto {

    @Schema(description = "initiator id")
    private final String initiatorId;

    @Schema(description = "iqn")
    private final String iqn;

    @Schema(description = "volume id")
    private final String volumeId;

    @Schema(description = "volume name")
    private final String volumeName;
}
