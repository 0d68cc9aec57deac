/*
 * Models an error body carrying an error code, an optional description and an optional stack
 * trace, mapped to the JSON keys error, error_description and stack_trace. The string constants
 * are the codes placed in the error field. Instances are built directly or read from JSON. Both
 * reading paths turn a null parse result and a JSON syntax error into ResourceJsonException, and
 * create checks the REST API version before delegating to the Reader overload.
 */
package com.quanoren.aw.commons.auth;

import com.google.common.base.MoreObjects;
import com.google.gson.annotations.SerializedName;
import com.google.gson.JsonSyntaxException;
import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.aw.commons.resource.ResourceJsonException;
import com.quanoren.format.size.Json;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * These are the standard error codes.
 */
public class ErrorResponse {

  /**
   * Wire values for the error field; the string sent can differ from the constant name, e.g.
   * STORAGE_QUOTA is sent as storage_quota_exceeded and OWNER_FILES_QUOTA as
   * owner_over_quota_for_files.
   */
  public static final String INVALID_REQUEST = "invalid_request";
  public static final String UNAUTHORIZED_CLIENT = "unauthorized_client";
  public static final String CLIENT_NOT_ALLOWED = "client_not_allowed";
  public static final String CLIENT_NOT_FOUND = "client_not_found";
  public static final String INVALID_CLIENT = "invalid_client";
  public static final String CLIENT_TOO_NEW = "client_too_new";
  public static final String CLIENT_TOO_OLD = "client_too_old";

  public static final String INVALID_USER = "invalid_user";
  public static final String INVALID_TOKEN = "invalid_token";

  public static final String UNAUTHORIZED_REQUEST = "unauthorized_request";
  public static final String ACCESS_CODE_REQUIRED = "access_code_required";

  public static final String RECOVERY_REQUIRED = "recovery_required";

  public static final String FORBIDDEN_REQUEST = "forbidden_request";
  public static final String VERSION_MISMATCH = "version_mismatch";

  public static final String CONTENT_BLACKLIST = "content_blacklist";
  public static final String INVALID_PATH = "invalid_path";
  public static final String INVALID_INPUT = "invalid_input";

  public static final String TYPE_COLLISION = "type_collision";
  public static final String DIRECTORY_NOT_EMPTY = "directory_not_empty";
  public static final String SIZE_MISMATCH = "size_mismatch";
  public static final String HASH_MISMATCH = "hash_mismatch";
  public static final String PERMISSION_DENIED = "permission_denied";

  public static final String RETRYABLE_ERROR = "retryable_error";
  public static final String RSYNC_BUSY = "rsync_busy";
  public static final String RSYNC_ERROR = "rsync_error";
  public static final String RSYNC_BASIS_VERSION_NOT_FOUND = "rsync_basis_version_not_found";
  public static final String CHUNKED_CREATE_FAILED = "chunked_create_failed";
  public static final String OPTIMISTIC_CREATE_FAILED = "optimistic_create_failed";
  public static final String FILE_IS_LOCKED = "file_is_locked";

  public static final String STORAGE_QUOTA = "storage_quota_exceeded";
  public static final String OWNER_STORAGE_QUOTA = "owner_over_storage_quota";
  public static final String USER_STORAGE_QUOTA = "user_over_storage_quota";
  public static final String OWNER_FILES_QUOTA = "owner_over_quota_for_files";
  public static final String USER_FILES_QUOTA = "user_over_quota_for_files";
  public static final String USER_DIRECTORIES_QUOTA = "user_over_quota_for_directories";
  public static final String USER_CLIENT_QUOTA = "user_over_quota_for_clients";

  public static final String FILE_IN_USE = "file_in_use";

  /**
   * INTERNAL_SERVER_ERROR goes out as server_error, not as its constant name.
   */
  public static final String INTERNAL_SERVER_ERROR = "server_error";
  public static final String BAD_GATEWAY = "bad_gateway";
  public static final String USER_LIMIT_EXCEEDED = "user_limit_exceeded";
  public static final String DIRECTORY_ENTRIES_QUOTA_EXCEEDED = "directory_entries_limit_exceeded";
  public static final String USER_DIRECTORY_DEPTH_LIMIT_EXCEEDED = "directory_depth_limit_exceeded";
  public static final String FILE_LENGTH_EXCEEDED = "file_length_exceeded";
  public static final String FILE_SIZE_EXCEEDED = "file_size_exceeded";
  public static final String PATH_LENGTH_EXCEEDED = "path_length_exceeded";

  public static final String NON_SYNCING_SHARE = "non_syncing_share";
  public static final String PATH_NOT_SHARE = "path_not_share";

  public static final String BAD_PARAMETER = "bad_parameter";
  public static final String PARAMETER_REQUIRED = "parameter_required";
  public static final String SHARING_PERMISSION_INVALID = "sharing_permission_invalid";
  public static final String SHARING_LIFETIME_INVALID = "sharing_lifetime_invalid";
  public static final String CONFLICT = "conflict";
  public static final String NOT_FOUND = "not_found";
  public static final String USER_CLIENT_MISMATCH = "user_client_mismatch";

  public static final String RSYNC_DISABLED = "rsync_disabled";
  public static final String RSYNC_NOT_ALLOWED = "rsync_not_allowed";

  public static final String ENTRY_VERSION_MISMATCH = "entry_version_mismatch";

  public static final String SHARING_NOT_ENABLED = "sharing_not_enabled";
  public static final String UPLOAD_SHARING_NOT_ENABLED = "upload_sharing_not_enabled";
  public static final String PUBLIC_SHARING_DISABLED = "public_sharing_disabled";
  public static final String PUBLIC_UPLOAD_SHARING_DISABLED = "public_upload_sharing_disabled";
  public static final String EDIT_SHARING_NOT_ENABLED = "edit_sharing_not_enabled";

  public static final String MOBILIZED_PATH = "mobilized_path";
  public static final String QUOTA_ERROR = "quota_error";

  public static final String VIRUS_FOUND = "virus_found";

  /**
   * Code field; any string read from JSON is kept as is, whether or not it matches one of the
   * constants above.
   */
  @SerializedName("error")
  private String error;

  @SerializedName("error_description")
  private String errorDescription;

  /**
   * Optional; stays null when the JSON has no stack_trace key.
   */
  @SerializedName("stack_trace")
  private String stackTrace;

  /**
   * No-argument constructor, so Gson can instantiate the class before filling its fields from
   * JSON.
   */
  public ErrorResponse() {
  }

  public ErrorResponse(final String error) {
    setError(error);
  }

  public String getError() { return error; }
  public void setError(final String error) { this.error = error; }

  public String getErrorDescription() { return errorDescription; }
  public void setErrorDescription(final String errorDescription) { this.errorDescription = errorDescription; }

  /**
   * Only a null description is replaced, so the first non-null description is kept; e.g. after
   * setting "a", calling this with "b" leaves "a".
   */
  public void setErrorDescriptionIfNotSet(final String errorDescription) {
    if (this.errorDescription == null) {
      setErrorDescription(errorDescription);
    }
  }

  public String getStackTrace() { return stackTrace; }
  public void setStackTrace(final String stackTrace) { this.stackTrace = stackTrace; }

  /**
   * Reads one ErrorResponse from the reader; a null result from Json.fromJson is reported as a
   * missing payload, and malformed JSON becomes ResourceJsonException with the syntax error as
   * cause.
   */
  public static ErrorResponse fromJson(Reader reader) throws ResourceJsonException {
    try {
      ErrorResponse response = Json.fromJson(reader, ErrorResponse.class);
      if (response == null) {
        throw new ResourceJsonException("No Payload Specified");
      }
      return response;
    } catch (JsonSyntaxException e) {
      throw new ResourceJsonException("Couldn't parse json", e);
    }
  }

  /**
   * Same contract as the Reader overload, for JSON already held in a string.
   */
  public static ErrorResponse fromJson(String data) throws ResourceJsonException {
    try {
      ErrorResponse response = Json.fromJson(data, ErrorResponse.class);
      if (response == null) {
        throw new ResourceJsonException("No Payload Specified");
      }
      return response;
    } catch (JsonSyntaxException e) {
      throw new ResourceJsonException("Couldn't parse json", e);
    }
  }

  /**
   * Rejects any version below VERSION_100, so UNSET (0.0.0) throws IllegalArgumentException while
   * VERSION_100 and later pass; a null version fails on the comparison call.
   */
  public static ErrorResponse create(final RestApiVersion version, InputStream in) throws ResourceJsonException {
    if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100) == false) {
      throw new IllegalArgumentException();
    }
    // The reader decodes with the platform default charset, and the stream is left open for the
    // caller to close.
    return fromJson(new InputStreamReader(in));
  }

  /**
   * Lists all three fields, including null ones, since the helper is not told to omit nulls.
   */
  @Override public String toString() {
    return MoreObjects.toStringHelper(this)
      .add("error", error)
      .add("errorDescription", errorDescription)
      .add("stackTrace", stackTrace)
      .toString();
  }
}
