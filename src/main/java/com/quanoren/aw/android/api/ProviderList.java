/*
 * Serializable holder for a list of providers; the list is kept and returned as given, without
 * copying.
 */
package com.quanoren.aw.android.api;

import java.io.Serializable;
import java.util.List;

public class ProviderList implements Serializable {

    private List<AuthProvider> providers;

    public ProviderList(List<AuthProvider> providers) {
        this.providers = providers;
    }

    public List<AuthProvider> getProviders() {
        return providers;
    }
}
