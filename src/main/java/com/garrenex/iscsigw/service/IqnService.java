/*
 * Keeps the initiator IQNs of a project's volumes in step between the database and the storage
 * hosts reached through CommandSender. Listing walks the project's user, tiers, volume servers,
 * volumes, LUNs and igroups in memory. Creating and deleting each persist or remove an Initiator
 * and send the matching host commands inside one transaction. Ownership is checked by comparing
 * the volume's projectId with the path projectId, and a mismatch is answered the same way as a
 * missing record. Each method builds an IscsiResponse and returns a ResponseEntity whose status
 * equals that response's code.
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
import com.garrenex.iscsigw.exception.CommandFailException;
import com.garrenex.iscsigw.exception.NormalException;
import com.garrenex.iscsigw.response.IscsiJobResponseDto;
import com.garrenex.iscsigw.response.IscsiResponse;
import com.garrenex.iscsigw.response.iqn.getiqnlist.IqnDto;
import com.garrenex.iscsigw.response.iqn.getiqnlist.IqnListResponse;
import com.garrenex.iscsigw.util.CommandSender;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.Transactional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

@Service
public class IqnService {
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
     * Flattens every initiator on every volume of the project's user into id/iqn pairs, and
     * records is set from the list size. A user with no igroups therefore gets an empty list, 0
     * and status 200.
     */
    public ResponseEntity getIqnList(String projectId) {

        IscsiUser iscsiUser = iscsiUserRepository.findByProjectId(projectId);
        if(iscsiUser != null) {
            List<IqnDto> iqnDtoList = new LinkedList<>();

            // a LUN has no igroup until its first iqn is created
            for(Tier tier : iscsiUser.getTiers()) for(Volume volume : tier.getVolumeServer().getVolumes()) if(volume.getLun().getIgroup() != null) for(Initiator initiator : volume.getLun().getIgroup().getInitiators())
                iqnDtoList.add(IqnDto.builder().iqnId(initiator.getInitiatorId()).iqn(initiator.getIqn()).build());

            IqnListResponse iqnListResponse = IqnListResponse.builder().iqns(iqnDtoList).records(iqnDtoList.size()).build();
            IscsiResponse<IqnListResponse> iscsiResponse = IscsiResponse.<IqnListResponse>builder().responseCode(HttpStatus.OK).responseData(iqnListResponse).build();
            return ResponseEntity
                    .status(iscsiResponse.getResponseCode())
                    .body(iscsiResponse);
        }
        else {
            // A project without an IscsiUser gets 404 with no response data, rather than an empty
            // list.
            IscsiResponse<String> iscsiResponse = IscsiResponse.<String>builder().responseCode(HttpStatus.NOT_FOUND).build();
            return ResponseEntity
                    .status(iscsiResponse.getResponseCode())
                    .body(iscsiResponse);
        }
    }

    /**
     * Creates the igroup on demand. The first IQN for a LUN creates the igroup, adds the initiator
     * and maps the LUN, while later IQNs are only added to the existing igroup. The method returns
     * 200 with FINISH once the host commands have returned.
     */
    @Transactional
    public ResponseEntity<IscsiResponse<Object>> createIqn(String token, String projectId, String volumeId, String iqn) throws Exception{

        // A missing volume and a volume owned by another project both reach the orElse branch,
        // which throws NormalException with 404, so no entity is persisted in either case.
        Optional.ofNullable(volumeRepository.findByVolumeId(volumeId)).filter(volume -> volume.getProjectId().equals(projectId)).ifPresentOrElse(volume -> {
            if(volume.getLun().getIgroup() == null) {
                Igroup igroup = Igroup.builder().lun(volume.getLun()).build();

                Initiator initiator = Initiator.builder().iqn(iqn).build();
                initiator.setIgroup(igroup);
                em.persist(initiator);
                em.persist(igroup);

                try {
                    // The commands run in this order so the igroup exists on the host before an
                    // initiator is added to it or the LUN path is mapped to it.
                    commandSender.createIgroup(volume.getVolumeServer().getHostName(), volume.getVolumeServer().getVolumeServerName(), igroup.getIgroupName(), volume.getLun().getOsType());
                    commandSender.addInitiator(volume.getVolumeServer().getHostName(), volume.getVolumeServer().getVolumeServerName(), igroup.getIgroupName(), iqn);
                    commandSender.lunMapping(volume.getVolumeServer().getHostName(), volume.getVolumeServer().getVolumeServerName(), volume.getLun().getPath(), igroup.getIgroupName(), "1");
                }
                catch(Exception e) {
                    e.printStackTrace();
                    // the failure rolls back this transaction and reaches the caller
                    throw new CommandFailException(e.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
                }
            }
            else {
                // With an existing igroup, the new Initiator is attached to it and only
                // addInitiator is sent; the LUN mapping is not sent again.
                Initiator initiator = Initiator.builder().iqn(iqn).build();
                initiator.setIgroup(volume.getLun().getIgroup());
                em.persist(initiator);

                try{
                    //igroup addinitiator
                    commandSender.addInitiator(volume.getVolumeServer().getHostName(), volume.getVolumeServer().getVolumeServerName(), volume.getLun().getIgroup().getIgroupName(), iqn);
                }
                catch(Exception e) {
                    e.printStackTrace();
                    // the failure rolls back this transaction and reaches the caller
                    throw new CommandFailException(e.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
                }
            }
        }, () -> {
            throw new NormalException("volume " + volumeId + " not found", HttpStatus.NOT_FOUND);
        });


        // flush writes the pending inserts now, so database errors surface inside this method, and
        // clear detaches every managed entity for the rest of the persistence context.
        em.flush();
        em.clear();

        IscsiResponse<Object> iscsiResponse = IscsiResponse.builder().responseCode(HttpStatus.OK)
                .responseData(IscsiJobResponseDto.builder().jobResult(JobStatus.FINISH).build())
                .build();
        return ResponseEntity
                .status(iscsiResponse.getResponseCode())
                .body(iscsiResponse);

    }

    /**
     * Removes one initiator by its id after checking that its volume belongs to projectId. An
     * unknown id and another project's initiator both get 404 with an empty job result.
     */
    @Transactional
    public ResponseEntity deleteIqn(String projectId, String iqnId) throws Exception{
        Initiator initiator = initiatorRepository.findByInitiatorId(iqnId);
        // The null check comes first, so the walk from initiator through igroup and LUN to volume
        // runs only for a record that was found.
        if(initiator != null && initiator.getIgroup().getLun().getVolume().getProjectId().equals(projectId)) {
            // The host command is sent before em.remove, so if it throws, the method exits before
            // the entity is removed. Only deleteInitiator is sent; no igroup deletion or unmapping
            // command follows, even when this was the igroup's last initiator.
            commandSender.deleteInitiator(initiator.getIgroup().getLun().getVolume().getVolumeServer().getHostName(), initiator.getIgroup().getLun().getVolume().getVolumeServer().getVolumeServerName(), initiator.getIgroup().getIgroupName(), initiator.getIqn());

            em.remove(initiator);
            em.flush();
            em.clear();

            IscsiResponse<Object> iscsiResponse = IscsiResponse.builder().responseCode(HttpStatus.OK)
                    .responseData(IscsiJobResponseDto.builder().jobResult(JobStatus.FINISH).build())
                    .build();
            return ResponseEntity
                    .status(iscsiResponse.getResponseCode())
                    .body(iscsiResponse);
        }
        else {
            IscsiResponse<Object> iscsiResponse = IscsiResponse.builder().responseCode(HttpStatus.NOT_FOUND)
                    .responseData(IscsiJobResponseDto.builder().build())
                    .build();
            return ResponseEntity
                    .status(iscsiResponse.getResponseCode())
                    .body(iscsiResponse);
        }

    }
}
