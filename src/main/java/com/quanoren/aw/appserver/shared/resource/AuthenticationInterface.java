/*
 * Declares the getters every authentication resource exposes, with @Schema text for the API docs.
 * It also defines string keys that match the JSON field names and the toString labels used by the
 * Authentication classes.
 */
package com.quanoren.aw.appserver.shared.resource;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Authentication resource that contains a username and password, used to authenticate the device with the server.
 */
public interface AuthenticationInterface {

    /**
     * Its value is the fully qualified name of the Authentication class, stored as a plain string.
     */
    public static final String AUTH_ATTR = "com.quanoren.aw.appserver.shared.resource.Authentication";

    @Schema(description = "The username of the user", required = true)
    String getUsername();

    @Schema(description = "The password of the given user", required = true)
    String getPassword();

    @Schema(description = "A unique identifying string for the device. The uniqueId is used to identify the device in the system.")
    String getUniqueId();

    @Schema(description = "The grant type needs to be this string: \"urn:hds:oauth:negotiate-client\" ", name = "grant_type", required = true)
    String getGrantType();

    @Schema(description = "A string used to easily identify the device in the Management Console")
    String getClientNickname();

    @Schema(description = "The type of device registering with the system (Windows Edge, Data Management API) ")
    String getClientType();

    @Schema(description = "The version of the device")
    String getVersion();

    @Schema(description = "A unique identifying string assigned to the device")
    String getClientId();

    /**
     * Authentication returns null here unless the object is an AuthenticationV200, so callers must
     * handle null for this getter and for getProviderId.
     */
    @Schema(description = "The initial token from authentication provider endpoint")
    String getInitialToken();

    @Schema(description = "The unique identifying string assigned to the group's authentication provider (AD or SAML)")
    String getProviderId();

	/**
	 * These keys mirror the serialized field names, such as grant_type for the grantType field,
	 * and serve as the labels in the toString output of the Authentication classes.
	 */
	public static final String USERNAME = "username";
	public static final String PASSWORD = "password";
	public static final String UNIQUE_ID = "uniqueId";
	public static final String GRANT_TYPE = "grant_type";
	public static final String NICKNAME = "clientNickname";
	public static final String TYPE = "clientType";
	public static final String VERSION = "version";
	public static final String CLIENT_ID = "clientId";
	public static final String INITIAL_TOKEN = "initialToken";
    public static final String PROVIDER_ID = "providerId";
}
