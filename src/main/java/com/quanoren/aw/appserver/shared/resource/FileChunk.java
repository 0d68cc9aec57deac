/*
 * Describes one chunk of a file by its byte size and hash, available only from VERSION_210 on. The
 * byte-array hash is stored as a hex string, which is what validation, toString and JSON see, and
 * getHashBytes turns it back into bytes. Instances come either from raw values through create or
 * from a JSON stream read into FileChunkV210.
 */
package com.quanoren.aw.appserver.shared.resource;

import com.google.common.base.MoreObjects;
import com.quanoren.commons.exception.IdnaConversionException;
import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.aw.commons.resource.BaseResource;
import com.quanoren.aw.commons.resource.ResourceJsonException;

import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

import static com.quanoren.aw.commons.RestApiVersion.VERSION_210;

public abstract class FileChunk extends BaseResource<FileChunk>
{
    private long size;
    private String hash;

    public static Class<? extends FileChunk> getRestApiClass(RestApiVersion restApiVersion)
    {
        // Every version at or above VERSION_210 maps to FileChunkV210; older ones throw
        // UnsupportedOperationException.
        if (restApiVersion.isGreaterThanOrEqualTo(VERSION_210)) {
            return FileChunkV210.class;
        }
        throw new UnsupportedOperationException("Unsupported rest api version " + restApiVersion);
    }

    public static FileChunk create(final long size, byte[] hash) throws ResourceJsonException
    {
        // Uses RestApiVersion.getLatest(), so it builds a V210 as long as the latest version meets
        // that threshold.
        return create(RestApiVersion.getLatest(), size, hash);
    }

    public static FileChunk create(final RestApiVersion restApiVersion, final long size,
                                   byte[] hash) throws ResourceJsonException
    {
        if (restApiVersion.isGreaterThanOrEqualTo(VERSION_210)) {
            return new FileChunkV210(size, hash);
        }
        throw new ResourceJsonException("Attempted to create a FileChunk with invalid version " + restApiVersion);
    }

    public static FileChunk create(final RestApiVersion restApiVersion,
                                   final InputStream content)
            throws ResourceJsonException
    {
        if (restApiVersion.isGreaterThanOrEqualTo(VERSION_210)) {
            return fromJson(restApiVersion, new InputStreamReader(content), FileChunkV210.class);
        }

        throw new ResourceJsonException("Attempted to create a FileChunk with invalid version " + restApiVersion);
    }

    protected FileChunk(long size, byte[] hash)
    {
        this.size = size;
        // Hex.encodeHex yields lowercase pairs, so bytes 0x0A, 0xFF become "0aff", and a 32-byte
        // digest gives 64 characters.
        this.hash = new String(Hex.encodeHex(hash));
    }

    @Override
    public void validate() throws ResourceJsonException
    {
        // A size of 0 passes, so an empty chunk is allowed; a negative size fails.
        ResourceUtils.checkParameterValidity(size >= 0);
        ResourceUtils.checkMissingParameter(hash);
    }

    public static class FileChunkV210 extends FileChunk
    {
        public FileChunkV210(long size, byte[] hash)
        {
            super(size, hash);
        }
    }

    public long getSize() { return this.size; }

    public String getHash() { return this.hash; }

    public byte[] getHashBytes() throws IdnaConversionException
    {
        try {
            // Reverses the constructor's encoding, so "0aff" becomes 0x0A, 0xFF. Odd-length or
            // non-hex text raises DecoderException, which is rethrown as IdnaConversionException.
            return Hex.decodeHex(hash.toCharArray());
        }
        catch (DecoderException ex) {
            throw new IdnaConversionException(ex);
        }
    }

    protected MoreObjects.ToStringHelper toStringHelper()
    {
        return MoreObjects.toStringHelper(this).add("size", this.size)
                .add("hash", this.hash);
    }
}
