/*
 * Exposes REST endpoints under /{projectId}/iscsi/volume to list, create, fetch and delete iSCSI
 * volumes and to read a volume's error message. Creation validates the body, defaults the use
 * type, and passes the x-auth-token header to the service, then replies 202 with the new volume
 * id. The list and detail handlers return the service's ResponseEntity as is. Delete and error
 * lookup wrap the service result in an IscsiResponse with status 200. Any validation failure
 * throws NormalException carrying 400 Bad Request.
 */
package com.garrenex.iscsigw.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garrenex.iscsigw.enums.IscsiUseType;
import com.garrenex.iscsigw.enums.JobStatus;
import com.garrenex.iscsigw.exception.NormalException;
import com.garrenex.iscsigw.request.iscsivolume.createiscsi.IscsiDto;
import com.garrenex.iscsigw.response.IscsiJobResponseDto;
import com.garrenex.iscsigw.response.IscsiResponse;
import com.garrenex.iscsigw.response.exception.SimpleResponse;
import com.garrenex.iscsigw.response.iscsivolume.createiscsi.CreateIscsiResponse;
import com.garrenex.iscsigw.response.iscsivolume.getiscsi.IscsiVolumeDetailDto;
import com.garrenex.iscsigw.response.iscsivolume.getlist.GetIscsiVolumeListResponseDto;
import com.garrenex.iscsigw.service.IscsiService;
import com.jcraft.jsch.JSchException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/{projectId}/iscsi/volume")
@Tag(name = "iscsi volume management API", description = "iscsi 볼륨의 CRD를 처리합니다.(업데이트는 제공하지 않음)")
public class IscsiController {

    private static final Logger log = LoggerFactory.getLogger(IscsiController.class);

    @Autowired
    IscsiService iscsiService;

    @Operation(summary = "iscsi 볼륨 목록")
    @GetMapping
    public ResponseEntity<IscsiResponse<GetIscsiVolumeListResponseDto>> iscsiList(
            @PathVariable(value = "projectId") String projectId
    ) {
        return iscsiService.getIscsiList(projectId);
    }

    @Operation(summary = "iscsi 볼륨 생성")
    @PostMapping
    public ResponseEntity<IscsiResponse<Object>> createIscsi(
            @RequestBody IscsiDto iscsiDto,
            @RequestHeader("x-auth-token") String token,
            @PathVariable(value = "projectId") String projectId
    ) throws IOException, InterruptedException, JSchException {
        // The request is logged with a default mapper, so the log shows camelCase field names, and
        // serialization runs even when debug is disabled.
        log.debug(new ObjectMapper().writeValueAsString(iscsiDto));
        // Only null is rejected here, so empty strings pass this step. The name pattern check
        // below still rejects an empty volume name.
        if (
                iscsiDto.getShareNetworkId() == null ||
                        iscsiDto.getOsType() == null ||
                        iscsiDto.getShareType() == null ||
                        iscsiDto.getSize() == null ||
                        iscsiDto.getVolumeName() == null ||
                        iscsiDto.getStartIp() == null ||
                        iscsiDto.getEndIp() == null
        ) {
            throw new NormalException("check required parameters, null values exist", HttpStatus.BAD_REQUEST);
        }

        // A missing or empty use type becomes "normal", so later code reading it from this DTO
        // never sees null or empty.
        if (iscsiDto.getUseType() == null || iscsiDto.getUseType().isEmpty()) {
            iscsiDto.setUseType(IscsiUseType.normal.name());
        }

        // matches() must cover the whole string, so "vol_01" passes while "vol-01" and "" are
        // rejected.
        if (!iscsiDto.getVolumeName().matches("[A-Za-z0-9_]+")) {
            throw new NormalException("volume name should consist of alphabet or character '_' or number", HttpStatus.BAD_REQUEST);
        }

        // The check is case-sensitive, so "Linux" or "Windows" is rejected.
        if (!iscsiDto.getOsType().equals("linux") && !iscsiDto.getOsType().equals("windows")) {
            throw new NormalException("check OS type parameter", HttpStatus.BAD_REQUEST);
        }
        String volumeId = iscsiService.createIscsi(iscsiDto, projectId, token);

        // The status is set both in the body's responseCode and as the HTTP status. Only the
        // volume id is returned.
        IscsiResponse<Object> response = IscsiResponse.builder()
                .responseCode(HttpStatus.ACCEPTED)
                .responseData(CreateIscsiResponse.builder().volumeId(volumeId).build())
                .build();

        return ResponseEntity.status(HttpStatus.ACCEPTED).body(response);
    }

    @Operation(summary = "iscsi 상세 조회")
    @GetMapping("/{volumeId}")
    public ResponseEntity<IscsiResponse<IscsiVolumeDetailDto>> getIscsi(
            @PathVariable(value = "projectId") String projectId,
            @PathVariable(value = "volumeId") String volumeId
    ) {
        return iscsiService.getIscsi(projectId, volumeId);
    }

    @Operation(summary = "iscsi 볼륨 삭제")
    @DeleteMapping("/{volumeId}")
    public ResponseEntity<IscsiResponse<Object>> deleteIscsi(
            @PathVariable(value = "projectId") String projectId,
            @PathVariable(value = "volumeId") String volumeId
    ) throws Exception {
        // The response is built only if deleteVolume returns without throwing, and it then always
        // reports JobStatus.FINISH. Any exception from the service propagates instead.
        iscsiService.deleteVolume(projectId, volumeId);
        IscsiResponse<Object> iscsiResponse = IscsiResponse.builder()
                .responseCode(HttpStatus.OK)
                .responseData(IscsiJobResponseDto.builder().jobResult(JobStatus.FINISH).build())
                .build();
        return ResponseEntity.status(iscsiResponse.getResponseCode()).body(iscsiResponse);
    }

    @Operation(summary = "error 내역 조회")
    @GetMapping("/error/{volumeId}")
    public ResponseEntity<IscsiResponse<Object>> getVolumeError(
            @PathVariable(value = "projectId") String projectId,
            @PathVariable(value = "volumeId") String volumeId
    ) throws Exception {
        // The service's message string is wrapped in SimpleResponse for the body.
        String message = iscsiService.getVolumeError(projectId, volumeId);
        IscsiResponse<Object> iscsiResponse = IscsiResponse.builder()
                .responseCode(HttpStatus.OK)
                .responseData(new SimpleResponse(message))
                .build();
        // Taking the HTTP status from the body's responseCode keeps the two values the same.
        return ResponseEntity.status(iscsiResponse.getResponseCode()).body(iscsiResponse);
    }

    @GetMapping("/a/a")
    public String dummy() throws JSchException, IOException {
        log.debug("hhhhhhhhhhhh");
        log.debug(String.valueOf(LocalDateTime.now()));
        log.debug(String.valueOf(Instant.now()));
        log.debug(String.valueOf(LocalDateTime.now()));
        return "hhh";
    }
}
