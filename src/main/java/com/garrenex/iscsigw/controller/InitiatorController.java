/*
 * Exposes REST endpoints under /{projectId}/iscsi/initiator to list, create and delete a project's
 * initiators. Each handler hands its path values to InitiatorService and returns the service's
 * ResponseEntity unchanged, so status codes and bodies are decided there. Create reads the volume
 * id and IQN from the JSON body. No validation happens in this class.
 */
package com.garrenex.iscsigw.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garrenex.iscsigw.request.initiator.createinitiator.InitiatorDto;
import com.garrenex.iscsigw.response.IscsiJobResponseDto;
import com.garrenex.iscsigw.response.IscsiResponse;
import com.garrenex.iscsigw.response.initiator.getinitiatorlist.InitiatorListResponse;
import com.garrenex.iscsigw.service.InitiatorService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/{projectId}/iscsi/initiator")
@Tag(name = "initiator management API", description = "현재 클라이언트가 생성한 볼륨의 룬에 맵핑된 initiator를 다룹니다.")
public class InitiatorController {

    private static final Logger log = LoggerFactory.getLogger(InitiatorController.class);

    @Autowired
    InitiatorService initiatorService;

    @Operation(summary = "initiator 목록")
    @GetMapping("")
    public ResponseEntity<IscsiResponse<InitiatorListResponse>> getInitiatorList(
            @PathVariable(value = "projectId") String projectId
    ) {
        return initiatorService.getInitiatorList(projectId);
    }

    @Operation(summary = "initiator 삭제")
    @DeleteMapping("{ininitiatorId}")
    public ResponseEntity<IscsiResponse<IscsiJobResponseDto>> deleteInitiator(
            @PathVariable(value = "projectId") String projectId,
            @PathVariable(value = "ininitiatorId") String initiatorId
    ) throws Exception {
        return initiatorService.deleteInitiator(projectId, initiatorId);
    }

    @Operation(summary = "initiator 생성")
    @PostMapping("")
    public ResponseEntity<IscsiResponse<Object>> createInitiator(
            @RequestBody InitiatorDto initiatorDto,
            @PathVariable(value = "projectId") String projectId
    ) throws Exception {

        // This uses a fresh default ObjectMapper, so the log shows camelCase names rather than the
        // snake_case set in WebConfig. The serialization runs even when debug logging is off.
        log.debug(new ObjectMapper().writeValueAsString(initiatorDto));
        String volumeId = initiatorDto.getVolumeId();
        String iqn = initiatorDto.getIqn();
        // Nothing checks volumeId or iqn for null, so a body without them passes nulls to the
        // service.
        return initiatorService.createInitiator(projectId, volumeId, iqn);
    }

}
