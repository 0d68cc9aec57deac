package com.quanoren.aw.appserver.shared.resource;

import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.aw.commons.resource.BaseResource;
import com.quanoren.aw.commons.resource.ResourceJsonException;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

/**
 * Model for results from a Clients GET API.
 *
 */
public abstract class Clients extends BaseResource< Clients >
{
    /**
     * Returns the {@link RestApiVersion specific} class representing Clients for rest api.
     *
     * @param version the Rest API version to return the implementation of.
     *
     * @return the {@link RestApiVersion specific} class representing Clients for rest api
     */

    public static Class< ? extends Clients > getRestApiClass( final RestApiVersion version )
    {
        // Every version at or above 1.0.0 uses the same V100 list form, even when the Client
        // entries inside it are a newer form.
        if ( version.isGreaterThanOrEqualTo( RestApiVersion.VERSION_100 ) )
        {
            return V100.class;
        }

        throw new UnsupportedOperationException( "Unsupported rest api version " + version );
    }

    /**
     * Factory method used to create the {@link Clients class} with the specified {@link RestApiVersion version} and
     * list of clients.
     *
     * @param version the {@link RestApiVersion desired version}.
     * @param clients the list of clients
     * @return the {@link Clients} resource
     */
    public static Clients create( final RestApiVersion version, final List< Client > clients )
    {

        // Unlike the Client factories, this rejects versions below 1.0.0 with
        // IllegalArgumentException, not ResourceJsonException.
        if ( version.isGreaterThanOrEqualTo( RestApiVersion.VERSION_100 ) )
        {
            // The given list is stored as is; a null list is accepted here and rejected only by
            // validate.
            return new V100 ( clients );
        }

        throw new IllegalArgumentException( "Attempted to create Clients with invalid version " + version );
    }

    /**
     * Constructor used to create the {@link Clients} resource from the {@link RestApiVersion specified version} and
     * {@link InputStream}
     *
     * @param version the specified version of data within the InputStream
     * @param in the {@link InputStream} from which the data will be read
     * @return the {@link Clients} resource
     * @throws ResourceJsonException if there was a problem reading the data in the {@link InputStream}.
     */
    public static Clients create( final RestApiVersion version, final InputStream in ) throws ResourceJsonException
    {

        if ( version.isGreaterThanOrEqualTo( RestApiVersion.VERSION_100 ) )
        {
            // Invalid versions throw IllegalArgumentException before any JSON is read. Read
            // failures come from fromJson instead.
            return fromJson( version, new InputStreamReader( in ), V100.class );
        }
        throw new IllegalArgumentException( "Attempted to create Clients with invalid version " + version );
    }

    public abstract List< ? extends Client > getClients();

    /**
     * {@link RestApiVersion#VERSION_100}
     */
    public static class V100 extends Clients
    {
        private List< Client > clients;

        /**
         * Default constructor for deserialization.
         */
        public V100()
        {
            // Do nothing
        }

        /**
         * Constructor.
         * 
         * @param clients list of clients
         */
        public V100( final List< Client > clients )
        {
            this.clients = clients;
        }

        @Override
        public void validate() throws ResourceJsonException
        {
            // A missing list fails, while an empty list passes and validates nothing.
            ResourceUtils.checkMissingParameter( clients );
            for ( final Client client : clients )
            {
                // Each entry must be non-null before its own validate runs, so the first bad entry
                // stops the whole check.
                ResourceUtils.checkNullEntry( client, "Null client" );
                client.validate();
            }
        }

        @Override
        public List< Client > getClients()
        {
            return clients;
        }
    }
}
