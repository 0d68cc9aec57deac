/*
 * A versioned authentication request for the legacy MAPI API. It carries credentials, a device id,
 * a grant type, client details, and an optional initial token with the id of its provider. Only
 * 2.10 and later is supported. That version maps to the private nested V210 class, which callers
 * reach through create (from values or from a reader) or getMapiApiClass, so they only ever hold
 * the abstract type. The base class returns null for the initial token and provider id, and V210
 * overrides both with its own fields. V210 also defines value equality over all nine fields and a
 * string form that masks the secret values.
 */
package com.quanoren.aw.appserver.shared.resource;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.gson.annotations.SerializedName;
import com.quanoren.aw.commons.LegacyApiVersion;
import com.quanoren.aw.commons.resource.BaseMapiResource;
import com.quanoren.aw.commons.resource.ResourceJsonException;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.InputStreamReader;

public abstract class MapiAuthentication extends BaseMapiResource<MapiAuthentication>
    implements AuthenticationInterface
{

    /**
     * Any version from 2.10 up maps to the single V210 class; the parameter is a LegacyApiVersion
     * despite its name.
     */
    public static Class<? extends MapiAuthentication> getMapiApiClass(
            final LegacyApiVersion restApiVersion)
    {
        if (restApiVersion .isGreaterThanOrEqualTo(LegacyApiVersion.VERSION_210))
        {
            return MapiAuthenticationV210.class;
        }

        throw new UnsupportedOperationException("Unsupported Mapi API version: "
                                                + restApiVersion);
    }

    /**
     * Create a MapiAuthentication instance.
     *
     * @param mapiVersion The version of the MAPI requested.
     * @param username The username.
     * @param password The password.
     * @param uniqueDeviceId Unique Device identifier.
     *
     * @return MapiAuthentication instance.
     */
    public static MapiAuthentication create(final LegacyApiVersion mapiVersion,
                                            final String username,
                                            final String password,
                                            final String uniqueDeviceId,
                                            final String grantType,
                                            final String clientNickname,
                                            final String clientVersion,
                                            final String clientId,
                                            final String initialToken,
                                            final String providerId)
            throws ResourceJsonException
    {
        // Failure here is the checked ResourceJsonException, not an unchecked exception, so
        // callers must handle it.
        if (mapiVersion.isGreaterThanOrEqualTo(LegacyApiVersion.VERSION_210))
        {
            return new MapiAuthenticationV210(username,
                                              password,
                                              uniqueDeviceId,
                                              grantType,
                                              clientNickname,
                                              clientVersion,
                                              clientId,
                                              initialToken,
                                              providerId);
        }

        throw new ResourceJsonException(
                "Attempted to create an authentication with invalid version " + mapiVersion);
    }

    public static MapiAuthentication create(final LegacyApiVersion restApiVersion,
                                            final InputStreamReader inputStreamReader)
            throws ResourceJsonException
    {
        if (restApiVersion.isGreaterThanOrEqualTo(LegacyApiVersion.VERSION_210))
        {
            // Reads straight into the concrete V210 class, whose no-arg constructor is private.
            return fromJson(restApiVersion, inputStreamReader, MapiAuthenticationV210.class);
        }

        throw new ResourceJsonException(
                "Attempted to create a Authentication with invalid version" + restApiVersion);
    }

    /**
     * Defaults for types without these fields; V210 overrides both.
     */
    @Override
    public String getInitialToken()
    {
        return null;
    }

    @Override
    public String getProviderId()
    {
        return null;
    }

    /**
     * The V210 implementation of MapiAuthentication.
     */
    private static class MapiAuthenticationV210 extends MapiAuthentication
    {
        @Schema(description = "The username", required = true)
        private String username;

        @Schema(description = "The password", required = true)
        private String password;

        /**
         * The field is called uniqueId, although create names the parameter uniqueDeviceId. Only
         * grantType is renamed through SerializedName, so the other fields use their field names
         * as JSON keys.
         */
        @Schema(description = "The unique identifying string for the device. The "
                +   "uniqueId is used to identify the device in the system")
        private String uniqueId;

        /**
         * The JSON key grant_type is the same as the Schema name, so the documented name and the
         * serialized name agree.
         */
        @SerializedName("grant_type")
        @Schema(
                description = "The authentication grant type (urn:hds:oauth:negotiate-client)",
                name = "grant_type",
                required = true)
        private String grantType;

        @Schema(description = "The nickname of client")
        private String clientNickname;

        @Schema(description = "The version of client")
        private String clientVersion;

        @Schema(description = "The client id")
        private String clientId;

        @Schema(description =
                "The initial token from authentication provider endpoint")
        private String initialToken;

        @Schema(description =
                "The unique identifier for the provider used to get initial token")
        private String providerId;

        private MapiAuthenticationV210()
        {
        }

        private MapiAuthenticationV210(final String username,
                                       final String password,
                                       final String uniqueDeviceId,
                                       final String grantType,
                                       final String clientNickname,
                                       final String clientVersion,
                                       final String clientId,
                                       final String initialToken,
                                       final String providerId)
        {
            this.username = username;
            this.password = password;
            this.uniqueId = uniqueDeviceId;
            this.grantType = grantType;
            this.clientNickname = clientNickname;
            this.clientVersion = clientVersion;
            this.clientId = clientId;
            this.initialToken = initialToken;
            this.providerId = providerId;
        }

        /**
         * No checks are made here, so any mix of fields passes, all-null included.
         */
        @Override
        public void validate()
        {
        }

        @Override
        public String getUsername()
        {
            return username;
        }

        @Override
        public String getPassword()
        {
            return password;
        }

        @Override
        public String getUniqueId()
        {
            return uniqueId;
        }

        @Override
        public String getGrantType()
        {
            return grantType;
        }

        @Override
        public String getClientNickname()
        {
            return clientNickname;
        }

        /**
         * Returns the client's version, not the API version.
         */
        @Override
        public String getVersion()
        {
            return clientVersion;
        }

        @Override
        public String getClientId()
        {
            return clientId;
        }

        @Override
        public String getInitialToken()
        {
            return initialToken;
        }

        @Override
        public String getProviderId()
        {
            return providerId;
        }

        @Override
        public boolean equals(final Object otherObject)
        {
            // The identity shortcut also covers comparing an object with itself.
            if (this == otherObject)
            {
                return true;
            }

            // The exact runtime class must match, not just an instanceof test.
            if ((otherObject == null) || (getClass() != otherObject.getClass()))
            {
                return false;
            }

            final MapiAuthenticationV210 that = (MapiAuthenticationV210) otherObject;
            // Guava Objects.equal treats two nulls as equal, so two objects whose optional fields
            // are both unset still compare equal.
            return (Objects.equal(this.username, that.username) &&
                    Objects.equal(this.password, that.password) &&
                    Objects.equal(this.uniqueId, that.uniqueId) &&
                    Objects.equal(this.grantType, that.grantType) &&
                    Objects.equal(this.clientNickname, that.clientNickname) &&
                    Objects.equal(this.clientVersion, that.clientVersion) &&
                    Objects.equal(this.clientId, that.clientId) &&
                    Objects.equal(this.initialToken,that.initialToken) &&
                    Objects.equal(this.providerId,that.providerId));
        }

        @Override
        public int hashCode()
        {
            // Hashes the same nine fields that equals compares, so equal objects always get equal
            // hashes.
            return Objects.hashCode(username, password, uniqueId, grantType,
                                    clientNickname, clientVersion, clientId , initialToken, providerId);
        }

        protected MoreObjects.ToStringHelper describeFields()
        {
            // The password and initial token show as "<hidden>" when set and as null when not, so
            // the output shows only whether they are present. The labels "grant_type" and
            // "version" correspond to grantType and clientVersion.
            return MoreObjects
                    .toStringHelper(this)
                    .add("username", username)
                    .add("password", password == null ? null : "<hidden>")
                    .add("uniqueId", uniqueId)
                    .add("grant_type", grantType)
                    .add("clientNickname", clientNickname)
                    .add("version", clientVersion)
                    .add("clientId", clientId)
                    .add("initialToken", initialToken == null ? null : "<hidden>")
                    .add("providerId", providerId);
        }

        @Override
        public String toString()
        {
            return describeFields().toString();
        }

        @Override
        public String getClientType()
        {
            // A fixed marker for the client type, the same for every instance.
            return "MAPI";
        }
    }
}
