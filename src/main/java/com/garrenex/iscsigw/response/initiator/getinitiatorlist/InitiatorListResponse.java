/*
 * Immutable, Lombok-built page of initiator entries plus a record count.
 */
package com.garrenex.iscsigw.response.initiator.getinitiatorlist;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
public class InitiatorListResponse {

    private final List<InitiatorResponseDto> initiators;

    /**
     * Set independently by the builder caller; nothing derives it from the list size.
     */
    private final int records;

}
