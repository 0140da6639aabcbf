/*
 * Immutable per-volume entry for the volume list response, built through the Lombok builder; every
 * field, size included, is stored exactly as given.
 */
package com.garrenex.iscsigw.response.iscsivolume.getlist;

import java.time.LocalDateTime;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class  IscsiVolumeDto {
    private final String volumeId;
    private final String volumeName;
    private final String vserverId;
    private final String volumeSize;
    private final String shareType;
    private final String shareNetworkId;
    private final String status;
    private final LocalDateTime createdTime;
}
