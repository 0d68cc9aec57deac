package com.quanoren.aw.appserver.shared.resource;

import com.google.common.base.MoreObjects;
import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.aw.commons.resource.BaseResource;
import com.quanoren.aw.commons.resource.ResourceJsonException;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

/**
 * A page of transactions. From VERSION_110 it also carries a token; V100 has no token.
 */
public abstract class Transactions extends BaseResource<Transactions> {

    /**
     * Retrieves the right version of the Transactions class
     *
     * @param version the version of the Transactions class required
     * @return the class implementing the given version of the transactions API
     */
    public static Class< ? extends Transactions> getRestApiClass(RestApiVersion version) {
        // Only two formats exist, so every version from VERSION_110 up uses V110.
        if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_110)) {
            return V110.class;
        }
        if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100)) {
            return V100.class;
        }
        throw new UnsupportedOperationException("Unsupported rest api version " + version);
    }

    /**
     * Creates a Transactions object
     * @param version version to be used for construction
     * @param transactions List containing a set of transactions
     * @param token the transactions token
     * @return {@link Transactions}
     */
    public static Transactions create(final RestApiVersion version, final List<Transaction> transactions, final String token) {
        if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_110)) {
            return new V110(transactions, token);
        }
        if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100)) {
            return new V100(transactions);
        }
        throw new IllegalArgumentException("Attempted to create Transactions with invalid version " + version);
    }

    /**
     * Creates a Transactions object
     * @param version  the version of the transactions resource
     * @param stream the stream to be processed
     * @return a Transactions object
     */
    public static Transactions create(final RestApiVersion version, final InputStream stream) throws ResourceJsonException {
        if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_110)) {
            // The reader uses the platform default charset because InputStreamReader is given
            // none.
            return fromJson(version, new InputStreamReader(stream), V110.class);
        }
        if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100)) {
            return fromJson(version, new InputStreamReader(stream), V100.class);
        }
        throw new IllegalArgumentException("Attempted to create Transactions with invalid version " + version);
    }

    public abstract List<Transaction> getTransactions();

    public abstract String getToken();

    public static class V100 extends Transactions {

        private List<Transaction> transactions;

        @SuppressWarnings("unused")
        public V100() {
        }

        /**
         * The list is stored as given; later changes to it by the caller show here.
         */
        public V100(final List<Transaction> transactions) {
            this.transactions = transactions;
        }

        @Override
        public List<Transaction> getTransactions() {
            return transactions;
        }

        @Override
        public String getToken() {
            // Throws rather than returning null, so callers must check the version before asking
            // for a token.
            throw new UnsupportedOperationException("Transactions.V100 does not have a token");
        }

        protected MoreObjects.ToStringHelper toStringHelper() {
            return MoreObjects.toStringHelper(this).add("transactions", transactions);
        }

        @Override
        public String toString() {
            return toStringHelper().toString();
        }

        @Override
        public void validate() {
        }
    }

    public static class V110 extends V100 {

        private String token;

        public V110() {
        }

        public V110(List<Transaction> transactions, String token) {
            super(transactions);
            this.token = token;
        }

        @Override
        public String getToken() {
            return token;
        }

        @Override
        public String toString() {
            // Builds on the parent's helper so the output lists transactions first and the token
            // after.
            return toStringHelper().add("token", token).toString();
        }

        @Override
        public void validate() {
        }
    }
}
