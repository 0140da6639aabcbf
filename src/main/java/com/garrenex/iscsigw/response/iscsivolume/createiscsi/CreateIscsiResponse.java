/*
 * Lombok @Data response holding only a volume id, with setters and equals generated.
 */
package com.garrenex.iscsigw.response.iscsivolume.createiscsi;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class CreateIscsiResponse {

    String volumeId;
}
