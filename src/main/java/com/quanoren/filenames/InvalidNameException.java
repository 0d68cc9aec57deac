/*
 * A checked exception carrying the reason a file name failed validation.
 */
package com.quanoren.filenames;

public class InvalidNameException extends Exception {

	public InvalidNameException(final String message) {
		super(message);
	}

}
