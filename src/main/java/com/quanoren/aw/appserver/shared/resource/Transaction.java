/*
 * Models one item of a transactions feed and picks which concrete class to use from a REST API
 * version, checking from the newest threshold down so the highest one the version meets wins.
 * TransactionBase holds the fields every version shares. V100 and V110 extend it directly, and
 * V210, V300 and V440 each extend the one before and add fields. Getters for data a version does
 * not carry throw UnsupportedOperationException, so callers must know which version they hold
 * before calling them. Each toStringHelper calls its parent's first and then appends its own
 * fields, so output lists base fields first.
 */
package com.quanoren.aw.appserver.shared.resource;

import com.google.common.base.MoreObjects;
import com.quanoren.aw.appserver.shared.resource.Entry.EntryType;
import com.quanoren.aw.appserver.shared.resource.Entry.ShareLevel;
import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.aw.commons.resource.BaseResource;
import com.quanoren.aw.commons.resource.ResourceJsonException;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Class to hold an item in the transactions feed
 */
public abstract class Transaction extends BaseResource<Transaction> {

    /**
     * The kind of change a feed item reports, returned by getEventType.
     */
    @Schema(description = "The type of transaction")
    public enum TransactionType {
        CREATE,
        DELETE,
        RENAME
    }

    /**
     * Retrieves the right version of the Transaction class
     *
     * @param version the version of the Transaction class required
     * @return the class implementing the given version of the transactions API
     */
    public static Class< ? extends Transaction> getRestApiClass(RestApiVersion version) {
        // The descending order matters: a version at or above 300 but below 440 fails this check
        // and falls through to V300. If the 100 check came first, every supported version would
        // map to V100.
        if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_440)) {
            return V440.class;
        }
        if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_300)) {
            return V300.class;
        }
        if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_210)) {
            return V210.class;
        }
        if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_110)) {
            return V110.class;
        }
        if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100)) {
            return V100.class;
        }
        // Versions below 100 end here with an unchecked exception.
        throw new UnsupportedOperationException("Unsupported rest api version " + version);
    }

    /**
     * Creates the appropriate Transaction based on the given version
     */
    public static Transaction create(final RestApiVersion version, final long xid, final String path, final TransactionType event, final Long size,
                    final String destPath, final String hash, final Long versionId, final Long contentId, boolean conflict, String shareToken, Long moveTargetVersion,
                    EntryType type, ShareLevel shareLevel, Long mTime, String uniqueId, String parentUniqueId) throws ResourceJsonException {
        // Mirrors getRestApiClass, but each constructor receives only what its version carries.
        // For example, uniqueId and parentUniqueId reach only V440, mTime reaches V300 and later,
        // and shareLevel reaches V210 and later; the other arguments are dropped.
        if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_440)) {
            return new V440(version, path, event, size, destPath, hash, versionId, contentId, conflict, shareToken, moveTargetVersion, type, shareLevel, mTime,
                            uniqueId, parentUniqueId);
        }
        if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_300)) {
            return new V300(version, path, event, size, destPath, hash, versionId, contentId, conflict, shareToken, moveTargetVersion, type, shareLevel, mTime);
        }
        if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_210)) {
            return new V210(version, path, event, size, destPath, hash, versionId, contentId, conflict, shareToken, moveTargetVersion, type, shareLevel);
        }
        if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_110)) {
            return new V110(version, path, event, size, destPath, hash, versionId, contentId, conflict, shareToken, moveTargetVersion, type);
        }
        if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100)) {
            // V100 takes xid but no share token or move target. contentId goes into the slot V100
            // stores as versionId, which both its getVersionId and getContentId return; the
            // versionId argument is not passed on.
            return new V100(xid, path, event, size, destPath, hash, contentId, conflict, type);
        }
        // Unlike getRestApiClass, this path throws the checked ResourceJsonException for versions
        // below 100.
        throw new ResourceJsonException("Attempted to create Transaction without specifying version ");
    }

    /**
     * Each accessor below is implemented per version. Versions lacking a field throw
     * UnsupportedOperationException, except getMoveTargetVersion, which V100 answers with null.
     */
    public abstract String getPath();

    public abstract EntryType getType();

    /**
     * Only V100 returns an xid; V110 and every later class throw.
     */
    public abstract Long getXid();

    public abstract TransactionType getEventType();

    public abstract Long getVersionId();

    public abstract Long getContentId();

    /**
     * V100 returns the decimal form of its versionId, while V110 and later return the JSON string
     * produced by EntryVersion.
     */
    public abstract String getVersion();

    public abstract String getDestPath();

    public abstract Boolean isConflict();

    public abstract String getShareToken();

    public abstract Long getMoveTargetVersion();

    public abstract Long getSize();

    public abstract String getUniqueId();

    public abstract String getParentUniqueId();

    public abstract ShareLevel getShareLevel();

    public abstract Long getMtime();

    /**
     * Holds the fields common to all transaction versions
     */
    private abstract static class TransactionBase extends Transaction {

        @Schema(description = "The path of the directory or the file")
        private String path;
        @Schema(description = "The type of transaction event")
        private TransactionType event;
        @Schema(description = "The size of the file")
        private Long size;
        @Schema(description = "The destination path")
        private String destPath;
        @Schema(description = "The Hash code for the file")
        private String hash;
        @Schema(description = "The type of the entry (file, folder)")
        private EntryType type;
        @Schema(description = "True if conflict exists")
        private Boolean conflict;

        /**
         * Leaves every field null; V100's private no-argument constructor relies on it.
         */
        public TransactionBase() {
        }

        public TransactionBase(final String path, final TransactionType event, final Long size, final String destPath, final String hash, final boolean conflict,
                        final EntryType type) {
            this.path = path;
            this.event = event;
            this.size = size;
            this.destPath = destPath;
            this.hash = hash;
            this.type = type;
            // The primitive argument is boxed here, so any instance built through this constructor
            // has a non-null conflict. The no-argument path leaves it null.
            this.conflict = conflict;
        }



        @Override
        @Schema(name = "type", description = "The type of the entry (file, folder)")
        public TransactionType getEventType() {
            return event;
        }

        @Override
        public String getPath() {
            return path;
        }

        @Override
        public EntryType getType() {
            return type;
        }

        @Override
        public String getDestPath() {
            return destPath;
        }

        @Override
        public Boolean isConflict() {
            return conflict;
        }

        @Override
        public Long getSize() {
            return size;
        }

        /**
         * omitNullValues drops null fields from the text, so absent data such as a missing
         * destPath for a CREATE does not appear at all. hash shows up only here, since no getter
         * exposes it.
         */
        protected MoreObjects.ToStringHelper toStringHelper() {
            return MoreObjects.toStringHelper(this).omitNullValues().add("path", path).add("event", event).add("type", type).add("conflict", conflict).add("size", size).add("destPath", destPath)
                            .add("hash", hash);
        }
    }

    /**
     * The oldest form, identified by a numeric xid and a single numeric versionId, with no sharing
     * data.
     */
    public static class V100 extends TransactionBase {
        @Schema(description = "The unique id for each transaction")
        private Long xid;
        @Schema(description = "The current version id")
        private Long versionId;

        private V100() {
        }

        public V100(final Long xid, final String path, final TransactionType event, final Long size, final String destPath, final String hash,
                        final Long versionId, final boolean conflict, final EntryType type) {
            super(path, event, size, destPath, hash, conflict, type);
            this.xid = xid;
            this.versionId = versionId;
        }

        @Override
        public Long getXid() {
            return xid;
        }

        @Override
        public Long getVersionId() {
            return versionId;
        }

        /**
         * Returns the same field as getVersionId, so the two ids always agree for V100.
         */
        @Override
        public Long getContentId() {
            return versionId;
        }

        @Override
        public String getVersion() {
            // For example, versionId 42 yields "42", while a null versionId stays null rather than
            // becoming the text "null".
            return versionId == null ? null : Long.toString(versionId);
        }

        @Override
        public String getShareToken() {
            throw new UnsupportedOperationException("Transaction.V100 does not speak folder sharing");
        }

        @Override
        public String toString() {
            return toStringHelper().toString();
        }

        /**
         * Widened to public when overriding the protected base helper.
         */
        @Override
        public MoreObjects.ToStringHelper toStringHelper() {
            return super.toStringHelper().add("xid", xid).add("versionId", versionId);
        }

        @Override
        public ShareLevel getShareLevel() {
            throw new UnsupportedOperationException("Transaction.V100 has no share level");
        }

        @Override
        public Long getMtime() {
            throw new UnsupportedOperationException("Transaction.V100 has no modification Time");
        }

        @Override
        @Hidden
        public String getUniqueId() {
            throw new UnsupportedOperationException("Transaction.V100 has no unique identifier");
        }

        @Override
        @Hidden
        public String getParentUniqueId() {
            throw new UnsupportedOperationException("Transaction.V100 has no parent unique identifier");
        }

        /**
         * Performs no checks, so any V100 passes validation, even one whose fields are all null.
         */
        @Override
        public void validate() {
        }

        /**
         * Returns null instead of throwing, unlike this class's other absent fields.
         */
        @Override
        public Long getMoveTargetVersion() {
            return null;
        }
    }

    /**
     * Replaces the xid with a version string built from EntryVersion, and adds a share token and a
     * move target version.
     */
    public static class V110 extends TransactionBase {

        @Schema(description = "The token for shared resources")
        private String shareToken;
        @Schema(description = "The move target version of the entry")
        private Long moveTargetVersion;
        /**
         * Marked transient to keep it out of serialized form. When it is null, getEntryVersion
         * rebuilds it from version, so version is the field that must carry the data.
         */
        @Schema(description = "The version of the entry")
        private transient EntryVersion entryVersion;
        @Schema(description = "The version of the entry")
        private String version;

        public V110(RestApiVersion version, String path, TransactionType event, Long size, String destPath, String hash,
                        Long versionId, Long contentId, boolean conflict, String shareToken, Long moveTargetVersion, EntryType type)
                        throws ResourceJsonException {
            super(path, event, size, destPath, hash, conflict, type);
            this.shareToken = shareToken;
            this.moveTargetVersion = (moveTargetVersion);
            // Every subclass builds the EntryVersion in the 1.1.0 format, whatever version
            // argument was passed in. If create yields null, version is also null and validate
            // will reject the object.
            this.entryVersion = EntryVersion.create(RestApiVersion.VERSION_110, versionId, contentId);
            this.version = entryVersion == null ? null : entryVersion.toJson();
        }

        @Override
        public void validate() throws ResourceJsonException {
            // Checked before parsing, so a missing version fails with this message rather than
            // inside EntryVersion.
            if(version == null) {
                throw new ResourceJsonException("Encountered missing or empty required parameter");
            }
            // May parse version for the first time; a parse failure propagates as
            // ResourceJsonException.
            EntryVersion entryVersion = getEntryVersion();
            if(entryVersion != null) {
                entryVersion.validate();
            }
        }

        @Override
        public Long getXid() {
            throw new UnsupportedOperationException("Transaction.V110 has no xid");
        }


        @Override
        public String getShareToken() {
            return shareToken;
        }

        @Override
        public Long getMoveTargetVersion() {
            return moveTargetVersion;
        }

        @Override
        public String toString() {
            return toStringHelper().toString();
        }

        @Override
        @Schema(name="versionId", description = "The current version id")
        public Long getVersionId() {
            // The abstract signature declares no checked exception, so a parse failure is rethrown
            // unchecked. The first getEntryVersion call caches its result, so the second call in
            // the expression does not parse again.
            try {
                return (getEntryVersion() == null) ? null : getEntryVersion().getVersionId();
            } catch(ResourceJsonException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public Long getContentId() {
            try {
                return (getEntryVersion() == null) ? null : getEntryVersion().getContentId();
            } catch(ResourceJsonException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Caches the parsed value in entryVersion, so later calls reuse it until the object is
         * recreated.
         */
        private EntryVersion getEntryVersion() throws ResourceJsonException {
            if(entryVersion == null) {
                entryVersion = EntryVersion.create(RestApiVersion.VERSION_110, version);
            }
            return entryVersion;
        }

        /**
         * Returns the stored JSON string as is, without parsing it.
         */
        @Override
        public String getVersion() {
            return version;
        }

        @Override
        public ShareLevel getShareLevel() {
            throw new UnsupportedOperationException("Transaction.V110 has no share level");
        }

        @Override
        public Long getMtime() {
            throw new UnsupportedOperationException("Transaction.V110 has no modification Time");
        }

        @Override
        @Hidden
        public String getUniqueId() {
            throw new UnsupportedOperationException("Transaction.V110 has no unique identifier");
        }

        @Override
        @Hidden
        public String getParentUniqueId() {
            throw new UnsupportedOperationException("Transaction.V110 has no parent unique identifier");
        }

        @Override
        protected MoreObjects.ToStringHelper toStringHelper() {
            return super.toStringHelper().add("version", version).add("entryVersion", entryVersion).add("moveTargetVersion", moveTargetVersion).add("shareToken",
                            shareToken);
        }
    }

    /**
     * Adds the share level of a directory and inherits V110's version handling unchanged.
     */
    public static class V210 extends V110 {

        @Schema(description = "The share level of a directory")
        private ShareLevel shareLevel;

        public V210(RestApiVersion version, String path, TransactionType event, Long size, String destPath, String hash,
                        Long versionId, Long contentId, boolean conflict, String shareToken, Long moveTargetVersion, EntryType type, ShareLevel shareLevel)
                        throws ResourceJsonException {
            super(version, path, event, size, destPath, hash, versionId, contentId, conflict, shareToken, moveTargetVersion, type);
            this.shareLevel = shareLevel;
        }

        /**
         * Behaves the same as the inherited V110 override; only the message names this class.
         */
        @Override
        @Hidden
        public Long getXid() {
            throw new UnsupportedOperationException("Transaction.V210 has no xid");
        }

        @Override
        public String toString() {
            return toStringHelper().toString();
        }

        @Override
        public ShareLevel getShareLevel() {
            return shareLevel;
        }

        @Override
        @Hidden
        public Long getMtime() {
            throw new UnsupportedOperationException("Transaction.V210 has no modification Time");
        }

        @Override
        @Hidden
        public String getUniqueId() {
            throw new UnsupportedOperationException("Transaction.V210 has no unique identifier");
        }

        @Override
        @Hidden
        public String getParentUniqueId() {
            throw new UnsupportedOperationException("Transaction.V210 has no parent unique identifier");
        }

        @Override
        protected MoreObjects.ToStringHelper toStringHelper() {
            return super.toStringHelper().add("shareLevel", shareLevel);
        }
    }

    /**
     * Adds the modification time. getUniqueId and getParentUniqueId still throw here.
     */
    public static class V300 extends V210 {

        @Schema(description = "The modification time")
        private Long mTime;

        public V300(RestApiVersion version, String path, TransactionType event, Long size, String destPath, String hash,
                        Long versionId, Long contentId, boolean conflict, String shareToken, Long moveTargetVersion, EntryType type, ShareLevel shareLevel,
                        Long mTime) throws ResourceJsonException {
            super(version, path, event, size, destPath, hash, versionId, contentId, conflict, shareToken, moveTargetVersion, type, shareLevel);
            this.mTime = mTime;
        }

        /**
         * Calls the virtual toStringHelper, so V440, which does not override toString, still gets
         * its own fields appended through this method.
         */
        @Override
        public String toString() {
            return toStringHelper().toString();
        }

        @Override
        public Long getMtime() {
            return mTime;
        }

        @Override
        @Hidden
        public String getUniqueId() {
            throw new UnsupportedOperationException("Transaction.V300 has no unique identifier");
        }

        @Override
        @Hidden
        public String getParentUniqueId() {
            throw new UnsupportedOperationException("Transaction.V300 has no parent unique identifier");
        }

        @Override
        protected MoreObjects.ToStringHelper toStringHelper() {
            return super.toStringHelper().add("mTime", mTime);
        }
    }

    /**
     * The newest form. Here every getter except getXid returns a stored value.
     */
    public static class V440 extends V300 {

        @Schema(description = "The unique identifier of the file/folder")
        private String uniqueId;
        @Schema(description = "The unique identifier of the parent of the file/folder")
        private String parentUniqueId;

        public V440(RestApiVersion version, String path, TransactionType event, Long size, String destPath, String hash,
                        Long versionId, Long contentId, boolean conflict, String shareToken, Long moveTargetVersion, EntryType type, ShareLevel shareLevel,
                        Long mTime, String uniqueId, String parentUniqueId) throws ResourceJsonException {
            super(version, path, event, size, destPath, hash, versionId, contentId, conflict, shareToken, moveTargetVersion, type, shareLevel, mTime);
            this.uniqueId = uniqueId;
            this.parentUniqueId = parentUniqueId;
        }

        @Override
        public String getUniqueId() {
            return uniqueId;
        }

        @Override
        public String getParentUniqueId() {
            return parentUniqueId;
        }

        /**
         * Appended last, after V300's mTime, because each level calls super before adding its own
         * fields.
         */
        @Override
        protected MoreObjects.ToStringHelper toStringHelper() {
            return super.toStringHelper().add("uniqueId", uniqueId).add("parentUniqueId", parentUniqueId);
        }
    }
}
