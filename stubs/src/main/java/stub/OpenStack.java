/*
 * Answers identity, shared file system and network calls from in-memory maps, with share networks
 * read from the settings and each share kept as a volume through the Ontap class.
 */
package stub;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

/**
 * Stand-in for OpenStack's identity, shared file system and network APIs (not the real ones), as
 * far as the gateway calls them. The share networks and their subnets come from the settings; each
 * share network gets one share server, with a vserver of its own on the Ontap stand-in, where every
 * share is a volume.
 */
class OpenStack {

    static class ShareServer {
        final String id = Ontap.uuid();
        String host;
        String shareNetworkId;
        Ontap.Vserver vserver;
    }

    static class Share {
        final String id = Ontap.uuid();
        String status = "creating";
        ShareServer server;
        String host;
        String exportLocation;
        Ontap.Volume volume;
    }

    private final Properties settings;
    private final Ontap ontap;
    private final Set<String> adminTokens = new HashSet<>();
    /** Share network id to its subnet id and CIDR. */
    private final Map<String, String[]> shareNetworks = new HashMap<>();
    private final Map<String, ShareServer> servers = new LinkedHashMap<>();
    private final Map<String, Share> shares = new LinkedHashMap<>();
    private int created;

    OpenStack(Properties settings, Ontap ontap) {
        this.settings = settings;
        this.ontap = ontap;
        for (String key : settings.stringPropertyNames()) {
            if (key.startsWith("sharenetwork.")) {
                shareNetworks.put(key.substring("sharenetwork.".length()), settings.getProperty(key).split(" "));
            }
        }
    }

    /** POST /v3/auth/tokens: a token for the admin account of the settings. */
    Stubs.Answer identity(String method, String path, Map<String, String> query, HttpExchange exchange, JsonObject body) {
        if (!(method + " " + path).equals("POST /v3/auth/tokens")) {
            return new Stubs.Answer(404, Map.of("error", Map.of("code", 404, "message", "Could not find " + path)));
        }
        String name = Stubs.member(body, "auth", "identity", "password", "user", "name");
        String password = Stubs.member(body, "auth", "identity", "password", "user", "password");
        // Only the single admin name and password from the settings can get a token, whereas real
        // Keystone checks any user it stores.
        if (!settings.getProperty("admin.name").equals(name) || !settings.getProperty("admin.password").equals(password)) {
            return new Stubs.Answer(401, Map.of("error", Map.of("code", 401, "title", "Unauthorized",
                    "message", "The request you have made requires authentication.")));
        }
        String token = Ontap.uuid().replace("-", "");
        adminTokens.add(token);
        String project = Objects.requireNonNullElse(Stubs.member(body, "auth", "scope", "project", "name"), "");
        return new Stubs.Answer(201, Map.of("token", Map.of("methods", List.of("password"), "user", Map.of("name", name),
                "project", Map.of("name", project))), Map.of("X-Subject-Token", token));
    }

    /** The shared file system API under /v2/{project}/; share servers are for admin tokens only. */
    Stubs.Answer share(String method, String path, Map<String, String> query, HttpExchange exchange, JsonObject body) {
        String token = exchange.getRequestHeaders().getFirst("X-Auth-Token");
        // Any non-blank token passes here, whereas the real services reject tokens that Keystone
        // did not issue.
        if (token == null || token.isBlank()) {
            return unauthorized();
        }
        String[] p = path.split("/");
        String id = p.length > 4 ? p[4] : null;
        switch (method + " " + (p.length > 3 ? p[3] : "") + (id == null ? "" : "/{id}")) {
            case "POST shares":
                return createShare(body);
            case "GET shares/{id}": {
                Share share = shares.get(id);
                if (share == null) {
                    return notFound("Share", id);
                }
                Stubs.Answer answer = new Stubs.Answer(200, Map.of("share", view(share)));
                // The first GET after creation reports creating and every later GET reports
                // available, whereas the real service changes status as the backend progresses.
                share.status = "available";
                return answer;
            }
            case "DELETE shares/{id}": {
                Share share = shares.remove(id);
                if (share == null) {
                    return notFound("Share", id);
                }
                ontap.removeVolume(share.volume);
                return new Stubs.Answer(202, null);
            }
            case "GET share-servers/{id}": {
                ShareServer server = servers.get(id);
                if (!adminTokens.contains(token)) {
                    return new Stubs.Answer(403, Map.of("forbidden", Map.of("code", 403, "message", "Policy doesn't allow this.")));
                }
                // The share server status is always active here.
                return server == null ? notFound("Share server", id) : new Stubs.Answer(200, Map.of("share_server", Map.of(
                        "id", server.id, "host", server.host, "share_network_id", server.shareNetworkId, "status", "active",
                        "backend_details", Map.of("vserver_name", server.vserver.name))));
            }
            case "GET share-networks/{id}": {
                String[] network = shareNetworks.get(id);
                return network == null ? notFound("Share network", id)
                        : new Stubs.Answer(200, Map.of("share_network", Map.of("id", id, "neutron_subnet_id", network[0])));
            }
            default:
                return new Stubs.Answer(404, Map.of("itemNotFound", Map.of("code", 404, "message", "The resource could not be found.")));
        }
    }

    /** GET /v2.0/subnets/{id} of the network API. */
    Stubs.Answer network(String method, String path, Map<String, String> query, HttpExchange exchange, JsonObject body) {
        String token = exchange.getRequestHeaders().getFirst("X-Auth-Token");
        if (token == null || token.isBlank()) {
            return unauthorized();
        }
        String[] p = path.split("/");
        String[] network = method.equals("GET") && p.length == 4 && p[2].equals("subnets") ? shareNetworks.values().stream()
                .filter(n -> n[0].equals(p[3])).findFirst().orElse(null) : null;
        // ip_version is always 4 here, whatever the CIDR, unlike real Neutron.
        return network == null ? new Stubs.Answer(404, Map.of("NeutronError", Map.of("type", "SubnetNotFound",
                "message", "Subnet " + path + " could not be found.", "detail", "")))
                : new Stubs.Answer(200, Map.of("subnet", Map.of("id", network[0], "cidr", network[1], "ip_version", 4)));
    }

    /** A share goes on the share server of its share network, as a volume in that server's vserver. */
    private Stubs.Answer createShare(JsonObject body) {
        String networkId = Stubs.member(body, "share", "share_network_id");
        String[] network = networkId == null ? null : shareNetworks.get(networkId);
        if (network == null) {
            return notFound("Share network", networkId);
        }
        long size = Long.parseLong(Objects.requireNonNullElse(Stubs.member(body, "share", "size"), "0"));
        if (size < 1) {
            return new Stubs.Answer(400, Map.of("badRequest", Map.of("code", 400, "message", "Share size must be a positive number.")));
        }
        ShareServer server = servers.values().stream().filter(s -> s.shareNetworkId.equals(networkId)).findFirst().orElse(null);
        if (server == null) {
            server = new ShareServer();
            server.host = settings.getProperty("ontap.host");
            server.shareNetworkId = networkId;
            String vserverName = "os_" + server.id.replace("-", "_");
            server.vserver = ontap.createVserver(vserverName, Ontap.ipspaceOf(network[0]), vserverName + "_root");
            servers.put(server.id, server);
        }
        Share share = new Share();
        String pool = Ontap.AGGREGATES[created++ % Ontap.AGGREGATES.length];
        String volumeName = "share_" + share.id.replace("-", "_");
        share.server = server;
        share.host = server.host + "#" + pool;
        share.volume = ontap.createVolume(server.vserver, volumeName, pool, size);
        String[] octets = network[1].split("/")[0].split("\\.");
        octets[3] = String.valueOf(Integer.parseInt(octets[3]) + 1);
        share.exportLocation = String.join(".", octets) + ":/" + volumeName;
        shares.put(share.id, share);
        return new Stubs.Answer(200, Map.of("share", view(share)));
    }

    private static Map<String, Object> view(Share share) {
        return Map.of("id", share.id, "status", share.status, "share_server_id", share.server.id, "host", share.host,
                "export_location", share.exportLocation, "size", share.volume.sizeGb,
                "share_network_id", share.server.shareNetworkId);
    }

    private static Stubs.Answer notFound(String what, String id) {
        return new Stubs.Answer(404, Map.of("itemNotFound", Map.of("code", 404, "message", what + " " + id + " could not be found.")));
    }

    private static Stubs.Answer unauthorized() {
        return new Stubs.Answer(401, Map.of("error", Map.of("code", 401, "title", "Unauthorized",
                "message", "The request you have made requires authentication.")));
    }
}
