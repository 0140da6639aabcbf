/*
 * Provisions an iSCSI volume on a storage backend in three calls that the caller makes in order.
 * setPriority creates a temporary NFS share to learn which share server host the share network
 * uses, then claims that project/network/host key with an advisory lock and a JobPriority row.
 * createIscsi takes the returned DetailShareResponse and either reuses an existing Tier's vserver
 * or builds a new tier, ports, nodes, vserver and two interfaces; it then adds the volume, LUN,
 * QoS policy and thick provisioning. Its PriorityParameters feed unSetPriority, which drops the
 * JobPriority row. A StageMemory tracks progress so failure handlers undo only what was created.
 */
package com.garrenex.iscsigw.service;

import com.garrenex.iscsigw.component.PolicyManager;
import com.garrenex.iscsigw.component.QosManager;
import com.garrenex.iscsigw.dto.manila.share.create.CreateShareResponse;
import com.garrenex.iscsigw.dto.manila.share.detail.DetailShareResponse;
import com.garrenex.iscsigw.dto.manila.sharenetwork.detail.DetailShareNetworkResponse;
import com.garrenex.iscsigw.dto.manila.shareserver.detail.DetailShareServerResponse;
import com.garrenex.iscsigw.dto.network.subnet.detailsubnet.DetailSubnetResponse;
import com.garrenex.iscsigw.dto.ontap.port.detail.DetailPortResponse;
import com.garrenex.iscsigw.dto.ontap.port.listportwithipspacename.ListPortWithIpspaceNameResponse;
import com.garrenex.iscsigw.dto.ontap.port.listportwithipspacename.RecordsItem;
import com.garrenex.iscsigw.dto.ontap.volume.detail.VolumeDetailResponse;
import com.garrenex.iscsigw.entity.DiskTypeInfoRepository;
import com.garrenex.iscsigw.entity.ErrorLog;
import com.garrenex.iscsigw.entity.IscsiUser;
import com.garrenex.iscsigw.entity.IscsiUserRepository;
import com.garrenex.iscsigw.entity.JobPriority;
import com.garrenex.iscsigw.entity.JobPriorityRepository;
import com.garrenex.iscsigw.entity.Lun;
import com.garrenex.iscsigw.entity.Node;
import com.garrenex.iscsigw.entity.Port;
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
import com.garrenex.iscsigw.exception.CommandFailException;
import com.garrenex.iscsigw.exception.CreateVolumeException;
import com.garrenex.iscsigw.exception.NormalException;
import com.garrenex.iscsigw.obj.PriorityParameters;
import com.garrenex.iscsigw.request.iscsivolume.createiscsi.IscsiDto;
import com.garrenex.iscsigw.util.CommandSender;
import com.garrenex.iscsigw.util.StageMemory;
import com.jcraft.jsch.JSchException;

import java.io.IOException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.LockModeType;
import javax.persistence.PersistenceContext;

import org.apache.commons.net.util.SubnetUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class IscsiAsyncService {

	private static final Logger log = LoggerFactory.getLogger(IscsiAsyncService.class);

	@Autowired
	CommandSender commandSender;

	/**
	 * Transaction-bound EntityManager: persist, flush and the native advisory-lock query all run
	 * inside the calling transactional method's transaction, so the lock and any pending writes
	 * share its lifetime.
	 */
	@PersistenceContext
	EntityManager em;

	@Autowired
	IscsiUserRepository iscsiUserRepository;

	@Autowired
	TierRepository tierRepository;

	@Autowired
	VolumeServerRepository volumeServerRepository;

	@Autowired
	VolumeRepository volumeRepository;

	@Autowired
	DiskTypeInfoRepository diskTypeInfoRepository;

	@Autowired
	JobPriorityRepository jobPriorityRepository;

	@Autowired
	QosManager qosManager;

	@Autowired
	ShareNetworkRepository shareNetworkRepository;

	@Autowired
	ShareNetworkIpRepository shareNetworkIpRepository;

	/**
	 * Returns the temporary share's details once it is "available" and this caller either found an
	 * existing volume server or holds the JobPriority row for the key. noRollbackFor =
	 * Exception.class means the ErrorLog, volume status and job-row changes made in the catch
	 * block are committed even though an exception is thrown.
	 */
	@Transactional(noRollbackFor = Exception.class)
	@Lock(LockModeType.PESSIMISTIC_WRITE)
	public DetailShareResponse setPriority(IscsiDto iscsiDto, String token, String projectId, String volumeId)
			throws Exception {
		DetailShareResponse detailShareResponse;
		String tempShareId = null;

		try {





			// The temporary NFS share is created only to find out where the backend places this
			// share network: its share server host and, in createIscsi, its aggregate and vserver.
			CreateShareResponse createShareResponse = commandSender.createShare(projectId, token, "initial operating share",
					iscsiDto.getShareType(), "NFS", iscsiDto.getShareNetworkId(),
					iscsiDto.getVolumeName(), PolicyManager.getIscsiVolumeSize(iscsiDto.getSize()));
			tempShareId = createShareResponse.getShare().getId();

			// The first status check happens only after one delay, so a share that is still being
			// created is not read right away.
			Thread.sleep(PolicyManager.JOB_DELAY_5S);

			detailShareResponse = commandSender.detailShareWithAdminAuth(tempShareId);
			// Polls until the status is "available". Only an "error" status ends the loop early,
			// and the exception carries the temporary share id so the share can be deleted.
			while (!detailShareResponse.getShare().getStatus().equals("available")) {
				Thread.sleep(PolicyManager.JOB_DELAY_5S);
				detailShareResponse = commandSender.detailShareWithAdminAuth(tempShareId);
				if (detailShareResponse.getShare().getStatus().equals("error")) {
					throw CreateVolumeException.builder()
							.message("Initial volume creating failed")
							.tempVolumeId(detailShareResponse.getShare().getId())
							.volumeId(volumeId).build();
				}
			}
			// The share server's host is the backend key for the lock, the VolumeServer lookup and
			// the JobPriority row.
			String tempShareServerId = detailShareResponse.getShare().getShareServerId();
			DetailShareServerResponse detailShareServerResponse = commandSender.detailShareServerWithAdminAuth(tempShareServerId);
			String shareServerHost = detailShareServerResponse.getShareServer().getHost();
			log.debug("shareServerHost : {}, shareNetworkId : {}", shareServerHost, iscsiDto.getShareNetworkId());
			// Callers for the same project, share network and host check and claim the slot one at a
			// time; the lock is held until this transaction ends.
			em.createNativeQuery("select count(*) from (select pg_advisory_xact_lock(hashtext(?1))) l")
					.setParameter(1, projectId + "/" + iscsiDto.getShareNetworkId() + "/" + shareServerHost).getSingleResult();
			// This lookup runs after the advisory lock is taken, so the check and the later
			// JobPriority insert happen as one step for this key. A live VolumeServer means a
			// vserver already exists, so the method returns without creating a job row.
			VolumeServer volumeServer = volumeServerRepository.findByHostNameAndShareNetworkIdAndDeleteYn(shareServerHost, iscsiDto.getShareNetworkId(), "N");
			if (volumeServer != null) {
				log.debug("vserver exist - {}", volumeServer.getVserverName());
				return detailShareResponse;
			}
			// A JobPriority row for the same project, network and host means another request is
			// already setting up this backend.
			JobPriority jobPriority = jobPriorityRepository.findByProjectIdAndShareNetworkIdAndHostName(projectId, iscsiDto.getShareNetworkId(), shareServerHost);

			// Re-reads the row after each JOB_DELAY_10S pause. A row older than 3600 s is deleted
			// and flushed so this caller can take over. If the vserver appears while waiting, the
			// method returns. If the row disappears, the loop ends and this caller inserts its own
			// row. After the 361st re-read (i > 360) it gives up.
			if (jobPriority != null) {
				int i = 0;
				while (jobPriority != null) {
					Duration duration = Duration.between(jobPriority.getCreateTime(), LocalDateTime.now());
					if (duration.getSeconds() > 3600) {
						log.debug("선작업 대기시간 초과");
						jobPriorityRepository.delete(jobPriority);
						em.flush();
						break;
					}

					Thread.sleep(PolicyManager.JOB_DELAY_10S);
					jobPriority = jobPriorityRepository.findByProjectIdAndShareNetworkIdAndHostName(projectId, iscsiDto.getShareNetworkId(), shareServerHost);
					i++;
					if (i > 360) {
						log.debug("선 작업 최대 60분 대기, 시간 초과 (project id : {})", projectId);
						throw new CreateVolumeException("vServer provisioning Error", null, tempShareId, volumeId, jobPriority.getJobPriorityId());
					}
					volumeServer = volumeServerRepository.findByHostNameAndShareNetworkIdAndDeleteYn(shareServerHost, iscsiDto.getShareNetworkId(), "N");
					if (volumeServer != null) {
						return detailShareResponse;
					}
					log.debug("init 작업 기다림 {}초 vserver {}", i * 10, tempShareServerId);
				}
				// Reached when the row was released, either by its owner or by the age check. The
				// caller records itself as the "working" owner, tagged with its own volumeId so
				// failure paths can delete it by volume.
				jobPriority = JobPriority.builder()
						.status("working")
						.shareNetworkId(iscsiDto.getShareNetworkId())
						.hostName(shareServerHost)
						.projectId(projectId)
						.volumeId(volumeId).build();
				// flush writes the insert at this point rather than at commit.
				em.persist(jobPriority);
				em.flush();
			}else {
				jobPriority = JobPriority.builder()
						.status("working")
						.shareNetworkId(iscsiDto.getShareNetworkId())
						.hostName(shareServerHost)
						.projectId(projectId)
						.volumeId(volumeId).build();
				em.persist(jobPriority);
				em.flush();
			}
		} catch (RuntimeException e) {

			em.persist(ErrorLog.builder()
					.message(e.getMessage())
					.volumeId(volumeId).build());

			if (tempShareId != null) {
				log.debug("tempshareid {}", tempShareId);
				commandSender.deleteShare(projectId, token, tempShareId);
			}

			Volume volume = volumeRepository.findByVolumeId(volumeId);
			volume.setStatus("error");

			jobPriorityRepository.deleteByVolumeId(volumeId);
			throw new Exception("Provisioning Error Released");
		}
		return detailShareResponse;
	}

	/**
	 * Builds the iSCSI volume on the backend found by setPriority. If a Tier already exists for
	 * the subnet and host, the volume goes into that tier's vserver and the method returns early.
	 * Otherwise it allocates two IPs, records ports, nodes, a Tier and a VolumeServer, creates the
	 * vserver with two interfaces, then the volume, LUN and QoS policy. It returns the identifiers
	 * that unSetPriority needs.
	 */
	@Transactional(noRollbackFor = Exception.class)
	@Lock(LockModeType.PESSIMISTIC_WRITE)
	public PriorityParameters createIscsi(IscsiDto iscsiDto, String projectId, String token, String volumeId, DetailShareResponse detailShareResponse)
			throws Exception {

		IscsiUser iscsiUser = iscsiUserRepository.findByProjectId(projectId);
		// Starts at NONE_OLD. The stage is advanced right after each backend object is created,
		// and the catch blocks switch on it to decide what to delete.
		StageMemory stageMemory = StageMemory.builder().stage(StageMemory.STAGE.NONE_OLD).volumeName(iscsiDto.getVolumeName()).build();
		ShareNetwork shareNetworkEntity = null;
		ShareNetworkIp shareNetworkIp1 = null;
		ShareNetworkIp shareNetworkIp2 = null;
		String ipAddressFirst = null;
		String ipAddressSecond = null;
		String newVServerName = null;
		String tempShareId = null;
		String tempShareServerId = null;
		String tempShareHost = null;
		String tempShareOntapVolumeName = null;
		String tempShareOntapVolumeUuid = null;
		String tempShareAggregationName = null;
		String vServerName = null;
		DetailShareServerResponse detailShareServerResponse = null;
		String tempShareNetworkId = null;
		String shareServerHost = null;
		String lifFirst = null;
		String lifSecond = null;

		try {
			tempShareId = detailShareResponse.getShare().getId();
			tempShareServerId = detailShareResponse.getShare().getShareServerId();
			tempShareHost = detailShareResponse.getShare().getHost();
			tempShareOntapVolumeName = commandSender.getOntapVolumeName(projectId, token, tempShareId);
			tempShareOntapVolumeUuid = commandSender.getVolumeUuidWithVolumeName(tempShareHost, tempShareOntapVolumeName);
			
			// The first aggregate holding the temporary share's volume; the real iSCSI volume is
			// created on the same aggregate.
			tempShareAggregationName = commandSender.getVolumeDetail(tempShareHost, tempShareOntapVolumeUuid).getAggregates().get(0).getName();
			detailShareServerResponse = commandSender.detailShareServerWithAdminAuth(tempShareServerId);
			vServerName = detailShareServerResponse.getShareServer().getBackendDetails().getVserverName();

			tempShareNetworkId = detailShareServerResponse.getShareServer().getShareNetworkId();
			shareServerHost = detailShareServerResponse.getShareServer().getHost();
			// Interface names come from the volume name, e.g. "vol1" gives "lif_vol1_1" and
			// "lif_vol1_2".
			lifFirst = "lif_" + iscsiDto.getVolumeName() + "_1";
			lifSecond = "lif_" + iscsiDto.getVolumeName() + "_2";

			DetailShareNetworkResponse detailShareNetworkResponse = commandSender.detailShareNetworkWithAdminAuth(tempShareNetworkId);


			String neutronSubnetId = detailShareNetworkResponse.getShareNetwork().getNeutronSubnetId();
			String ipSpaceName = PolicyManager.makeIpspaceName(neutronSubnetId);

			// The job row's id is kept in stageMemory so the "Lun Id Exceed" error can report it.
			JobPriority jobPriority = jobPriorityRepository.findByProjectIdAndShareNetworkIdAndHostName(projectId, iscsiDto.getShareNetworkId(), shareServerHost);
			if(jobPriority != null) {
				stageMemory.setJobPriorityId(jobPriority.getJobPriorityId());
			}

			// A live Tier for this subnet and backend host selects the reuse path; a null result
			// selects the new-vserver path after the if block.
			Tier oldTier = tierRepository.findBySubnetAndBackendAndDeleteYn(neutronSubnetId, shareServerHost, "N");

			// Set before either path. A failure in this stage deletes the temporary share, and
			// also marks the new Tier and VolumeServer deleted if the new-vserver path had already
			// recorded them.
			stageMemory.setStage(StageMemory.STAGE.VSERVER_OLD);
			if (oldTier != null) {

				// The temporary share has served its purpose once its aggregate and host are
				// known, so it is removed before the real volume is created.
				commandSender.deleteShare(projectId, token, tempShareId);
				Thread.sleep(PolicyManager.JOB_DELAY_5S);
				// The volume is sized with getIscsiVolumeSize applied to the requested size, while
				// the LUN below uses the raw requested size.
				commandSender.createIscsiVolume(shareServerHost, oldTier.getVolumeServer().getVserverName(),
						iscsiDto.getVolumeName(), PolicyManager.formVolumeSizeForOntap(PolicyManager.getIscsiVolumeSize(iscsiDto.getSize())),
						tempShareAggregationName);

				Volume volume = volumeRepository.findByVolumeId(volumeId);
				volume.setVolumeServer(oldTier.getVolumeServer());
				volume.setAggregate(tempShareAggregationName);
				stageMemory.setStage(StageMemory.STAGE.VOLUME_OLD);
				stageMemory.setVolumeName(iscsiDto.getVolumeName());

				// Picks the smallest LUN mapping id from 1 to LUN_ID_MAX that no LUN on this
				// vserver uses. For example, used ids {1, 2, 4} give 3. A result at or above
				// LUN_ID_MAX is rejected.
				VolumeServer volumeServer = volumeServerRepository.findByVolumeServerIdAndDeleteYn(volume.getVolumeServer().getVolumeServerId(), "N");
				List<Integer> lunIds = new LinkedList<>();
				int newLunId = 1;
				if (volumeServer != null && volumeServer.getVolumes() != null) {
					for (Volume v : volumeServer.getVolumes()) {
						if (v.getLun() != null)
							lunIds.add(v.getLun().getLunAndIgroupMapping());
					}
					for (int i = 1; i <= PolicyManager.LUN_ID_MAX; i++) {
						if (!lunIds.contains(i)) {
							newLunId = i;
							break;
						}
					}

					if (newLunId >= PolicyManager.LUN_ID_MAX) {
						throw CreateVolumeException.builder()
								.message("Lun Id Exceed")
								.volumeId(volumeId)
								.jobPriorityId(stageMemory.getJobPriorityId())
								.volumeId(volumeId)
								.tempVolumeId(tempShareId)
								.vServerId(volumeServer.getVolumeServerId()).build();
					}
				}
				// The LUN is persisted before its path is built, because the path embeds
				// lun.getLunId(). For example, volume "vol1" with LUN id 7 gives "/vol/vol1/7".
				Lun lun = Lun.builder().osType(iscsiDto.getOsType()).volume(volume)
						.size(Long.parseLong(iscsiDto.getSize())).lunAndIgroupMapping(newLunId).build();
				em.persist(lun);

				String path = String.format("/vol/%s/%s", iscsiDto.getVolumeName(), lun.getLunId());
				commandSender.createLun(shareServerHost, oldTier.getVolumeServer().getVserverName(), path,
						PolicyManager.formVolumeSizeForOntap(iscsiDto.getSize()), iscsiDto.getOsType());
				lun.setPath(path);

				HashMap<String, String> policy = new HashMap<>();
				String baseDiskType = null;
				try {

					// Any failure here, including a missing disk-type mapping, is reported as
					// "check share type".
					baseDiskType = diskTypeInfoRepository.
							findDiskTypeInfoByFrontDiskType(iscsiDto.getShareType()).getOriginalDiskType();
				} catch (Exception e) {
					throw CreateVolumeException.builder()
							.message("check share type")
							.volumeId(volumeId)
							.tempVolumeId(tempShareId)
							.build();
				}

				// The IOPS limit comes from size, original disk type and use type, and the
				// throughput limit is derived from that IOPS figure. Both become fixed limits of
				// the QoS policy.
				int iops = qosManager.getIops(Integer.parseInt(iscsiDto.getSize()),
						baseDiskType, iscsiDto.getUseType());
				policy.put("max_throughput_iops", Integer.toString(iops));
				policy.put("max_throughput_mbps",
						Integer.toString(qosManager.getThroughput(iops, baseDiskType, iscsiDto.getUseType())));

				// The new volume's ONTAP uuid is looked up by name; the SVM uuid from its details
				// is stored on the VolumeServer.
				String volumeUuid = commandSender.getVolumeUuidWithVolumeName(tempShareHost, iscsiDto.getVolumeName());
				volume.setOntapUuid(volumeUuid);
				VolumeDetailResponse volumeDetail = commandSender.getVolumeDetail(tempShareHost, volumeUuid);
				String vServerUuid = volumeDetail.getSvm().getUuid();
				oldTier.getVolumeServer().setOntapUuid(vServerUuid);

				// Policy body: {"fixed": {limits}, "svm": {"uuid"}, "name"}. The policy uuid is
				// then fetched by the generated name.
				HashMap<String, String> svm = new HashMap<>();
				svm.put("uuid", vServerUuid);
				String policyName = PolicyManager.makePolicyName(volumeUuid);
				HashMap<String, Object> qosParam = new HashMap<>();
				qosParam.put("fixed", policy);
				qosParam.put("svm", svm);
				qosParam.put("name", policyName);
				commandSender.createQosPolicy(tempShareHost, qosParam);
				String policyUuid = commandSender.getPolicyId(tempShareHost, policyName);
				volume.setQosUuid(policyUuid);
				// From here a failure deletes both the volume and the QoS policy.
				stageMemory.setStage(StageMemory.STAGE.QOS_OLD);
				stageMemory.setQosPolicyUuid(policyUuid);
				// Workload body {"qos": {"policy": {"uuid"}}} attaches the policy to the volume by
				// its uuid.
				HashMap<String, Object> workloadParam = new HashMap<>();
				HashMap<String, Object> policyParam = new HashMap<>();
				HashMap<String, String> qos = new HashMap<>();
				qos.put("uuid", policyUuid);
				policyParam.put("policy", qos);
				workloadParam.put("qos", policyParam);
				commandSender.createWorkload(tempShareHost, workloadParam, volumeUuid);
				// The space guarantee is set and then read back; a volume that does not report it
				// fails as "thick provisioning failed".
				commandSender.setSpaceGuaranteeStyle(tempShareHost, oldTier.getVolumeServer().getVserverName(),
						iscsiDto.getVolumeName());
				if (!commandSender.checkSpaceGuaranteeStyleVolume(tempShareHost, oldTier.getVolumeServer().getVserverName(),
						iscsiDto.getVolumeName())) {
					throw CreateVolumeException.builder()
							.message("thick provisioning failed")
							.volumeId(volumeId)
							.vServerId(vServerUuid)
							.tempVolumeId(tempShareId)
							.build();
				}


				// flush writes the pending changes, then clear detaches every managed entity; the
				// return below only reads values already held in memory.
				volume.setStatus("available");
				em.flush();
				em.clear();
				// On the reuse path the result carries the temporary share server's vserver name
				// and no tierId or volumeServerId.
				return PriorityParameters.builder()
						.volumeId(volume.getVolumeId())
						.hostName(shareServerHost)
						.shareNetworkId(iscsiDto.getShareNetworkId())
						.projectId(projectId)
						.vServerName(vServerName)
						.tempShareId(tempShareId)
						.token(token)
						.volumeOntapId(volumeUuid).build();
			}

			DetailSubnetResponse detailSubnetResponse = commandSender.detailNeutronSubnet(token, neutronSubnetId);

			String cidr = detailSubnetResponse.getSubnet().getCidr();
			SubnetUtils subnetUtils = new SubnetUtils(cidr);
			String netMask = subnetUtils.getInfo().getNetmask();

			// An existing ShareNetwork row means addresses have been handed out before, so new
			// ones are chosen around the used ones.
			ShareNetwork oldShareNetwork = shareNetworkRepository.findByShareNetworkId(iscsiDto.getShareNetworkId());

			if (iscsiDto.getStartIp() == null || iscsiDto.getEndIp() == null) {
				throw CreateVolumeException.builder()
						.message("Check Ip Addresses")
						.volumeId(volumeId)
						.tempVolumeId(tempShareId)
						.build();
			}

			// Both ends of the requested range must lie inside the CIDR. SubnetUtils by default
			// counts only host addresses, so the network and broadcast addresses fail this check.
			if (!subnetUtils.getInfo().isInRange(iscsiDto.getStartIp()) || !subnetUtils.getInfo().isInRange(iscsiDto.getEndIp())) {
				log.debug("ip range not in subnet cidr ({}, {}, {})", iscsiDto.getStartIp(),
						iscsiDto.getEndIp(), subnetUtils.getInfo().getCidrSignature());
				throw CreateVolumeException.builder()
						.message("Check Ip Range, not in subnet cidr")
						.volumeId(volumeId)
						.tempVolumeId(tempShareId)
						.build();
			}

			if (oldShareNetwork != null) {

				log.debug("customized tier and share network exist - share network id : {} ", iscsiDto.getShareNetworkId());
				List<String> availableAddresses = getAvailableAddresses(iscsiDto.getStartIp(), iscsiDto.getEndIp(), subnetUtils);

				List<ShareNetworkIp> shareNetworkIps = shareNetworkIpRepository.findByShareNetwork(oldShareNetwork);
				List<String> usedIpAddresses = new LinkedList<>();

				// Two more addresses must fit. For example, a range of 10 addresses with 9 rows
				// used gives 9 > 8 and fails, while 8 used rows pass.
				if (shareNetworkIpRepository.countByShareNetworkId(iscsiDto.getShareNetworkId()) > availableAddresses.size() - 2) {


					throw CreateVolumeException.builder()
							.message("Network ranges full")
							.volumeId(volumeId)
							.vServerId(tempShareId).build();
				}

				for (ShareNetworkIp s : shareNetworkIps) {
					usedIpAddresses.add(s.getUsedIpAddress());
					log.debug(s.getUsedIpAddress());
				}

				// Takes the first two range addresses not already used, in range order. For
				// example, range .10–.15 with .10 and .11 used gives .12 then .13.
				boolean flagToSeeFirst = false;
				for (String s : availableAddresses) {
					log.debug(s);
					if (usedIpAddresses.contains(s)) {
						continue;
					}
					if (flagToSeeFirst) {
						ipAddressSecond = s;
						break;
					} else {
						flagToSeeFirst = true;
						ipAddressFirst = s;
					}
				}
				shareNetworkIp1 = ShareNetworkIp.builder()
						.shareNetwork(oldShareNetwork)
						.usedIpAddress(ipAddressFirst)
						.build();
				shareNetworkIp2 = ShareNetworkIp.builder()
						.shareNetwork(oldShareNetwork)
						.usedIpAddress(ipAddressSecond).build();
			} else {
				log.debug("customized tier and share network not exist - share network id : {} ", iscsiDto.getShareNetworkId());
				shareNetworkEntity = ShareNetwork.builder()
						.shareNetworkId(iscsiDto.getShareNetworkId())
						.cidr(cidr)
						.build();
				ipAddressFirst = iscsiDto.getStartIp();
				ipAddressSecond = ipAddressFirst.split("\\.")[0] + "."
						+ ipAddressFirst.split("\\.")[1] + "."
						+ ipAddressFirst.split("\\.")[2] + "."
						+ (Integer.parseInt(ipAddressFirst.split("\\.")[3]) + 1);
				shareNetworkIp1 = ShareNetworkIp.builder()
						.shareNetwork(shareNetworkEntity)
						.usedIpAddress(ipAddressFirst)
						.build();
				shareNetworkIp2 = ShareNetworkIp.builder()
						.shareNetwork(shareNetworkEntity)
						.usedIpAddress(ipAddressSecond)
						.build();
				em.persist(shareNetworkEntity);

			}
			// Both IP rows are persisted on either path; the catch blocks remove them, and the new
			// ShareNetwork, on failure.
			em.persist(shareNetworkIp1);
			em.persist(shareNetworkIp2);

			// Records each port of the ipspace and the node it belongs to, linked in both
			// directions. nodes.get(i) is the node of the i-th port.
			ListPortWithIpspaceNameResponse listPortWithIpspaceNameResponse = commandSender.listPortWithIpspace(shareServerHost, ipSpaceName);
			LinkedList<Port> ports = new LinkedList<>();
			for (RecordsItem recordsItem : listPortWithIpspaceNameResponse.getRecords()) {
				ports.add(Port.builder().portUuid(recordsItem.getUuid()).portName(recordsItem.getName()).build());
				log.debug(recordsItem.getName());
			}

			LinkedList<Node> nodes = new LinkedList<>();
			DetailPortResponse detailPortResponse;
			int i = 0;
			for (Port p : ports) {
				detailPortResponse = commandSender.detailPort(shareServerHost, p.getPortUuid());
				nodes.add(Node.builder()
						.nodeName(detailPortResponse.getNode().getName())
						.nodeUuid(detailPortResponse.getNode().getUuid())
						.build());
				p.addNode(nodes.get(i));
				nodes.get(i).addPort(p);

				log.debug(detailPortResponse.getName());
				em.persist(nodes.get(i));
				em.persist(p);
				i++;
			}
			// The Tier stores the network, subnet, ipspace, both IPs, mask, iSCSI user, nodes and
			// backend host. Each node is then pointed back at the tier.
			Tier tier = Tier.builder().shareNetworkId(iscsiDto.getShareNetworkId())
					.neutronSubnetId(neutronSubnetId).ipspaceName(ipSpaceName).ipAddressFirst(shareNetworkIp1.getUsedIpAddress())
					.ipAddressSecond(shareNetworkIp2.getUsedIpAddress()).subnetMask(netMask).iscsiUser(iscsiUser)
					.nodes(nodes).backendHostName(shareServerHost).build();
			em.persist(tier);
			// Kept in stageMemory so the rollback can mark it deleted.
			stageMemory.setTier(tier);

			for (Node n : nodes) {
				n.setTier(tier);
			}

			// Persisted before the name is set because makeVserverName uses the VolumeServer's
			// generated id.
			VolumeServer volumeServer = VolumeServer.builder().hostName(shareServerHost).tier(tier)
					.shareNetworkId(iscsiDto.getShareNetworkId()).build();
			em.persist(volumeServer);
			stageMemory.setVolumeServer(volumeServer);
			newVServerName = PolicyManager.makeVserverName(volumeServer.getVolumeServerId());
			volumeServer.setVserverName(newVServerName);
			
			// The stage moves to VSERVER_NEW only after this call returns. If the call fails, the
			// stage is still VSERVER_OLD, and that case marks the recorded Tier and VolumeServer
			// deleted.
			commandSender.createIscsiVserver(shareServerHost, ipSpaceName, newVServerName);

			stageMemory.setStage(StageMemory.STAGE.VSERVER_NEW);
			stageMemory.setVServerName(newVServerName);
			
			// The temporary share is deleted only now, after the new vserver exists.
			commandSender.deleteShare(projectId, token, tempShareId);
			Thread.sleep(PolicyManager.JOB_DELAY_5S);
			log.debug("shareServerHost, lifFirst, newVServerName, ipAddressFirst, netMask, ports.get(0).getNode().getNodeName(), ports.get(0).getPortName() = {} {} {} {} {} {} {}"
					, shareServerHost, lifFirst, newVServerName, shareNetworkIp1.getUsedIpAddress(), netMask, ports.get(0).getNode().getNodeName(), ports.get(0).getPortName());
			log.debug("shareServerHost, lifSecond, newVServerName, ipAddressSecond, netMask, ports.get(1).getNode().getNodeName(), ports.get(1).getPortName() = {} {} {} {} {} {} {}"
					, shareServerHost, lifSecond, newVServerName, shareNetworkIp2.getUsedIpAddress(), netMask, ports.get(1).getNode().getNodeName(), ports.get(1).getPortName());
			
			// One interface per address, placed on the first and second ports of the ipspace and
			// their nodes. Fewer than two ports raises an exception that the generic catch
			// handles.
			commandSender.createInterface(shareServerHost, lifFirst, newVServerName, shareNetworkIp1.getUsedIpAddress(),
					netMask, ports.get(0).getNode().getNodeName(), ports.get(0).getPortName());
			
			commandSender.createInterface(shareServerHost, lifSecond, newVServerName, shareNetworkIp2.getUsedIpAddress(),
					netMask, ports.get(1).getNode().getNodeName(), ports.get(1).getPortName());
			Thread.sleep(PolicyManager.JOB_DELAY_5S);
			commandSender.iscsiAdminUp(shareServerHost, newVServerName, newVServerName);

			Thread.sleep(PolicyManager.JOB_DELAY_5S);

			// Uses the aggregate of the temporary share, as on the reuse path.
			commandSender.createIscsiVolume(shareServerHost, newVServerName, iscsiDto.getVolumeName(),
					PolicyManager.formVolumeSizeForOntap(PolicyManager.getIscsiVolumeSize(iscsiDto.getSize())),
					tempShareAggregationName);
			Thread.sleep(PolicyManager.JOB_DELAY_5S);
			Volume volume = volumeRepository.findByVolumeId(volumeId);
			volume.setVolumeServer(volumeServer);
			// Both sides of the association are set so that getVolumes below includes this volume.
			// Because the vserver is new and this volume has no LUN yet, the allocation yields 1.
			volumeServer.addVolume(volume);
			volume.setAggregate(tempShareAggregationName);
			stageMemory.setStage(StageMemory.STAGE.VOLUME_NEW);
			stageMemory.setVolumeName(iscsiDto.getVolumeName());

			List<Integer> lunIds = new LinkedList<>();
			int newLunId = 1;
			if (volumeServer != null && volumeServer.getVolumes() != null) {
				for (Volume v : volumeServer.getVolumes()) {
					if (v.getLun() != null)
						lunIds.add(v.getLun().getLunAndIgroupMapping());
				}
				// Reuses i from the port loop as the counter.
				for (i = 1; i <= PolicyManager.LUN_ID_MAX; i++) {
					if (!lunIds.contains(i)) {
						newLunId = i;
						break;
					}
				}

				if (newLunId >= PolicyManager.LUN_ID_MAX) {
					throw CreateVolumeException.builder()
							.message("Lun Id Exceed")
							.volumeId(volumeId)
							.tempVolumeId(tempShareId).build();
				}
			}
			Lun lun = Lun.builder().osType(iscsiDto.getOsType()).volume(volume)
					.size(Long.parseLong(iscsiDto.getSize())).lunAndIgroupMapping(newLunId).build();
			em.persist(lun);

			String path = String.format("/vol/%s/%s", iscsiDto.getVolumeName(), lun.getLunId());
			commandSender.createLun(shareServerHost, newVServerName, path,
					PolicyManager.formVolumeSizeForOntap(iscsiDto.getSize()), iscsiDto.getOsType());

			lun.setPath(path);

			Thread.sleep(PolicyManager.JOB_DELAY_5S);

			// Same QoS, workload and space-guarantee steps as the reuse path, but the stage is not
			// advanced to QOS_OLD here.
			HashMap<String, String> policy = new HashMap<>();
			String baseDiskType = null;
			try {
				baseDiskType = diskTypeInfoRepository.
						findDiskTypeInfoByFrontDiskType(iscsiDto.getShareType()).getOriginalDiskType();
			} catch (Exception e) {
				throw CreateVolumeException.builder()
						.message("check share type")
						.volumeId(volumeId)
						.tempVolumeId(tempShareId)
						.build();
			}
			int iops = qosManager.getIops(Integer.parseInt(iscsiDto.getSize()),
					baseDiskType, iscsiDto.getUseType());
			policy.put("max_throughput_iops", Integer.toString(iops));
			policy.put("max_throughput_mbps",
					Integer.toString(qosManager.getThroughput(iops, baseDiskType, iscsiDto.getUseType())));
			String volumeUuid = commandSender.getVolumeUuidWithVolumeName(tempShareHost, iscsiDto.getVolumeName());
			volume.setOntapUuid(volumeUuid);
			VolumeDetailResponse volumeDetail = commandSender.getVolumeDetail(tempShareHost, volumeUuid);
			String vServerUuid = volumeDetail.getSvm().getUuid();
			volumeServer.setOntapUuid(vServerUuid);

			HashMap<String, String> svm = new HashMap<>();
			svm.put("uuid", vServerUuid);
			String policyName = PolicyManager.makePolicyName(volumeUuid);
			HashMap<String, Object> qosParam = new HashMap<>();
			qosParam.put("fixed", policy);
			qosParam.put("svm", svm);
			qosParam.put("name", policyName);
			commandSender.createQosPolicy(tempShareHost, qosParam);
			String policyUuid = commandSender.getPolicyId(tempShareHost, policyName);
			volume.setQosUuid(policyUuid);

			HashMap<String, Object> workloadParam = new HashMap<>();
			HashMap<String, Object> policyParam = new HashMap<>();
			HashMap<String, String> qos = new HashMap<>();
			qos.put("uuid", policyUuid);
			policyParam.put("policy", qos);
			workloadParam.put("qos", policyParam);
			commandSender.createWorkload(tempShareHost, workloadParam, volumeUuid);




			commandSender.setSpaceGuaranteeStyle(tempShareHost, newVServerName,
					iscsiDto.getVolumeName());
			if (!commandSender.checkSpaceGuaranteeStyleVolume(tempShareHost, newVServerName,
					iscsiDto.getVolumeName())) {
				throw CreateVolumeException.builder()
						.message("thick provisioning failed")
						.volumeId(volumeId)
						.tempVolumeId(tempShareId).build();
			}

			volume.setStatus("available");

			em.flush();
			em.clear();
			// tierId and volumeServerId are included so that unSetPriority's failure path can mark
			// both deleted.
			return PriorityParameters.builder()
					.volumeId(volume.getVolumeId())
					.hostName(shareServerHost)
					.shareNetworkId(iscsiDto.getShareNetworkId())
					.projectId(projectId)
					.vServerName(newVServerName)
					.tempShareId(tempShareId)
					.token(token)
					.tierId(tier.getTierId())
					.volumeServerId(volumeServer.getVolumeServerId())
					.volumeOntapId(volumeUuid).build();
		} catch (CommandFailException | NormalException | CreateVolumeException e) {
			// Handles the listed failure types. It writes an ErrorLog, marks the volume "error",
			// deletes this volume's job rows and removes the ShareNetworkIp and ShareNetwork
			// entities built in this call. It then undoes the backend work according to the stage
			// reached.
			log.debug(e.getMessage());

			em.persist(ErrorLog.builder()
					.message(e.getMessage())
					.volumeId(volumeId).build());

			Volume volume = volumeRepository.findByVolumeId(volumeId);
			volume.setStatus("error");

			jobPriorityRepository.deleteByVolumeId(volumeId);
			if (shareNetworkIp1 != null) {
				em.remove(shareNetworkIp1);
			}
			if (shareNetworkIp2 != null) {
				em.remove(shareNetworkIp2);
			}
			if (shareNetworkEntity != null) {
				em.remove(shareNetworkEntity);
			}
			// VOLUME_OLD and QOS_OLD skip the temporary share because it was deleted before the
			// volume was created. VSERVER_NEW still deletes it, because the vserver is created
			// before the share is removed. VOLUME_NEW deletes the volume and then the vserver.
			switch (stageMemory.getStage()) {
				case NONE_OLD:
					commandSender.deleteShareInException(projectId, token, detailShareResponse.getShare().getId());
					break;
				case VSERVER_OLD:
					commandSender.deleteShareInException(projectId, token, detailShareResponse.getShare().getId());
					// a new Tier and VolumeServer whose vserver was not created are marked deleted
					if (stageMemory.getVolumeServer() != null) {
						stageMemory.getTier().setDeleteYn("Y");
						stageMemory.getVolumeServer().setDeleteYn("Y");
					}
					break;
				case VOLUME_OLD:
					log.debug("remove volume {} in vserver {}", stageMemory.getVolumeName(), vServerName);
					commandSender.deleteVolumeInException(tempShareHost, 
							commandSender.getVolumeUuidWithVolumeName(tempShareHost, stageMemory.getVolumeName()));
					break;
				case QOS_OLD:
					log.debug("remove volume {}, qos {} in vserver {}", stageMemory.getVolumeName(),
							stageMemory.getQosPolicyUuid(), vServerName);
					commandSender.deleteVolumeInException(tempShareHost, 
							commandSender.getVolumeUuidWithVolumeName(tempShareHost, stageMemory.getVolumeName()));
					commandSender.deleteQosPolicyInException(tempShareHost, 
							stageMemory.getQosPolicyUuid());
					break;
				case NONE_NEW:
					commandSender.deleteShareInException(projectId, token, detailShareResponse.getShare().getId());
					break;
				case VSERVER_NEW:
					log.debug("remove vserver {} in vserver {}", newVServerName, vServerName);
					commandSender.deleteShareInException(projectId, token, detailShareResponse.getShare().getId());
					commandSender.deleteVserverInException(tempShareHost, 
							commandSender.getVserverUuid(tempShareHost, newVServerName));
					stageMemory.getTier().setDeleteYn("Y");
					stageMemory.getVolumeServer().setDeleteYn("Y");
					break;
				case VOLUME_NEW:
					log.debug("remove vserver {}, volume {} in vserver {}", newVServerName,
							stageMemory.getVolumeName(), vServerName);
					commandSender.deleteVolumeInException(tempShareHost, 
							commandSender.getVolumeUuidWithVolumeName(tempShareHost, stageMemory.getVolumeName()));
					commandSender.deleteVserverInException(tempShareHost, 
							commandSender.getVserverUuid(tempShareHost, newVServerName));
					stageMemory.getTier().setDeleteYn("Y");
					stageMemory.getVolumeServer().setDeleteYn("Y");
					break;
				default:
					break;
			}


			throw new Exception("Provisioning Error Released");
		} catch (Exception e) {
			// Catches every other exception, such as InterruptedException from the pauses or
			// runtime errors. The Exception thrown by the catch above is not caught here, because
			// sibling catch clauses do not handle each other's throws.
			e.printStackTrace();
			// Exceptions with no message, such as many NullPointerExceptions, are logged by class
			// name instead.
			if (e.getMessage() == null) {
				log.debug(e.getClass().getName());
				em.persist(ErrorLog.builder()
						.message(e.getClass().getName())
						.volumeId(volumeId).build());
			} else {
				log.debug(e.getMessage());
				em.persist(ErrorLog.builder()
						.message(e.getMessage())
						.volumeId(volumeId).build());
			}

			Volume volume = volumeRepository.findByVolumeId(volumeId);
			volume.setStatus("error");

			jobPriorityRepository.deleteByVolumeId(volumeId);
			if (shareNetworkIp1 != null) {
				em.remove(shareNetworkIp1);
			}
			if (shareNetworkIp2 != null) {
				em.remove(shareNetworkIp2);
			}
			if (shareNetworkEntity != null) {
				em.remove(shareNetworkEntity);
			}
			// Same stage-based undo as the first catch block.
			switch (stageMemory.getStage()) {
				case NONE_OLD:
					commandSender.deleteShareInException(projectId, token, detailShareResponse.getShare().getId());
					break;
				case VSERVER_OLD:
					commandSender.deleteShareInException(projectId, token, detailShareResponse.getShare().getId());
					// a new Tier and VolumeServer whose vserver was not created are marked deleted
					if (stageMemory.getVolumeServer() != null) {
						stageMemory.getTier().setDeleteYn("Y");
						stageMemory.getVolumeServer().setDeleteYn("Y");
					}
					break;
				case VOLUME_OLD:
					log.debug("remove volume {} in vserver {}", stageMemory.getVolumeName(), vServerName);
					commandSender.deleteVolumeInException(tempShareHost, 
							commandSender.getVolumeUuidWithVolumeName(tempShareHost, stageMemory.getVolumeName()));
					break;
				case QOS_OLD:
					log.debug("remove volume {}, qos {} in vserver {}", stageMemory.getVolumeName(),
							stageMemory.getQosPolicyUuid(), vServerName);
					commandSender.deleteVolumeInException(tempShareHost, 
							commandSender.getVolumeUuidWithVolumeName(tempShareHost, stageMemory.getVolumeName()));
					commandSender.deleteQosPolicyInException(tempShareHost, 
							stageMemory.getQosPolicyUuid());
					break;
				case NONE_NEW:
					commandSender.deleteShareInException(projectId, token, detailShareResponse.getShare().getId());
					break;
				case VSERVER_NEW:
					log.debug("remove vserver {} in vserver {}", newVServerName, vServerName);
					commandSender.deleteShareInException(projectId, token, detailShareResponse.getShare().getId());
					commandSender.deleteVserverInException(tempShareHost, 
							commandSender.getVserverUuid(tempShareHost, newVServerName));
					stageMemory.getTier().setDeleteYn("Y");
					stageMemory.getVolumeServer().setDeleteYn("Y");
					break;
				case VOLUME_NEW:
					log.debug("remove vserver {}, volume {} in vserver {}", newVServerName,
							stageMemory.getVolumeName(), vServerName);
					commandSender.deleteVolumeInException(tempShareHost, 
							commandSender.getVolumeUuidWithVolumeName(tempShareHost, stageMemory.getVolumeName()));
					commandSender.deleteVserverInException(tempShareHost, 
							commandSender.getVserverUuid(tempShareHost, newVServerName));

					stageMemory.getTier().setDeleteYn("Y");
					stageMemory.getVolumeServer().setDeleteYn("Y");
					break;
				default:
					break;
			}
			throw new Exception("Provisioning Error Released");
		}
	}

	public List<String> getAvailableAddresses(String startIp, String endIp, SubnetUtils subnetUtils) {
		List<String> availableAddresses = new LinkedList<String>();
		boolean startIpFlag = false;
		boolean endIpFlag = false;
		for (String s : subnetUtils.getInfo().getAllAddresses()) {
			if (s.equals(startIp))
				startIpFlag = true;
			if (s.equals(endIp))
				endIpFlag = true;

			// endIpFlag can turn true before startIpFlag; the else-if then adds the first matching
			// start address and stops.
			if (startIpFlag && !endIpFlag) {
				availableAddresses.add(s);
			} else if (startIpFlag && endIpFlag) {
				availableAddresses.add(s);
				break;
			}
		}
		for (String s : availableAddresses) {
			log.debug("available addresses : {} ", s);
		}
		return availableAddresses;
	}

	/**
	 * Deletes the JobPriority row for the project/network/host key, which lets any setPriority
	 * caller waiting on that row proceed. noRollbackFor keeps the error handling's writes when a
	 * failure is rethrown.
	 */
	@Transactional(noRollbackFor = Exception.class)
	@Lock(LockModeType.PESSIMISTIC_WRITE)
	public void unSetPriority(PriorityParameters priorityParameters) throws IOException, JSchException, InterruptedException {
		try {
			log.debug("unset priority processing");

			JobPriority jobPriority = jobPriorityRepository.findByProjectIdAndShareNetworkIdAndHostName(priorityParameters.getProjectId()
					, priorityParameters.getShareNetworkId(), priorityParameters.getHostName());
			if (jobPriority != null) {
				log.debug("remove jobPriority");
				jobPriorityRepository.delete(jobPriority);
			}
		} catch (Exception e) {
			em.persist(ErrorLog.builder()
					.message(e.getMessage())
					.volumeId(priorityParameters.getVolumeId()).build());
			Volume volume = volumeRepository.findByVolumeId(priorityParameters.getVolumeId());
			volume.setStatus("error");
			// Teardown runs only if a job row for this volume still exists. It deletes that row,
			// the temporary share, the ONTAP volume and the vserver, then marks the Tier and
			// VolumeServer deleted by the ids in priorityParameters.
			if(jobPriorityRepository.findByVolumeId(priorityParameters.getVolumeId()) != null) {
				jobPriorityRepository.deleteByVolumeId(priorityParameters.getVolumeId());
	
				commandSender.deleteShare(priorityParameters.getProjectId(), priorityParameters.getToken(), priorityParameters.getTempShareId());
				commandSender.deleteVolume(priorityParameters.getHostName(), priorityParameters.getVolumeOntapId());
				commandSender.deleteVserver(priorityParameters.getHostName(),
						commandSender.getVserverUuid(priorityParameters.getHostName(), priorityParameters.getVServerName()));
	
				tierRepository.findByTierId(priorityParameters.getTierId()).setDeleteYn("Y");
				volumeServerRepository.findByVolumeServerId(priorityParameters.getVolumeServerId()).setDeleteYn("Y");
			}
		}
	}
}
