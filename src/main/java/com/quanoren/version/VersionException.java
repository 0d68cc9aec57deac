package com.quanoren.version;

/**
 * Exception for versioned JSON that cannot be deserialized.
 */
public class VersionException extends Exception {

}
