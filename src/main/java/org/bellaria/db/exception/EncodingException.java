package org.bellaria.db.exception;

/**
 * Thrown by a {@link org.bellaria.db.api.Converter} that can't encode or decode a value.
 */
public class EncodingException extends Exception {

    public EncodingException(String message) {
        super(message);
    }
}
