/*
 * Wraps a list of FileChunk as one resource, only for VERSION_210 and later. It is built from an
 * existing list or parsed from a JSON stream into FileChunksV210. Its validate walks the list and
 * validates each chunk in turn. Unlike FileChunk, an unsupported version here throws
 * IllegalArgumentException.
 */
package com.quanoren.aw.appserver.shared.resource;

import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.aw.commons.resource.BaseResource;
import com.quanoren.aw.commons.resource.ResourceJsonException;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import static com.quanoren.aw.commons.RestApiVersion.VERSION_210;

public abstract class FileChunks extends BaseResource<FileChunks>
{
    public static Class<? extends FileChunks> getRestApiClass(RestApiVersion restApiVersion)
    {
        if (restApiVersion.isGreaterThanOrEqualTo(VERSION_210)) {
            return FileChunksV210.class;
        }
        throw new UnsupportedOperationException("Unsupported rest api version " + restApiVersion);
    }

    public static FileChunks create(RestApiVersion restApiVersion, List<FileChunk> fileChunks)
    {
        if (restApiVersion.isGreaterThanOrEqualTo(VERSION_210)) {
            return new FileChunksV210(fileChunks);
        }
        throw new IllegalArgumentException("Attempted to create FileChunks with invalid version " + restApiVersion);
    }

    public static FileChunks create(RestApiVersion restApiVersion, InputStream content)
            throws ResourceJsonException
    {
        if (restApiVersion.isGreaterThanOrEqualTo(VERSION_210)) {
            return fromJson(restApiVersion, new InputStreamReader(content), FileChunksV210.class);
        }
        throw new IllegalArgumentException("Attempted to create FileChunks with invalid version " + restApiVersion);
    }

    public static class FileChunksV210 extends FileChunks
    {
        List<FileChunk> fileChunks;

        public FileChunksV210(List<FileChunk> fileChunks)
        {
            // Stores the caller's list itself, so later changes to that list show through
            // getFileChunks.
            this.fileChunks = fileChunks;
        }

        @Override
        public void validate() throws ResourceJsonException
        {
            // A missing list fails first; an empty list passes, since the loop runs zero times.
            ResourceUtils.checkMissingParameter(fileChunks);
            for (FileChunk chunk : fileChunks) {
                // Each entry must be non-null before its own validate is called, so one bad chunk
                // fails the whole list.
                ResourceUtils.checkNullEntry(chunk, "Null FileChunk");
                chunk.validate();
            }
        }

        @Override
        public List<FileChunk> getFileChunks()
        {
            return this.fileChunks;
        }
    }

    public abstract List<FileChunk> getFileChunks();
}
