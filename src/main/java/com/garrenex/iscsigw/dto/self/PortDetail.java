package com.garrenex.iscsigw.dto.self;

import lombok.Builder;

/**
 * Immutable pair of node and port, created through the generated builder.
 */
@Builder
public class PortDetail {
    private final String node;
    private final String port;
}
