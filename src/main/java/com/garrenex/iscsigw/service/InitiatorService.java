/*
 * Lists, adds and removes iSCSI initiators for a project's volumes, keeping database rows and the
 * volume server's igroup state in step. Listing walks the project's tiers to their volume servers,
 * volumes, LUNs and igroups, and flattens every initiator it finds. Adding and removing first
 * reject volumes that are deleted, not "available" or owned by another project. They then send
 * commands through CommandSender alongside EntityManager persist or remove calls. The class-level
 * transaction covers each public method, and both write paths end with flush and clear before
 * building an OK response that carries a FINISH job result.
 */
package com.garrenex.iscsigw.service;

import com.garrenex.iscsigw.entity.Igroup;
import com.garrenex.iscsigw.entity.IgroupRepository;
import com.garrenex.iscsigw.entity.Initiator;
import com.garrenex.iscsigw.entity.InitiatorRepository;
import com.garrenex.iscsigw.entity.IscsiUser;
import com.garrenex.iscsigw.entity.IscsiUserRepository;
import com.garrenex.iscsigw.entity.LunRepository;
import com.garrenex.iscsigw.entity.NodeRepository;
import com.garrenex.iscsigw.entity.PortRepository;
import com.garrenex.iscsigw.entity.Tier;
import com.garrenex.iscsigw.entity.TierRepository;
import com.garrenex.iscsigw.entity.Volume;
import com.garrenex.iscsigw.entity.VolumeRepository;
import com.garrenex.iscsigw.entity.VolumeServerRepository;
import com.garrenex.iscsigw.enums.JobStatus;
import com.garrenex.iscsigw.exception.NormalException;
import com.garrenex.iscsigw.response.IscsiJobResponseDto;
import com.garrenex.iscsigw.response.IscsiResponse;
import com.garrenex.iscsigw.response.initiator.getinitiatorlist.InitiatorListResponse;
import com.garrenex.iscsigw.response.initiator.getinitiatorlist.InitiatorResponseDto;
import com.garrenex.iscsigw.util.CommandSender;

import java.util.LinkedList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@Transactional
public class InitiatorService {

    @PersistenceContext
    EntityManager em;
    @Autowired
    CommandSender commandSender;
    @Autowired
    IscsiUserRepository iscsiUserRepository;
    @Autowired
    TierRepository tierRepository;
    @Autowired
    VolumeServerRepository volumeServerRepository;
    @Autowired
    VolumeRepository volumeRepository;
    @Autowired
    LunRepository lunRepository;
    @Autowired
    NodeRepository nodeRepository;
    @Autowired
    PortRepository portRepository;
    @Autowired
    InitiatorRepository initiatorRepository;
    @Autowired
    IgroupRepository igroupRepository;

    /**
     * Returns 200 with every initiator reachable from the project's user, or 404 with no response
     * data when no user matches projectId; a user with no initiators still gets 200 and records 0.
     */
    public ResponseEntity getInitiatorList(String projectId){
        IscsiUser iscsiUser = iscsiUserRepository.findByProjectId(projectId);

        if (iscsiUser != null ) {
            List<InitiatorResponseDto> initiatorResponseDtoList = new LinkedList<>();

            for (Tier tier : iscsiUser.getTiers()) {
                for (Volume volume : tier.getVolumeServer().getVolumes()) {
                    // Volumes without a LUN, LUNs without an igroup and igroups whose initiator
                    // collection is null are skipped, so only mapped volumes contribute rows.
                    if (volume.getLun() != null && volume.getLun().getIgroup() != null && volume.getLun().getIgroup().getInitiators() != null){
                        for (Initiator initiator : volume.getLun().getIgroup().getInitiators()) {
                            initiatorResponseDtoList.add(InitiatorResponseDto.builder()
                                    .initiatorId(initiator.getInitiatorId())
                                    .iqn(initiator.getIqn())
                                    .volumeId(initiator.getIgroup().getLun().getVolume().getVolumeId())
                                    .volumeName(initiator.getIgroup().getLun().getVolume().getVolumeName())
                                    .build());
                        }
                    }
                }
            }

            InitiatorListResponse initiatorListResponse = InitiatorListResponse.builder()
                    .initiators(initiatorResponseDtoList)
                    .records(initiatorResponseDtoList.size())
                    .build();

            IscsiResponse<InitiatorListResponse> iscsiResponse = IscsiResponse.<InitiatorListResponse>builder()
                    .responseCode(HttpStatus.OK)
                    .responseData(initiatorListResponse)
                    .build();

            return ResponseEntity.status(iscsiResponse.getResponseCode()).body(iscsiResponse);

        } else {
            IscsiResponse<String> iscsiResponse = IscsiResponse.<String>builder()
                    .responseCode(HttpStatus.NOT_FOUND)
                    .build();

            return ResponseEntity.status(iscsiResponse.getResponseCode()).body(iscsiResponse);
        }
    }

    /**
     * Checks run in order: a deleted volume gives 400, a volume not "available" gives 400, and a
     * missing volume or one owned by another project gives 404. A null volume passes the first two
     * checks and ends in the 404 branch.
     */
    public ResponseEntity<IscsiResponse<Object>> createInitiator(String projectId, String volumeId, String iqn) throws Exception {
        Volume volume = volumeRepository.findByVolumeId(volumeId);

        if (volume != null && volume.getDeleteYn().equals("Y")) {
            throw new NormalException("volume not found",HttpStatus.BAD_REQUEST);
        }
        if (volume != null && !volume.getStatus().equals("available")) {
            throw new NormalException("volume's status is not available", HttpStatus.BAD_REQUEST);
        }

        if (volume != null && volume.getVolumeServer().getTier().getIscsiUser().getProjectId().equals(projectId)) {
            // A LUN with no igroup yet gets one built around it, so the first initiator for a
            // volume creates the group and later ones join it.
            if (volume.getLun().getIgroup() == null) {

                Igroup igroup = Igroup.builder()
                        .lun(volume.getLun())
                        .build();

                Initiator initiator = Initiator.builder()
                        .iqn(iqn)
                        .build();

                initiator.setIgroup(igroup);
                em.persist(initiator);
                em.persist(igroup);

                try { //err 발생 시 db에 데이터 제거해야할지말지 결정 TODO
                    // The commands run in this order because the igroup must exist on the volume
                    // server before an IQN is added to it; the LUN is then mapped to the group
                    // last, using the LUN's stored mapping number.
                    commandSender.createIgroup(volume.getVolumeServer().getHostName(), volume.getVolumeServer().getVolumeServerName(), igroup.getIgroupName(), volume.getLun().getOsType());
                    commandSender.addInitiator(volume.getVolumeServer().getHostName(), volume.getVolumeServer().getVolumeServerName(), igroup.getIgroupName(), iqn);
                    commandSender.lunMapping(volume.getVolumeServer().getHostName(), volume.getVolumeServer().getVolumeServerName(), volume.getLun().getPath(), igroup.getIgroupName(), Integer.toString(volume.getLun().getLunAndIgroupMapping()));
                } catch (Exception e) {
                    // A failure in any of the three steps removes the igroup from the volume
                    // server, then rethrows so the caller still sees the original error.
                    commandSender.deleteIgroup(volume.getVolumeServer().getHostName(), volume.getVolumeServer().getVolumeServerName(), igroup.getIgroupName());
                    throw e;
                }

            }else {
                // IQN comparison is exact and case-sensitive: registering IQN A twice on the same
                // volume gives 400, while a different IQN B is persisted and added to the existing
                // group.
                for(Initiator i : volume.getLun().getIgroup().getInitiators()){
                    if(i.getIqn().equals(iqn)){
                        throw new NormalException("IQN " + iqn + " is already registered", HttpStatus.BAD_REQUEST);
                    }
                }
                Initiator initiator = Initiator.builder()
                        .iqn(iqn)
                        .build();

                initiator.setIgroup(volume.getLun().getIgroup());
                em.persist(initiator);

                // Here the initiator row is persisted before the command runs; if addInitiator
                // throws, the exception leaves this method before the OK response is built.
                commandSender.addInitiator(volume.getVolumeServer().getHostName(), volume.getVolumeServer().getVolumeServerName(), volume.getLun().getIgroup().getIgroupName(), iqn);


            }

            // flush writes the pending inserts and deletes now, inside the method, and clear then
            // detaches every managed entity from this EntityManager.
            em.flush();
            em.clear();

            IscsiResponse<Object> iscsiResponse = IscsiResponse.builder()
                    .responseCode(HttpStatus.OK)
                    .responseData(IscsiJobResponseDto.builder().jobResult(JobStatus.FINISH).build())
                    .build();

            return ResponseEntity.status(iscsiResponse.getResponseCode()).body(iscsiResponse);

        } else {
            throw new NormalException("volume " + volumeId + " not found",HttpStatus.NOT_FOUND);
        }
    }

    /**
     * An unknown initiator id gives 400, a deleted volume or one not "available" gives 400, and a
     * volume of another project gives 404, whose message names the initiator id.
     */
    public ResponseEntity deleteInitiator(String projectId, String initiatorId) throws Exception {
        Initiator initiator = initiatorRepository.findByInitiatorId(initiatorId);

        if(initiator == null){
            throw new NormalException("Initiator ID " + initiatorId + " is not found", HttpStatus.BAD_REQUEST);
        }

        if (initiator.getIgroup().getLun().getVolume().getDeleteYn().equals("Y")) {
            throw new NormalException("volume not found",HttpStatus.BAD_REQUEST);
        }
        if (!initiator.getIgroup().getLun().getVolume().getStatus().equals("available")) {
            throw new NormalException("volume's status is not available", HttpStatus.BAD_REQUEST);
        }


        if (initiator != null && initiator.getIgroup().getLun().getVolume().getVolumeServer().getTier().getIscsiUser().getProjectId().equals(projectId)) {
            // The initiator is removed from the volume server before its row is removed, so if the
            // command throws, em.remove is never reached.
            commandSender.deleteInitiator(initiator.getIgroup().getLun().getVolume().getVolumeServer().getHostName(), initiator.getIgroup().getLun().getVolume().getVolumeServer().getVolumeServerName(), initiator.getIgroup().getIgroupName(), initiator.getIqn());
            em.remove(initiator);
            em.flush();
            em.clear();

            IscsiResponse<Object> iscsiResponse = IscsiResponse.builder()
                    .responseCode(HttpStatus.OK)
                    .responseData(IscsiJobResponseDto.builder().jobResult(JobStatus.FINISH).build())
                    .build();

            return ResponseEntity.status(iscsiResponse.getResponseCode()).body(iscsiResponse);

        } else {
            throw new NormalException("volume " + initiatorId + " not found",HttpStatus.NOT_FOUND);
        }
    }
}
