/*
 * Represents a filesystem's summary for different REST API versions through a chain of subclasses.
 * FileSystemBase holds the id, owner, file size and count totals and the directory count. V100
 * adds a transaction id, V110 instead adds path and share token, V210 adds type, state and client
 * id, V300 adds a membership role, and V430 adds retention time and policy. getRestApiClass and
 * both create overloads test thresholds from VERSION_430 down, so the newest matching shape wins.
 * Getters for fields a shape lacks throw UnsupportedOperationException, so callers must know which
 * version they hold.
 */
package com.quanoren.aw.appserver.shared.resource;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.aw.commons.resource.BaseResource;
import com.quanoren.aw.commons.resource.ResourceJsonException;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.InputStream;
import java.io.InputStreamReader;

import static com.quanoren.aw.commons.RestApiVersion.VERSION_100;
import static com.quanoren.aw.commons.RestApiVersion.VERSION_110;
import static com.quanoren.aw.commons.RestApiVersion.VERSION_210;
import static com.quanoren.aw.commons.RestApiVersion.VERSION_300;
import static com.quanoren.aw.commons.RestApiVersion.VERSION_430;

public abstract class FileSystem extends BaseResource<FileSystem>
{
    /**
     * A version at or above VERSION_300 but below VERSION_430 returns FileSystemV300, for example.
     * Anything below VERSION_100 throws UnsupportedOperationException.
     */
    public static Class<? extends FileSystem> getRestApiClass(RestApiVersion restApiVersion)
    {
        if (restApiVersion.isGreaterThanOrEqualTo(VERSION_430)) {
            return FileSystemV430.class;
        } else if (restApiVersion.isGreaterThanOrEqualTo(VERSION_300)) {
            return FileSystemV300.class;
        } else if (restApiVersion.isGreaterThanOrEqualTo(VERSION_210)) {
            return FileSystemV210.class;
        } else if (restApiVersion.isGreaterThanOrEqualTo(VERSION_110)) {
            return FileSystemV110.class;
        } else if (restApiVersion.isGreaterThanOrEqualTo(VERSION_100)) {
            return FileSystemV100.class;
        }
        throw new UnsupportedOperationException("Unsupported rest api version " + restApiVersion);
    }

    public static FileSystem create(RestApiVersion restApiVersion, long fileSystemId, Long ownerId,
                                    long sumFileSize, long sumFileCount, long directoryCount,
                                    long transactionId, String type, String state,
                                    long clientId, String membershipRole,
                                    Long retentionTime, String retentionPolicy)
    {
        // Passes null for path and share token, so V110 and later shapes built here report null
        // for both.
        return create(restApiVersion, null, null, fileSystemId, ownerId, sumFileSize,
                sumFileCount, directoryCount, transactionId, type, state, clientId, membershipRole,
                retentionTime, retentionPolicy);
    }

    public static FileSystem create(RestApiVersion restApiVersion, String path, String shareToken,
                                    long fileSystemId, Long ownerId, long sumFileSize,
                                    long sumFileCount, long directoryCount, long transactionId,
                                    String type, String state, long clientId, String membershipRole,
                                    Long retentionTime, String retentionPolicy)
    {
        // only FileSystemV100 carries the transactionId

        if (restApiVersion.isGreaterThanOrEqualTo(VERSION_430)) {
            // Each branch passes only the arguments its shape stores. Retention values reach only
            // V430, membershipRole reaches V300 and above, type, state and clientId reach V210 and
            // above, and path and shareToken reach V110 and above; the rest are dropped.
            return new FileSystemV430(path, shareToken, fileSystemId, ownerId, sumFileSize,
                    sumFileCount, directoryCount, type, state, clientId, membershipRole,
                    retentionTime, retentionPolicy);
        } else if (restApiVersion.isGreaterThanOrEqualTo(VERSION_300)) {
            return new FileSystemV300(path, shareToken, fileSystemId, ownerId, sumFileSize,
                    sumFileCount, directoryCount, type, state, clientId, membershipRole);
        } else if (restApiVersion.isGreaterThanOrEqualTo(VERSION_210)) {
            return new FileSystemV210(path, shareToken, fileSystemId, ownerId, sumFileSize,
                    sumFileCount, directoryCount, type, state, clientId);
        } else if (restApiVersion.isGreaterThanOrEqualTo(VERSION_110)) {
            return new FileSystemV110(path, shareToken, fileSystemId, ownerId, sumFileSize,
                    sumFileCount, directoryCount);
        } else if (restApiVersion.isGreaterThanOrEqualTo(VERSION_100)) {
            // V100 takes no path, share token, type, state, client id, role or retention, so those
            // arguments are dropped for this version.
            return new FileSystemV100(fileSystemId, ownerId, sumFileSize, sumFileCount,
                    directoryCount, transactionId);
        }
        // Throws IllegalArgumentException here, where getRestApiClass throws
        // UnsupportedOperationException for the same too-old versions.
        throw new IllegalArgumentException("Attempted to create a FileSystem with invalid version " + restApiVersion);
    }

    public static FileSystem create(RestApiVersion restApiVersion, InputStream content)
            throws ResourceJsonException
    {
        if (restApiVersion.isGreaterThanOrEqualTo(VERSION_430)) {
            // Uses the same threshold order as the value-based create; the stream is read as JSON
            // into the matching subclass.
            return fromJson(restApiVersion, new InputStreamReader(content), FileSystemV430.class);
        } else if (restApiVersion.isGreaterThanOrEqualTo(VERSION_300)) {
            return fromJson(restApiVersion, new InputStreamReader(content), FileSystemV300.class);
        } else if (restApiVersion.isGreaterThanOrEqualTo(VERSION_210)) {
            return fromJson(restApiVersion, new InputStreamReader(content), FileSystemV210.class);
        } else if (restApiVersion.isGreaterThanOrEqualTo(VERSION_110)) {
            return fromJson(restApiVersion, new InputStreamReader(content), FileSystemV110.class);
        } else if (restApiVersion.isGreaterThanOrEqualTo(VERSION_100)) {
            return fromJson(restApiVersion, new InputStreamReader(content), FileSystemV100.class);
        }
        throw new IllegalArgumentException("Attempted to create a FileSystem with invalid version " + restApiVersion);
    }

    public abstract String getPath();

    public abstract String getShareToken();

    public abstract Long getOwnerId();

    public abstract long getFileSystemId();

    public abstract long getDirectoryCount();

    public abstract long getSumFileSize();

    public abstract long getSumFileCount();

    public abstract long getTransactionId();

    public abstract String getType();

    public abstract String getState();

    public abstract long getClientId();

    public abstract String getMembershipRole();

    public abstract Long getRetentionTime();

    public abstract String getRetentionPolicy();

    /**
     * Holds the fields common to every shape as boxed Longs so an unset value stays null and
     * validate can report it. The getters unbox them, so a null reaching a primitive getter throws
     * NullPointerException.
     */
    private static abstract class FileSystemBase extends FileSystem
    {
        @Schema(description = "The filesystem id")
        private Long fileSystemId;
        @Schema(description = "The owner id for the filesystem")
        private Long ownerId;
        @Schema(description = "The sum of the size of files in the filesystem")
        private Long sumFileSize;
        @Schema(description = "The sum of file counts in the filesystem")
        private Long sumFileCount;
        @Schema(description = "The sum of directory counts in the filesystem")
        private Long directoryCount;

        /**
         * Leaves every field null until something fills it, which is why validate checks for
         * missing values.
         */
        public FileSystemBase()
        {
        }

        /**
         * The primitive arguments are boxed here, so objects built through this constructor never
         * hold null for the four counts; only ownerId can be null.
         */
        public FileSystemBase(long fileSystemId, Long ownerId, long sumFileSize, long sumFileCount,
                              long directoryCount)
        {
            this.fileSystemId = fileSystemId;
            this.ownerId = ownerId;
            this.sumFileSize = sumFileSize;
            this.sumFileCount = sumFileCount;
            this.directoryCount = directoryCount;
        }

        @Override
        public void validate() throws ResourceJsonException
        {
            // Four of the five base fields are required, ownerId among them even though its getter
            // returns a nullable Long.
            ResourceUtils.checkMissingParameter(fileSystemId);
            ResourceUtils.checkMissingParameter(ownerId);
            ResourceUtils.checkMissingParameter(sumFileSize);
            ResourceUtils.checkMissingParameter(sumFileCount);
            // directoryCount is not required
        }

        @Override
        public Long getOwnerId()
        {
            return ownerId;
        }

        @Override
        public long getFileSystemId()
        {
            return fileSystemId;
        }

        @Override
        public long getSumFileSize()
        {
            return sumFileSize;
        }

        @Override
        public long getSumFileCount()
        {
            return sumFileCount;
        }

        @Override
        public long getDirectoryCount()
        {
            // directoryCount is not required; an absent count reads as 0.
            return directoryCount != null ? directoryCount : 0L;
        }

        /**
         * Base defaults for fields that only later shapes carry. V110 and its subclasses override
         * the ones they store, and the rest keep throwing.
         */
        @Override
        public String getShareToken()
        {
            throw new UnsupportedOperationException("Not supported");
        }

        @Override
        public String getPath()
        {
            throw new UnsupportedOperationException("Not supported");
        }

        @Override
        public String getType()
        {
            throw new UnsupportedOperationException("Not supported");
        }

        @Override
        public String getState()
        {
            throw new UnsupportedOperationException("Not supported");
        }

        @Override
        public long getClientId()
        {
            throw new UnsupportedOperationException("Not supported");
        }

        @Override
        public String getMembershipRole() { throw new UnsupportedOperationException("Not supported"); }

        @Override
        public Long getRetentionTime()
        {
            throw new UnsupportedOperationException("Not supported");
        }

        @Override
        public String getRetentionPolicy()
        {
            throw new UnsupportedOperationException("Not supported");
        }

        @Override
        public boolean equals(final Object o)
        {
            // Equality covers only these five base fields. V110 through V430 do not override it,
            // so path, share token, type, state, client id, role and retention take no part in
            // equals or hashCode.
            boolean isEqual = o instanceof FileSystemBase;
            if (isEqual) {
                final FileSystemBase otherFileSystem = (FileSystemBase) o;
                isEqual = Objects.equal(this.ownerId, otherFileSystem.ownerId);
                isEqual = isEqual && Objects.equal(this.fileSystemId, otherFileSystem.fileSystemId);
                isEqual = isEqual && Objects.equal(this.sumFileSize, otherFileSystem.sumFileSize);
                isEqual = isEqual && Objects.equal(this.sumFileCount, otherFileSystem.sumFileCount);
                isEqual = isEqual && Objects.equal(this.directoryCount, otherFileSystem.directoryCount);
            }
            return isEqual;
        }

        @Override
        public int hashCode()
        {
            // Hashes the same five fields that equals compares, so equal objects get equal hashes.
            return Objects.hashCode(ownerId, fileSystemId, sumFileSize, sumFileCount, directoryCount);
        }

        protected MoreObjects.ToStringHelper toStringHelper()
        {
            return MoreObjects.toStringHelper(this)
                    .add("fileSystemId", this.fileSystemId)
                    .add("ownerId", this.ownerId)
                    .add("sumFileSize", this.sumFileSize)
                    .add("sumFileCount", this.sumFileCount)
                    .add("directoryCount", this.directoryCount);
        }

        @Override
        public String toString()
        {
            return this.toStringHelper().toString();
        }
    }

    /**
     * The VERSION_100 shape, the only one that stores a transaction id.
     */
    public static class FileSystemV100 extends FileSystemBase
    {
        @Schema(description = "Transaction id of the resource")
        private Long transactionId;

        public FileSystemV100()
        {
        }

        private FileSystemV100(long fileSystemId, Long ownerId, long sumFileSize,
                               long sumFileCount, long directoryCount, long transactionId)
        {
            super(fileSystemId, ownerId, sumFileSize, sumFileCount, directoryCount);
            this.transactionId = transactionId;
        }

        @Override
        public long getTransactionId()
        {
            return transactionId;
        }

        @Override
        public void validate() throws ResourceJsonException
        {
            // The base checks run first, then the transaction id is checked.
            super.validate();

            // The null check must come before the range check: transactionId >= 0 unboxes it and
            // would throw NullPointerException on null instead of ResourceJsonException.
            ResourceUtils.checkMissingParameter(transactionId);
            ResourceUtils.checkParameterValidity(transactionId >= 0);
        }

        @Override
        public boolean equals(final Object o)
        {
            // super.equals already requires a FileSystemBase. The extra instanceof keeps a V110
            // with the same base fields from matching a V100.
            boolean isEqual = super.equals(o) && o instanceof FileSystemV100;
            if (isEqual) {
                final FileSystemV100 otherFileSystem = (FileSystemV100) o;
                isEqual = Objects.equal(this.transactionId, otherFileSystem.transactionId);
            }
            return isEqual;
        }

        @Override
        public int hashCode()
        {
            // Combines the base hash with the transaction id, with null counting as 0, to match
            // the extra field that equals compares.
            return super.hashCode() * 31 + (transactionId == null ? 0 : transactionId.hashCode());
        }

        @Override
        public String toString()
        {
            // Extends the base helper with transactionId so the output lists all six fields.
            return this.toStringHelper().add("transactionId", this.transactionId).toString();
        }
    }

    /**
     * Adds path and share token. getTransactionId throws, since this shape and its subclasses
     * carry no transaction id.
     */
    public static class FileSystemV110 extends FileSystemBase
    {
        @Schema(description = "Path at which file system is available")
        private String path;
        @Schema(description = "Token for shared resources")
        private String shareToken;

        private FileSystemV110()
        {
        }

        private FileSystemV110(String path, String shareToken, long fileSystemId, Long ownerId,
                               long sumFileSize, long sumFileCount, long directoryCount)
        {
            super(fileSystemId, ownerId, sumFileSize, sumFileCount, directoryCount);
            this.path = path;
            this.shareToken = shareToken;
        }

        @Override
        public long getTransactionId()
        {
            throw new UnsupportedOperationException("Not supported");
        }

        @Override
        public String getShareToken()
        {
            return shareToken;
        }

        @Override
        public String getPath()
        {
            return path;
        }
    }

    /**
     * Adds type, state and client id. validate is inherited unchanged, so none of the three is
     * checked.
     */
    public static class FileSystemV210 extends FileSystemV110
    {
        @Schema(description = "File system type (PRIVATE, SHARED, TEAM, EDP)")
        private String type;
        @Schema(description = "File system status (ACTIVE, DELETED, INACTIVE)")
        private String state;
        @Schema(description = "The client id")
        private Long clientId;

        private FileSystemV210()
        {
        }

        private FileSystemV210(String path, String shareToken, long fileSystemId, Long ownerId,
                               long sumFileSize, long sumFileCount, long directoryCount,
                               String type, String state, long clientId)
        {
            super(path, shareToken, fileSystemId, ownerId, sumFileSize, sumFileCount,
                    directoryCount);

            this.type = type;
            this.state = state;
            this.clientId = clientId;
        }

        @Override
        public String getType()
        {
            return type;
        }

        @Override
        public String getState()
        {
            return state;
        }

        /**
         * Unboxes clientId, so a null value throws NullPointerException.
         */
        @Override
        public long getClientId() { return clientId; }
    }

    /**
     * Adds the membership role. validate is inherited, so the role is optional.
     */
    public static class FileSystemV300 extends FileSystemV210
    {
        @Schema(description = "The membership role")
        private String membershipRole;

        private FileSystemV300()
        {
        }

        private FileSystemV300(String path, String shareToken, long fileSystemId, Long ownerId,
                               long sumFileSize, long sumFileCount, long directoryCount,
                               String type, String state, long clientId, String membershipRole)
        {
            super(path, shareToken, fileSystemId, ownerId, sumFileSize, sumFileCount,
                    directoryCount, type, state, clientId);

            this.membershipRole = membershipRole;
        }

        @Override
        public String getMembershipRole() { return membershipRole; }
    }

    /**
     * Adds retention time and policy, both returned as stored and possibly null.
     */
    public static class FileSystemV430 extends FileSystemV300 {
        @Schema(description = "The retention time")
        private Long retentionTime;
        @Schema(description = "The rentention policy")
        private String retentionPolicy;

        @SuppressWarnings("unused")
        public FileSystemV430() {
            super();
        }

        /**
         * Public, unlike the value constructors of the earlier shapes. It passes everything except
         * the retention fields up the chain.
         */
        public FileSystemV430(String path, String shareToken, long fileSystemId, Long ownerId,
                              long sumFileSize, long sumFileCount, long directoryCount,
                              String type, String state, long clientId, String membershipRole,
                              Long retentionTime, String retentionPolicy) {
            super(path, shareToken, fileSystemId, ownerId, sumFileSize, sumFileCount,
                    directoryCount, type, state, clientId, membershipRole);
            this.retentionTime = retentionTime;
            this.retentionPolicy = retentionPolicy;
        }

        @Override
        public Long getRetentionTime() {
            return retentionTime;
        }

        @Override
        public String getRetentionPolicy() {
            return retentionPolicy;
        }
    }
}
