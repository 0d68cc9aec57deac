/*
 * Carries server capability data: an oosEnabled flag and two lists of file extensions, one of them
 * named for editing. Only version 440 and later are supported, and all of them map to V440. The
 * factories either build V440 from values or deserialize it from a JSON stream. The abstract base
 * declares getters and setters so callers can work against the base type, while V440 stores the
 * values directly and defines value equality over the three fields.
 */
package com.quanoren.aw.appserver.shared.resource;

import com.google.common.base.Objects;
import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.aw.commons.resource.BaseResource;
import com.quanoren.aw.commons.resource.ResourceJsonException;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public abstract class OfficeOnlineServerInfoResponse extends BaseResource<OfficeOnlineServerInfoResponse> {
    public OfficeOnlineServerInfoResponse() {
    }

    public static Class<? extends OfficeOnlineServerInfoResponse> getRestApiClass(RestApiVersion restApiVersion) {
        // Versions below 440 throw UnsupportedOperationException here, whereas both create methods
        // throw IllegalArgumentException for the same case.
        if (!restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_440)) {
            throw new UnsupportedOperationException("Unsupported rest api version " + restApiVersion);
        } else {
            return OfficeOnlineServerInfoResponse.V440.class;
        }
    }

    public static OfficeOnlineServerInfoResponse create(RestApiVersion restApiVersion, boolean oosEnabled, List<String> extensions, List<String> editExtensions) {
        if (!restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_440)) {
            throw new IllegalArgumentException("Attempted to create OfficeOnlineServerInfoResponse with invalid version " + restApiVersion);
        } else {
            // The lists are stored by reference, not copied. Later changes made through the
            // caller's list objects therefore show in this response and alter its equals and
            // hashCode results.
            return new OfficeOnlineServerInfoResponse.V440(oosEnabled, extensions, editExtensions);
        }
    }

    public static OfficeOnlineServerInfoResponse create(RestApiVersion restApiVersion, InputStream inputStream) throws ResourceJsonException {
        if (!restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_440)) {
            throw new IllegalArgumentException("Attempted to create OfficeOnlineServerInfoResponse with invalid version " + restApiVersion);
        } else {
            // Even this stream-based factory reports a bad version with IllegalArgumentException
            // rather than the declared ResourceJsonException. The reader uses the platform default
            // charset.
            return fromJson(restApiVersion, new InputStreamReader(inputStream), OfficeOnlineServerInfoResponse.V440.class);
        }
    }

    public abstract boolean getOosEnabled();

    public abstract List<String> getExtensions();

    public abstract List<String> getEditExtensions();

    public abstract void setOosEnabled(boolean oosEnabled);

    public abstract void setExtensions(List<String> extensions);

    public abstract void setEditExtensions(List<String> editExtensions);

    public static class V440 extends OfficeOnlineServerInfoResponse {
        /**
         * The fields are protected, so subclasses can reach them directly as well as through the
         * getters and setters.
         */
        protected boolean oosEnabled;
        protected List<String> extensions;
        protected List<String> editExtensions;

        public V440() {
        }

        public V440(boolean oosEnabled, List<String> extensions, List<String> editExtensions) {
            this.oosEnabled = oosEnabled;
            this.extensions = extensions;
            this.editExtensions = editExtensions;
        }

        @Override
        public boolean getOosEnabled() {
            return this.oosEnabled;
        }

        @Override
        public List<String> getExtensions() {
            return this.extensions;
        }

        @Override
        public List<String> getEditExtensions() {
            return this.editExtensions;
        }

        @Override
        public void setOosEnabled(boolean oosEnabled) {
            this.oosEnabled = oosEnabled;
        }

        @Override
        public void setExtensions(List<String> extensions) {
            this.extensions = extensions;
        }

        @Override
        public void setEditExtensions(List<String> editExtensions) {
            this.editExtensions = editExtensions;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            } else if (o != null && this.getClass() == o.getClass()) {
                OfficeOnlineServerInfoResponse.V440 v440 = (OfficeOnlineServerInfoResponse.V440)o;
                // Objects.equal treats two null lists as equal. List equality follows element
                // order, so the same extensions in a different order make two responses unequal.
                return Objects.equal(this.getOosEnabled(), v440.getOosEnabled()) && Objects.equal(this.getExtensions(), v440.getExtensions()) && Objects.equal(this.getEditExtensions(), v440.getEditExtensions());
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            // This hashes the same three values that equals compares, so equal objects hash alike.
            // Modifying a list after storing the object in a hash-based collection changes its
            // hash.
            return Objects.hashCode(this.getOosEnabled(), this.getExtensions(), this.getEditExtensions());
        }

        @Override
        public void validate() {
        }
    }
}
