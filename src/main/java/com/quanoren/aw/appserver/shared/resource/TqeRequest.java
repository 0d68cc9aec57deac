/*
 * Carries a request whose fields depend on the REST API version: versions from VERSION_100 up to
 * VERSION_110 use a numeric file system id plus a transaction id, and later versions use a single
 * string token. getRestApiClass and both create overloads apply the same version thresholds, and
 * versions below VERSION_100 are rejected. Callers read the request through getToken, which both
 * shapes support, while getFileSystemId works only on V100.
 */
package com.quanoren.aw.appserver.shared.resource;

import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.aw.commons.resource.BaseResource;
import com.quanoren.aw.commons.resource.ResourceJsonException;
import com.quanoren.format.size.Json;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.media.Schema;

import java.io.InputStreamReader;
import java.io.Reader;

public abstract class TqeRequest extends BaseResource<TqeRequest> {
    /**
     * Lets callers obtain the class for a version without building an instance; unlike the create
     * methods, it fails with UnsupportedOperationException rather than IllegalArgumentException.
     */
    public static Class<? extends TqeRequest> getRestApiClass(final RestApiVersion version) {
        if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_110)) {
            return V110.class;
        } else if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100)) {
            return V100.class;
        } else {
            throw new UnsupportedOperationException("Unsupported rest api version " + version);
        }
    }

    /**
     * For VERSION_110 and later, fsId is ignored and transId is kept as the token text; for older
     * versions transId must parse as a long, e.g. "42" becomes 42 and getToken later returns "42",
     * while "abc" throws NumberFormatException.
     */
    public static TqeRequest create(final RestApiVersion version, final long fsId, final String transId) {
        if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_110)) {
            return new V110(transId);
        } else if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100)) {
            return new V100(fsId, Long.parseLong(transId));
        } else {
            throw new IllegalArgumentException("Attempted to create TqeRequest with invalid version " + version);
        }
    }

    /**
     * Parses through the inherited fromJson with the chosen class, so V100's own single-argument
     * fromJson is not used on this path.
     */
    public static TqeRequest create(final RestApiVersion version, final InputStreamReader isr) throws ResourceJsonException {
        if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_110)) {
            return fromJson(version, isr, V110.class);
        } else if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100)) {
            return fromJson(version, isr, V100.class);
        } else {
            throw new IllegalArgumentException("Attempted to create TqeRequest with invalid version " + version);
        }
    }

    public abstract long getFileSystemId();

    public abstract String getToken();

    public static class V100 extends TqeRequest {
        /**
         * Boxed, so it can be null before validate runs; getFileSystemId unboxes it.
         */
        private Long fileSystemId;
        private Long transactionId;

        public V100() {
        }

        public V100(final long fsId, final long transId) {
            this.fileSystemId = fsId;
            transactionId = transId;
        }

        @Override
        @Hidden
        public long getFileSystemId() {
            return fileSystemId;
        }

        @Override
        public String getToken() {
            // Converts the numeric id to text, so V100 and V110 expose the token in the same form.
            return transactionId.toString();
        }

        /**
         * Checks the parsed result with ResourceUtils.checkPayloadResult but does not call
         * validate, so the id checks run only when a caller invokes validate.
         */
        public static TqeRequest.V100 fromJson(final Reader aReader) throws ResourceJsonException {
            final TqeRequest.V100 resrc = Json.fromJson(aReader, TqeRequest.V100.class);

            ResourceUtils.checkPayloadResult(resrc);

            return resrc;
        }

        /**
         * The presence checks come before the comparisons because fileSystemId >= 0 unboxes the
         * Long and would throw NullPointerException on null; the conditions are true for zero and
         * false for negative ids.
         */
        @Override
        public void validate() throws ResourceJsonException {
            ResourceUtils.checkMissingParameter(fileSystemId);
            ResourceUtils.checkMissingParameter(transactionId);
            ResourceUtils.checkParameterValidity(fileSystemId >= 0);
            ResourceUtils.checkParameterValidity(transactionId >= 0);
        }
    }

    public static class V110 extends TqeRequest {
        @Schema(description = "The token for transaction")
        private String token;

        public V110() {
        }

        public V110(final String tkn) {
            token = tkn;
        }

        /**
         * Throws on every call, since V110 carries only a token.
         */
        @Override
        public long getFileSystemId() {
            throw new UnsupportedOperationException("V110 TqeRequest objects do not have a filesystem id");
        }

        @Override
        public String getToken() {
            return token;
        }

        /**
         * Performs no checks, so a V110 with a null token is accepted.
         */
        @Override
        public void validate() {
        }

    }
}
