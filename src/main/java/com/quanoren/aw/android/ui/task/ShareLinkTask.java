/*
 * Creates a share link for one path on a background thread and delivers it as a string. When the
 * server's stored REST version is at least VERSION_440 and no usable unique ID was given, the ID
 * is first looked up from the entry's metadata, and cached transfer data for the file is checked
 * against it. Then createShareLink is called with the link options. The result is the link, with
 * the access code appended when one was requested.
 */
package com.quanoren.aw.android.ui.task;

import androidx.appcompat.app.AppCompatActivity;

import com.quanoren.aw.android.HcpAnywhereApplication;
import com.quanoren.aw.android.api.error.ApiException;
import com.quanoren.aw.android.api.error.UnknownErrorException;
import com.quanoren.aw.android.api.rest.RestWrapper;
import com.quanoren.aw.android.fts.FileTransferService;
import com.quanoren.aw.android.util.logging.LogLevel;
import com.quanoren.aw.android.util.logging.TaggedLogger;
import com.quanoren.aw.android.api.PrivatePreferences;
import com.quanoren.aw.appserver.shared.resource.Entry;
import com.quanoren.aw.appserver.shared.resource.ShareLinkRequest;
import com.quanoren.aw.appserver.shared.resource.ShareLinkResponse;
import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.text.DomainNames;

import java.util.UUID;

/**
 * Generate a link to share with others
 */
public class ShareLinkTask extends ListingTask<String> {
    private static final TaggedLogger log = TaggedLogger.create("CreateLinkTask");
    /**
     * A uniqueId equal to this string counts as missing, the same as null or empty.
     */
    private static final String NULL_UUID = new UUID(0L, 0L).toString();

    private final String path;
    /**
     * Not final, because compute may replace it with the looked-up ID; a rerun after restart then
     * keeps that ID.
     */
    private String uniqueId;
    private final Integer expiration;
    private final Boolean allowUpload;
    private final Boolean requireAccessCode;
    private final ShareLinkRequest.PermissionType permission;
    private final FileTransferService transferService;

    /**
     * Create a share link task.
     */
    public ShareLinkTask(AppCompatActivity activity, Callback<String> callback, String path, String uniqueId, Integer expiration, Boolean allowUpload, Boolean accessCode, ShareLinkRequest.PermissionType permission, FileTransferService transferService) {
        super(activity, callback);
        this.path = path;
        this.uniqueId = uniqueId;
        this.expiration = expiration;
        this.allowUpload = allowUpload;
        this.requireAccessCode = accessCode;
        this.permission = permission;
        this.transferService = transferService;
    }

    @Override
    protected TaskResult<String> compute() {
        try {
            RestWrapper api = ((HcpAnywhereApplication) getActivity().getApplication()).getApi();
            PrivatePreferences prefs = PrivatePreferences.getInstance(getActivity());
            // The lookup needs both conditions: on older servers the ID is passed through as
            // given, even if it is null or empty.
            if (prefs.getRestApiVersion().isGreaterThanOrEqualTo(RestApiVersion.VERSION_440) && (uniqueId == null || uniqueId.isEmpty() || uniqueId.equals(NULL_UUID))) {
                // look up the entry for this path to get its unique ID
                try {
                    // A failed lookup is only logged at INFO and execution falls through, so
                    // createShareLink still runs with the ID it already had.
                    Entry entry = api.getEntry(path);
                    uniqueId = entry.getUniqueId();
                    // The cached file takes the freshly fetched IDs only when the path is kept
                    // offline and its favorite links to a cached file; it is found by the
                    // normalised path.
                    if (transferService.isFavorite(path)
                            && transferService.updateFavoriteUniqueId(path, uniqueId, entry.getParentUniqueId()).getCacheFile() != null) {
                        String name = DomainNames.normalize(path);
                        transferService.updateCacheUniqueId(name, uniqueId, entry.getParentUniqueId());
                    }
                } catch (ApiException e) {
                    // carry on with the unique ID we already have
                    log.log(LogLevel.INFO, "unexpected error fetching file metadata", e);
                }
            }
            // The expiration and flag options are boxed and passed exactly as given, so a null
            // option reaches the API unchanged.
            ShareLinkResponse result = api.createShareLink(getActivity(), path, uniqueId,
                    expiration, allowUpload, requireAccessCode, permission);

            if (result != null) {
                StringBuilder sb = new StringBuilder();
                sb.append(result.getLink());
                // Boolean.TRUE.equals treats null as false. With an access code, link L and code
                // 1234 become "L,1234".
                if (Boolean.TRUE.equals(requireAccessCode)) {
                    sb.append(',');
                    sb.append(result.getAccessCode());
                }
                return new TaskResult<>(sb.toString());
            } else {
                // A null response becomes an UnknownErrorException, so the callback gets an error
                // rather than a null link.
                return new TaskResult<>(new UnknownErrorException("Failed to generate link"));
            }
        } catch (ApiException e) {
            return new TaskResult<>(e);
        }
    }
}
