/*
 * A versioned directory listing: a version string and a list of entries, plus a directory path in
 * 1.00, or a directory entry and page token in 2.00. create either builds an instance from values
 * or parses one from a stream, and getRestApiClass picks the class for deserialization. All three
 * subclasses keep the entries in one private base field, set through the private constructor. The
 * base validate checks only that list. The base getters for directory and page token return null,
 * and only V200 overrides them.
 */
package com.quanoren.aw.appserver.shared.resource;

import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.aw.commons.resource.BaseResource;
import com.quanoren.aw.commons.resource.ResourceJsonException;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public abstract class Listing extends BaseResource<Listing>
{
    /**
     * The newest version is tested first, since a 2.00 version also passes the 1.10 and 1.00
     * tests.
     */
    public static Class<? extends Listing> getRestApiClass(
            final RestApiVersion restApiVersion)
    {
        if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_200))
        {
            return V200.class;
        }
        else if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_110))
        {
            return V110.class;
        }
        else if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100))
        {
            return V100.class;
        }
        throw new UnsupportedOperationException(
                "Unsupported rest api version " + restApiVersion);
    }

    /**
     * Each version drops the arguments it has no field for. V200 ignores directoryPath. V110
     * ignores directoryPath, directory and pageToken. V100 ignores directory and pageToken.
     */
    public static Listing create(final RestApiVersion restApiVersion,
                                 final String version,
                                 final String directoryPath,
                                 final Entry directory,
                                 final List<Entry> entries,
                                 final String pageToken)
    {
        if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_200))
        {
            return new V200(version, directory, entries, pageToken);
        }
        else if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_110))
        {
            return new V110(version, entries);
        }
        else if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100))
        {
            // V100 keeps the version as a Long, so the string is parsed. For example, "42" becomes
            // 42L, null stays null, and a non-numeric value throws NumberFormatException.
            final Long v = version != null ? Long.valueOf(version) : null;
            return new V100(v, directoryPath, entries);
        }
        throw new IllegalArgumentException("Attempted to create a Listing with invalid version" + restApiVersion);
    }

    public static Listing create(final RestApiVersion restApiVersion,
                                 final InputStream inputStream) throws ResourceJsonException
    {
        if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_200))
        {
            // InputStreamReader without a charset decodes with the platform default, and the
            // reader is not closed here.
            InputStreamReader reader = new InputStreamReader(inputStream);
            return fromJson(restApiVersion, reader, V200.class);
        }
        else if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_110))
        {
            InputStreamReader reader = new InputStreamReader(inputStream);
            return fromJson(restApiVersion, reader, V110.class);
        }
        else if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100))
        {
          InputStreamReader reader = new InputStreamReader(inputStream);
          return fromJson(restApiVersion, reader, V100.class);
        }
        throw new IllegalArgumentException("Attempted to create a Listing with invalid version" + restApiVersion);
    }

    public abstract String getVersion();

    public abstract String getDirectoryPath();

    /**
     * The default for versions that carry no directory entry; only V200 overrides it.
     */
    public Entry getDirectory()
    {
        return null;
    }

    /**
     * Only a null list fails; an empty list passes. No subclass overrides this, so version, path
     * and page token are never checked.
     */
    @Override
    public void validate() throws ResourceJsonException
    {
        if (entries == null)
        {
            throw new ResourceJsonException("Encountered missing or empty required parameter");
        }
    }

    public List<Entry> getEntries()
    {
        return entries;
    }

    public String getPageToken()
    {
        return null;
    }

    /**
     * This is private, so it is set only through the private constructor, and the no-arg path
     * leaves it null.
     */
    private List<Entry> entries;

    public static class V100 extends Listing
    {
        private Long version;
        private String directoryPath;

        public V100()
        {
        }

        public V100(final Long version,
                    final String directoryPath,
                    final List<Entry> entries)
        {
            super(entries);
            this.version = version;
            this.directoryPath = directoryPath;
        }

        @Override
        public String getVersion()
        {
            // The stored Long becomes text, so 42 becomes "42" and null stays null.
            return (version == null) ? null : version.toString();
        }

        /**
         * Only V100 has a setter, and it takes a primitive, so it cannot clear the version back to
         * null.
         */
        public void setVersion(final long version)
        {
            this.version = version;
        }

        @Override
        public String getDirectoryPath()
        {
            return directoryPath;
        }
    }

    public static class V110 extends Listing
    {
        private String version;

        public V110()
        {
        }

        public V110(final String version,
                    final List<Entry> entries)
        {
            super(entries);
            this.version = version;
        }

        @Override
        public String getVersion()
        {
            return version;
        }

        /**
         * Neither V110 nor V200 carries a path, so both always return null here.
         */
        @Override
        public String getDirectoryPath()
        {
            return null;
        }
    }

    /**
     * Inherits the version and the entries through V110, and adds the directory entry and page
     * token.
     */
    public static class V200 extends V110
    {
        private Entry directory;
        private String pageToken;

        public V200()
        {
        }

        public V200(final String version,
                    final Entry directory,
                    final List<Entry> entries,
                    final String pageToken)
        {
            super(version, entries);
            this.directory = directory;
            this.pageToken = pageToken;
        }

        @Override
        public String getPageToken()
        {
            return pageToken;
        }

        @Override
        public Entry getDirectory()
        {
            return directory;
        }
    }

    /**
     * The private constructors mean only the nested classes can extend Listing.
     */
    private Listing()
    {
    }

    private Listing(final List<Entry> entries)
    {
        this.entries = entries;
    }
}
