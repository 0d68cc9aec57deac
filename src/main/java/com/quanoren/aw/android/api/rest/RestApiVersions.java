/*
 * Holds two RestApiVersion constants as aliases of the shared commons values.
 */
package com.quanoren.aw.android.api.rest;

import com.quanoren.aw.commons.RestApiVersion;

public class RestApiVersions {

    public static final RestApiVersion API_443 = RestApiVersion.VERSION_443;
    public static final RestApiVersion API_110 = RestApiVersion.VERSION_110;
    
}
