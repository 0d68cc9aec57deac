/*
 * Holds an access token resource that is built either from JSON or from explicit values. The
 * @SerializedName annotations set the JSON keys, so access_token, expires_in and token_type map
 * onto camelCase fields, while userId and clientId keep their names. Both constructors are
 * private, so the two create methods are the only way in.
 */
package com.quanoren.aw.appserver.shared.resource;

import com.google.gson.annotations.SerializedName;
import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.aw.commons.resource.BaseResource;
import com.quanoren.aw.commons.resource.ResourceJsonException;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Access token resource returned by the server.
 */
public class AuthToken extends BaseResource<AuthToken> {
	@SerializedName("access_token")
	@Schema(description = "The access token for authentication", required = true)
	private String accessToken;

	/**
	 * This is a primitive int, so it can never be null; a token built through the no-argument
	 * constructor holds 0 until a value is set.
	 */
	@SerializedName("expires_in")
	@Schema(description = "The time that the token expires in", required = true)
	private int expiresIn;

	@SerializedName("token_type")
	@Schema(description = "The type of token", required = true)
	private String tokenType;

	@SerializedName("userId")
	@Schema(description = "The user id")
	private String userId;

	@SerializedName("clientId")
	@Schema(description = "The client id")
	private String clientId;


	/**
	 * No field checks are made here, so any combination of values is accepted.
	 */
	@Override
	public void validate() {
	}

	/**
	 * The version argument is not consulted; every version maps to this one class.
	 */
	public static Class<? extends  AuthToken> getRestApiClass(RestApiVersion version) {
		return AuthToken.class;
	}

	/**
	 * Parsing always uses the latest API version, whatever version the caller speaks.
	 */
	public static AuthToken create(InputStream json) throws ResourceJsonException {
		return fromJson(RestApiVersion.getLatest(), new InputStreamReader(json), AuthToken.class);
	}

	public static AuthToken create(String accessToken, int expiresIn, String tokenType, String userId, String clientId) {
		return new AuthToken(accessToken, expiresIn, tokenType, userId, clientId);
	}

	/*
	 * Used only for deserialization.
	 */
	private AuthToken() {
	}

	/**
	 * The three token fields are set through their public setters, while userId and clientId have
	 * no setters and are assigned directly.
	 */
	private AuthToken(String accessToken, int expiresIn, String tokenType, String userId, String clientId) {
		this.setAccessToken(accessToken);
		this.setTokenType(tokenType);
		this.setExpiresIn(expiresIn);
		this.userId = userId;
		this.clientId = clientId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getTokenType() {
		return tokenType;
	}

	public void setTokenType(String tokenType) {
		this.tokenType = tokenType;
	}

	public int getExpiresIn() {
		return expiresIn;
	}

	public void setExpiresIn(int expiresIn) {
		this.expiresIn = expiresIn;
	}

	public String getClientId() {
		return clientId;
	}

	public String getUserId() {
		return userId;
	}
}
