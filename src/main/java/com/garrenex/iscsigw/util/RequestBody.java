package com.garrenex.iscsigw.util;

import com.google.gson.Gson;

import java.util.List;
import java.util.Map;

/**
 * JSON bodies of the OpenStack requests that CommandSender posts.
 */
public class RequestBody {

    /**
     * Gson is thread-safe, so one shared instance serves every call.
     */
    private static final Gson gson = new Gson();

    /**
     * Share create request of the shared file system API.
     */
    public static String createShare(String description, String shareType, String shareProto, String shareNetworkId, String name, String size) {
        // A non-numeric size throws NumberFormatException; a null argument makes Map.of throw
        // NullPointerException.
        return gson.toJson(Map.of("share", Map.of(
                "description", description,
                "share_type", shareType,
                "share_proto", shareProto,
                "share_network_id", shareNetworkId,
                "name", name,
                "size", Long.parseLong(size))));
    }

    /**
     * Identity v3 password token request for the admin account, scoped to its admin project.
     */
    public static String scopeAuth(String account, String password) {
        Map<String, Object> domain = Map.of("name", "Default");
        Map<String, Object> user = Map.of("name", account, "domain", domain, "password", password);
        // The user and the project both belong to the Default domain, and the scope is always the
        // admin project.
        return gson.toJson(Map.of("auth", Map.of(
                "identity", Map.of("methods", List.of("password"), "password", Map.of("user", user)),
                "scope", Map.of("project", Map.of("name", "admin", "domain", domain)))));
    }
}
