/*
 * Wraps a list of volume entries as a response body, with records fixed at construction to that
 * list's size.
 */
package com.garrenex.iscsigw.response.iscsivolume.getlist;

import java.util.List;

import lombok.Getter;

@Getter
public class GetIscsiVolumeListResponseDto {
    private final List<IscsiVolumeDto> volumes;
    private final int records;

    public GetIscsiVolumeListResponseDto(List<IscsiVolumeDto> volumes) {
        this.volumes = volumes;
        this.records = this.volumes.size();
    }
}
