/*
 * Immutable iqn list entry, built with Lombok's builder from the row id and the iqn.
 */
package com.garrenex.iscsigw.response.iqn.getiqnlist;

import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
public class IqnDto {

    private final String iqnId;

    private final String iqn;
}
