/*
 * Exposes REST endpoints under /{projectId}/iscsi/iqn to list, create and delete the iSCSI
 * initiator IQNs of a project. Each handler passes its path, header and body values to IqnService
 * and returns that service's ResponseEntity unchanged, so the service decides the HTTP status and
 * body.
 */
package com.garrenex.iscsigw.controller;

import com.garrenex.iscsigw.request.iqn.createiqn.IqnDto;
import com.garrenex.iscsigw.response.IscsiJobResponseDto;
import com.garrenex.iscsigw.response.IscsiResponse;
import com.garrenex.iscsigw.response.iqn.getiqnlist.IqnListResponse;
import com.garrenex.iscsigw.service.IqnService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import javax.transaction.Transactional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Every route is scoped by the projectId path segment. The service uses it to find the project's
 * user, or to check that the target volume or initiator belongs to this project.
 */
@RestController
@RequestMapping("/{projectId}/iscsi")
@Tag(name = "iqn management API")
public class IqnController {
    @Autowired
    IqnService iqnService;

    @Operation(summary = "iqn 목록")
    @GetMapping("/iqn")
    public ResponseEntity<IscsiResponse<IqnListResponse>> getIqnList(@PathVariable("projectId") String projectId) {
        return iqnService.getIqnList(projectId);
    }

    /**
     * Answers 404 when the initiator id is unknown or belongs to another project; otherwise the
     * service sends the host delete command and then removes the record.
     */
    @Operation(summary = "iqn 삭제")
    @DeleteMapping("/iqn/{iqnId}")
    public ResponseEntity<IscsiResponse<IscsiJobResponseDto>> deleteIqn(@PathVariable("projectId") String projectId, @PathVariable("iqnId") String iqnId) throws Exception{
        return iqnService.deleteIqn(projectId, iqnId);
    }

    /**
     * Only volumeId and iqn are read from the request body, and the x-auth-token header value is
     * passed to the service as it arrives.
     */
    @Operation(summary = "iqn 생성")
    @PostMapping("/iqn")
    @Transactional
    public ResponseEntity<IscsiResponse<Object>> createIqn(@RequestBody IqnDto iqnDto, @RequestHeader("x-auth-token") String token, @PathVariable("projectId") String projectId)  throws Exception{
        String volumeId = iqnDto.getVolumeId();
        String iqn = iqnDto.getIqn();

        return iqnService.createIqn(token, projectId, volumeId, iqn);
    }
}
