/*
 * Holds the IQN list returned by the list endpoint together with records, its entry count.
 */
package com.garrenex.iscsigw.response.iqn.getiqnlist;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class IqnListResponse {
    private List<IqnDto> iqns;
    private int records;

    IqnListResponse(final List<IqnDto> iqns, final int records) {
        this.iqns = iqns;
        this.records = records;
    }

}
