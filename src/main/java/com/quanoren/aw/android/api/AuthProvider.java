/*
 * Serializable value holding a provider's id, display name and type; the fields are set once in
 * the constructor and only read afterwards.
 */
package com.quanoren.aw.android.api;

import java.io.Serializable;

public class AuthProvider implements Serializable {

    /**
     * UNKNOWN is the type AuthMethod reports when it has no provider.
     */
    public enum ProviderType {
        ACTIVE_DIRECTORY,
        SAML,
        UNKNOWN}

    private long providerId;
    private String providerName;
    private ProviderType type;

    public AuthProvider(long providerId, String providerName, ProviderType type) {
        this.providerId = providerId;
        this.providerName = providerName;
        this.type = type;
    }

    public long getProviderId() {
        return providerId;
    }

    public String getProviderName() {
        return providerName;
    }

    public ProviderType getType() {
        return type;
    }
}
