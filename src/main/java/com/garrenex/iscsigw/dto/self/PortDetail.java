/*
 * Immutable pair of node and port, created through its Lombok builder.
 */
package com.garrenex.iscsigw.dto.self;

import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
public class PortDetail {
    private final String node;
    private final String port;
}
