/*
 * Wraps outbound calls: JSON REST requests to the share, identity and network services with an
 * X-Auth-Token header, REST requests to a storage backend with Basic credentials, and backend CLI
 * commands over SSH through JSch or an sshpass subprocess. Public methods build a URL or command
 * line, pass it to a sender, and parse JSON replies into DTOs with the shared Jackson mapper.
 * Backend senders look the host name up in BackendInfoRepository on every call. InException
 * variants turn client errors into an empty 400 response, and backend deletes that return a job
 * wait in asyncJobWaiting for its success.
 */
package com.garrenex.iscsigw.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.garrenex.iscsigw.component.PolicyManager;
import com.garrenex.iscsigw.dto.manila.share.create.CreateShareResponse;
import com.garrenex.iscsigw.dto.manila.share.detail.DetailShareResponse;
import com.garrenex.iscsigw.dto.manila.sharenetwork.detail.DetailShareNetworkResponse;
import com.garrenex.iscsigw.dto.manila.shareserver.detail.DetailShareServerResponse;
import com.garrenex.iscsigw.dto.network.subnet.detailsubnet.DetailSubnetResponse;
import com.garrenex.iscsigw.dto.ontap.job.get.JobStatusResponse;
import com.garrenex.iscsigw.dto.ontap.policyMap.PolicyMapDto;
import com.garrenex.iscsigw.dto.ontap.port.detail.DetailPortResponse;
import com.garrenex.iscsigw.dto.ontap.port.listportwithipspacename.ListPortWithIpspaceNameResponse;
import com.garrenex.iscsigw.dto.ontap.volume.delete.DeleteVolumeResponse;
import com.garrenex.iscsigw.dto.ontap.volume.detail.VolumeDetailResponse;
import com.garrenex.iscsigw.dto.ontap.volume.listwithname.VolumeListWithNameResponse;
import com.garrenex.iscsigw.dto.ontap.vserver.delete.DeleteVserverDto;
import com.garrenex.iscsigw.dto.self.PortDetail;
import com.garrenex.iscsigw.entity.BackendInfo;
import com.garrenex.iscsigw.entity.BackendInfoRepository;
import com.garrenex.iscsigw.entity.IscsiUser;
import com.garrenex.iscsigw.entity.IscsiUserRepository;
import com.garrenex.iscsigw.exception.CommandFailException;
import com.garrenex.iscsigw.exception.NormalException;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

/**
 * Keeps no per-call state in fields; nothing here caches tokens, SSH sessions or backend records,
 * so every method starts from the injected collaborators and configuration.
 */
@Service
public class CommandSender {

    /**
     * Pretty-printing Gson used only for debug logging of request params that are neither String
     * nor HashMap and of parsed PortDetail objects; HashMap params are logged with a fresh default
     * Gson instead.
     */
    Gson gson;
    /**
     * Jackson mapper built in the constructor rather than injected, used for every response parse;
     * a body that does not fit the target DTO reaches callers as JsonProcessingException.
     */
    ObjectMapper objectMapper;

    private static final Logger log = LoggerFactory.getLogger(CommandSender.class);

    /**
     * Shared HTTP client for every REST call; with Spring's default error handler a 4xx reply
     * raises HttpClientErrorException, which the senders below catch or convert, while other
     * failures pass straight up.
     */
    @Autowired
    RestTemplate restTemplate;
    /**
     * Maps a host name to the backend's IP, CLI account and password and the API details that
     * BackendInfoObject exposes; a missing entry makes the SSH senders throw and the HTTP senders
     * return a 400 response.
     */
    @Autowired
    BackendInfoRepository backendInfoRepository;
    @Autowired
    IscsiUserRepository iscsiUserRepository;
    /**
     * Admin credentials sent only by getAuthToken, whose token serves the WithAdminAuth methods
     * and shareList.
     */
    @Value("${kt.manila.admin-name}")
    String openstackAccount;
    @Value("${kt.manila.admin-password}")
    String openstackPassword;
    /**
     * Put in the URL path by the WithAdminAuth methods in place of a caller-supplied project id.
     */
    @Value("${kt.manila.admin-project-id}")
    String openstackAdminProjectId;
    /**
     * Base of every share-service URL; calls append "/" plus a project id and a resource path,
     * e.g. base + "/p1/shares/s1".
     */
    @Value("${kt.endpoint.share}")
    String shareEndpoint;
    /**
     * Base for token requests; getAuthToken appends "/auth/tokens?nocatalog".
     */
    @Value("${kt.endpoint.identity}")
    String identityEndpoint;
    /**
     * Base for subnet lookups; unlike share URLs no project id is inserted after it.
     */
    @Value("${kt.endpoint.network}")
    String networkEndpoint;
    /**
     * Port for the three JSch senders; the sshpass path leaves the port to ssh's own defaults and
     * configuration.
     */
    final int ONTAP_CLI_PORT = 22;  //SSH ,JSCH


    /**
     * Both serializers are built once here; Gson pretty printing affects only log output, never a
     * request body.
     */
    public CommandSender() {
        this.objectMapper = new ObjectMapper();
        this.gson = new GsonBuilder().setPrettyPrinting().create();
    }


    public void dummytest() {

    }


    /**
     * Sends the JSON text from RequestBody.createShare as a String body to base/projectId/shares;
     * a 4xx reply becomes NormalException with the trimmed service message, and a 2xx body is
     * parsed into CreateShareResponse.
     */
    public CreateShareResponse createShare(String projectId, String token, String description, String shareType, String shareProto, String shareNetworkId, String name, String size) throws JsonProcessingException {
        String body = RequestBody.createShare(description, shareType, shareProto, shareNetworkId, name, size);
        ResponseEntity<String> responseEntity = this.sendByHttpWithAuth(body, shareEndpoint + "/" + projectId + "/shares", HttpMethod.POST, token);

        return objectMapper.readValue(responseEntity.getBody(), CreateShareResponse.class);
    }


    /**
     * The response body is ignored, but a 4xx still surfaces as NormalException from
     * sendByHttpWithAuth.
     */
    public void deleteShare(String projectId, String token, String shareId) {
        log.debug("project id : {} \n share id : {}", projectId, shareId);
        this.sendByHttpWithAuth(null, shareEndpoint + "/" + projectId + "/shares/" + shareId, HttpMethod.DELETE, token);
    }

    /**
     * Same request as deleteShare, but a 4xx is swallowed into an ignored 400 response, so cleanup
     * after another failure raises no second error here.
     */
    public void deleteShareInException(String projectId, String token, String shareId) {
        log.debug("project id : {} \n share id : {}", projectId, shareId);
        this.sendByHttpWithAuthInException(null, shareEndpoint + "/" + projectId + "/shares/" + shareId, HttpMethod.DELETE, token);
    }


    /**
     * Reads one share with the caller's token and project; any 2xx body is parsed as
     * DetailShareResponse.
     */
    public DetailShareResponse detailShare(String projectId, String token, String shareId) throws JsonProcessingException {
        log.debug("project id : {} \nshare id : {}", projectId, shareId);
        ResponseEntity<String> responseEntity = this.sendByHttpWithAuth(null, shareEndpoint + "/" + projectId + "/shares/" + shareId, HttpMethod.GET, token);
        return objectMapper.readValue(responseEntity.getBody(), DetailShareResponse.class);
    }

    /**
     * Obtains a fresh admin token on each call, one extra identity request, and puts the admin
     * project id in the path, so the caller supplies neither a token nor a project id.
     */
    public DetailShareResponse detailShareWithAdminAuth(String shareId) throws JsonProcessingException {
        log.debug("share id : {}", shareId);
        String token = this.getAuthToken();
        ResponseEntity<String> responseEntity = this.sendByHttpWithAuth(null, shareEndpoint + "/" + openstackAdminProjectId + "/shares/" + shareId, HttpMethod.GET, token);
        return objectMapper.readValue(responseEntity.getBody(), DetailShareResponse.class);
    }

    /**
     * Fetches one share server with the caller's credentials and parses it into
     * DetailShareServerResponse.
     */
    public DetailShareServerResponse detailShareServer(String projectId, String token, String shareServerId) throws JsonProcessingException {
        log.debug("project id : {} \n share server id : {}", projectId, shareServerId);
        ResponseEntity<String> responseEntity = this.sendByHttpWithAuth(null, shareEndpoint + "/" + projectId + "/share-servers/" + shareServerId, HttpMethod.GET, token);
        return objectMapper.readValue(responseEntity.getBody(), DetailShareServerResponse.class);
    }

    /**
     * Admin variant of detailShareServer; each call requests a new token first.
     */
    public DetailShareServerResponse detailShareServerWithAdminAuth(String shareServerId) throws JsonProcessingException {
        log.debug("share server id : {}", shareServerId);
        String token = this.getAuthToken();
        ResponseEntity<String> responseEntity = this.sendByHttpWithAuth(null, shareEndpoint + "/" + openstackAdminProjectId + "/share-servers/" + shareServerId, HttpMethod.GET, token);
        return objectMapper.readValue(responseEntity.getBody(), DetailShareServerResponse.class);
    }

    /**
     * Reads one share network with the caller's token and project id.
     */
    public DetailShareNetworkResponse detailShareNetwork(String projectId, String token, String shareNetworkId) throws JsonProcessingException {
        log.debug("project id : {} \nshare network id : {}", projectId, shareNetworkId);
        ResponseEntity<String> responseEntity = this.sendByHttpWithAuth(null, shareEndpoint + "/" + projectId + "/share-networks/" + shareNetworkId, HttpMethod.GET, token);
        return objectMapper.readValue(responseEntity.getBody(), DetailShareNetworkResponse.class);
    }


    /**
     * Admin variant of detailShareNetwork; each call requests a new token first.
     */
    public DetailShareNetworkResponse detailShareNetworkWithAdminAuth(String shareNetworkId) throws JsonProcessingException {
        log.debug("share network id : {}", shareNetworkId);
        String token = this.getAuthToken();
        ResponseEntity<String> responseEntity = this.sendByHttpWithAuth(null, shareEndpoint + "/" + openstackAdminProjectId + "/share-networks/" + shareNetworkId, HttpMethod.GET, token);
        return objectMapper.readValue(responseEntity.getBody(), DetailShareNetworkResponse.class);
    }


    /**
     * Same admin read, but extra request headers are added by sendByHttpWithAuthAndHeaders; a 4xx
     * there becomes NormalException with the full exception message rather than the trimmed one.
     */
    public DetailShareNetworkResponse detailShareNetworkWithAdminAuthAndHeaderParameters(String shareNetworkId, Map<String, String> headerParameters) throws JsonProcessingException {
        log.debug("share network id : {}", shareNetworkId);
        String token = this.getAuthToken();
        ResponseEntity<String> responseEntity = this.sendByHttpWithAuthAndHeaders(null, shareEndpoint + "/" + openstackAdminProjectId + "/share-networks/" + shareNetworkId, HttpMethod.GET, token, headerParameters);
        return objectMapper.readValue(responseEntity.getBody(), DetailShareNetworkResponse.class);
    }


    /**
     * Derives a backend volume name from the share's export location: the text between the first
     * and second slash.
     */
    public String getOntapVolumeName(String projectId, String token, String shareUuid) throws JsonProcessingException {
        log.debug("project id : {} \nshare uuid : {}", projectId, shareUuid);

        ResponseEntity<String> responseEntity = this.sendByHttpWithAuth(null, shareEndpoint + "/" + projectId + "/shares/" + shareUuid, HttpMethod.GET, token);
        DetailShareResponse detailShareResponse = objectMapper.readValue(responseEntity.getBody(), DetailShareResponse.class);

        return detailShareResponse.getShare().getExportLocation().split("/")[1];
    }


    /**
     * Uses an admin token with the given project id and lists that project's share servers; the
     * result is only written to the debug log.
     */
    public void shareList(String projectId) {
        log.debug("project id : {}", projectId);
        String token = this.getAuthToken();
        ResponseEntity<String> responseEntity = this.sendByHttpWithAuth(null, shareEndpoint + "/" + projectId + "/share-servers", HttpMethod.GET, token);
        log.debug(responseEntity.getBody());
    }


    /**
     * Asks the backend for the Ethernet ports whose broadcast domain belongs to the named ipspace.
     * If the host name is unknown, the sender returns a 400 with a plain-text body, which fails
     * JSON parsing and reaches the caller as JsonProcessingException.
     */
    public ListPortWithIpspaceNameResponse listPortWithIpspace(String hostName, String ipSpace) throws JsonProcessingException {
        log.debug("host name : {} \nipspace : {}", hostName, ipSpace);

        ResponseEntity<String> responseEntity = this.sendToOntapByHttp(null, hostName, "/api/network/ethernet/ports?broadcast_domain.ipspace.name=" + ipSpace, HttpMethod.GET);
        return objectMapper.readValue(responseEntity.getBody(), ListPortWithIpspaceNameResponse.class);
    }


    /**
     * Reads a single port by id; an unknown host ends in JsonProcessingException as in
     * listPortWithIpspace.
     */
    public DetailPortResponse detailPort(String hostName, String portId) throws JsonProcessingException {
        log.debug("host name : {} \nport id : {}", hostName, portId);

        ResponseEntity<String> responseEntity = this.sendToOntapByHttp(null, hostName, "/api/network/ethernet/ports/" + portId, HttpMethod.GET);
        return objectMapper.readValue(responseEntity.getBody(), DetailPortResponse.class);
    }


    /**
     * Reads one volume by UUID; an unknown host ends in JsonProcessingException as above.
     */
    public VolumeDetailResponse getVolumeDetail(String hostName, String volumeUuid) throws JsonProcessingException {
        log.debug("host name : {} \nvolume uuid : {}", hostName, volumeUuid);

        ResponseEntity<String> responseEntity = this.sendToOntapByHttp(null, hostName, "/api/storage/volumes/" + volumeUuid, HttpMethod.GET);
        return objectMapper.readValue(responseEntity.getBody(), VolumeDetailResponse.class);
    }


    /**
     * Looks a volume up by name filter and returns the UUID of the first record.
     */
    public String getVolumeUuidWithVolumeName(String hostName, String volumeName) throws JsonProcessingException {
        log.debug("host name : {} \nvolume name : {}", hostName, volumeName);

        ResponseEntity<String> responseEntity = this.sendToOntapByHttp(null, hostName, "/api/storage/volumes?name=" + volumeName, HttpMethod.GET);
        VolumeListWithNameResponse volumeListWithNameResponse = objectMapper.readValue(responseEntity.getBody(), VolumeListWithNameResponse.class);

        // An empty records list throws IndexOutOfBoundsException; when several volumes match, only
        // the first returned is used.
        return volumeListWithNameResponse.getRecords().get(0).getUuid();
    }


    /**
     * POSTs the map as the JSON body of a new QoS policy; RestTemplate's message converter
     * serializes the map, and the reply is only logged.
     */
    public void createQosPolicy(String hostName, HashMap<String, Object> param) throws JsonProcessingException {
        log.debug("host name : {}, \nparam : {}", hostName, new Gson().toJson(param));

        ResponseEntity<String> responseEntity = this.sendToOntapByHttp(param, hostName, "/api/storage/qos/policies", HttpMethod.POST);
        log.debug("QOS Response : {}", responseEntity.getBody());
    }


    /**
     * Resolves a QoS policy name to its UUID by querying with a name filter.
     */
    public String getPolicyId(String hostName, String policyName) throws JsonProcessingException {
        log.debug("host name : {}, \npolicyName : {}", hostName, policyName);

        ResponseEntity<String> responseEntity = this.sendToOntapByHttp(null, hostName, "/api/storage/qos/policies?name=" + policyName, HttpMethod.GET);
        log.debug("QOS Response : {}", responseEntity.getBody());
        PolicyMapDto policyMapDto = objectMapper.readValue(responseEntity.getBody(), PolicyMapDto.class);
        // First record wins; no match throws IndexOutOfBoundsException.
        return policyMapDto.getRecords().get(0).getUuid();
    }


    /**
     * Sends the map as a PATCH to the volume with this UUID; the reply is only logged, nothing is
     * parsed.
     */
    public void createWorkload(String hostName, HashMap<String, Object> param, String volumeUuid) throws JsonProcessingException {
        log.debug("host name : {}, \nparam : {}", hostName, new Gson().toJson(param));

        ResponseEntity<String> responseEntity = this.sendToOntapByHttp(param, hostName, "/api/storage/volumes/" + volumeUuid, HttpMethod.PATCH);
        log.debug("Workload Response : {}", responseEntity.getBody());
    }

    /**
     * Deletion on the backend is asynchronous: the DELETE reply carries a job, and this method
     * returns only after asyncJobWaiting sees that job succeed.
     */
    public void deleteVolume(String hostName, String volumeUuid) throws JsonProcessingException, InterruptedException {
        log.debug("host name : {}, \nvolumeUuid : {}", hostName, volumeUuid);

        ResponseEntity<String> responseEntity = this.sendToOntapByHttp(null, hostName, "/api/storage/volumes/" + volumeUuid, HttpMethod.DELETE);
        DeleteVolumeResponse deleteVolumeResponse = objectMapper.readValue(responseEntity.getBody(), DeleteVolumeResponse.class);
        // The job UUID comes from the DELETE reply; a reply without a job object throws
        // NullPointerException here.
        this.asyncJobWaiting(hostName, deleteVolumeResponse.getJob().getUuid());
        log.debug("Response : {}", responseEntity.getBody());
    }


    /**
     * Cleanup variant: a 4xx from the backend, or an unknown host, ends the method quietly; other
     * exceptions from the RestTemplate still propagate, and a 2xx delete is still awaited until
     * its job succeeds.
     */
    public void deleteVolumeInException(String hostName, String volumeUuid) throws JsonProcessingException, InterruptedException {
        log.debug("host name : {}, \nvolumeUuid : {}", hostName, volumeUuid);

        ResponseEntity<String> responseEntity = this.sendToOntapByHttpInException(null, hostName, "/api/storage/volumes/" + volumeUuid, HttpMethod.DELETE);
        // a refused delete comes back without a body, and the cleanup goes on
        if (!responseEntity.getStatusCode().is2xxSuccessful()) {
            return;
        }
        DeleteVolumeResponse deleteVolumeResponse = objectMapper.readValue(responseEntity.getBody(), DeleteVolumeResponse.class);
        this.asyncJobWaiting(hostName, deleteVolumeResponse.getJob().getUuid());
        log.debug("Response : {}", responseEntity.getBody());
    }


    /**
     * Polls the cluster job every JOB_DELAY_5S until its state equals "success".
     */
    public void asyncJobWaiting(String hostName, String jobUuid) throws JsonProcessingException, InterruptedException {
        ResponseEntity<String> responseEntity = this.sendToOntapByHttp(null, hostName, "/api/cluster/jobs/" + jobUuid, HttpMethod.GET);
        log.debug("Async Response : {}", responseEntity.getBody());

        JobStatusResponse jobStatusResponse = objectMapper.readValue(responseEntity.getBody(), JobStatusResponse.class);
        // Any other state, null included, sleeps and re-reads the job; the loop has no attempt
        // limit, so the caller's thread is held for the job's whole run.
        while ((jobStatusResponse.getState() == null) || !(jobStatusResponse.getState().equals("success"))) {
            Thread.sleep(PolicyManager.JOB_DELAY_5S);

            responseEntity = this.sendToOntapByHttp(null, hostName, "/api/cluster/jobs/" + jobUuid, HttpMethod.GET);
            jobStatusResponse = objectMapper.readValue(responseEntity.getBody(), JobStatusResponse.class);
            // A "failure" state read inside the loop is raised as NormalException carrying the
            // job's own message and status 500.
            if ("failure".equals(jobStatusResponse.getState())) {
                throw new NormalException(jobStatusResponse.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
            }
        }
    }


    /**
     * Deletes a QoS policy directly; unlike the volume and vserver deletes, no job is awaited.
     */
    public void deleteQosPolicy(String hostName, String qosPolicyId) {
        log.debug("host name : {}, \nqosPolicyId : {}", hostName, qosPolicyId);

        ResponseEntity<String> responseEntity = this.sendToOntapByHttp(null, hostName, "/api/storage/qos/policies/" + qosPolicyId, HttpMethod.DELETE);
        log.debug("QOS Response : {}", responseEntity.getBody());
    }


    /**
     * A 4xx is swallowed; the logged body is then null.
     */
    public void deleteQosPolicyInException(String hostName, String qosPolicyId) {
        log.debug("host name : {}, \nqosPolicyId : {}", hostName, qosPolicyId);

        ResponseEntity<String> responseEntity = this.sendToOntapByHttpInException(null, hostName, "/api/storage/qos/policies/" + qosPolicyId, HttpMethod.DELETE);
        log.debug("QOS Response : {}", responseEntity.getBody());
    }


    /**
     * Deletes a storage VM and waits for the resulting job, as deleteVolume does.
     */
    public void deleteVserver(String hostName, String vserverId) throws JsonProcessingException, InterruptedException {
        log.debug("host name : {}, \nvserverId : {}", hostName, vserverId);
        ResponseEntity<String> responseEntity = this.sendToOntapByHttp(null, hostName, "/api/svm/svms/" + vserverId, HttpMethod.DELETE);
        log.debug("QOS Response : {}", responseEntity.getBody());

        DeleteVserverDto deleteVserverDto = objectMapper.readValue(responseEntity.getBody(), DeleteVserverDto.class);
        this.asyncJobWaiting(hostName, deleteVserverDto.getJob().getUuid());
    }


    /**
     * Cleanup variant; see deleteVolumeInException for which failures still propagate.
     */
    public void deleteVserverInException(String hostName, String vserverId) throws JsonProcessingException, InterruptedException {
        log.debug("host name : {}, \nvserverId : {}", hostName, vserverId);
        ResponseEntity<String> responseEntity = this.sendToOntapByHttpInException(null, hostName, "/api/svm/svms/" + vserverId, HttpMethod.DELETE);
        // a refused delete comes back without a body, and the cleanup goes on
        if (!responseEntity.getStatusCode().is2xxSuccessful()) {
            return;
        }
        log.debug("QOS Response : {}", responseEntity.getBody());

        DeleteVserverDto deleteVserverDto = objectMapper.readValue(responseEntity.getBody(), DeleteVserverDto.class);
        this.asyncJobWaiting(hostName, deleteVserverDto.getJob().getUuid());
    }


    /**
     * Reads the storage VM's UUID from the CLI "vserver show" text.
     */
    public String getVserverUuid(String hostName, String vServerName) throws JSchException, IOException {
        String command = String.format("vserver show -vserver %s", cliArg(vServerName));
        log.debug(command);
        this.sendToOntapByJsch(command, hostName);
        // The last line containing "Vserver UUID" is taken; for "  Vserver UUID: 0a1b-22" the
        // split on ":" gives "0a1b-22" after trimming. If no such line appears, line is null and
        // split throws NullPointerException; a value containing a colon would be cut at it.
        String line = findVolumeInfoLineContainsWord(this.sendToOntapByJsch(command, hostName), "Vserver UUID");
        String[] lines = line.split(":");
        return lines[1].trim();
    }


    /**
     * Creates an iSCSI-only storage VM in the given ipspace with a root volume named by
     * PolicyManager.makeRootVolumeName; it runs through JSch, so output containing "error" raises
     * CommandFailException.
     */
    public void createIscsiVserver(String hostName, String ipSpace, String vServerName) throws IOException, JSchException {
        log.debug("host name : {} \nipspace : {}\nvserver name : {}", hostName, ipSpace, vServerName);
        String command = String.format("vserver create -vserver %s -subtype default -rootvolume %s -rootvolume-security-style unix -language C.UTF-8 -snapshot-policy default -data-services data-iscsi -foreground true -ipspace %s", cliArg(vServerName), cliArg(PolicyManager.makeRootVolumeName(vServerName)), cliArg(ipSpace));
        log.debug(command);
        this.sendToOntapByJsch(command, hostName);
    }


    /**
     * Same command through the sshpass subprocess; the output is only logged, and no error check
     * is made on it.
     */
    public void _createIscsiVserver(String hostName, String ipSpace, String vServerName) throws IOException {
        log.debug("host name : {} \nipspace : {}\nvserver name : {}", hostName, ipSpace, vServerName);
        String command = String.format("vserver create -vserver %s -subtype default -rootvolume %s -rootvolume-security-style unix -language C.UTF-8 -snapshot-policy default -data-services data-iscsi -foreground true -ipspace %s", cliArg(vServerName), cliArg(PolicyManager.makeRootVolumeName(vServerName)), cliArg(ipSpace));
        log.debug(command);
        this.sendToOntapBySsh(command, hostName);
    }


    /**
     * Parses "ipspace show" output into two node:port pairs.
     */
    public List<PortDetail> detailPortViaSsh(String hostName, String ipSpace) throws IOException {
        String command = String.format("ipspace show -ipspace %s", cliArg(ipSpace));
        log.debug(command);
        String output = sendToOntapBySsh(command, hostName);


        // idx ends at the last line containing "Ports", or stays 0 if none does.
        int i = 0;
        int idx = 0;
        String[] arr = output.split("\n");
        for (String line : arr) {
            if (line.contains("Ports")) {
                idx = i;
            }
            i++;
        }
        // Takes the text after "Ports: "; for "  Ports: node-1:e0a" the node is "node-1" and the
        // port is everything after the first colon, "e0a".
        String firstPort = arr[idx].substring(arr[idx].indexOf("Ports: ") + 7);
        // The second pair is read from the next line with all spaces removed, so "
        // node-2:e0b" becomes "node-2:e0b". A ports line that is the last line throws
        // ArrayIndexOutOfBoundsException; a pair without a colon throws
        // StringIndexOutOfBoundsException.
        String secondPort = arr[idx + 1].replace(" ", "");
        PortDetail portDetail1 = PortDetail.builder()
                .node(firstPort.substring(0, firstPort.indexOf(":")))
                .port(firstPort.substring(firstPort.indexOf(":") + 1))
                .build();
        PortDetail portDetail2 = PortDetail.builder()
                .node(secondPort.substring(0, secondPort.indexOf(":")))
                .port(secondPort.substring(secondPort.indexOf(":") + 1))
                .build();


        // Exactly two entries are returned whatever the ipspace holds; ports on later lines are
        // ignored.
        LinkedList<PortDetail> portDetails = new LinkedList<>();
        portDetails.add(portDetail1);
        portDetails.add(portDetail2);
        for (PortDetail portDetail : portDetails) {
            log.debug(gson.toJson(portDetail));
        }

        return portDetails;
    }


    /**
     * Creates an iSCSI data interface on the storage VM, homed on the given node and port; via
     * JSch, so "error" in the output raises CommandFailException.
     */
    public void createInterface(String hostName, String lifName, String vServerName, String ipAddress, String netmask, String homeNode, String homePort) throws IOException, JSchException, CommandFailException {
        String command = String.format("network interface create -vserver %s -lif %s -data-protocol iscsi -address %s -netmask %s -service-policy default-data-blocks -role data -home-node %s -home-port %s -status-admin up", cliArg(vServerName), cliArg(lifName), cliArg(ipAddress), cliArg(netmask), cliArg(homeNode), cliArg(homePort));
        log.debug(command);
        this.sendToOntapByJsch(command, hostName);
    }


    /**
     * sshpass variant of createInterface with the same command; the output is not checked.
     */
    public void _createInterface(String hostName, String lifName, String vServerName, String ipAddress, String netmask, String homeNode, String homePort) throws IOException {
        String command = String.format("network interface create -vserver %s -lif %s -data-protocol iscsi -address %s -netmask %s -service-policy default-data-blocks -role data -home-node %s -home-port %s -status-admin up", cliArg(vServerName), cliArg(lifName), cliArg(ipAddress), cliArg(netmask), cliArg(homeNode), cliArg(homePort));
        log.debug(command);
        this.sendToOntapBySsh(command, hostName);
    }


    /**
     * Creates the iSCSI service on the storage VM with the given target alias and admin status up.
     */
    public void iscsiAdminUp(String hostName, String vServerName, String vServerAlias) throws IOException, JSchException {
        String command = String.format("vserver iscsi create -vserver %s -target-alias %s -status-admin up", cliArg(vServerName), cliArg(vServerAlias));
        log.debug(command);
        this.sendToOntapByJsch(command, hostName);
    }


    /**
     * sshpass variant of iscsiAdminUp; the output is not checked.
     */
    public void _iscsiAdminUp(String hostName, String vServerName, String vServerAlias) throws IOException {
        String command = String.format("vserver iscsi create -vserver %s -target-alias %s -status-admin up", cliArg(vServerName), cliArg(vServerAlias));
        log.debug(command);
        this.sendToOntapBySsh(command, hostName);
    }


    /**
     * Creates a RW volume; size passes through cliArg as given, so it must already be in a form
     * the CLI accepts such as "10GB". The fixed permission and policy flags are literal and not
     * quoted.
     */
    public void createIscsiVolume(String hostName, String vServerName, String volumeName, String size, String aggregate) throws IOException, JSchException {
        String command = String.format("volume create -vserver %s -volume %s -aggregate %s -size %s -state online -policy default -unix-permissions ---rwxr-xr-x -type RW -snapshot-policy default -foreground true -tiering-policy none", cliArg(vServerName), cliArg(volumeName), cliArg(aggregate), cliArg(size));
        log.debug(command);
        this.sendToOntapByJsch(command, hostName);
    }


    /**
     * sshpass variant of createIscsiVolume; the output is not checked.
     */
    public void _createIscsiVolume(String hostName, String vServerName, String volumeName, String size, String aggregate) throws IOException {
        String command = String.format("volume create -vserver %s -volume %s -aggregate %s -size %s -state online -policy default -unix-permissions ---rwxr-xr-x -type RW -snapshot-policy default -foreground true -tiering-policy none", cliArg(vServerName), cliArg(volumeName), cliArg(aggregate), cliArg(size));
        log.debug(command);
        this.sendToOntapBySsh(command, hostName);
    }


    /**
     * Creates a LUN at path with space reservation enabled and space allocation disabled.
     */
    public void createLun(String hostName, String vServerName, String path, String size, String osType) throws IOException, JSchException {
        // create lun
        String command = String.format("lun create -vserver %s -path %s -size %s -ostype %s -space-reserve enabled -space-allocation disabled -class regular", cliArg(vServerName), cliArg(path), cliArg(size), cliArg(osType));
        log.debug(command);
        this.sendToOntapByJsch(command, hostName);
    }


    /**
     * sshpass variant of createLun; the output is not checked.
     */
    public void _createLun(String hostName, String vServerName, String path, String size, String osType) throws IOException {
        // create lun
        String command = String.format("lun create -vserver %s -path %s -size %s -ostype %s -space-reserve enabled -space-allocation disabled -class regular", cliArg(vServerName), cliArg(path), cliArg(size), cliArg(osType));
        log.debug(command);
        this.sendToOntapBySsh(command, hostName);
    }


    /**
     * Creates an igroup with protocol mixed and the given OS type.
     */
    public void createIgroup(String hostName, String vServerName, String igroupName, String osType) throws JSchException, IOException {
        String command = String.format("lun igroup create -vserver %s -igroup %s -protocol mixed -ostype %s", cliArg(vServerName), cliArg(igroupName), cliArg(osType));
        log.debug(command);
        this.sendToOntapByJsch(command, hostName);
    }


    /**
     * Adds one initiator name to the named igroup.
     */
    public void addInitiator(String hostName, String vServerName, String igroupName, String iqn) throws IOException, JSchException {
        String command = String.format("lun igroup add -vserver %s -igroup %s -initiator %s", cliArg(vServerName), cliArg(igroupName), cliArg(iqn));
        log.debug(command);
        this.sendToOntapByJsch(command, hostName);
    }


    /**
     * Maps the LUN at path to the igroup; lunId is passed as a quoted string, so callers pass the
     * number as text.
     */
    public void lunMapping(String hostName, String vServerName, String path, String igroupName, String lunId) throws IOException, JSchException {
        String command = String.format("lun mapping create -vserver %s -path %s -igroup %s -lun-id %s", cliArg(vServerName), cliArg(path), cliArg(igroupName), cliArg(lunId));
        log.debug(command);
        this.sendToOntapByJsch(command, hostName);
    }


    /**
     * Removes one initiator from the igroup with -force.
     */
    public void deleteInitiator(String hostName, String vServerName, String igroupName, String initiator) throws JSchException, IOException {
        String command = String.format("lun igroup remove -vserver %s -igroup %s -initiator %s -force", cliArg(vServerName), cliArg(igroupName), cliArg(initiator));
        log.debug(command);
        this.sendToOntapByJsch(command, hostName);
    }


    /**
     * Takes a volume offline with -force through the CLI, in the same style as _deleteVolume.
     */
    public void _volumeOffline(String hostName, String vServerName, String volumeName) throws JSchException, IOException {
        String command = String.format("volume offline -vserver %s -volume %s -force", cliArg(vServerName), cliArg(volumeName));
        log.debug(command);
        this.sendToOntapByJsch(command, hostName);
    }


    /**
     * CLI volume delete; unlike deleteVolume no job is polled, and it returns when the SSH command
     * ends.
     */
    public void _deleteVolume(String hostName, String vServerName, String volumeName) throws JSchException, IOException {
        String command = String.format("volume delete -vserver %s -volume %s", cliArg(vServerName), cliArg(volumeName));
        log.debug(command);
        this.sendToOntapByJsch(command, hostName);
    }


    /**
     * Deletes an igroup with -force; this command has no "lun" prefix, unlike createIgroup.
     */
    public void deleteIgroup(String hostName, String vServerName, String igroupName) throws JSchException, IOException {
        String command = String.format("igroup delete -vserver %s -igroup %s -force", cliArg(vServerName), cliArg(igroupName));
        log.debug(command);
        this.sendToOntapByJsch(command, hostName);
    }


    /**
     * Checks whether the volume's space guarantee style is "volume" (thick provisioning).
     */
    public boolean checkSpaceGuaranteeStyleVolume(String hostName, String vServerName, String volumeName) throws JSchException, IOException {
        // Reads "volume show" through sendToOntapToReadLog, which never raises on the word
        // "error", so a field value containing it cannot abort the check.
        String command = String.format("volume show -vserver %s -volume %s", cliArg(vServerName), cliArg(volumeName));
        log.debug(command);
        final String SPACE_GUARANTEE_STYLE = "Space Guarantee Style";
        String line = findVolumeInfoLineContainsWord(this.sendToOntapToReadLog(command, hostName), SPACE_GUARANTEE_STYLE);
        // The whole line is searched, but the label itself holds no "volume", so "Space Guarantee
        // Style: volume" returns true and "...: none" false. A missing line leaves line null and
        // throws NullPointerException.
        return line.contains("volume");
    }


    /**
     * Returns the node hosting the volume, taken from "volume show" output.
     */
    public String getNodeName(String hostName, String vServerName, String volumeName) throws JSchException, IOException {
        String command = String.format("volume show -vserver %s -volume %s", cliArg(vServerName), cliArg(volumeName));
        log.debug(command);
        final String NODE_NAME = "Node name";
        String line = findVolumeInfoLineContainsWord(this.sendToOntapByJsch(command, hostName), NODE_NAME);
        String[] lines = line.split(":");
        // "  Node name: node-1" yields "node-1"; a missing line throws NullPointerException as in
        // getVserverUuid.
        return lines[1].trim();
    }


    /**
     * Converts a volume to a full space guarantee in three stages, each sent as privilege raise,
     * "y", command: undo data compaction and wait for it, undo cross-volume dedupe and wait for
     * its completion event, then set -space-guarantee volume. The last stage runs only after both
     * waits end.
     */
    public void setSpaceGuaranteeStyle(String hostName, String vServerName, String volumeName) throws JSchException, IOException, InterruptedException, DateTimeException {
        String commandForPrivilege = "set -privilege advanced";
        String commandForAccept = "y";
        String compactionCommand = String.format("volume efficiency undo -vserver %s -volume %s -data-compaction true", cliArg(vServerName), cliArg(volumeName));
        String volumeDedupeCommand = String.format("volume efficiency undo -vserver %s -volume %s -cross-volume-dedupe true", cliArg(vServerName), cliArg(volumeName));
        String spaceGuaranteeCommand = String.format("volume modify -vserver %s -volume %s -space-guarantee volume", cliArg(vServerName), cliArg(volumeName));

        // Month/day/year with 24-hour time, the form passed to the event log -time range below.
        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm:ss");
        // The event-log window opens before any undo is sent and closes one hour later; a
        // completion event logged after dueTime falls outside the window and cannot be found.
        String startTime = dateTimeFormatter.format(LocalDateTime.now());
        String dueTime = dateTimeFormatter.format(LocalDateTime.now().plusHours(1));
        // Fetched up front because the expected completion message names the storage VM by UUID.
        String vServerUuid = this.getVserverUuid(hostName, vServerName);
        String command_1[] = {commandForPrivilege, commandForAccept, compactionCommand};
        this.sendToOntapByJschWithConditions(command_1, hostName);

        Thread.sleep(PolicyManager.JOB_DELAY_5S);
        // checkDataCompactionDone re-sends the undo command on each probe and reports done once
        // the "already in progress" message stops appearing; this loop has no attempt limit.
        while (true) {
            if (checkDataCompactionDone(hostName, vServerName, volumeName)) {
                break;
            } else {
                Thread.sleep(PolicyManager.JOB_DELAY_5S);
            }
        }


        // Dedupe undo starts only after the compaction undo is no longer reported in progress.
        String[] command_2 = {commandForPrivilege, commandForAccept, volumeDedupeCommand};
        this.sendToOntapByJschWithConditions(command_2, hostName);


        Thread.sleep(PolicyManager.JOB_DELAY_10S);
        // Counts failed event-log checks for the cap below.
        int i =0;
        while (true) {
            if (this.checkCrossVolumeDedupeDone(hostName, vServerName, volumeName, startTime, dueTime, vServerUuid)){
                break;
            }
            // 30*60/10 = 180, so the 181st failed check throws; with JOB_DELAY_10S between checks
            // that is meant as about 30 minutes of polling.
            if(++i> (30*60/10)){
                log.debug("cross volume dedupe 최대 30분 체크, 시간 초과");
                throw new NormalException("Thick provisioning failed", HttpStatus.INTERNAL_SERVER_ERROR);
            }
            Thread.sleep(PolicyManager.JOB_DELAY_10S);
            // Between event-log checks, a volume whose guarantee style already reads "volume" also
            // ends the wait.
            if(this.checkSpaceGuaranteeStyleVolume(hostName, vServerName, volumeName)){
                break;
            }
        }
        // Final stage; its output goes through the same tolerant error check as the two undo
        // stages.
        String command_3[] = {commandForPrivilege, commandForAccept, spaceGuaranteeCommand};
        this.sendToOntapByJschWithConditions(command_3, hostName);
    }


    /**
     * Re-issues the compaction undo as a probe; returns false while the output says an uncompact
     * scan is already in progress and true otherwise, including when the volume has no compacted
     * blocks. The sender tolerates both messages when they hold the only "error" in the output, so
     * they reach this check instead of throwing.
     */
    public boolean checkDataCompactionDone(String hostName, String vServerName, String volumeName) throws JSchException, IOException, InterruptedException {
        String commandForPrivilege = "set -privilege advanced";
        String commandForAccept = "y";
        String compactionCommand = String.format("volume efficiency undo -vserver %s -volume %s -data-compaction true", cliArg(vServerName), cliArg(volumeName));
        String[] command = {commandForPrivilege, commandForAccept, compactionCommand};
        String result = this.sendToOntapByJschWithConditions(command, hostName);
        return !this.seeIfWordExist(result, "uncompactscanisalreadyinprogress");


    }


    /**
     * Searches informational events between startTime and dueTime for the dedupe-completion
     * message.
     */
    public boolean checkCrossVolumeDedupeDone(String hostName, String vServerName, String volumeName, String startTime, String dueTime, String vServerUuid) throws JSchException, IOException {
        this.backendInfoRepository.findBackendInfo(hostName);

        String command = String.format("event log show -time %s..%s -severity informational", cliArg(startTime), cliArg(dueTime));
        String result = sendToOntapByJsch(command, hostName);
        // For volume "vol1" and UUID "0a1b" this is "Redirect scan on volume vol1@vserver:0a1b is
        // complete"; the match is exact and case-sensitive, unlike seeIfWordExist.
        String expect = "Redirect scan on volume " + volumeName + "@vserver:" + vServerUuid + " is complete";
        log.debug("command : {}, result : {}, expect : {}", command, result, expect);
        return result.contains(expect);
    }


    /**
     * Reads a subnet from the network service with the caller's token; a 4xx becomes
     * NormalException.
     */
    public DetailSubnetResponse detailNeutronSubnet(String token, String subnetId) throws JsonProcessingException {
        ResponseEntity<String> responseEntity = this.sendByHttpWithAuth(null, networkEndpoint + "/subnets/" + subnetId, HttpMethod.GET, token);
        return objectMapper.readValue(responseEntity.getBody(), DetailSubnetResponse.class);
    }


    /**
     * True when at least one IscsiUser row exists for the project.
     */
    public boolean accountExist(String projectId) {
        List<IscsiUser> allByProjectId = this.iscsiUserRepository.findAllByProjectId(projectId);
        return allByProjectId.size() > 0;
    }


    /**
     * Returns the last line containing word, or null if none; for "a: 1\nUUID: x\n" and "UUID" it
     * returns "UUID: x".
     */
    public String findVolumeInfoLineContainsWord(String sentence, String word) {
        String result = null;
        String[] lines = sentence.split("\n");
        for (String line : lines) {
            if (line.contains(word)) {
                result = line;
            }
        }
        return result;
    }


    /**
     * Lowercases and drops newlines, carriage returns and spaces before matching, so word must be
     * given lowercase with no spaces, e.g. "uncompactscanisalreadyinprogress"; tabs are kept.
     */
    public boolean seeIfWordExist(String sentence, String word) {
        sentence = sentence.toLowerCase();
        sentence = sentence.replace("\n", "");
        sentence = sentence.replace("\r", "");
        sentence = sentence.replace(" ", "");
        return sentence.contains(word);
    }


    /**
     * Wraps a value in double quotes for the CLI, e.g. vol_1 becomes "vol_1". Values containing a
     * double quote, backslash or any ISO control character such as newline or tab are refused with
     * NormalException 400, so an argument cannot close its quotes or start another line. Null
     * passes through unquoted and String.format renders it as null.
     */
    private String cliArg(String value) {
        if (value == null) {
            return null;
        }
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '"' || c == '\\' || Character.isISOControl(c)) {
                throw new NormalException("invalid command argument", HttpStatus.BAD_REQUEST);
            }
        }
        return "\"" + value + "\"";
    }


    private String sshDestination(String account, String ip) {
        return String.format("%s@%s", account, ip);
    }


    private String apiDestination(String ip) {
        return String.format("http://%s", ip);
    }


    /**
     * Runs the command through a local sshpass/ssh process and returns its standard output with
     * "\n" after each line.
     */
    private String sendToOntapBySsh(String command, String hostName) throws IOException {
        Optional<BackendInfo> backendInfo = this.backendInfoRepository.findBackendInfo(hostName);
        if (backendInfo.isPresent()) {
            // The remote command is one argv element, so no local shell splits or expands it
            // before ssh sends it.
            List<String> sshCommand = List.of("sshpass", "-e", "ssh", "-o", "UserKnownHostsFile=/dev/null", "-o", "StrictHostKeyChecking=no", this.sshDestination(backendInfo.get().getCliAccountId(), backendInfo.get().getBackendIp()), command);
            log.debug("ssh command : {}", command);
            // sshpass -e takes the password from its environment, so it stays out of the process list
            ProcessBuilder processBuilder = new ProcessBuilder(sshCommand).redirectError(ProcessBuilder.Redirect.INHERIT);
            processBuilder.environment().put("SSHPASS", backendInfo.get().getCliPassword());
            Process process = processBuilder.start();
            InputStream inputStream = process.getInputStream();
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String line = null;
            String result = "";
            // Reading until readLine returns null waits for ssh to close its stdout, that is, for
            // the remote command to end.
            while ((line = bufferedReader.readLine()) != null) {
                result += line + "\n";
            }
            inputStream.close();
            inputStreamReader.close();
            bufferedReader.close();
            log.debug("ssh response : {}", result);
            return result;
        } else {
            log.debug("no entry");
            throw new NormalException("check host name", HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }


    /**
     * Opens a new JSch session per call, runs one command and returns everything it printed.
     * Output containing "error" in any letter case, anywhere, throws CommandFailException with the
     * full text and status 500; an object name such as "error_vol" in normal output triggers it
     * too.
     */
    public String sendToOntapByJsch(String command, String hostName) throws JSchException, IOException, CommandFailException {
        Optional<BackendInfo> backendInfo = this.backendInfoRepository.findBackendInfo(hostName);
        if (backendInfo.isPresent()) {
            JSch jsch = new JSch();
            Session session = jsch.getSession(backendInfo.get().getCliAccountId(), backendInfo.get().getBackendIp(), ONTAP_CLI_PORT);
            session.setPassword(backendInfo.get().getCliPassword());
            Properties config = new Properties();
            config.put("StrictHostKeyChecking", "no");
            session.setConfig(config);
            session.connect();
            ChannelExec channel = (ChannelExec) session.openChannel("exec");
            // A pseudo-terminal is requested, so the CLI's messages arrive on the same input
            // stream as normal output and are seen by the "error" check.
            channel.setPty(true);
            channel.setCommand(command);

            StringBuilder outputBuffer = new StringBuilder();
            InputStream in = channel.getInputStream();
            // Anything on the channel's separate error stream is copied to this JVM's stderr, not
            // into the result.
            channel.setErrStream(System.err);

            try {
                channel.connect();
                byte[] tmp = new byte[1024];
                while (true) {

                    // Drains the bytes ready now in 1024-byte chunks; the outer loop repeats until
                    // the channel closes, so the result holds the whole output.
                    while (in.available() > 0) {
                        int i = in.read(tmp, 0, 1024);
                        outputBuffer.append(new String(tmp, 0, i));

                        if (i < 0) break;
                    }

                    // The error check runs only once the channel has closed, that is, after the
                    // remote command finished.
                    if (channel.isClosed()) {
                        System.out.println("결과");
                        System.out.println(outputBuffer);
                        if (outputBuffer.toString().toLowerCase().contains("error")) {
                            throw new CommandFailException(outputBuffer.toString(), HttpStatus.INTERNAL_SERVER_ERROR);
                        } else {
                            break;
                        }
                    } else {
                        continue;
                    }
                }
            } finally {
                // Disconnecting in finally closes the session even when CommandFailException is
                // thrown.
                channel.disconnect();
                session.disconnect();
            }

            channel.disconnect();
            session.disconnect();
            return outputBuffer.toString();
        } else {
            log.debug("no entry");
            throw new NormalException("check host name", HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }


    /**
     * Runs several commands in one exec call by joining them with " ; ", e.g. {"set -privilege
     * advanced", "y", "volume ..."} becomes "set -privilege advanced ; y ; volume ... ; ". Each
     * call opens its own session, so every array must repeat the privilege change.
     */
    public String sendToOntapByJschWithConditions(String[] command, String hostName) throws JSchException, IOException, CommandFailException {
        Optional<BackendInfo> backendInfo = this.backendInfoRepository.findBackendInfo(hostName);
        if (backendInfo.isPresent()) {
            JSch jsch = new JSch();
            Session session = jsch.getSession(backendInfo.get().getCliAccountId(), backendInfo.get().getBackendIp(), ONTAP_CLI_PORT);
            session.setPassword(backendInfo.get().getCliPassword());
            Properties config = new Properties();
            config.put("StrictHostKeyChecking", "no");
            session.setConfig(config);
            session.connect();
            ChannelExec channel = (ChannelExec) session.openChannel("exec");
            channel.setPty(true);
            String commands = "";
            StringBuilder outputBuffer = new StringBuilder();
            try {
                for (String part : command) {
                    commands += part;
                    commands += " ; ";
                }
                log.debug(commands);
                channel.setCommand(commands);

                InputStream in = channel.getInputStream();
                channel.setErrStream(System.err);
                channel.getOutputStream();

                channel.connect();
                byte[] tmp = new byte[1024];
                while (true) {

                    while (in.available() > 0) {
                        int i = in.read(tmp, 0, 1024);
                        outputBuffer.append(new String(tmp, 0, i));

                        if (i < 0) break;
                    }

                    if (channel.isClosed()) {
                        System.out.println("결과");
                        System.out.println(outputBuffer);
                        // Throws on "error" unless it occurs exactly once and the output,
                        // lowercased with spaces and line breaks removed, contains
                        // "volumehasnocompactedblocks" or "uncompactscanisalreadyinprogress".
                        // Occurrences are counted by splitting on "error" after appending "eof":
                        // "x error" becomes "x erroreof", split into ["x ", "eof"], count 1;
                        // without the suffix a trailing "error" leaves no trailing piece and
                        // counts 0.
                        if (
                                outputBuffer.toString().toLowerCase().contains("error")
                                        &&
                                        !(
                                                (((outputBuffer.toString().toLowerCase() + "eof").split("error").length - 1) == 1)
                                                        &&
                                                        outputBuffer.toString().toLowerCase().replace("\n", "").replace("\r", "").replace(" ", "").contains("volumehasnocompactedblocks")
                                        )
                                        &&
                                        !(
                                                (((outputBuffer.toString().toLowerCase() + "eof").split("error").length - 1) == 1)
                                                        &&
                                                        outputBuffer.toString().toLowerCase().replace("\n", "").replace("\r", "").replace(" ", "").contains("uncompactscanisalreadyinprogress")
                                        )

                        ) {
                            throw new CommandFailException(outputBuffer.toString(), HttpStatus.INTERNAL_SERVER_ERROR);
                        } else {
                            break;
                        }
                    } else {
                        continue;
                    }
                }
            } finally {
                channel.disconnect();
                session.disconnect();
            }

            channel.disconnect();
            session.disconnect();
            return outputBuffer.toString();
        } else {
            log.debug("no entry");
            throw new NormalException("check host name", HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }


    /**
     * Same session handling as sendToOntapByJsch but never checks for "error", so callers reading
     * reports whose fields may contain that word get the raw text.
     */
    public String sendToOntapToReadLog(String command, String hostName) throws JSchException, IOException, CommandFailException {
        Optional<BackendInfo> backendInfo = this.backendInfoRepository.findBackendInfo(hostName);
        if (backendInfo.isPresent()) {
            JSch jsch = new JSch();
            Session session = jsch.getSession(backendInfo.get().getCliAccountId(), backendInfo.get().getBackendIp(), ONTAP_CLI_PORT);
            session.setPassword(backendInfo.get().getCliPassword());
            Properties config = new Properties();
            config.put("StrictHostKeyChecking", "no");
            session.setConfig(config);
            session.connect();
            ChannelExec channel = (ChannelExec) session.openChannel("exec");
            channel.setPty(true);
            channel.setCommand(command);

            StringBuilder outputBuffer = new StringBuilder();
            InputStream in = channel.getInputStream();
            channel.setErrStream(System.err);

            try {
                channel.connect();
                byte[] tmp = new byte[1024];
                while (true) {

                    while (in.available() > 0) {
                        int i = in.read(tmp, 0, 1024);
                        outputBuffer.append(new String(tmp, 0, i));

                        if (i < 0) break;
                    }

                    if (channel.isClosed()) {
                        System.out.println("결과");
                        System.out.println(outputBuffer);
                        break;
                    } else {
                        continue;
                    }
                }
            } finally {
                channel.disconnect();
                session.disconnect();
            }

            channel.disconnect();
            session.disconnect();
            return outputBuffer.toString();
        } else {
            log.debug("no entry");
            throw new NormalException("check host name", HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }


    /**
     * Sends a REST request to the backend found for hostname, using its API endpoint plus uri and
     * Basic authorization. An unknown host does not throw: it returns a 400 with a plain-text
     * body, which JSON-parsing callers then meet as JsonProcessingException.
     */
    private ResponseEntity<String> sendToOntapByHttp(Object param, String hostname, String uri, HttpMethod httpMethod) {
        log.debug("host name : {} \nuri : {} , httpMethod : {}", hostname, uri, httpMethod.name());
        if (param == null) {
            log.debug("no params");
        } else if (param != null && param.getClass().getName().equals("java.lang.String")) {
            log.debug(param.toString());
        } else if (param.getClass().getName().equals("java.util.HashMap")) {
            log.debug(new Gson().toJson(param));
        } else {
            log.debug(gson.toJson(param));
        }
        Optional<BackendInfo> backendInfo = this.backendInfoRepository.findBackendInfo(hostname);
        if (backendInfo.isPresent()) {

            BackendInfoObject backendInfoObject = new BackendInfoObject(backendInfo);
            String path = String.format(backendInfoObject.getApiEndpoint() + uri);
            log.debug("API : " + path);

            HttpHeaders headers = new HttpHeaders();
            // HttpHeaders.setBasicAuth with one argument takes already-encoded credentials and
            // sets "Basic " plus that value, so getAuthBasic must supply the encoded form.
            headers.setBasicAuth(backendInfoObject.getAuthBasic());
            HttpEntity httpEntity = new HttpEntity(param, headers);
            // param becomes the body, serialized by RestTemplate's converters; null sends no body.
            return restTemplate.exchange(path, httpMethod, httpEntity, String.class);
        } else {
            return new ResponseEntity<>("Backend Storage Endpoint Information's not matched", HttpStatus.BAD_REQUEST);
        }
    }


    /**
     * Same request as sendToOntapByHttp, except a HttpClientErrorException becomes a 400 response
     * with no body; other exceptions still propagate.
     */
    private ResponseEntity<String> sendToOntapByHttpInException(Object param, String hostname, String uri, HttpMethod httpMethod) {
        log.debug("host name : {} \nuri : {} , httpMethod : {}", hostname, uri, httpMethod.name());
        if (param == null) {
            log.debug("no params");
        } else if (param != null && param.getClass().getName().equals("java.lang.String")) {
            log.debug(param.toString());
        } else if (param.getClass().getName().equals("java.util.HashMap")) {
            log.debug(new Gson().toJson(param));
        } else {
            log.debug(gson.toJson(param));
        }
        Optional<BackendInfo> backendInfo = this.backendInfoRepository.findBackendInfo(hostname);
        if (backendInfo.isPresent()) {
            BackendInfoObject backendInfoObject = new BackendInfoObject(backendInfo);

            String path = String.format(backendInfoObject.getApiEndpoint() + uri);
            log.debug("API : " + path);
            HttpHeaders headers = new HttpHeaders();
            headers.setBasicAuth(backendInfoObject.getAuthBasic());
            HttpEntity httpEntity = new HttpEntity(param, headers);
            try {
                return restTemplate.exchange(path, httpMethod, httpEntity, String.class);
            } catch (HttpClientErrorException e) {
                log.debug("Bad Request In Exception");
                return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
            }

        } else {
            return new ResponseEntity<>("Backend Storage Endpoint Information's not matched", HttpStatus.BAD_REQUEST);
        }
    }


    /**
     * Unauthenticated JSON request, called only by getAuthToken here; errors from the RestTemplate
     * propagate unchanged.
     */
    private ResponseEntity<String> sendByHttp(Object param, String uri, HttpMethod httpMethod) {
        log.debug("uri");
        if (param == null) {
            log.debug("no params");
        } else if (param != null && param.getClass().getName().equals("java.lang.String")) {
            // the body may carry credentials, so it is not logged
            log.debug("params omitted");
        } else if (param.getClass().getName().equals("java.util.HashMap")) {
            log.debug(new Gson().toJson(param));
        } else {
            log.debug(gson.toJson(param));
        }
        MultiValueMap<String, String> headerParams = new LinkedMultiValueMap<String, String>();
        headerParams.add("Accept", "application/json");
        headerParams.add("Content-Type", "application/json");
        HttpHeaders headers = new HttpHeaders(headerParams);
        HttpEntity httpEntity = new HttpEntity(param, headers);
        return restTemplate.exchange(uri, httpMethod, httpEntity, String.class);

    }


    /**
     * Token-authenticated JSON request; a 4xx is turned into NormalException with its status and a
     * message cut from the error text.
     */
    private ResponseEntity<String> sendByHttpWithAuth(Object param, String uri, HttpMethod httpMethod, String token) {
        log.debug(uri);
        if (param == null) {
            log.debug("no params");
        } else if (param != null && param.getClass().getName().equals("java.lang.String")) {
            log.debug(param.toString());
        } else if (param.getClass().getName().equals("java.util.HashMap")) {
            log.debug(new Gson().toJson(param));
        } else {
            log.debug(gson.toJson(param));
        }

        MultiValueMap<String, String> headerParams = new LinkedMultiValueMap<String, String>();
        headerParams.add("X-Auth-Token", token);
        headerParams.add("Accept", "application/json");
        headerParams.add("Content-Type", "application/json");

        HttpHeaders headers = new HttpHeaders(headerParams);
        HttpEntity httpEntity = new HttpEntity(param, headers);
        try {
            ResponseEntity responseEntity = restTemplate.exchange(uri, httpMethod, httpEntity, String.class);
            if (responseEntity.getBody() != null) {
                log.debug(responseEntity.getBody().toString());
            }
            return responseEntity;
        } catch (HttpClientErrorException e) {
            // The message starts 9 characters after "message", skipping the key, its closing quote
            // and the colon. Example: text ending {"badRequest": {"message": "Invalid share",
            // "code": 400}} gives ' "Invalid share", "code": 400}}', which after removing
            // backslashes, braces and quotes reads ' Invalid share, code: 400'. If "message" is
            // absent, indexOf gives -1 and the cut starts at index 8.
            int start = e.getMessage().indexOf("message") + 9;
            int end = e.getMessage().length();
            String message = e.getMessage().substring(start, end);
            log.debug("HttpClientErrorException released - {}", message);
            message = message.replace("\\", "").replace("}", "").replace("\"", "");
            throw new NormalException(message, e.getStatusCode());
        }
    }


    /**
     * Same as sendByHttpWithAuth, but a 4xx becomes an empty 400 response instead of an exception.
     */
    private ResponseEntity<String> sendByHttpWithAuthInException(Object param, String uri, HttpMethod httpMethod, String token) {
        log.debug(uri);
        if (param == null) {
            log.debug("no params");
        } else if (param != null && param.getClass().getName().equals("java.lang.String")) {
            log.debug(param.toString());
        } else if (param.getClass().getName().equals("java.util.HashMap")) {
            log.debug(new Gson().toJson(param));
        } else {
            log.debug(gson.toJson(param));
        }

        MultiValueMap<String, String> headerParams = new LinkedMultiValueMap<String, String>();
        headerParams.add("X-Auth-Token", token);
        headerParams.add("Accept", "application/json");
        headerParams.add("Content-Type", "application/json");

        HttpHeaders headers = new HttpHeaders(headerParams);
        HttpEntity httpEntity = new HttpEntity(param, headers);
        try {
            ResponseEntity responseEntity = restTemplate.exchange(uri, httpMethod, httpEntity, String.class);
            if (responseEntity.getBody() != null) {
                log.debug(responseEntity.getBody().toString());
            }
            return responseEntity;
        } catch (HttpClientErrorException e) {
            log.debug("Bad Request In Exception");
            return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
        }
    }


    /**
     * Token-authenticated JSON request that also sends caller-supplied headers after the defaults.
     */
    private ResponseEntity<String> sendByHttpWithAuthAndHeaders(Object param, String uri, HttpMethod httpMethod, String token, Map<String, String> headerParameters) {
        log.debug(uri);
        if (param == null) {
            log.debug("no params");
        } else if (param != null && param.getClass().getName().equals("java.lang.String")) {
            log.debug(param.toString());
        } else if (param.getClass().getName().equals("java.util.HashMap")) {
            log.debug(new Gson().toJson(param));
        } else {
            log.debug(gson.toJson(param));
        }

        MultiValueMap<String, String> headerParams = new LinkedMultiValueMap<String, String>();
        headerParams.add("X-Auth-Token", token);
        headerParams.add("Accept", "application/json");
        headerParams.add("Content-Type", "application/json");
        // Uses add, not set, so a key such as Accept gets a second value beside the default rather
        // than replacing it.
        for (String key : headerParameters.keySet()) {
            headerParams.add(key, headerParameters.get(key));
        }

        HttpHeaders headers = new HttpHeaders(headerParams);
        HttpEntity httpEntity = new HttpEntity(param, headers);
        try {
            ResponseEntity responseEntity = restTemplate.exchange(uri, httpMethod, httpEntity, String.class);
            if (responseEntity.getBody() != null) {
                log.debug(responseEntity.getBody().toString());
            }
            return responseEntity;
        } catch (HttpClientErrorException e) {
            // Unlike sendByHttpWithAuth, the full exception message is kept.
            throw new NormalException(e.getMessage(), e.getStatusCode());
        }
    }


    /**
     * Requests a new admin-scoped token on every call with the body from RequestBody.scopeAuth; no
     * token is cached.
     */
    private String getAuthToken() {
        ResponseEntity<String> responseEntity = this.sendByHttp(RequestBody.scopeAuth(openstackAccount, openstackPassword), identityEndpoint + "/auth/tokens?nocatalog", HttpMethod.POST);
        // The token comes from the X-Subject-Token response header, not the body; a reply without
        // that header throws NullPointerException from requireNonNull.
        return Objects.requireNonNull(responseEntity.getHeaders().get("X-Subject-Token")).get(0); // token
    }
}
