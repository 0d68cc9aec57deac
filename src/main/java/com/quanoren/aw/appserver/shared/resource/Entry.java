/*
 * Models a file or directory entry as a REST resource whose fields depend on the API version. The
 * abstract base holds the fields common to every version. Nested subclasses form a chain, V110
 * then V200, V210, V420, V430 and V440, with V100 standing apart. Each subclass adds the fields of
 * its version and extends equals, hashCode and toStringHelper by calling its parent first. Static
 * factories pick the newest subclass whose minimum version the requested version meets, either
 * from explicit values or by parsing JSON. Getters for fields a version lacks fall back to fixed
 * defaults in the base, and a locale-aware comparator puts directories first.
 */
package com.quanoren.aw.appserver.shared.resource;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.aw.commons.resource.BaseResource;
import com.quanoren.aw.commons.resource.ResourceJsonException;
import com.quanoren.format.size.Json;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public abstract class Entry
        extends BaseResource<Entry> {

    /**
     * Maps an API version to the concrete class for that version. Branches run from newest to
     * oldest, so the first threshold met wins. For example, a version at or above VERSION_210 but
     * below VERSION_420 yields EntryV210. Versions below VERSION_100 throw
     * UnsupportedOperationException.
     */
    public static Class<? extends Entry> getRestApiClass(RestApiVersion version) {

        Class<? extends Entry> entryClass;
        if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_440)) {
            entryClass = EntryV440.class;
        } else if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_430)) {
            entryClass = EntryV430.class;
        } else if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_420)) {
            entryClass = EntryV420.class;
        } else if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_210)) {
            entryClass = EntryV210.class;
        } else if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_200)) {
            entryClass = EntryV200.class;
        } else if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_110)) {
            entryClass = EntryV110.class;
        } else if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100)) {
            entryClass = EntryV100.class;
        } else {
            throw new UnsupportedOperationException("Unsupported rest api version " + version);
        }

        return entryClass;
    }

    /**
     * Builds an entry from explicit values, using the same newest-first thresholds as
     * getRestApiClass. Each older subclass receives only the arguments its version knows, so
     * uniqueId is dropped below VERSION_440 and accessTime below VERSION_430. conflict, create and
     * pruned are unboxed into primitive constructor parameters, so passing null for any one that
     * is used throws NullPointerException. Versions below VERSION_100 throw ResourceJsonException.
     */
    public static Entry create(RestApiVersion version,
                               EntryType type,
                               DirectoryType directoryType,
                               ShareLevel shareLevel,
                               String name,
                               String revision,
                               Links links,
                               Long changeTime,
                               Long creationTime,
                               Long size,
                               String hash,
                               Boolean conflict,
                               Boolean create,
                               Boolean pruned,
                               String shareToken,
                               Access access,
                               Long accessTime,
                               Boolean isWORM,
                               String uniqueId,
                               String parentUniqueId) throws ResourceJsonException {

        if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_440)) {
            return new EntryV440(version, type, directoryType, shareLevel, name, revision, links, changeTime, creationTime, size, hash, conflict, create, pruned, shareToken, access, accessTime, isWORM, uniqueId, parentUniqueId);
        } else if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_430)) {
            return new EntryV430(version, type, directoryType, shareLevel, name, revision, links, changeTime, creationTime, size, hash, conflict, create, pruned, shareToken, access, accessTime, isWORM);
        } else if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_420)) {
            return new EntryV420(version, type, directoryType, shareLevel, name, revision, links, changeTime, creationTime, size, hash, conflict, create, pruned, shareToken, access);
        } else if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_210)) {
            return new EntryV210(version, type, directoryType, shareLevel, name, revision, links, changeTime, size, hash, conflict, create, pruned, shareToken, access);
        } else if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_200)) {
            return new EntryV200(version, type, directoryType, shareLevel, name, revision, links, changeTime, size, hash, conflict, create, pruned, shareToken);
        } else if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_110)) {
            return new EntryV110(version, type, name, revision, links, changeTime, size, hash, conflict, create, pruned, shareToken);
        } else if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100)) {
            // V100 stores the revision as a Long, so the string is parsed and a non-numeric
            // revision throws NumberFormatException. create, pruned and shareToken are not kept in
            // this format.
            return new EntryV100(type, name, Long.parseLong(revision), links, changeTime, size, hash, conflict);
        } else {
            throw new ResourceJsonException("Attempted to create an Entry with invalid version " + version);
        }
    }

    /**
     * Parses JSON from the stream into the subclass matching the version, again checking the
     * newest threshold first. The InputStreamReader is built without a charset, so the bytes are
     * decoded with the platform default. An unsupported version throws IllegalArgumentException
     * here rather than ResourceJsonException.
     */
    public static Entry create(RestApiVersion version, InputStream content) throws ResourceJsonException {
        if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_440)) {
            return EntryV440.fromJson(new InputStreamReader(content));
        } else if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_430)) {
            return EntryV430.fromJson(new InputStreamReader(content));
        } else if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_420)) {
            return EntryV420.fromJson(new InputStreamReader(content));
        } else if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_210)) {
            return EntryV210.fromJson(new InputStreamReader(content));
        } else if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_200)) {
            return EntryV200.fromJson(new InputStreamReader(content));
        } else if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_110)) {
            return EntryV110.fromJson(new InputStreamReader(content));
        } else if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100)) {
            return EntryV100.fromJson(new InputStreamReader(content));
        } else {
            throw new IllegalArgumentException("Attempted to create an Entry with invalid version "+version);
        }
    }

    /**
     * Each call returns a new comparator. Two comparators are equal when their locales are equal.
     */
    public static Comparator<Entry> comparatorForLocale(Locale locale) {
        return new LocaleEntryComparator(locale);
    }

    /**
     * Each subclass returns its revision as a string. V100 converts its numeric version, and a
     * null version stays null.
     */
    public abstract String getVersion();

    /**
     * validate requires this field, and a value of FILE also makes hash and size required. The
     * comparator orders entries by it before comparing names.
     */
    @Schema(
            description = "The type of entry (file or folder)"
    )
    private EntryType type;

    /**
     * validate rejects a null or empty name. Within one entry type, the comparator sorts by this
     * field.
     */
    @Schema(
            description = "The name of the entry"
    )
    private String name;

    /**
     * Links are left out of equals, hashCode and toStringHelper, so two entries that differ only
     * in links are equal.
     */
    @Schema(
            description = "Any links"
    )
    private Links links;

    /**
     * validate requires this for every entry type.
     */
    @Schema(
            description = "The last modified time of the entry"
    )
    private Long changeTime;

    /**
     * validate requires this only for files, so directories may leave it null.
     */
    @Schema(
            description = "The size (in bytes) of the entry"
    )
    private Long size;

    /**
     * Required and non-empty only when the type is FILE.
     */
    @Schema(
            description = "The SHA384 hash of file contents"
    )
    private String hash;

    /**
     * Stored boxed, but the constructor takes a primitive boolean and isConflict returns one.
     * Values set through the constructor are therefore never null.
     */
    @Schema(
            description = "True if entry is a conflict"
    )
    private Boolean conflict;

    /**
     * Private, so only the nested version subclasses can call it. Each subclass sets its own
     * fields after this returns.
     */
    private Entry(
                 EntryType type,
                 String name,
                 Links links,
                 Long changeTime,
                 Long size,
                 String hash,
                 boolean conflict) {

        this.type = type;
        this.name = name;
        this.links = links;
        this.changeTime = changeTime;
        this.size = size;
        this.hash = hash;
        this.conflict = conflict;
    }

    /**
     * Leaves every field null. validate fails later if required ones are still missing.
     */
    public Entry() {
    }

    @Override
    public boolean equals(Object obj) {

        if (this == obj) {
            return true;
        }

        // Comparing getClass means an EntryV200 never equals an EntryV210, even when all shared
        // fields match. Subclasses rely on this check before they cast.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        Entry entry = (Entry) obj;
        // The negated disjunction is true only when all six fields match under null-safe
        // comparison.
        return !(!Objects.equal(hash, entry.hash)
                || !Objects.equal(size, entry.size)
                || !Objects.equal(name, entry.name)
                || !Objects.equal(changeTime, entry.changeTime)
                || !Objects.equal(type, entry.type)
                || !Objects.equal(conflict, entry.conflict));
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields as equals, so equal entries get equal hash codes. Subclasses
        // multiply this by 31 and add the hash of their own fields.
        return Objects.hashCode(hash,
                size,
                name,
                changeTime,
                type,
                conflict);
    }

    @Override
    public void validate() throws ResourceJsonException {

        // Every entry needs a type, a non-empty name and a change time. All failures share one
        // message, so the exception does not say which field was missing.
        if (type == null || Strings.isNullOrEmpty(name) || changeTime == null) {
            throw new ResourceJsonException("Encountered missing or empty required parameter");
        }

        // required if a file
        if (type.equals(EntryType.FILE)) {

            // Directories skip this check. For example, a FILE with hash "" fails, while a
            // DIRECTORY with null hash and size passes.
            if (Strings.isNullOrEmpty(hash) || size == null) {
                throw new ResourceJsonException("Encountered missing or empty required parameter");
            }
        }
    }

    public String getHash() {
        return hash;
    }

    public Long getSize() {
        return size;
    }

    public String getName() {
        return name;
    }

    public Long getChangeTime() {
        return changeTime;
    }

    public EntryType getType() {
        return type;
    }

    public boolean isConflict() {
        return conflict;
    }

    public Links getLinks() {
        return links;
    }

    /**
     * Lists the fields compared by equals. Subclasses append their own fields to this helper, and
     * their toString builds the text from the final result.
     */
    public MoreObjects.ToStringHelper toStringHelper() {
        return MoreObjects.toStringHelper(this)
                .add("hash", hash)
                .add("size", size)
                .add("name", name)
                .add("changeTime", changeTime)
                .add("type", type)
                .add("conflict", conflict);
    }

    /**
     * Defaults for versions that lack a field: the base returns null for optional values.
     * Subclasses that carry the field override the getter to return the stored value.
     */
    public Access getAccess() {
        return null;
    }

    public DirectoryType getDirectoryType() {
        return null;
    }

    public ShareLevel getShareLevel() {
        return null;
    }

    /**
     * V100 has no create flag, so it reports true here. V110 and later return their stored value.
     */
    public boolean isCreate() {
        return true;
    }

    /**
     * V100 reports an entry as not pruned. V110 and later return their stored flag.
     */
    public boolean isPruned() {
        return false;
    }

    public String getShareToken() {
        return null;
    }

    public Long getAccessTime() {
        return null;
    }

    public Long getCreationTime() {
        return null;
    }

    /**
     * Null means the version carries no WORM flag. Only V430 and later return a stored value.
     */
    public Boolean isWORM() {
        return null;
    }

    public String getUniqueId() {
        return null;
    }

    public String getParentUniqueId() {
        return null;
    }

    /**
     * There are only two values, so when two non-null types differ, exactly one is DIRECTORY; the
     * comparator relies on this.
     */
    public enum EntryType {
        DIRECTORY,
        FILE
    }

    /**
     * Exposed through getShareLevel only by V200 and later; older versions report null.
     */
    public enum ShareLevel {
        @Schema(description = "The private filesystem")
        PRIVATE,
        @Schema(description = "The shared filesystem")
        SHARED,
        @Schema(description = "The mobilized filesystem")
        MOBILIZED,
        @Schema(description = "The edp filesystem")
        EDP,
        @Schema(description = "The team filesystem")
        TEAM
    }

    /**
     * Reported by V200 and later; older versions report null.
     */
    public enum DirectoryType {
        @Schema(description = "The normal directory")
        DIRECTORY,
        @Schema(description = "The mobilized share mountpoint")
        MOBILIZED,
        @Schema(description = "The shared folder mountpoint")
        SHARED,
        @Schema(description = "The edp mountpoint")
        EDP
    }

    /**
     * Carried from V210 onward; earlier versions report null through getAccess.
     */
    public enum Access {
        NO_ACCESS,
        VIEWER,
        COLLABORATOR
    }

    /**
     * The oldest format. It extends Entry directly rather than EntryV110, keeps a numeric version,
     * and has no create, pruned or share-token fields.
     */
    public static class EntryV100 extends Entry {

        /**
         * A Long in this format. getVersion turns it into its decimal string.
         */
        private Long version;

        public EntryV100() {
        }

        private EntryV100(EntryType type,
                          String name,
                          Long version,
                          Links links,
                          Long changeTime,
                          Long size,
                          String hash,
                          boolean conflict) {

            super(type,
                    name,
                    links,
                    changeTime,
                    size,
                    hash,
                    conflict);
            this.version = version;
        }

        /**
         * Adds the version requirement after the shared checks, so a failure in the shared fields
         * is reported first.
         */
        @Override
        public void validate() throws ResourceJsonException {
            super.validate();
            if (version == null) {
                throw new ResourceJsonException("Encountered missing or empty required parameter");
            }
        }

        /**
         * Deserializes through Json and treats a null result as a missing body. validate is not
         * called here, so a parsed entry may still lack required fields.
         */
        public static EntryV100 fromJson(Reader content) throws ResourceJsonException {

            EntryV100 entry = Json.fromJson(content, EntryV100.class);
            if (entry == null) {
                throw new ResourceJsonException("No Payload Specified");
            }
            return entry;
        }

        @Override
        public String getVersion() {
            return version == null ? null : Long.toString(version);
        }

        @Override
        public boolean equals(Object obj) {
            // super.equals already requires the same runtime class, so once it returns true the
            // instanceof check holds and the cast succeeds. The version must then also match.
            boolean result = super.equals(obj) && obj instanceof EntryV100;
            if (result) {
                EntryV100 that = (EntryV100)obj;
                result = Objects.equal(version, that.version);
            }
            return result;
        }

        @Override
        public int hashCode() {
            // Computes 31 times the base hash plus the version's hash, mirroring the extra field
            // that equals compares.
            return super.hashCode() * 31 + Objects.hashCode(version);
        }

        @Override
        public MoreObjects.ToStringHelper toStringHelper() {
            return super.toStringHelper().add("version", version);
        }

        @Override
        public String toString() {
            return toStringHelper().toString();
        }

        /**
         * Returns the same null as the base default.
         */
        @Override
        public DirectoryType getDirectoryType() {
            return null;
        }
    }

    /**
     * Head of the chain used from VERSION_110 on: a string version plus create, pruned and
     * share-token values. EntryV200 and every later version class extend it.
     */
    public static class EntryV110 extends Entry {

        @Schema(description = "The version of the entry")
        private String version;

        @Schema(description = "True if version has aged out")
        private Boolean pruned;

        @Schema(description = "True if create record")
        private Boolean create;

        @Schema(description = "The token for shared resources")
        private String shareToken;

        public EntryV110() {}

        /**
         * Takes primitive flags, so create and pruned are non-null when an entry is built this
         * way.
         */
        private EntryV110(RestApiVersion restApiVersion,
                          EntryType type,
                          String name,
                          String version,
                          Links links,
                          Long changeTime,
                          Long size,
                          String hash,
                          boolean conflict,
                          boolean create,
                          boolean pruned,
                          String shareToken) {

            super(type,
                    name,
                    links,
                    changeTime,
                    size,
                    hash,
                    conflict);

            this.create = create;
            this.pruned = pruned;
            this.shareToken = shareToken;
            this.version = version;
        }

        /**
         * Treats a null parse result as a missing body and does not validate the entry.
         */
        public static EntryV110 fromJson(Reader content) throws ResourceJsonException {

            EntryV110 entry = Json.fromJson(content, EntryV110.class);
            if (entry == null) {
                throw new ResourceJsonException("No Payload Specified");
            }
            return entry;
        }

        @Override
        public boolean equals(Object obj) {

            // After the shared fields, the create, pruned, shareToken and version values must also
            // match.
            boolean equals = super.equals(obj) && obj instanceof EntryV110;
            if (equals) {

                EntryV110 that = (EntryV110) obj;
                equals = (Objects.equal(create, that.create)
                        && Objects.equal(pruned, that.pruned)
                        && Objects.equal(shareToken, that.shareToken)
                        && Objects.equal(version, that.version));
            }
            return equals;
        }

        @Override
        public int hashCode() {
            // Adds the hash of the four fields compared in equals to 31 times the shared hash.
            return super.hashCode() * 31 + Objects.hashCode(create,
                    pruned,
                    shareToken,
                    version);
        }

        @Override
        public void validate() throws ResourceJsonException {
            // V200 and later inherit this check, so every entry with a string version must carry
            // one.
            super.validate();
            if (version == null) {
                throw new ResourceJsonException("Encountered missing or empty required parameter");
            }
        }

        @Override
        public boolean isCreate() {
            return create;
        }

        @Override
        public boolean isPruned() {
            return pruned;
        }

        @Override
        public String getShareToken() {
            return shareToken;
        }

        @Override
        public String getVersion() {
            return version;
        }

        @Override
        public MoreObjects.ToStringHelper toStringHelper() {
            return super.toStringHelper()
                    .add("pruned", pruned)
                    .add("shareToken", shareToken)
                    .add("version", version);
        }

        @Override
        public String toString() {
            return toStringHelper().toString();
        }
    }

    /**
     * Adds directory type and share level. Everything else is set by EntryV110 through the chained
     * constructor.
     */
    public static class EntryV200 extends EntryV110 {

        @Schema(description = "The type of directory")
        private DirectoryType directoryType;

        @Schema(description = "The share level for the directory")
        private ShareLevel shareLevel;

        public EntryV200() {}

        private EntryV200(RestApiVersion restApiVersion,
                          EntryType type,
                          DirectoryType directoryType,
                          ShareLevel shareLevel,
                          String name,
                          String version,
                          Links links,
                          Long changeTime,
                          Long size,
                          String hash,
                          boolean conflict,
                          boolean create,
                          boolean pruned,
                          String shareToken) {

            super(restApiVersion,
                    type,
                    name,
                    version,
                    links,
                    changeTime,
                    size,
                    hash,
                    conflict,
                    create,
                    pruned,
                    shareToken);

            this.directoryType = directoryType;
            this.shareLevel = shareLevel;
        }

        public static EntryV200 fromJson(Reader content) throws ResourceJsonException {

            // Parses into EntryV200 so the directory type and share level fields are filled from
            // the body.
            EntryV200 entry = Json.fromJson(content, EntryV200.class);
            if (entry == null) {
                throw new ResourceJsonException("No Payload Specified");
            }
            return entry;
        }

        @Override
        public boolean equals(Object obj) {

            // The directory type and share level must also match, on top of every field EntryV110
            // compares.
            boolean equals = super.equals(obj) && obj instanceof EntryV200;
            if (equals) {

                EntryV200 that = (EntryV200) obj;
                equals = (Objects.equal(directoryType, that.directoryType)
                        && Objects.equal(shareLevel, that.shareLevel));
            }
            return equals;
        }

        @Override
        public int hashCode() {
            return super.hashCode() * 31 + Objects.hashCode(directoryType,
                    shareLevel);
        }

        @Override
        public DirectoryType getDirectoryType() {
            return directoryType;
        }

        @Override
        public ShareLevel getShareLevel() {
            return shareLevel;
        }

        @Override
        public MoreObjects.ToStringHelper toStringHelper() {
            return super.toStringHelper()
                    .add("directoryType", directoryType)
                    .add("shareLevel", shareLevel);
        }

        @Override
        public String toString() {
            return toStringHelper().toString();
        }
    }

    /**
     * Adds the access level to the V200 fields.
     */
    public static class EntryV210 extends EntryV200 {

        @Schema(description = "The access level to the entry")
        private Access access;

        public EntryV210() {}

        private EntryV210(RestApiVersion restApiVersion,
                          EntryType type,
                          DirectoryType directoryType,
                          ShareLevel shareLevel,
                          String name,
                          String version,
                          Links links,
                          Long changeTime,
                          Long size,
                          String hash,
                          boolean conflict,
                          boolean create,
                          boolean pruned,
                          String shareToken,
                          Access access) {

            super(restApiVersion,
                    type,
                    directoryType,
                    shareLevel,
                    name,
                    version,
                    links,
                    changeTime,
                    size,
                    hash,
                    conflict,
                    create,
                    pruned,
                    shareToken);

            this.access = access;
        }

        public static EntryV210 fromJson(Reader content) throws ResourceJsonException {

            EntryV210 entry = Json.fromJson(content, EntryV210.class);
            if (entry == null) {
                throw new ResourceJsonException("No Payload Specified");
            }
            return entry;
        }

        @Override
        public boolean equals(Object obj) {

            // The access level must match as well as every inherited field.
            boolean equals = super.equals(obj) && obj instanceof EntryV210;
            if (equals) {

                EntryV210 that = (EntryV210) obj;
                equals = Objects.equal(access, that.access);
            }
            return equals;
        }

        @Override
        public int hashCode() {
            return super.hashCode() * 31 + Objects.hashCode(access);
        }

        @Override
        public Access getAccess() {
            return access;
        }

        @Override
        public MoreObjects.ToStringHelper toStringHelper() {
            // Reads access through getAccess rather than the field, so any override would show in
            // the text.
            return super.toStringHelper()
                    .add("access", getAccess());
        }

        @Override
        public String toString() {
            return toStringHelper().toString();
        }
    }

    /**
     * Adds a creation time. Its constructor is public and passes everything else up to EntryV210.
     */
    public static class EntryV420 extends EntryV210 {

        @Schema(description = "The creation time of the entry")
        private Long creationTime;

        /**
         * creationTime sits between changeTime and size in this list, and the create factory
         * passes it in that position.
         */
        public EntryV420(RestApiVersion restApiVersion,
                         EntryType type,
                         DirectoryType directoryType,
                         ShareLevel shareLevel,
                         String name,
                         String version,
                         Links links,
                         Long changeTime,
                         Long creationTime,
                         Long size,
                         String hash,
                         boolean conflict,
                         boolean create,
                         boolean pruned,
                         String shareToken,
                         Access access) {

            super(restApiVersion,
                    type,
                    directoryType,
                    shareLevel,
                    name,
                    version,
                    links,
                    changeTime,
                    size,
                    hash,
                    conflict,
                    create,
                    pruned,
                    shareToken,
                    access);

            this.creationTime = creationTime;
        }

        public static EntryV420 fromJson(Reader content) throws ResourceJsonException {

            EntryV420 entry = Json.fromJson(content, EntryV420.class);
            if (entry == null) {
                throw new ResourceJsonException("No Payload Specified");
            }
            return entry;
        }

        @Override
        public boolean equals(Object obj) {

            // On top of the inherited comparison, the creation times must match. getCreationTime
            // returns the field, since no subclass overrides it.
            boolean equals = super.equals(obj) && obj instanceof EntryV420;
            if (equals) {

                EntryV420 that = (EntryV420) obj;
                equals = Objects.equal(creationTime, that.getCreationTime());
            }
            return equals;
        }

        @Override
        public int hashCode() {
            return super.hashCode() * 31 + Objects.hashCode(creationTime);
        }

        @Override
        public Long getCreationTime() {
            return creationTime;
        }

        @Override
        public MoreObjects.ToStringHelper toStringHelper() {
            return super.toStringHelper()
                    .add("creationTime", creationTime);
        }
    }

    /**
     * Adds a last access time and a WORM flag, exposed through getAccessTime and isWORM.
     */
    public static class EntryV430 extends EntryV420 {

        @Schema(description = "The last access time of the entry")
        private Long accessTime;

        /**
         * Boxed and taken as Boolean in the constructor, so it may be null, and isWORM returns it
         * unchanged.
         */
        @Schema(description = "True, if worm is enabled")
        private Boolean worm;

        public EntryV430(RestApiVersion restApiVersion,
                         EntryType type,
                         DirectoryType directoryType,
                         ShareLevel shareLevel,
                         String name,
                         String version,
                         Links links,
                         Long changeTime,
                         Long creationTime,
                         Long size,
                         String hash,
                         boolean conflict,
                         boolean create,
                         boolean pruned,
                         String shareToken,
                         Access access,
                         Long accessTime,
                         Boolean worm) {

            super(restApiVersion,
                    type,
                    directoryType,
                    shareLevel,
                    name,
                    version,
                    links,
                    changeTime,
                    creationTime,
                    size,
                    hash,
                    conflict,
                    create,
                    pruned,
                    shareToken,
                    access);

            this.accessTime = accessTime;
            this.worm = worm;
        }

        public static EntryV430 fromJson(Reader content) throws ResourceJsonException {

            EntryV430 entry = Json.fromJson(content, EntryV430.class);
            if (entry == null) {
                throw new ResourceJsonException("No Payload Specified");
            }
            return entry;
        }

        @Override
        public boolean equals(Object obj) {

            // Access time and WORM flag are compared through their getters after every inherited
            // field.
            boolean equals = super.equals(obj) && obj instanceof EntryV430;
            if (equals) {

                EntryV430 that = (EntryV430) obj;
                equals = (Objects.equal(accessTime, that.getAccessTime())
                        && Objects.equal(worm, that.isWORM()));
            }
            return equals;
        }

        @Override
        public int hashCode() {
            return super.hashCode() * 31 + Objects.hashCode(accessTime, worm);
        }

        @Override
        public Boolean isWORM() {
            return worm;
        }

        @Override
        public Long getAccessTime() {
            return accessTime;
        }

        @Override
        public MoreObjects.ToStringHelper toStringHelper() {
            return super.toStringHelper()
                    .add("accessTime", accessTime)
                    .add("worm", worm);
        }
    }

    /**
     * Newest format: adds unique ids for the entry and for its parent.
     */
    public static class EntryV440 extends EntryV430 {

        @Schema(description = "The Unique ID assigned to an entry")
        private String uniqueId;

        @Schema(description = "The Unique ID of the parent of an entry")
        private String parentUniqueId;

        public EntryV440(RestApiVersion restApiVersion,
                         EntryType type,
                         DirectoryType directoryType,
                         ShareLevel shareLevel,
                         String name,
                         String version,
                         Links links,
                         Long changeTime,
                         Long creationTime,
                         Long size,
                         String hash,
                         boolean conflict,
                         boolean create,
                         boolean pruned,
                         String shareToken,
                         Access access,
                         Long accessTime,
                         Boolean worm,
                         String uniqueId,
                         String parentUniqueId) {

            super(restApiVersion,
                    type,
                    directoryType,
                    shareLevel,
                    name,
                    version,
                    links,
                    changeTime,
                    creationTime,
                    size,
                    hash,
                    conflict,
                    create,
                    pruned,
                    shareToken,
                    access,
                    accessTime,
                    worm);

            this.uniqueId = uniqueId;
            this.parentUniqueId = parentUniqueId;
        }

        public static EntryV440 fromJson(Reader content) throws ResourceJsonException {

            EntryV440 entry = Json.fromJson(content, EntryV440.class);
            if (entry == null) {
                throw new ResourceJsonException("No Payload Specified");
            }
            return entry;
        }

        @Override
        public boolean equals(Object obj) {

            // Both unique ids must match in addition to everything EntryV430 compares.
            boolean equals = super.equals(obj) && obj instanceof EntryV440;
            if (equals) {

                EntryV440 that = (EntryV440) obj;
                equals = (Objects.equal(uniqueId ,that.getUniqueId())
                    && Objects.equal(parentUniqueId, that.getParentUniqueId()));
            }
            return equals;
        }

        @Override
        public int hashCode() {
            // Follows the same pattern of 31 times the inherited hash plus the hash of the added
            // fields.
            return super.hashCode() * 31 + Objects.hashCode(uniqueId, parentUniqueId);
        }

        @Override
        public String getUniqueId() {
            return uniqueId;
        }

        @Override
        public String getParentUniqueId() {
            return parentUniqueId;
        }

        @Override
        public MoreObjects.ToStringHelper toStringHelper() {
            return super.toStringHelper()
                    .add("uniqueId", uniqueId)
                    .add("parentUniqueId", parentUniqueId);
        }

    }

    // Directories sort before files; entries of the same type sort by name using the locale's collator
    private static class LocaleEntryComparator
            implements Comparator {

        /**
         * Fixes the collation rules used for names. equals and hashCode depend only on this field.
         */
        private final Locale locale;

        @Override
        public int compare(Object o1, Object o2) {
            // The comparator is raw, so compare takes Object and casts; a non-Entry argument
            // throws ClassCastException.
            return compareEntries((Entry)o1, (Entry)o2);
        }

        private LocaleEntryComparator(Locale locale) {
            this.locale = locale;
        }

        /**
         * Entries of the same type compare by name; entries of different types put the directory
         * first. For example, DIRECTORY "zeta" against FILE "alpha" returns -1 despite the names.
         * A null type on the left throws NullPointerException.
         */
        public int compareEntries(Entry left, Entry right) {

            if (left.getType()
                            .equals(right.getType())) {
                // Fetches a collator for the locale on every comparison. Names the collator treats
                // as equal give 0.
                return Collator.getInstance(this.locale)
                                       .compare(left.getName(),
                                                       right.getName());
            }

            // Reached only when the types differ, which means one side is DIRECTORY. The result is
            // -1 if that side is the left, otherwise 1.
            return EntryType.DIRECTORY.equals(left.getType()) ? -1 : 1;
        }

        @Override
        public boolean equals(Object o) {

            if (this == o) {
                return true;
            }

            if (o == null) {
                return false;
            }

            if (getClass() != o.getClass()) {
                return false;
            }

            LocaleEntryComparator that = (LocaleEntryComparator) o;
            // Comparators built for the same locale compare equal, and hashCode below agrees with
            // this.
            return Objects.equal(this.locale, that.locale);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(this.locale);
        }
    }
}
