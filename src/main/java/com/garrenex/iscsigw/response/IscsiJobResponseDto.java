/*
 * Builder-built result pairing a JobStatus with a text message for an iSCSI job.
 */
package com.garrenex.iscsigw.response;

import com.garrenex.iscsigw.enums.JobStatus;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class IscsiJobResponseDto {

	private JobStatus jobResult;
	private String message;
}
