/*
 * Immutable, builder-created pairing of an initiator id with its IQN.
 */
package com.garrenex.iscsigw.response.iscsivolume.getiscsi;

import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
public class InitiatorDto {

    private final String initiatorId;

    private final String iqn;
}
