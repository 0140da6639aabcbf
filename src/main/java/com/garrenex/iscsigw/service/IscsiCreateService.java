/*
 * Runs iSCSI volume creation in the background on the "createExecutor" pool, as three
 * IscsiAsyncService steps in a fixed order. setPriority returns share details that createIscsi
 * needs, and createIscsi returns the PriorityParameters that unSetPriority consumes. Failures are
 * caught and logged rather than passed back to the caller.
 */
package com.garrenex.iscsigw.service;

import com.garrenex.iscsigw.dto.manila.share.detail.DetailShareResponse;
import com.garrenex.iscsigw.entity.Volume;
import com.garrenex.iscsigw.entity.VolumeRepository;
import com.garrenex.iscsigw.exception.CreateVolumeException;
import com.garrenex.iscsigw.obj.PriorityParameters;
import com.garrenex.iscsigw.request.iscsivolume.createiscsi.IscsiDto;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class IscsiCreateService {

    @Autowired
    IscsiAsyncService iscsiAsyncService;
    @Autowired
    VolumeRepository volumeRepository;

    /**
     * Returns nothing, so outcomes reach callers only through the volume record; if createIscsi
     * throws, unSetPriority is not called.
     */
    @Async("createExecutor")
    public void createIscsi(IscsiDto iscsiDto, String projectId, String token, String volumeId)  {

        try {
            log.debug("set priority job start");
            DetailShareResponse detailShareResponse = iscsiAsyncService.setPriority(iscsiDto, token, projectId, volumeId);

            log.debug("create iscsi job start");
            PriorityParameters priorityParameters = iscsiAsyncService.createIscsi(iscsiDto, projectId, token, volumeId, detailShareResponse);

            log.debug("unset priority job start");
            iscsiAsyncService.unSetPriority(priorityParameters);

        } catch (CreateVolumeException e){
            log.debug(e.getMessage());
        } catch (Exception e){
            log.debug(e.getMessage());
            // A step that failed before recording it leaves the volume creating; it is marked failed here.
            Volume volume = volumeRepository.findByVolumeId(volumeId);
            // Only a volume still in "creating" becomes "error"; a missing volume, or one already
            // in another status, is left untouched.
            if (volume != null && volume.getStatus().equals("creating")) {
                volume.setStatus("error");
                volumeRepository.save(volume);
            }
        }

    }

}
