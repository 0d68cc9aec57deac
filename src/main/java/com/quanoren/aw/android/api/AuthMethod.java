/*
 * Immutable, serializable description of one way to log in: its ids, label, login type, priority
 * and the provider it belongs to. The provider getters fall back to UNKNOWN and an empty name when
 * no provider object was passed, so callers need not null-check it.
 */
package com.quanoren.aw.android.api;

import java.io.Serializable;

public class AuthMethod implements Serializable {

    public enum LoginType {
        CERTIFICATE_BASED,
        USER_PASSWORD};

    private long methodId;
    private long providerId;
    private String label;
    private LoginType loginType;
    private long priority;
    private AuthProvider provider;

    public AuthMethod(long methodId, long providerId, String label, LoginType loginType, long priority, AuthProvider provider) {
        this.methodId = methodId;
        this.providerId = providerId;
        this.label = label;
        this.loginType = loginType;
        this.priority = priority;
        this.provider = provider;
    }

    public long getProviderId() {
        return this.providerId;
    }

    public LoginType getLoginType() {
        return this.loginType;
    }

    public long getPriority() {
        return this.priority;
    }

    public AuthProvider.ProviderType getProviderType() {
        // A null provider yields UNKNOWN instead of a NullPointerException.
        return provider != null ? provider.getType() : AuthProvider.ProviderType.UNKNOWN;
    }

    public String getProviderName() {
        return provider != null ? provider.getProviderName() : "";
    }
}
