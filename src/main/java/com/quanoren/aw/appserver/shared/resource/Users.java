package com.quanoren.aw.appserver.shared.resource;

import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.aw.commons.resource.BaseResource;
import com.quanoren.aw.commons.resource.ResourceJsonException;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

/**
 * Represents a list of {@link User} objects.
 */
public abstract class Users extends BaseResource<Users> {

    /**
     * Retrieves the right version of the Users class
     *
     * @param version the version of the Users class required
     * @return the class implementing the given version of the Users API
     */
    public static Class< ? extends Users> getRestApiClass(RestApiVersion version) {
        if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100)) {
            return V100.class;
        }
        throw new UnsupportedOperationException("Unsupported rest api version " + version);
    }

    /**
     * Returns an instance of {@link Users} based on
     * the API version specified.
     * @param version the API version this was created from
     * @param users the list of users to return
     * @return {@link Users} a list of user objects
     */
    public static Users create(final RestApiVersion version, final List<User> users) {
        if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100)) {
            return new V100(users);
        }
        throw new IllegalArgumentException("Attempted to create Users with invalid version " + version);
    }

    /**
     * Returns an instance of {@link Users} based on
     * the API version specified.
     * @param version the API version of the object to return
     * @param stream the input stream data
     * @return {@link Users} a list of user objects
     */
    public static Users create(final RestApiVersion version, final InputStream stream) throws ResourceJsonException {
        if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100)) {
            return fromJson(version, new InputStreamReader(stream), V100.class);
        }
        throw new IllegalArgumentException("Attempted to create Users with invalid version " + version);
    }

    public abstract List< ? extends User> getUsers();

    /**
     * The only format; getRestApiClass and create map every version from VERSION_100 up to it.
     */
    public static class V100 extends Users {

        private List<User> users;

        public V100() {
        }

        public V100(final List<User> users) {
           this.users = users;
        }

        @Override
        public List<User> getUsers() {
           return users;
        }

        @Override
        public void validate() throws ResourceJsonException {
            // A null list fails here, before the loop, which would otherwise throw a
            // NullPointerException. An empty list passes.
            ResourceUtils.checkMissingParameter(users);
            for(User user : users) {
                // Each entry must be non-null and must pass its own validation; the first failure
                // stops the check.
                ResourceUtils.checkNullEntry(user, "Null user");
                user.validate();
            }
        }
    }
}
