/*
 * Provides one shared parser per server resource type, each turning a response body stream into
 * that resource for a given REST API version. Every parser is an anonymous implementation whose
 * parse forwards to its own read method, and read calls the resource type's static create factory.
 * A ResourceJsonException from a factory reaches the caller unchanged, and the parsers keep no
 * fields of their own.
 */
package com.quanoren.aw.android.api.rest;

import com.quanoren.aw.appserver.shared.resource.AuthConfigs;
import com.quanoren.aw.appserver.shared.resource.AuthToken;
import com.quanoren.aw.appserver.shared.resource.Client;
import com.quanoren.aw.appserver.shared.resource.ClientExportedSettings;
import com.quanoren.aw.appserver.shared.resource.Entry;
import com.quanoren.aw.appserver.shared.resource.FileSystems;
import com.quanoren.aw.appserver.shared.resource.Listing;
import com.quanoren.aw.appserver.shared.resource.OfficeOnlineServerInfoResponse;
import com.quanoren.aw.appserver.shared.resource.Providers;
import com.quanoren.aw.appserver.shared.resource.SearchListing;
import com.quanoren.aw.appserver.shared.resource.ShareLinkResponse;
import com.quanoren.aw.appserver.shared.resource.User;
import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.aw.commons.resource.BaseResource;
import com.quanoren.aw.commons.resource.ResourceJsonException;

import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Interface fields are implicitly public static final, so callers reach these parsers as
 * ResourceParser.entryParser and so on.
 */
public interface ResourceParser<T extends BaseResource<T>> {

    /**
     * This parser differs from the others: it drops the apiVersion argument and gives
     * AuthToken.create only the stream.
     */
    ResourceParser<AuthToken> authTokenParser = new ResourceParser<AuthToken>() {

        @Override
        public AuthToken parse(RestApiVersion apiVersion, InputStream input) throws ResourceJsonException {
            return read(apiVersion, input);

        }

        public AuthToken read(RestApiVersion apiVersion, InputStream input) throws ResourceJsonException {

            return AuthToken.create(input);

        }

    };

    /**
     * Parser for OfficeOnlineServerInfoResponse; read passes both the API version and the raw
     * stream to that type's create factory.
     */
    ResourceParser<OfficeOnlineServerInfoResponse> officeOnlineServerInfoParser = new ResourceParser<OfficeOnlineServerInfoResponse>() {

        @Override
        public OfficeOnlineServerInfoResponse parse(RestApiVersion apiVersion, InputStream input) throws ResourceJsonException {
            return read(apiVersion, input);

        }

        public OfficeOnlineServerInfoResponse read(RestApiVersion apiVersion, InputStream input) throws ResourceJsonException {

            return OfficeOnlineServerInfoResponse.create(apiVersion, input);

        }

    };

    /**
     * Parser for Client resources, built by Client.create from the version and the stream; a
     * malformed body surfaces as ResourceJsonException.
     */
    ResourceParser<Client> clientParser = new ResourceParser<Client>() {

        @Override
        public Client parse(RestApiVersion apiVersion, InputStream input) throws ResourceJsonException {
            return read(apiVersion, input);

        }

        public Client read(RestApiVersion apiVersion, InputStream input) throws ResourceJsonException {

            return Client.create(apiVersion, input);

        }

    };

    /**
     * Parser for ClientExportedSettings, created from the version and the stream in the same way
     * as clientParser.
     */
    ResourceParser<ClientExportedSettings> clientExportedSettingsParser = new ResourceParser<ClientExportedSettings>() {

        @Override
        public ClientExportedSettings parse(RestApiVersion apiVersion, InputStream input) throws ResourceJsonException {
            return read(apiVersion, input);

        }

        public ClientExportedSettings read(RestApiVersion apiVersion, InputStream input) throws ResourceJsonException {

            return ClientExportedSettings.create(apiVersion, input);

        }

    };

    /**
     * Parser for a single Entry taken from a response body, as opposed to the per-file values
     * FileHeaders reads from headers.
     */
    ResourceParser<Entry> entryParser = new ResourceParser<Entry>() {

        @Override
        public Entry parse(RestApiVersion apiVersion, InputStream input) throws ResourceJsonException {
            return read(apiVersion, input);

        }

        public Entry read(RestApiVersion apiVersion, InputStream input) throws ResourceJsonException {

            return Entry.create(apiVersion, input);

        }

    };

    /**
     * Parser for FileSystems; FileSystems.create receives the version, as it does for most parsers
     * here.
     */
    ResourceParser<FileSystems> fileSystemsParser = new ResourceParser<FileSystems>() {

        @Override
        public FileSystems parse(RestApiVersion apiVersion, InputStream input) throws ResourceJsonException {
            return read(apiVersion, input);

        }

        public FileSystems read(RestApiVersion apiVersion, InputStream input) throws ResourceJsonException {

            return FileSystems.create(apiVersion, input);

        }

    };

    /**
     * Parser for a Listing body, handed with the version to Listing.create.
     */
    ResourceParser<Listing> listingParser = new ResourceParser<Listing>() {

        @Override
        public Listing parse(RestApiVersion apiVersion, InputStream input) throws ResourceJsonException {
            return read(apiVersion, input);

        }

        public Listing read(RestApiVersion apiVersion, InputStream input) throws ResourceJsonException {

            return Listing.create(apiVersion, input);

        }

    };

    /**
     * Returns SearchListing, a different result type from listingParser's Listing, by way of
     * SearchListing.create.
     */
    ResourceParser<SearchListing> searchListingParser = new ResourceParser<SearchListing>() {

        @Override
        public SearchListing parse(RestApiVersion apiVersion, InputStream input) throws ResourceJsonException {
            return read(apiVersion, input);

        }

        public SearchListing read(RestApiVersion apiVersion, InputStream input) throws ResourceJsonException {

            return SearchListing.create(apiVersion, input);

        }

    };

    /**
     * Parser for ShareLinkResponse; it is the only one whose factory receives a character reader
     * instead of the byte stream.
     */
    ResourceParser<ShareLinkResponse> shareLinkResponseParser = new ResourceParser<ShareLinkResponse>() {

        @Override
        public ShareLinkResponse parse(RestApiVersion apiVersion, InputStream input) throws ResourceJsonException {
            return read(apiVersion, input);

        }

        public ShareLinkResponse read(RestApiVersion apiVersion, InputStream input) throws ResourceJsonException {

            // This factory takes a Reader, so the bytes are wrapped in an InputStreamReader, which
            // decodes them with the platform default charset.
            return ShareLinkResponse.create(apiVersion, new InputStreamReader(input));

        }

    };

    /**
     * Parser for User, built by User.create from the version and the stream.
     */
    ResourceParser<User> userParser = new ResourceParser<User>() {

        @Override
        public User parse(RestApiVersion apiVersion, InputStream input) throws ResourceJsonException {
            return read(apiVersion, input);

        }

        public User read(RestApiVersion apiVersion, InputStream input) throws ResourceJsonException {

            return User.create(apiVersion, input);

        }

    };

    /**
     * Parser for Providers, built by Providers.create from the version and the stream.
     */
    ResourceParser<Providers> providersParser = new ResourceParser<Providers>() {

        @Override
        public Providers parse(RestApiVersion apiVersion, InputStream input) throws ResourceJsonException {
            return read(apiVersion, input);

        }

        public Providers read(RestApiVersion apiVersion, InputStream input) throws ResourceJsonException {

            return Providers.create(apiVersion, input);

        }

    };

    /**
     * Parser for AuthConfigs; like every parser here except authTokenParser, it passes the API
     * version on to create.
     */
    ResourceParser<AuthConfigs> authConfigsParser = new ResourceParser<AuthConfigs>() {

        @Override
        public AuthConfigs parse(RestApiVersion apiVersion, InputStream input) throws ResourceJsonException {
            return read(apiVersion, input);

        }

        public AuthConfigs read(RestApiVersion apiVersion, InputStream input) throws ResourceJsonException {

            return AuthConfigs.create(apiVersion, input);

        }

    };

    /**
     * This is the single abstract method: an implementation reads its result from inputStream, may
     * use apiVersion to decide how, and throws ResourceJsonException when the content cannot
     * become a T.
     */
    T parse(RestApiVersion apiVersion, InputStream inputStream) throws ResourceJsonException;

}
