package com.garrenex.iscsigw.util;

import com.garrenex.iscsigw.entity.BackendInfo;

import java.util.Optional;

import org.springframework.http.HttpHeaders;

/**
 * The REST address and credentials of one backend storage, read from its backend_info row.
 */
public class BackendInfoObject {

    private final BackendInfo backendInfo;

    public BackendInfoObject(Optional<BackendInfo> backendInfo) {
        // An absent row fails here with NoSuchElementException, not later on first use.
        this.backendInfo = backendInfo.orElseThrow();
    }

    /**
     * e.g. "https://10.0.0.5", protocol and IP with no port.
     */
    public String getApiEndpoint() {
        return String.format("%s://%s", backendInfo.getBackendProtocol(), backendInfo.getBackendIp());
    }

    /**
     * Base64 of "account:password", as HttpHeaders.setBasicAuth(String) takes it.
     */
    public String getAuthBasic() {
        // A null charset makes Spring fall back to ISO-8859-1 for account and password.
        return HttpHeaders.encodeBasicAuth(backendInfo.getApiAccountId(), backendInfo.getApiPassword(), null);
    }
}
