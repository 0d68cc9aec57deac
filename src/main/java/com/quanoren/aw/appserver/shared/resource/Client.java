package com.quanoren.aw.appserver.shared.resource;

import com.google.common.base.MoreObjects;
import com.google.common.base.MoreObjects.ToStringHelper;
import com.google.common.base.Objects;
import com.google.gson.annotations.SerializedName;
import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.aw.commons.resource.BaseResource;
import com.quanoren.aw.commons.resource.ResourceJsonException;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Client model.
 *
 */
public abstract class Client extends BaseResource< Client >
{
    /**
     * Returns the {@link RestApiVersion specific} class representing Client for rest api.
     * 
     * @param version the Rest API version to return the implementation of.
     *
     * @return the {@link RestApiVersion specific} class representing Client for rest api
     */
    public static Class< ? extends Client > getRestApiClass( final RestApiVersion version )
    {
        // Checks run from the newest version down, so any version at or above 1.1.0 maps to
        // ClientV110 and only versions from 1.0.0 up to below 1.1.0 map to ClientV100. A new
        // version must be checked above the existing ones or it will never be reached.
        if ( version.isGreaterThanOrEqualTo( RestApiVersion.VERSION_110 ) )
        {
            return ClientV110.class;
        }
        if ( version.isGreaterThanOrEqualTo( RestApiVersion.VERSION_100 ) )
        {
            return ClientV100.class;
        }
    
        // Versions below 1.0.0 have no Client class; this throws UnsupportedOperationException,
        // unlike create, which throws ResourceJsonException for the same case.
        throw new UnsupportedOperationException( "Unsupported rest api version " + version );
    }

    /**
     * Factory method for creating Clients with the specified {@link com.quanoren.aw.commons.RestApiVersion version} and
     * parameters.
     * 
     * @param version the {@link com.quanoren.aw.commons.RestApiVersion desired version}
     * @param userId the unique id of the user.
     * @param clientId the unique client id.
     * @param clientNickname the nickname of client.
     * @param clientProvidedId the id of client provided.
     * @param state the state of client.
     * @param type the type of client.
     * @param clientVersion the version of client.
     * @param upgradeAvailable is upgrade of client available.
     * @param latestClientAvailable is the latest version of client available.
     * @param recovery is the client in recovery or not.
     * @param token the notification token.
     * @param links the links.
     * @return Client with the appropriate base type and {@link com.quanoren.aw.commons.RestApiVersion version} filled in.
     * @throws ResourceJsonException if the input parameters or version does not contain sufficient information to create
     * the Client.
     */
    public static Client create( final RestApiVersion version, final String userId, final String clientId,
                    final String clientNickname, final String clientProvidedId, final String state, final String type,
                    final String clientVersion, final Boolean upgradeAvailable, final String latestClientAvailable,
                    final Boolean recovery, final String token, final Links links ) throws ResourceJsonException
    {
        // The newest version is tested first, as in getRestApiClass. The two branches take
        // different inputs: token goes to ClientV110 as text, while recovery is used only by
        // ClientV110.
        if ( version.isGreaterThanOrEqualTo( RestApiVersion.VERSION_110 ) )
        {
            // The ClientV110 constructor takes token before recovery, while this method's
            // parameters are in the reverse order.
            return new ClientV110( userId, clientId, clientNickname, clientProvidedId, state, type, clientVersion,
                            upgradeAvailable, latestClientAvailable, token, recovery, links );
        }
        if ( version.isGreaterThanOrEqualTo( RestApiVersion.VERSION_100 ) )
        {
            // For 1.0.0 the token is parsed as a Long transaction id, so it must hold decimal
            // digits, as in "42" giving 42L. A null or non-numeric token throws
            // NumberFormatException, not ResourceJsonException, and recovery is dropped.
            return new ClientV100( userId, clientId, clientNickname, clientProvidedId, state, type, clientVersion,
                            upgradeAvailable, latestClientAvailable, Long.valueOf( token ), links );
        }

        // Versions below 1.0.0 cannot be built and are reported as a JSON resource error.
        throw new ResourceJsonException( "Attempted to create a Client with invalid version " + version );
    }

    /**
     * Constructor used to create a Client from a JSON stream
     * 
     * @param version the {@link RestApiVersion}
     * @param inputStream the InputStream containing the JSON data
     * @return Client
     * @throws ResourceJsonException if there was a problem retrieving information from the inputStream.
     */
    public static Client create( final com.quanoren.aw.commons.RestApiVersion version, final InputStream inputStream )
                    throws ResourceJsonException
    {
        String message;
        // The JSON is read into the class that matches the version, using the same newest-first
        // order as getRestApiClass. The reader uses the platform default charset.
        if ( version.isGreaterThanOrEqualTo( RestApiVersion.VERSION_110 ) )
        {
            return fromJson( version, new InputStreamReader( inputStream ), ClientV110.class );
        }
        if ( version.isGreaterThanOrEqualTo( RestApiVersion.VERSION_100 ) )
        {
            return fromJson( version, new InputStreamReader( inputStream ), ClientV100.class );
        }
        message = "Attempted to create a Client with invalid version " + version;
        throw new ResourceJsonException( message );
    }

    /**
     * Get the nickname of client.
     * 
     * @return the client nickname
     */
    public abstract String getClientNickname();

    /**
     * Get the client provided id.
     * 
     * @return the client provided id.
     */
    public abstract String getClientProvidedId();

    /**
     * Get the type of client.
     * 
     * @return the type of client.
     */
    public abstract String getClientType();

    /**
     * Get version of client.
     * 
     * @return the version of client.
     */
    public abstract String getVersion();

    /**
     * Get the id of client.
     * 
     * @return the id of client.
     */
    public abstract String getClientId();

    /**
     * Get the user id.
     * 
     * @return the id of user.
     */
    public abstract String getUserId();

    /**
     * Get the state of client.
     * 
     * @return the state of client.
     */
    public abstract String getState();

    /**
     * Tells if upgrade of client is available.
     * 
     * @return true or false.
     * 
     */
    public abstract Boolean getUpgradeAvailable();

    /**
     * Gets the last client available. If present, this is the value to compare with {@link #getVersion version} to see
     * if an upgrade is available.
     * 
     * @return the latest client available
     */
    public abstract String getLatestClientVersion();

    /**
     * Gets the resource links.
     * 
     * @return links
     */
    public abstract Links getLinks();

    /**
     * Checks if this is in recovery
     *
     * @return true if the client must acknowledge recovery.
     */
    public boolean isInRecovery()
    {
        // Clients with no recovery field, such as 1.0.0 ones, always report that they are not in
        // recovery. ClientV110 overrides this.
        return false;
    }

    /**
     * Used when {@link RestApiVersion#VERSION_100}.
     */
    public static class ClientV100 extends ClientBase
    {
        /**
         * This field exists only in the 1.0.0 form; 1.1.0 and later carry a token and a recovery
         * flag in its place.
         */
        @Schema( description = "The transaction id of resource" )
        private Long transactionId;

        /**
         * Default constructor for deserialization.
         */
        public ClientV100()
        {
            // do nothing
        }

        /**
         * Constructor
         * 
         * @param userId
         * @param clientId
         * @param clientNickname
         * @param clientProvidedId
         * @param state
         * @param clientType
         * @param version
         * @param upgradeAvailable
         * @param latestClientVersion
         * @param transactionId long that identifies a unique transaction
         * @param links
         */
        public ClientV100( final String userId, final String clientId, final String clientNickname,
                        final String clientProvidedId, final String state, final String clientType,
                        final String version, final Boolean upgradeAvailable, final String latestClientVersion,
                        final Long transactionId, final Links links )
        {
            super( userId, clientId, clientNickname, clientProvidedId, state, clientType, version, upgradeAvailable,
                            latestClientVersion, links );

            this.transactionId = transactionId;
        }

        /**
         * Gets the id of resource.
         * 
         * @return the transaction id.
         */
        public Long getTransactionId()
        {
            return transactionId;
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString()
        {
            return toStringHelper().add( "transactionId", transactionId ).toString();
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals( final Object obj )
        {
            // The base equals already requires the same runtime class; the instanceof test only
            // makes the cast below safe.
            final boolean result = super.equals( obj ) && ( obj instanceof ClientV100 );
            if ( result )
            {
                return Objects.equal( transactionId, ( ( ClientV100 )obj ).transactionId );
            }
            return result;
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.lang.Object#hashCode()
         */
        @Override
        public int hashCode()
        {
            // The base hash is combined with the transaction id using the usual multiply-by-31
            // step, and a null id counts as 0.
            return ( super.hashCode() * 31 ) + ( ( transactionId == null ) ? 0 : transactionId.hashCode() );
        }
    }

    /**
     * Used when {@link RestApiVersion#VERSION_110}.
     */
    public static class ClientV110 extends ClientBase
    {
        @Schema( description = "The token for notification polling" )
        private String token;

        @Schema( description = "True, if the client must acknowledge recovery" )
        private Boolean recovery;

        /**
         * Default constructor for deserialization.
         */
        public ClientV110()
        {
            // do nothing
        }

        /**
         * Constructor
         * 
         * @param userId
         * @param clientId
         * @param clientNickname
         * @param clientProvidedId
         * @param state
         * @param clientType
         * @param clientVersion
         * @param upgradeAvailable
         * @param latestClientVersion
         * @param token the notification token
         * @param recovery boolean that identifies whether in recovery
         * @param links
         */

        public ClientV110( final String userId, final String clientId, final String clientNickname,
                        final String clientProvidedId, final String state, final String clientType,
                        final String clientVersion, final Boolean upgradeAvailable, final String latestClientVersion,
                        final String token, final Boolean recovery, final Links links )
        {

            super( userId, clientId, clientNickname, clientProvidedId, state, clientType, clientVersion,
                            upgradeAvailable, latestClientVersion, links );
            this.token = token;
            this.recovery = recovery;
        }

        /**
         * Gets the token of resource.
         * 
         * @return the token.
         */
        public String getToken()
        {
            return token;
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.quanoren.aw.commons.resource.BaseResource#validate()
         */
        @Override
        public void validate() throws ResourceJsonException
        {
            super.validate();
            // Recovery may be false but must be present, because isInRecovery unboxes it.
            ResourceUtils.checkMissingParameter( recovery );
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString()
        {
            return toStringHelper().add( "token", token ).add( "recovery", recovery ).toString();
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals( final Object obj )
        {
            final boolean result = super.equals( obj ) && ( obj instanceof ClientV110 );
            if ( result )
            {
                return Objects.equal( token, ( ( ClientV110 )obj ).token )
                                && Objects.equal( recovery, ( ( ClientV110 )obj ).recovery );
            }
            return result;
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.lang.Object#hashCode()
         */
        @Override
        public int hashCode()
        {
            // The base hash is combined with the token and recovery hash using the multiply-by-31
            // step, matching the fields that equals compares.
            return ( super.hashCode() * 31 ) + Objects.hashCode( token, recovery );
        }

        /**
         * The primitive return unboxes recovery, so a null value throws NullPointerException;
         * validate rejects null for this reason.
         */
        @Override
        @Schema( description = "True, of the client must ackowledge recovery", name = "recovery" )
        public boolean isInRecovery()
        {
            return recovery;
        }
    }

    /**
     * Base class for Client.
     */
    private abstract static class ClientBase extends Client
    {
        /**
         * This defaults to "" when built with the no-argument constructor, unlike the other
         * fields, which default to null. The explicit constructor overwrites it, null included.
         */
        @Schema( description = "The type of the client" )
        @SerializedName( "clientType" )
        private String clientType = "";

        @Schema( description = "The unique id of the user" )
        private String userId;

        @Schema( description = "The unique client id" )
        private String clientId;

        @Schema( description = "The nickname of client" )
        @SerializedName( "clientNickname" )
        private String clientNickname;

        @Schema( description = "The id provided by client" )
        private String clientProvidedId;

        @Schema( description = "The state of the client" )
        private String state;

        @Schema( description = "The version of the client" )
        @SerializedName( "version" )
        private String version;

        @Schema( description = "True, if upgrade is available for client" )
        private Boolean upgradeAvailable;

        @Schema( description = "The latest version of client" )
        private String latestClientVersion;

        @Schema( description = "The links" )
        private Links links;

        /**
         * Default constructor for deserialization.
         */
        public ClientBase()
        {
            // do nothing
        }

        /**
         * Constructor.
         * 
         * @param userId
         * @param clientId
         * @param clientNickname
         * @param clientProvidedId
         * @param state
         * @param clientType
         * @param clientVersion
         * @param upgradeAvailable
         * @param latestClientVersion
         * @param links
         */
        public ClientBase( final String userId, final String clientId, final String clientNickname,
                        final String clientProvidedId, final String state, final String clientType,
                        final String clientVersion, final Boolean upgradeAvailable, final String latestClientVersion,
                        final Links links )
        {
            this.userId = userId;
            this.clientId = clientId;
            this.clientNickname = clientNickname;
            this.clientProvidedId = clientProvidedId;
            this.state = state;
            this.clientType = clientType;
            version = clientVersion;
            this.upgradeAvailable = upgradeAvailable;
            this.latestClientVersion = latestClientVersion;
            this.links = links;
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.quanoren.aw.commons.resource.BaseResource#validate()
         */
        @Override
        public void validate() throws ResourceJsonException
        {
            // Check missing non-nullable or empty parameters and throw exception if missing
            ResourceUtils.checkMissingOrEmptyParameter( userId );
            // Only userId, clientId, clientNickname and version are required here. The other
            // fields may be null or empty.
            ResourceUtils.checkMissingOrEmptyParameter( clientId );
            ResourceUtils.checkMissingOrEmptyParameter( clientNickname );
            ResourceUtils.checkMissingOrEmptyParameter( version );
        }

        /**
         * Returns the commonly used {@link ToStringHelper} allowing subclasses to add their own fields.
         * 
         * @return ToStringHelper
         */
        protected ToStringHelper toStringHelper()
        {
            // The label "latestClientAvailable" differs from the field name latestClientVersion,
            // so the toString output uses the older label.
            return MoreObjects.toStringHelper( this ).add( "userId", userId ).add( "clientId", clientId )
                            .add( "clientNickname", clientNickname ).add( "clientProvidedId", clientProvidedId )
                            .add( "state", state ).add( "clientType", clientType ).add( "version", version )
                            .add( "upgradeAvailable", upgradeAvailable )
                            .add( "latestClientAvailable", latestClientVersion ).add( "links", links );
        }

        @Override
        public String getClientNickname()
        {
            return clientNickname;
        }

        @Override
        public String getClientProvidedId()
        {
            return clientProvidedId;
        }

        @Override
        public String getClientType()
        {
            return clientType;
        }

        @Override
        public String getVersion()
        {
            return version;
        }

        @Override
        public String getClientId()
        {
            return clientId;
        }

        @Override
        public String getUserId()
        {
            return userId;
        }

        @Override
        public String getState()
        {
            return state;
        }

        @Override
        public Boolean getUpgradeAvailable()
        {
            return upgradeAvailable;
        }

        @Override
        public String getLatestClientVersion()
        {
            return latestClientVersion;
        }

        @Override
        public Links getLinks()
        {
            return links;
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals( final Object obj )
        {
            if ( this == obj )
            {
                return true;
            }
            // Comparing exact classes keeps ClientV100 and ClientV110 from ever being equal, even
            // when their shared fields match.
            if ( ( obj == null ) || ( getClass() != obj.getClass() ) )
            {
                return false;
            }
            final ClientBase other = ( ClientBase )obj;
            // Links are not compared, and hashCode also leaves them out, so the two stay
            // consistent: clients that differ only in links are still equal.
            return Objects.equal( userId, other.userId ) && Objects.equal( clientId, other.clientId )
                            && Objects.equal( clientNickname, other.clientNickname )
                            && Objects.equal( clientProvidedId, other.clientProvidedId )
                            && Objects.equal( state, other.state ) && Objects.equal( clientType, other.clientType )
                            && Objects.equal( version, other.version )
                            && Objects.equal( upgradeAvailable, other.upgradeAvailable )
                            && Objects.equal( latestClientVersion, other.latestClientVersion );
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.lang.Object#hashCode()
         */
        @Override
        public int hashCode()
        {
            return Objects.hashCode( userId, clientId, clientNickname, clientProvidedId, state, clientType, version,
                            upgradeAvailable, latestClientVersion );
        }

    }
}
