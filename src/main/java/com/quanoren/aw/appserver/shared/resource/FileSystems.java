/*
 * Wraps a list of FileSystem as one resource. A single shape, V100, serves every version from
 * VERSION_100 upward. It is built from an existing list or parsed from a JSON stream, and the
 * stream path also checks the payload and validates the list and each filesystem before returning.
 */
package com.quanoren.aw.appserver.shared.resource;

import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.aw.commons.resource.BaseResource;
import com.quanoren.aw.commons.resource.ResourceJsonException;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;

import static com.quanoren.aw.commons.RestApiVersion.VERSION_100;

public abstract class FileSystems extends BaseResource<FileSystems>
{
    public static Class<? extends FileSystems> getRestApiClass(RestApiVersion restApiVersion)
    {
        // Every version at or above VERSION_100 maps to V100; only older versions throw.
        if (restApiVersion.isGreaterThanOrEqualTo(VERSION_100)) {
            return FileSystems.V100.class;
        }
        throw new UnsupportedOperationException("Unsupported rest api version " + restApiVersion);
    }

    public static FileSystems create(RestApiVersion restApiVersion, List<FileSystem> fileSystems)
    {
        if (restApiVersion.isGreaterThanOrEqualTo(VERSION_100)) {
            return new FileSystems.V100(fileSystems);
        }
        throw new IllegalArgumentException("Attempted to create FileSystems with invalid version " + restApiVersion);
    }

    public static FileSystems create(final RestApiVersion restApiVersion,
                                     final InputStream inputStream) throws ResourceJsonException
    {
        if (restApiVersion.isGreaterThanOrEqualTo(VERSION_100)) {
            // Calls V100's own two-argument fromJson, which checks and validates, rather than the
            // inherited three-argument one.
            return FileSystems.V100.fromJson(restApiVersion, new InputStreamReader(inputStream));
        }
        throw new IllegalArgumentException("Attempted to create FileSystems with invalid version " + restApiVersion);
    }

    /**
     * Declared with a wildcard, while V100 narrows the return type to List<FileSystem>.
     */
    public abstract List<? extends FileSystem> getFileSystems();

    public static class V100 extends FileSystems
    {
        protected List<FileSystem> fileSystems;

        public V100()
        {
        }

        public V100(List<FileSystem> fileSystems)
        {
            // Keeps the caller's list itself, not a copy.
            this.fileSystems = fileSystems;
        }

        @Override
        public void validate() throws ResourceJsonException
        {
            // A missing list fails; an empty one passes.
            ResourceUtils.checkMissingParameter(this.fileSystems);
            for (FileSystem fileSystem : this.fileSystems) {
                // Null entries fail before each filesystem's own validate runs, so one invalid
                // filesystem fails the whole list.
                ResourceUtils.checkNullEntry(fileSystem, "Null filesystem");
                fileSystem.validate();
            }
        }

        public static FileSystems.V100 fromJson(final RestApiVersion restApiVersion,
                                                final Reader reader) throws ResourceJsonException
        {
            // The parsed instance goes through checkPayloadResult before validate is called on it.
            // validate then checks the list and every entry, so the method returns only an
            // instance that passed both.
            FileSystems.V100 newInstance = fromJson(restApiVersion, reader, FileSystems.V100.class);
            ResourceUtils.checkPayloadResult(newInstance);
            newInstance.validate();
            return newInstance;
        }

        @Override
        public List<FileSystem> getFileSystems() {
            return fileSystems;
        }
    }
}
