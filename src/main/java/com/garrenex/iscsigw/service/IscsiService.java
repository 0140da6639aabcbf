/*
 * Backs the iSCSI volume operations of a project: listing and describing volumes from the
 * database, registering a new volume record before handing creation to IscsiCreateService,
 * deleting a volume on the storage backend through CommandSender, and returning a volume's stored
 * error message. The class-level @Transactional runs each public call in one transaction, so
 * changes to loaded entities, such as setting deleteYn to "Y", are written at commit. Volumes are
 * soft-deleted: lookups filter on deleteYn "N", and deletion flips the flag instead of removing
 * the row. Deleting the last volume on a volume server also tears down that server, its tier's
 * nodes and ports, and the share network addresses the tier used.
 */
package com.garrenex.iscsigw.service;

import com.garrenex.iscsigw.component.QosManager;
import com.garrenex.iscsigw.entity.DiskTypeInfoRepository;
import com.garrenex.iscsigw.entity.ErrorLog;
import com.garrenex.iscsigw.entity.ErrorLogRepository;
import com.garrenex.iscsigw.entity.IgroupRepository;
import com.garrenex.iscsigw.entity.Initiator;
import com.garrenex.iscsigw.entity.InitiatorRepository;
import com.garrenex.iscsigw.entity.IscsiUser;
import com.garrenex.iscsigw.entity.IscsiUserRepository;
import com.garrenex.iscsigw.entity.JobPriorityRepository;
import com.garrenex.iscsigw.entity.LunRepository;
import com.garrenex.iscsigw.entity.Node;
import com.garrenex.iscsigw.entity.NodeRepository;
import com.garrenex.iscsigw.entity.Port;
import com.garrenex.iscsigw.entity.PortRepository;
import com.garrenex.iscsigw.entity.ShareNetwork;
import com.garrenex.iscsigw.entity.ShareNetworkIp;
import com.garrenex.iscsigw.entity.ShareNetworkIpRepository;
import com.garrenex.iscsigw.entity.ShareNetworkRepository;
import com.garrenex.iscsigw.entity.Tier;
import com.garrenex.iscsigw.entity.TierRepository;
import com.garrenex.iscsigw.entity.Volume;
import com.garrenex.iscsigw.entity.VolumeRepository;
import com.garrenex.iscsigw.entity.VolumeServer;
import com.garrenex.iscsigw.entity.VolumeServerRepository;
import com.garrenex.iscsigw.exception.NormalException;
import com.garrenex.iscsigw.request.iscsivolume.createiscsi.IscsiDto;
import com.garrenex.iscsigw.response.IscsiResponse;
import com.garrenex.iscsigw.response.exception.SimpleResponse;
import com.garrenex.iscsigw.response.iscsivolume.getiscsi.InitiatorDto;
import com.garrenex.iscsigw.response.iscsivolume.getiscsi.IscsiVolumeDetailDto;
import com.garrenex.iscsigw.response.iscsivolume.getlist.GetIscsiVolumeListResponseDto;
import com.garrenex.iscsigw.response.iscsivolume.getlist.IscsiVolumeDto;
import com.garrenex.iscsigw.util.CommandSender;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.LockModeType;
import javax.persistence.PersistenceContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring applies the transaction through a proxy, so calls made inside this class, such as
 * createIscsi calling setIscsiUser and setVolume, run in the caller's transaction and ignore the
 * annotations on the called method.
 */
@Transactional
@Service
public class IscsiService {

    private static final Logger log = LoggerFactory.getLogger(IscsiService.class);

    /**
     * Used beside the repositories for persist, remove and flush; both work on the same
     * persistence context within a transaction.
     */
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

    @Autowired
    QosManager qosManager;

    @Autowired
    DiskTypeInfoRepository diskTypeInfoRepository;

    @Autowired
    InitiatorService initiatorService;

    @Autowired
    ShareNetworkRepository shareNetworkRepository;

    @Autowired
    ShareNetworkIpRepository shareNetworkIpRepository;

    @Autowired
    JobPriorityRepository jobPriorityRepository;

    @Autowired
    IscsiCreateService iscsiCreateService;

    @Autowired
    ErrorLogRepository errorLogRepository;

    /**
     * Answers 404 with a "Not Found" message when the project has no IscsiUser row; otherwise it
     * answers 200 with the project's non-deleted volumes, which may be an empty list.
     */
    public ResponseEntity getIscsiList(String projectId) {

        IscsiUser iscsiUser = iscsiUserRepository.findByProjectId(projectId);
        if (iscsiUser == null) {
            IscsiResponse<SimpleResponse> iscsiResponse =
                    IscsiResponse.<SimpleResponse>builder()
                            .responseCode(HttpStatus.NOT_FOUND)
                            .responseData(new SimpleResponse("Not Found"))
                            .build();

            return ResponseEntity.status(iscsiResponse.getResponseCode()).body(iscsiResponse);
        }

        List<Volume> volumes = volumeRepository.findByProjectIdAndDeleteYn(projectId, "N");

        LinkedList<IscsiVolumeDto> iscsiVolumeDtoList = new LinkedList<>();

        String volumeServerId = null;

        for (Volume volume : volumes) {

            // A volume with no server keeps volumeServerId null, which the DTO carries as is.
            if (volume.getVolumeServer() != null) volumeServerId = volume.getVolumeServer().getVolumeServerId();

            iscsiVolumeDtoList.add(
                    IscsiVolumeDto.builder()
                            .volumeId(volume.getVolumeId())
                            .createdTime(volume.getCreateTime())
                            .volumeName(volume.getVolumeName())
                            .volumeSize(volume.getSize().toString())
                            .vserverId(volumeServerId)
                            .shareType(volume.getShareType())
                            .shareNetworkId(volume.getShareNetworkId())
                            .status(volume.getStatus())
                            .build());

            // The reset stops a volume without a server from inheriting the previous one's id;
            // with volumes A on server s1 and then B with no server, B would otherwise report s1.
            volumeServerId = null;
        }

        GetIscsiVolumeListResponseDto responseDto =
                new GetIscsiVolumeListResponseDto(iscsiVolumeDtoList);

        IscsiResponse<GetIscsiVolumeListResponseDto> iscsiResponse =
                IscsiResponse.<GetIscsiVolumeListResponseDto>builder()
                        .responseCode(HttpStatus.OK)
                        .responseData(responseDto)
                        .build();

        return ResponseEntity.status(iscsiResponse.getResponseCode()).body(iscsiResponse);
    }

    /**
     * A volume id that belongs to another project gets the same 404 as a missing one, and neither
     * 404 has response data.
     */
    public ResponseEntity<IscsiResponse<IscsiVolumeDetailDto>> getIscsi(
            String projectId, String volumeId) {

        Volume volume = volumeRepository.findByVolumeIdAndDeleteYn(volumeId, "N");

        IscsiVolumeDetailDto iscsiVolumeDetailDto = null;

        // Each of these stays null when the entity it comes from is absent, and the detail DTO
        // carries that null.
        String vserverId = null;
        String osType = null;
        String path = null;
        String lunId = null;
        String lifFirst = null;
        String lifSecond = null;

        // 찾은 볼륨이 없거나 받은 프로젝트와 찾은 볼륨의 프로젝트가 다른 경우
        // 404 response
        if (volume == null || !volume.getProjectId().equals(projectId)) {

            IscsiResponse<IscsiVolumeDetailDto> iscsiResponse =
                    IscsiResponse.<IscsiVolumeDetailDto>builder()
                            .responseCode(HttpStatus.NOT_FOUND)
                            .build();

            return ResponseEntity.status(iscsiResponse.getResponseCode()).body(iscsiResponse);
        }

        List<InitiatorDto> initiatorDtoList = new LinkedList<>();

        // vserver id는 null 인 경우가 있기 때문에 그럴 때를 위한 처리
        if (volume.getVolumeServer() != null) {
            vserverId = volume.getVolumeServer().getVolumeServerId();
            // Both interface addresses come from the volume server's tier, so a server with no
            // tier leaves lifFirst and lifSecond null.
            if (volume.getVolumeServer().getTier() != null) {
                lifFirst = volume.getVolumeServer().getTier().getIpAddressFirst();
                lifSecond = volume.getVolumeServer().getTier().getIpAddressSecond();
            }
        }

        // lun의 경우 null인 경우 존재,
        // lun이 null일 경우 타 정보로 만들 수 있기때문에 lun에 대한각각의 null 체크가 필요
        if (volume.getLun() != null) {
            osType = volume.getLun().getOsType();
            path = volume.getLun().getPath();
            lunId = volume.getLun().getLunId();


            // Initiators are listed only when both the igroup and its initiator collection exist;
            // otherwise the response has an empty initiator list, not null.
            if (volume.getLun().getIgroup() != null && volume.getLun().getIgroup().getInitiators() != null) {
                for (Initiator initiator : volume.getLun().getIgroup().getInitiators()) {
                    initiatorDtoList.add(
                            InitiatorDto.builder()
                                    .initiatorId(initiator.getInitiatorId())
                                    .iqn(initiator.getIqn())
                                    .build());
                }
            }

        }


        // The full path is the first interface address followed by the LUN path, for example
        // "addrA" and "/vol/v1/lun0" give "addrA/vol/v1/lun0"; it is null when either part is
        // missing.
        iscsiVolumeDetailDto =
                IscsiVolumeDetailDto.builder()
                        .volumeName(volume.getVolumeName())
                        .volumeId(volume.getVolumeId())
                        .createdTime(volume.getCreateTime())
                        .vserverId(vserverId)
                        .volumeSize(volume.getSize().toString())
                        .osType(osType)
                        .path(lifFirst == null || path == null ? null : String.format("%s%s", lifFirst, path))
                        .lunId(lunId)
                        .lifFirst(lifFirst)
                        .lifSecond(lifSecond)
                        .shareType(volume.getShareType())
                        .shareNetworkId(volume.getShareNetworkId())
                        .initiators(initiatorDtoList)
                        .useType(volume.getUseType())
                        .status(volume.getStatus())
                        .build();


        IscsiResponse<IscsiVolumeDetailDto> iscsiResponse =
                IscsiResponse.<IscsiVolumeDetailDto>builder()
                        .responseCode(HttpStatus.OK)
                        .responseData(iscsiVolumeDetailDto)
                        .build();

        return ResponseEntity.status(iscsiResponse.getResponseCode()).body(iscsiResponse);
    }

    /**
     * Persists an IscsiUser carrying only the project id; with no flush, the insert happens at
     * commit.
     */
    private void setUser(String projectId) {
        IscsiUser iscsiUser =
                IscsiUser.builder()
                        .projectId(projectId)
                        .build();
        em.persist(iscsiUser);
    }

    /**
     * iscsi 볼륨 삭제에 필요한 작업
     * 볼륨이 소속된 vserver에 볼륨밖에 없을 경우: initiator삭제 -> igroup삭제 -> 볼륨삭제
     *  -> qospolicy 삭제 -> vserver 삭제 -> lif 삭제
     * 아닌 경우: initiator삭제 -> igroup삭제 -> 볼륨삭제 -> qospolicy 삭제
     * @param volumeId
     */
    @Transactional
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    public void deleteVolume(String projectId, String volumeId) throws Exception{

        // the row stays locked until this delete commits, so a second delete of it finds none
        Volume volume = volumeRepository.findLockedByVolumeIdAndDeleteYn(volumeId, "N");

        // Holds a fresh, non-deleted copy of the volume's server for the teardown check below, and
        // stays null when the volume has no server.
        VolumeServer volumeServer = null;

        // Branches are tried in order: "available" gets full backend cleanup, "error" only gets
        // the flag, "creating" is refused, and everything else ends in not found.
        if (volume != null &&
                volume.getProjectId().equals(projectId) &&
                volume.getStatus().equals("available")) {
            // The flag is set before any backend call and reaches the database at commit.
            volume.setDeleteYn("Y");
            if (volume.getLun() != null) {
                // igroup에 있는 initiator 삭제
                if (volume.getLun().getIgroup() != null) {
                    // For each initiator, the host and server names are reached by walking back
                    // from the initiator through its igroup and LUN to the volume's server.
                    for (Initiator initiator : volume.getLun().getIgroup().getInitiators()) {
                        commandSender.deleteInitiator(initiator.getIgroup().getLun().getVolume().getVolumeServer().getHostName(),
                                initiator.getIgroup().getLun().getVolume().getVolumeServer().getVolumeServerName(),
                                initiator.getIgroup().getIgroupName(), initiator.getIqn());
                        // Each removal is queued for the database once its backend delete call has
                        // returned.
                        em.remove(initiator);
                    }
                    // the igroup's list cascades PERSIST at flush, which would keep the removed initiators
                    volume.getLun().getIgroup().getInitiators().clear();
                    // igroup 삭제
                    commandSender.deleteIgroup(volume.getVolumeServer().getHostName(),
                            volume.getVolumeServer().getVolumeServerName(),
                            volume.getLun().getIgroup().getIgroupName());
                }
            }

            // 볼륨삭제
            commandSender.deleteVolume(volume.getVolumeServer().getHostName(), volume.getOntapUuid());
            // qos 삭제
            commandSender.deleteQosPolicy(volume.getVolumeServer().getHostName(), volume.getQosUuid());

        }
        // 볼륨 상태가 에러인 경우
        else if (volume != null &&
                volume.getProjectId().equals(projectId) &&
                volume.getStatus().equals("error")){
            // No CommandSender call is made for an errored volume, but the method still goes on to
            // the volume-server check below, so its server can still be torn down.
            volume.setDeleteYn("Y");
        }
        else if (volume != null &&
                volume.getProjectId().equals(projectId) &&
                volume.getStatus().equals("creating")) {
            // A volume still being created cannot be deleted; the caller gets 400 and nothing is
            // changed.
            throw new NormalException("volume " + volumeId
                    + " being created", HttpStatus.BAD_REQUEST);
        }
        // 찾은 볼륨이 없거나 받은 프로젝트와 찾은 볼륨의 프로젝트가 다른 경우
        else {
            // Covers a missing volume, another project's volume, and any status other than the
            // three handled above, all answered as 404.
            throw new NormalException("volume " + volumeId
                    + " not found", HttpStatus.NOT_FOUND);
        }

        // The server is reloaded by id with deleteYn "N", so a server already flagged as deleted
        // gives null and skips the teardown.
        if (volume.getVolumeServer() != null)
            volumeServer = volumeServerRepository.
                    findByVolumeServerIdAndDeleteYn(volume.getVolumeServer().getVolumeServerId(), "N");

        // 볼륨서버를 같이 쓰는 볼륨이 없을 경우
        // 1. 테이블에서 사용가능한 volume server가 1개이며, 삭제하려는 볼륨이 사용할 건 volume server인 경우
        // 2. 테이블에서 사용가능한 volume server가 없는 경우
        //  => 위 두 조건은 volume의 volume server가 1개거나 아예 없고 1개일 경우 volume server가 삭제하려는 volume인 경우임
        if (volumeServer != null &&
                (volumeServer.getVolumes() == null ||
                        volumeServer.getVolumes().size() == 0 ||
                        (volumeServer.getVolumes().size() == 1
                                && volumeServer.getVolumes().get(0).getVolumeId().equals(volume.getVolumeId())))) {

            log.debug(" {} " + "\n " + " {} " + " \n " + " {} " + " \n", volumeServer,
                      volumeServer.getVolumes(), volumeServer.getVolumes().size());

            // The backend vserver is removed first; the node, port and address rows below are
            // database-only changes.
            commandSender.deleteVserver(volumeServer.getHostName(), volumeServer.getOntapUuid());

            Tier tier = volumeServer.getTier();

            // Ports are deleted before the node that owns them, one repository call each.
            for (Node node : tier.getNodes()) {
                for (Port port : node.getPorts()){
                    portRepository.delete(port);
                }
                nodeRepository.delete(node);
            }

            // The share network is found through the id stored on the tier, not on the volume.
            ShareNetwork shareNetwork =
                    shareNetworkRepository.findByShareNetworkId(tier.getShareNetworkId());

            log.debug("{} "  + " {} \n", tier.getIpAddressFirst(), tier.getIpAddressSecond());

            // This loop only logs the network's addresses before matching.
            for (ShareNetworkIp shareNetworkIp : shareNetwork.getShareNetworkIpList()) {
                log.debug(" {} "  + "  {} \n", shareNetworkIp.getShareNetworkIpId(), shareNetworkIp.getUsedIpAddress());
            }

            // Matches are gathered here and removed from the collection after the loop, because
            // removing from a list while iterating it with for-each throws
            // ConcurrentModificationException.
            List<ShareNetworkIp> ipList = new LinkedList<>();

            for (ShareNetworkIp shareNetworkIp : shareNetwork.getShareNetworkIpList()) {
                // An entry matches either of the tier's two addresses; with tier addresses A and B
                // and a list of A, B and C, the A and B rows are deleted and C remains.
                if (shareNetworkIp.getUsedIpAddress().equals(tier.getIpAddressFirst()) ||
                        shareNetworkIp.getUsedIpAddress().equals(tier.getIpAddressSecond())) {
                    log.debug(" {} "  + "  {} \n", shareNetworkIp.getShareNetworkIpId(), shareNetworkIp.getUsedIpAddress());
                    log.debug(shareNetworkIp.toString());
                    shareNetworkIpRepository.delete(shareNetworkIp);
                    ipList.add(shareNetworkIp);
                }
            }

            for (ShareNetworkIp shareNetworkIp : ipList) {
                log.debug(shareNetworkIp.toString());
                // Dropping the entries from the in-memory list lets the emptiness check below see
                // only the addresses that remain.
                shareNetwork.getShareNetworkIpList().remove(shareNetworkIp);
            }

            log.debug(String.valueOf(shareNetwork.getShareNetworkIpList()));
            log.debug(String.valueOf(shareNetwork.getShareNetworkIpList().size()));
            // The share network row is deleted only when no address is left in it, so a network
            // still holding C in the example above is kept.
            if (shareNetwork.getShareNetworkIpList() == null ||
                    shareNetwork.getShareNetworkIpList().size() == 0)
                shareNetworkRepository.delete(shareNetwork);

            // Server and tier are soft-deleted; their rows stay with deleteYn "Y".
            volumeServer.setDeleteYn("Y");
            tier.setDeleteYn("Y");
        }
    }

    /**
     * Steps run in order: make sure the project's user row exists, insert the volume record with
     * status "creating", then pass the generated id on to IscsiCreateService; that same id is
     * returned to the caller.
     */
    public String createIscsi(IscsiDto iscsiDto, String projectId, String token) {

        setIscsiUser(projectId);

        String volumeId = setVolume(iscsiDto, projectId);

        // 볼륨생성 프로세스에 projectId, volumeId 전달
        iscsiCreateService.createIscsi(iscsiDto, projectId, token, volumeId);

        return volumeId;
    }

    /**
     * 요청받은 곳에 project id가 이미 들어와 있으면 그대로 두고 아닌 경우에 db에 저장하며
     * 실제로 노드가 맞는지는 api를 통해 확인하지 않고 api를 받음 처리한 이후에
     * 메소드 콜을 받고 처리하는 곳에서 진행해야 함
     * @param projectId
     */
    @Transactional
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    public void setIscsiUser(String projectId) {
        // A new IscsiUser row is persisted only when CommandSender reports that no account exists
        // for the project; the flush sends the insert at once, so a database error shows up here
        // and not at commit.
        if (!commandSender.accountExist(projectId)) {
            IscsiUser iscsiUser =
                    IscsiUser.builder()
                            .projectId(projectId)
                            .build();
            em.persist(iscsiUser);
            em.flush();
        }

    }

    @Transactional
    public String setVolume(IscsiDto iscsiDto, String projectId) {

        // Names are unique only among the project's non-deleted volumes, so the same name in
        // another project or on a soft-deleted volume is allowed.
        Volume sameNameVolume = volumeRepository.findByVolumeNameAndProjectIdAndDeleteYn(iscsiDto.getVolumeName(), projectId, "N");

        // 동일한 이름의 볼륨이 존재할 경우 예외발생
        if (sameNameVolume != null) {
            throw new NormalException("volume name " + iscsiDto.getVolumeName() +
                    " already exist", HttpStatus.BAD_REQUEST);
        }

        // 볼륨 레코드 생성
        String volumeId = UUID.randomUUID().toString();
        // The record starts as "creating", which makes deleteVolume refuse it until its status
        // changes; Long.parseLong throws NumberFormatException for a size that is not a whole
        // number.
        Volume volume =
                Volume.builder()
                        .volumeId(volumeId)
                        .status("creating")
                        .volumeName(iscsiDto.getVolumeName())
                        .size(Long.parseLong(iscsiDto.getSize()))
                        .shareNetworkId(iscsiDto.getShareNetworkId())
                        .shareType(iscsiDto.getShareType())
                        .projectId(projectId)
                        .deleteYn("N")
                        .useType(iscsiDto.getUseType())
                        .build();

        // Persist only queues the insert; the row is written at flush or at the end of the
        // transaction.
        em.persist(volume);

        return volumeId;
    }

    /**
     * Neither lookup filters on deleteYn, so the error message of a soft-deleted volume can still
     * be read; a missing log, a missing volume or another project's volume all give 400.
     */
    public String getVolumeError(String projectId, String volumeId) {
        ErrorLog errorLog = errorLogRepository.findByVolumeId(volumeId);
        Volume volume = volumeRepository.findByVolumeId(volumeId);
        // another project's volume has no error log for this project
        if (errorLog != null && volume != null && volume.getProjectId().equals(projectId)) {
            return errorLog.getMessage();
        } else {
            throw new NormalException("Error log not found", HttpStatus.BAD_REQUEST);
        }
    }
}
