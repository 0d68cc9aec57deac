/*
 * A versioned resource that pairs a filesystem id and change number with a mount point, and from
 * REST API 3.00 onward also with a membership role. Callers get the concrete class from
 * getRestApiClass when deserializing, or build an instance with create. Both test the version from
 * newest down: 3.00 and later gives V300, 1.10 up to 3.00 gives V110, and older versions throw.
 * V300 extends V110, so it inherits the three fields, their getters and their validation, then
 * adds the role field and one more check. The JSON keys are shortened to single letters through
 * SerializedName.
 */
package com.quanoren.aw.appserver.shared.resource;

import com.google.common.base.MoreObjects;
import com.google.gson.annotations.SerializedName;
import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.aw.commons.resource.BaseResource;
import com.quanoren.aw.commons.resource.ResourceJsonException;

/**
 * Represents a mapping between filesystemId/change number tuple and a mount point.
 */
public abstract class FilesystemNotificationResource extends BaseResource<FilesystemNotificationResource>
{
    /**
     * The value V110 returns from getMembershipRole, since V110 has no role field of its own.
     */
    public static final String DEFAULT_SHARE_MEMBERSHIP_ROLE = "";

    /**
     * The 3.00 test must come first because a 3.00 version also passes the 1.10 test and would
     * otherwise get V110.
     */
    public static Class<? extends FilesystemNotificationResource>
    getRestApiClass(final RestApiVersion restApiVersion)
    {
        if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_300))
        {
            return V300.class;
        }
        else if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_110))
        {
            return V110.class;
        }
        // This throws UnsupportedOperationException, while create throws IllegalArgumentException
        // for the same versions below 1.10.
        throw new UnsupportedOperationException("Unsupported rest api version " + restApiVersion);
    }

    /**
     * For versions from 1.10 up to 3.00, membershipRole is dropped, and the result reports
     * DEFAULT_SHARE_MEMBERSHIP_ROLE instead.
     */
    public static FilesystemNotificationResource
    create(final RestApiVersion restApiVersion,
           final long filesystemId,
           final long changeNumber,
           final String mountPoint,
           final String membershipRole)
    {
        if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_300))
        {
            return new V300(filesystemId, changeNumber, mountPoint, membershipRole);
        }
        else if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_110))
        {
            return new V110(filesystemId, changeNumber, mountPoint);
        }

        throw new IllegalArgumentException(
                "Attempted to create FilesystemNotificationResource with invalid version " + restApiVersion);
    }

    public abstract long getFileSystemId();

    public abstract long getChangeId();

    public abstract String getMountPoint();

    public abstract String getMembershipRole();

    public static class V110 extends FilesystemNotificationResource
    {
        /**
         * The fields are boxed so that a field missing from the JSON stays null and validate can
         * reject it.
         */
        @SerializedName("f")
        private Long fileSystemId;
        @SerializedName("m")
        private String mountPoint;
        @SerializedName("i")
        private Long changeId;

        public V110()
        {
        }
        public V110(final long fileSystemId,
                    final long changeId,
                    final String mountPoint)
        {
            this.fileSystemId = fileSystemId;
            this.mountPoint = mountPoint;
            this.changeId = changeId;
        }

        /**
         * This unboxes the stored Long, so it throws NullPointerException if fileSystemId is null,
         * as it is after the no-arg constructor.
         */
        @Override
        public long getFileSystemId()
        {
            return fileSystemId;
        }

        @Override
        public long getChangeId()
        {
            return changeId;
        }

        @Override
        public String getMountPoint()
        {
            return mountPoint;
        }

        @Override
        public String getMembershipRole()
        {
            return DEFAULT_SHARE_MEMBERSHIP_ROLE;
        }

        @Override
        public String toString()
        {
            return MoreObjects.toStringHelper(this)
                    .add("fileSystemId", fileSystemId)
                    .add("mountPoint", mountPoint)
                    .add("changeId", changeId)
                    .toString();
        }

        /**
         * The null checks must run before the comparisons, because `>= 0` unboxes and would throw
         * NullPointerException on null. For example, changeId -1 passes the missing check and then
         * fails the second validity check, while 0 passes.
         */
        @Override
        public void validate() throws ResourceJsonException
        {
            ResourceUtils.checkMissingParameter(fileSystemId);
            ResourceUtils.checkMissingParameter(mountPoint);
            ResourceUtils.checkMissingParameter(changeId);
            ResourceUtils.checkParameterValidity(fileSystemId >= 0);
            ResourceUtils.checkParameterValidity(changeId >= 0);
        }

    }

    /**
     * Version 3.00 of the file system notification resource.
     */
    public static class V300 extends V110
    {
        @SerializedName("r")
        private String membershipRole;

        public V300()
        {
        }
        public V300(final long fileSystemId,
                    final long changeId,
                    final String mountPoint,
                    final String membershipRole)
        {
            super(fileSystemId, changeId, mountPoint);
            this.membershipRole = membershipRole;
        }

        @Override
        public String getMembershipRole()
        {
            return membershipRole;
        }

        @Override
        public String toString()
        {
            // Both helpers use the runtime class name, so the result is two joined strings, e.g.
            // V300{fileSystemId=1, mountPoint=/m, changeId=2}V300{membershipRole=x}.
            return super.toString() + MoreObjects.toStringHelper(this)
                    .add("membershipRole", membershipRole)
                    .toString();
        }

        @Override
        public void validate() throws ResourceJsonException
        {
            // The inherited id, mount point and change checks run first, then the role gets its
            // own checkMissingOrEmptyParameter check.
            super.validate();
            ResourceUtils.checkMissingOrEmptyParameter(membershipRole);
        }

    }
}
