/*
 * Loads the errors resource bundle once, for the default locale, into a single shared instance. It
 * returns message patterns by their string code and runs them through MessageFormat when arguments
 * are given.
 */
package org.bellaria.db.exception;

import java.text.MessageFormat;
import java.util.AbstractList;
import java.util.Locale;
import java.util.ResourceBundle;

final class ErrorMessages
{
	private static ErrorMessages m_singleton = null;
	
	private ResourceBundle m_errorMessages = null;

	private static final String	DEFAULT_ERROR_FILE = "org.bellaria.db.exception.errors";


	public ErrorMessages() throws Exception
	{
		m_errorMessages = ResourceBundle.getBundle(
			    DEFAULT_ERROR_FILE,Locale.getDefault());
	}

	public static synchronized ErrorMessages getInstance() throws Exception
	{
		// The method is synchronized, so concurrent first calls build only one instance. If the
		// constructor throws, the field stays null and the next call retries.
		if(m_singleton==null)
			m_singleton = new ErrorMessages();
		return m_singleton;
	}


	public final String getMessage(String errorCode)
	{
		return m_errorMessages.getString(errorCode);
	}

	public final String getMessage(String errorCode, String[] params)
	{
		String msgWithoutParams = m_errorMessages.getString(errorCode);
		String message = msgWithoutParams;
		// An empty array returns the raw pattern, skipping MessageFormat's handling of quotes and
		// braces.
		if (params.length > 0)
		    message = MessageFormat.format(msgWithoutParams, params);
		return message;
	}

	public final String getMessage(String errorCode, AbstractList params)
	{
		String msgWithoutParams = m_errorMessages.getString(errorCode);
		String message = msgWithoutParams;
		if (params.size() != 0) {
		    String[] values = new String[params.size()];
		    for (int i=0; i<params.size(); i++) {
			values[i] = (String)params.get(i);
		    }
		    message = MessageFormat.format(msgWithoutParams, values);
		}

		return message;
	}
}
