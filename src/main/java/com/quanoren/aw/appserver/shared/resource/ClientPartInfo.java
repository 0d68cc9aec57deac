package com.quanoren.aw.appserver.shared.resource;

import com.google.common.base.MoreObjects;
import com.google.common.base.MoreObjects.ToStringHelper;
import com.google.common.base.Objects;
import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.aw.commons.resource.BaseResource;
import com.quanoren.aw.commons.resource.ResourceJsonException;

import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Partial client information, used when the full Client data is not needed.
 *
 */
public abstract class ClientPartInfo extends BaseResource< ClientPartInfo >
{
    /**
     * Returns the {@link RestApiVersion specific} class representing ClientPartInfo for rest api.
     * 
     * @param version the Rest API version to return the implementation of.
     *
     * @return the {@link RestApiVersion specific} class representing ClientPartInfo for rest api
     */
    public static Class< ? extends ClientPartInfo> getRestApiClass( final RestApiVersion version )
    {
        // Only versions at or above 3.0.0 have a ClientPartInfo form. Older versions throw
        // UnsupportedOperationException here, while create throws ResourceJsonException.
        if ( version.isGreaterThanOrEqualTo( RestApiVersion.VERSION_300 ) )
        {
            return ClientPartInfoV300.class; 
        }
        
        throw new UnsupportedOperationException( "Unsupported rest api version " + version );
    }
    /**
     * Factory method for creating ClientPartInfo instances with the specified {@link RestApiVersion version} and parameters.
     * 
     * @param version the {@link RestApiVersion desired version}
     * @return {@link ClientPartInfo} with the appropriate type and version filled in.
     * @throws ResourceJsonException if the input parameters or version does not contain sufficient information to create
     * the ClientPartInfo.
     */
    public static ClientPartInfo create( final RestApiVersion version, 
                                          final String userId, final String clientId,
                                          final String clientType, final String clientVersion )
                                                  throws ResourceJsonException
    {
        String message;
        // There is no pre-3.0.0 form of this resource, so older versions are rejected and not
        // mapped down.
        if ( version.isGreaterThanOrEqualTo( RestApiVersion.VERSION_300 ) )
        {
            return new ClientPartInfoV300( userId, clientId, clientType, clientVersion );
        }
        message = "Attempted to create a ClientPartInfo object with invalid version " + version;
        throw new ResourceJsonException( message );
    }

    /**
     * Constructor used to create a ClientPartInfo from a JSON stream
     * 
     * @param version the {@link RestApiVersion}
     * @param inputStream the InputStream containing the JSON data
     * @return ClientPartInfo
     * @throws ResourceJsonException if there was a problem retrieving information from the inputStream.
     */
    public static ClientPartInfo create( final RestApiVersion version, final InputStream inputStream )
            throws ResourceJsonException
    {
        String message;
        if ( version.isGreaterThanOrEqualTo( RestApiVersion.VERSION_300 ) )
        {
            return fromJson( version, new InputStreamReader( inputStream ), ClientPartInfoV300.class );
        }
        message = "Attempted to create a ClientPartInfo object with invalid version " + version;
        throw new ResourceJsonException( message );
    }

    /**
     * Gets the client type.
     * 
     * @return the client type
     */
    public abstract String getClientType();
    
    /**
     * Gets the version.
     * 
     * @return the Client version
     */
    public abstract String getVersion();
    
    /**
     * Gets the client identifier.
     * 
     * @return the client identifier
     */
    public abstract String getClientId();

    /**
     * Gets the user id.
     * 
     * @return the user id.
     */
    public abstract String getUserId();
    
    /**
     * Base class for Client responses.
     */
    
    public abstract static class ClientPartInfoBase extends ClientPartInfo
    {
        private String userId;
        
        private String clientId;
        
        /**
         * Constructor.
         */
        public ClientPartInfoBase( final String userId, final String clientId )
        {
            // The fields are assigned in the order clientId, then userId, while the parameters
            // come in the reverse order. Both are stored unchanged, and null is allowed until
            // validate runs.
            this.clientId = clientId;
            this.userId = userId;
         }
        
        /*
         * (non-Javadoc)
         * 
         * @see com.quanoren.aw.commons.resource.BaseResource#validate()
         */
        @Override
        public void validate() throws ResourceJsonException
        {
            // Base validation requires a non-empty userId and clientId. Subclasses call this first
            // and then add their own checks.
            ResourceUtils.checkMissingOrEmptyParameter( userId );
            ResourceUtils.checkMissingOrEmptyParameter( clientId );
        }
        
        public ToStringHelper toStringHelper()
        {
            return MoreObjects.toStringHelper( this ).add( "userId", userId ).add( "clientId" , clientId );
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
       
        /*
         * (non-Javadoc)
         * 
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals(final Object obj)
        {
            if ( this == obj )
            {
                return true;
            }
            // Comparing exact classes means a subclass instance never equals a base instance with
            // the same ids.
            if ( ( obj == null ) || ( getClass() != obj.getClass() ) )
            {
                return false;
            }
            
            final ClientPartInfoBase other = ( ClientPartInfoBase )obj;
            return Objects.equal( userId, other.userId ) &&
                    Objects.equal( clientId, other.clientId );
        }
        
        /*
         * (non-Javadoc)
         * 
         * @see java.lang.Object#hashCode()
         */
        @Override
        public int hashCode()
        {
            return Objects.hashCode( userId, clientId );
        }
    }
    
    /**
     * {@link RestApiVersion#VERSION_300}
     */
    public static class ClientPartInfoV300 extends ClientPartInfoBase
    {   
        private String clientType;
        
        private String version;
 
        /**
         * Default constructor for deserialization.
         */
        public ClientPartInfoV300()
        {
            // Deserialization starts with null ids; the JSON reader fills them in afterwards.
            super( null, null );
        }
        
        public ClientPartInfoV300( final String userId, final String clientId,
                                   final String clientType, final String version )
        {
            super( userId, clientId );
            this.clientType = clientType;
            this.version = version;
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
            // The version must be non-empty, but clientType only has to be present, so an empty
            // client type passes validation.
            ResourceUtils.checkMissingOrEmptyParameter( version );
            ResourceUtils.checkMissingParameter( clientType );
        }
        
        /*
         * (non-Javadoc)
         * 
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString()
        {
            return toStringHelper().add( "clientType", clientType )
                                   .add( "version", version ).toString();
        }
        
        /*
         * (non-Javadoc)
         * 
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals(final Object obj)
        {
            // The base equals already requires the same runtime class; the instanceof test only
            // guards the casts below.
            boolean result = super.equals(obj) && ( obj instanceof ClientPartInfoV300 );
            if ( result )
            {
                result = Objects.equal( clientType, ( ( ClientPartInfoV300 )obj ).clientType ) &&
                        Objects.equal( version, ( ( ClientPartInfoV300 )obj ).version );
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
            // The two id fields are combined with clientType and version using the multiply-by-31
            // step, matching the fields that equals compares.
            return ( super.hashCode() * 31 ) + Objects.hashCode( clientType, version );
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

    }
}
