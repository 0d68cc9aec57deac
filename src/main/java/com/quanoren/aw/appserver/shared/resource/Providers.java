/*
 * Wraps a list of Provider entries as one payload. It is supported from REST API version 200 and
 * always realised as ProvidersV200. The factories check the version, then wrap a list or
 * deserialize JSON. Validate requires a non-null list and validates each entry in list order, so
 * the first bad entry stops the pass with its own exception.
 */
package com.quanoren.aw.appserver.shared.resource;

import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.aw.commons.resource.BaseResource;
import com.quanoren.aw.commons.resource.ResourceJsonException;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;

public abstract class Providers extends BaseResource<Providers> {
    public Providers() {
    }

    public static Class<? extends Providers> getRestApiClass(RestApiVersion restApiVersion) {
        if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_200)) {
            return Providers.ProvidersV200.class;
        } else {
            throw new UnsupportedOperationException("Unsupported rest api version " + restApiVersion);
        }
    }

    public static Providers create(RestApiVersion restApiVersion, List<Provider> providers) {
        if (!restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_200)) {
            // Both create overloads report a bad version with IllegalArgumentException, while
            // getRestApiClass throws UnsupportedOperationException.
            throw new IllegalArgumentException("Attempted to create Providers with invalid version " + restApiVersion);
        } else {
            return new Providers.ProvidersV200(providers);
        }
    }

    public static Providers create(RestApiVersion restApiVersion, InputStream inputStream) throws ResourceJsonException {
        if (!restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_200)) {
            throw new IllegalArgumentException("Attempted to create Providers with invalid version " + restApiVersion);
        } else {
            return fromJson(restApiVersion, new InputStreamReader(inputStream), Providers.ProvidersV200.class);
        }
    }

    /**
     * The abstract getter returns a wildcard list, and ProvidersV200 narrows it to List<Provider>.
     */
    public abstract List<? extends Provider> getProviders();

    public static class ProvidersV200 extends Providers {
        /**
         * This field is package-private and stored by reference as given.
         */
        List<Provider> providers;

        public ProvidersV200(List<Provider> providers) {
            this.providers = providers;
        }

        @Override
        public void validate() throws ResourceJsonException {
            // A null list fails with "Missing parameters" before any iteration starts.
            ResourceUtils.checkMissingParameter(this.providers);

            Provider provider;
            // The update clause runs provider.validate() only after the body's null check, so a
            // null entry fails with "Null provider" instead of a NullPointerException. An empty
            // list passes.
            for(Iterator<Provider> iterator = this.providers.iterator(); iterator.hasNext(); provider.validate()) {
                provider = iterator.next();
                ResourceUtils.checkNullEntry(provider, "Null provider");
            }
        }

        @Override
        public List<Provider> getProviders() {
            return this.providers;
        }
    }

}
