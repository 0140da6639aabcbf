/*
 * Unchecked exception that carries a message together with vServer, temp volume, volume and job
 * priority ids, generated through Lombok.
 */
package com.garrenex.iscsigw.exception;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@Data
@Builder
@AllArgsConstructor
public class CreateVolumeException extends RuntimeException {
  private String message;
  private String vServerId;
  private String tempVolumeId;
  private String volumeId;
  private String jobPriorityId;
}
