/*
 * Reads file metadata from an HttpResponse's header map using fixed lowercase header names. Each
 * string getter returns null when the map or the header is missing, while the content length comes
 * straight from the response.
 */
package com.quanoren.aw.android.api.rest;

import com.quanoren.commons.exception.InvalidEnumNameException;
import com.quanoren.aw.appserver.shared.resource.Entry;
import com.quanoren.format.size.EnumUtils;

public class FileHeaders {

    private final HttpResponse response;

    public FileHeaders(HttpResponse response) {
        this.response = response;
    }

    public long getContentLength() {
        return response.getContentLength();
    }

    public String getFileHash() {
        return getHeader("x-hcpaw-file-hash");
    }

    public String getFileVersion() {
        return getHeader("x-hcpaw-file-version");
    }

    public long getModTime() {
        // Long.parseLong throws NumberFormatException when the header is absent (null) or not a
        // decimal number, and nothing here catches it.
        return Long.parseLong(getHeader("x-hcpaw-file-modtime"));
    }

    public String getSystemId() {
        return getHeader("x-hcpaw-system-id");
    }

    public Entry.ShareLevel getShareLevel() {
        try {
            // If EnumUtils rejects the share-level name with InvalidEnumNameException, the result
            // is null rather than an exception.
            return EnumUtils.parseEnum(Entry.ShareLevel.class, getHeader("x-hcpaw-share-level"));
        } catch (InvalidEnumNameException e) {
            return null;
        }
    }

    private String getHeader(String name) {
        // Lookups use the exact key, so names must match the map's keys, which RestClient stores
        // in lowercase.
        if(response.getHeaders() == null || !response.getHeaders().containsKey(name)) {
            return null;
        }

        return response.getHeaders().get(name);
    }

}
