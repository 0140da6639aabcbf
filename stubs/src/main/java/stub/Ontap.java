/*
 * Holds the whole stub cluster in insertion-ordered maps that the SSH CLI also changes, and routes
 * each REST call by method plus path, where a last path segment shaped like a lowercase UUID
 * becomes {uuid}. Calls that change state answer 202 with a job reference, and the job's state is
 * then read back through the jobs route.
 */
package stub;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * Stand-in for an ONTAP storage system (not the real one): a two-node cluster's vservers, volumes,
 * ports, LUNs, igroups, QoS policies, jobs and event log, kept in memory, and the REST API calls
 * the gateway makes. Its CLI over SSH is OntapCli.
 */
class Ontap {

    static final String[] NODES = {"ontap-stub-01", "ontap-stub-02"};
    /** Aggregate i is on node i. */
    static final String[] AGGREGATES = {"aggr1", "aggr2"};

    static class Vserver {
        final String uuid = uuid();
        String name;
        String ipspace;
        String rootVolume;
        boolean iscsi;
        final Map<String, String> lifs = new LinkedHashMap<>();
    }

    static class Volume {
        final String uuid = uuid();
        String name;
        Vserver vserver;
        String aggregate;
        long sizeGb;
        String guarantee = "none";
        String qosPolicy;
        long compactionUndoStartedAt;
    }

    record Port(String uuid, String name, String ipspace, int node) {
    }

    record Lun(String path, Volume volume, long sizeGb, String ostype) {
    }

    static class Igroup {
        String name;
        Vserver vserver;
        String ostype;
        final Set<String> initiators = new LinkedHashSet<>();
        /** LUN path to LUN id. */
        final Map<String, Integer> mappings = new LinkedHashMap<>();
    }

    record Policy(String uuid, String name, String svm, Object fixed) {
    }

    record Job(String uuid, String state, String message) {
    }

    record Event(LocalDateTime time, String node, String severity, String message) {
    }

    final String apiAuthorization;
    final String[] nodeUuids = {uuid(), uuid()};
    final Map<String, Vserver> vservers = new LinkedHashMap<>();
    final Map<String, Volume> volumes = new LinkedHashMap<>();
    final Map<String, Port> ports = new LinkedHashMap<>();
    /** By vserver name and LUN path. */
    final Map<String, Lun> luns = new LinkedHashMap<>();
    /** By vserver name and igroup name. */
    final Map<String, Igroup> igroups = new LinkedHashMap<>();
    final Map<String, Policy> policies = new LinkedHashMap<>();
    final Map<String, Job> jobs = new LinkedHashMap<>();
    final List<Event> events = new ArrayList<>();

    /**
     * Each subnet of the settings' share networks gets an ipspace with one port on each node, but for
     * those marked "unwired".
     */
    Ontap(Properties settings) {
        apiAuthorization = "Basic " + Base64.getEncoder().encodeToString((settings.getProperty("ontap.api.account") + ":"
                + settings.getProperty("ontap.api.password")).getBytes(StandardCharsets.UTF_8));
        int vlan = 100;
        for (String key : settings.stringPropertyNames()) {
            if (key.startsWith("sharenetwork.") && !settings.getProperty(key).endsWith(" unwired")) {
                String ipspace = ipspaceOf(settings.getProperty(key).split(" ")[0]);
                for (int node = 0; node < NODES.length; node++) {
                    Port port = new Port(uuid(), "a0a-" + vlan, ipspace, node);
                    ports.put(port.uuid(), port);
                }
                vlan++;
            }
        }
    }

    static String uuid() {
        return UUID.randomUUID().toString();
    }

    static String ipspaceOf(String subnetId) {
        return "ipspace_" + subnetId.replace("-", "_");
    }

    boolean ipspaceExists(String ipspace) {
        return "Default".equals(ipspace) || ports.values().stream().anyMatch(p -> p.ipspace().equals(ipspace));
    }

    Vserver createVserver(String name, String ipspace, String rootVolume) {
        Vserver vserver = new Vserver();
        vserver.name = name;
        vserver.ipspace = ipspace;
        vserver.rootVolume = rootVolume;
        vservers.put(name, vserver);
        createVolume(vserver, rootVolume, AGGREGATES[0], 1);
        return vserver;
    }

    Volume createVolume(Vserver vserver, String name, String aggregate, long sizeGb) {
        Volume volume = new Volume();
        volume.name = name;
        volume.vserver = vserver;
        volume.aggregate = aggregate;
        volume.sizeGb = sizeGb;
        volumes.put(volume.uuid, volume);
        return volume;
    }

    Volume volume(String vserverName, String name) {
        return volumes.values().stream()
                .filter(v -> v.vserver.name.equals(vserverName) && v.name.equals(name)).findFirst().orElse(null);
    }

    /** A volume goes with its LUNs and their mappings. */
    void removeVolume(Volume volume) {
        volumes.remove(volume.uuid);
        luns.values().removeIf(lun -> lun.volume() == volume);
        igroups.values().forEach(g -> g.mappings.keySet().removeIf(path -> !luns.containsKey(g.vserver.name + path)));
    }

    String node(Volume volume) {
        return NODES[List.of(AGGREGATES).indexOf(volume.aggregate)];
    }

    Stubs.Answer rest(String method, String path, Map<String, String> query, HttpExchange exchange, JsonObject body) {
        if (!apiAuthorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            return error(401, "User is not authorized.");
        }
        String id = path.substring(path.lastIndexOf('/') + 1);
        boolean withId = id.matches("[0-9a-f]{8}-[0-9a-f-]{27}");
        String route = method + " " + (withId ? path.substring(0, path.lastIndexOf('/')) + "/{uuid}" : path);
        switch (route) {
            case "GET /api/network/ethernet/ports":
                return records(ports.values().stream()
                        .filter(p -> p.ipspace().equals(query.get("broadcast_domain.ipspace.name")))
                        .map(p -> Map.of("uuid", p.uuid(), "name", p.name())));
            case "GET /api/network/ethernet/ports/{uuid}": {
                Port port = ports.get(id);
                return port == null ? error(404, "entry doesn't exist") : new Stubs.Answer(200, Map.of("uuid", port.uuid(),
                        "name", port.name(), "node", Map.of("name", NODES[port.node()], "uuid", nodeUuids[port.node()])));
            }
            case "GET /api/storage/volumes":
                // Only the name query is applied, and a request without it gets no records; the
                // real API returns all volumes then, and it also filters on other fields such as
                // svm.name.
                return records(volumes.values().stream().filter(v -> v.name.equals(query.get("name")))
                        .map(v -> Map.of("uuid", v.uuid, "name", v.name)));
            case "GET /api/storage/volumes/{uuid}": {
                Volume volume = volumes.get(id);
                return volume == null ? error(404, "entry doesn't exist") : new Stubs.Answer(200, Map.of("uuid", volume.uuid,
                        "name", volume.name, "aggregates", List.of(Map.of("name", volume.aggregate)),
                        "svm", Map.of("name", volume.vserver.name, "uuid", volume.vserver.uuid),
                        "guarantee", Map.of("type", volume.guarantee)));
            }
            case "PATCH /api/storage/volumes/{uuid}": {
                Volume volume = volumes.get(id);
                String policy = Stubs.member(body, "qos", "policy", "uuid");
                if (volume == null || !policies.containsKey(policy)) {
                    return error(404, "entry doesn't exist");
                }
                volume.qosPolicy = policy;
                return job(null);
            }
            case "DELETE /api/storage/volumes/{uuid}": {
                Volume volume = volumes.get(id);
                if (volume != null) {
                    removeVolume(volume);
                }
                return job(volume == null ? "entry doesn't exist" : null);
            }
            case "DELETE /api/svm/svms/{uuid}":
                return job(deleteVserver(id));
            case "GET /api/cluster/jobs/{uuid}": {
                Job job = jobs.get(id);
                return job == null ? error(404, "entry doesn't exist") : new Stubs.Answer(200,
                        Map.of("uuid", job.uuid(), "state", job.state(), "message", job.message()));
            }
            case "POST /api/storage/qos/policies": {
                String name = Stubs.member(body, "name");
                String svm = Stubs.member(body, "svm", "uuid");
                if (name == null || vservers.values().stream().noneMatch(v -> v.uuid.equals(svm))) {
                    return error(400, "name and svm.uuid of an existing svm are required");
                }
                if (policies.values().stream().anyMatch(p -> p.name().equals(name))) {
                    return error(409, "duplicate entry");
                }
                Policy policy = new Policy(uuid(), name, svm, body.get("fixed"));
                policies.put(policy.uuid(), policy);
                return job(null);
            }
            case "GET /api/storage/qos/policies":
                return records(policies.values().stream().filter(p -> p.name().equals(query.get("name")))
                        .map(p -> Map.of("uuid", p.uuid(), "name", p.name())));
            case "DELETE /api/storage/qos/policies/{uuid}": {
                Policy policy = policies.get(id);
                String failure = policy == null ? "entry doesn't exist"
                        : volumes.values().stream().anyMatch(v -> id.equals(v.qosPolicy)) ? "policy group is in use by a volume" : null;
                if (failure == null) {
                    policies.remove(id);
                }
                return job(failure);
            }
            default:
                return error(404, "API not found");
        }
    }

    /** Null when the vserver is gone, else why it stays. */
    private String deleteVserver(String uuid) {
        Vserver vserver = vservers.values().stream().filter(v -> v.uuid.equals(uuid)).findFirst().orElse(null);
        if (vserver == null) {
            return "entry doesn't exist";
        }
        List<Volume> own = volumes.values().stream().filter(v -> v.vserver == vserver).toList();
        if (own.stream().anyMatch(v -> !v.name.equals(vserver.rootVolume))) {
            return "Vserver " + vserver.name + " still has data volumes";
        }
        own.forEach(this::removeVolume);
        igroups.values().removeIf(g -> g.vserver == vserver);
        vservers.remove(vserver.name);
        return null;
    }

    private Stubs.Answer job(String failure) {
        // The job is stored already finished, so the first poll sees success or failure; a real
        // cluster may report a job as queued or running first.
        Job job = new Job(uuid(), failure == null ? "success" : "failure", failure == null ? "success" : failure);
        jobs.put(job.uuid(), job);
        return new Stubs.Answer(202, Map.of("job", Map.of("uuid", job.uuid(),
                "_links", Map.of("self", Map.of("href", "/api/cluster/jobs/" + job.uuid())))));
    }

    private static Stubs.Answer records(Stream<Map<String, String>> records) {
        List<Map<String, String>> list = records.toList();
        return new Stubs.Answer(200, Map.of("records", list, "num_records", list.size()));
    }

    private static Stubs.Answer error(int status, String message) {
        return new Stubs.Answer(status, Map.of("error", Map.of("message", message, "code", String.valueOf(status))));
    }
}
