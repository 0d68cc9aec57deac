package com.quanoren.aw.android.api;

import java.io.Serializable;

public class AuthMethod implements Serializable {

    public enum LoginType {
        CERTIFICATE_BASED,
        USER_PASSWORD};

    private long methodId;
    private long sortOrder;
    private String label;
    private LoginType loginType;
    private long expiresAt;
    private AuthProvider provider;

    public AuthMethod(long methodId, long sortOrder, String label, LoginType loginType, long expiresAt, AuthProvider provider) {
        this.methodId = methodId;
        this.sortOrder = sortOrder;
        this.label = label;
        this.loginType = loginType;
        this.expiresAt = expiresAt;
        this.provider = provider;
    }

    public long getSortOrder() {
        return this.sortOrder;
    }

    public LoginType getLoginType() {
        return this.loginType;
    }

    public long getExpiresAt() {
        return this.expiresAt;
    }

    public AuthProvider.ProviderType getProviderType() {
        // A missing provider reports UNKNOWN rather than null.
        return provider != null ? provider.getType() : AuthProvider.ProviderType.UNKNOWN;
    }

    public String getProviderName() {
        // A missing provider yields an empty name rather than null.
        return provider != null ? provider.getProviderName() : "";
    }
}
