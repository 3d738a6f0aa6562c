/*
 * Checked exception declared by StringTemplate's callback form of replaceTokens; its constructors
 * match Exception's.
 */
package com.evlarix.kdsmart.util;

public class TokenWriteException extends Exception {

	public TokenWriteException() {
	}
	
	public TokenWriteException(String message) {
		super(message);
	}

	public TokenWriteException(Throwable cause) {
		super(cause);
	}

	public TokenWriteException(String message, Throwable cause) {
		super(message, cause);
	}
}
