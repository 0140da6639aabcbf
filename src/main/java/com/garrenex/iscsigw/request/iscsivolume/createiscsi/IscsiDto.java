/*
 * Request body for creating an iSCSI volume, carrying network, type, size, name and IP-range
 * inputs as plain strings with Swagger schema descriptions.
 */
package com.garrenex.iscsigw.request.iscsivolume.createiscsi;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

@Data
public class IscsiDto {

	@Schema(description = "share network id(오픈스택 쉐어 네트워크 아이디)",example = "3078c3a8-5aa5-47d2-8405-177859ddb897")
	private String shareNetworkId;
	
	@Schema(description = "os type(화면 입력 값)",example = "linux")
	private String osType;
	
	@Schema(description = "share type(화면 입력 값)",example = "hdd")
	private String shareType;
	
	/**
	 * Size is kept as text in gigabytes, so a value like "1000" reaches callers unparsed.
	 */
	@Schema(description = "size (GB, 화면 입력 값)",example = "1000")
	private String size;
	
	@Schema(description = "볼륨 명, 입력 값",example = "volume_1")
	private String volumeName;
	
	@Schema(description = "NAS IP 범위 시작 값(NC 네트워크 조회 값)",example = "10.2.1.100")
	private String startIp;
	
	@Schema(description = "NAS IP 범위 마지막 값(NC 네트워크 조회 값)",example = "10.2.1.128")
	private String endIp;

	@Schema(description = "iscsi 사용자 사용 타입(사용자 입력값)",example = "tac")
	private String useType;
	
}
