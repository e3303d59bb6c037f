/*
 * Checked exception that MeasurableFIFO and MeasurableLRU throw from put when one key plus its
 * value exceeds the size boundary.
 */
package org.bellaria.db.helper.cache.measurable;

public class SizeTooLargeException extends Exception {

	public SizeTooLargeException() {
		super();
	}

	public SizeTooLargeException(String message) {
		super(message);
	}

	public SizeTooLargeException(String message, Throwable cause) {
		super(message, cause);
	}

	public SizeTooLargeException(Throwable cause) {
		super(cause);
	}

}
