package oracle.cloud.notification.javamail.exception;

import java.util.HashMap;
import java.util.Map;

import javax.mail.MessagingException;

/**
 * Signals that some of several entries could not be handled.
 * The failure reasons are collected in the map returned by <i>getFailures()</i>,
 * which is mutable so callers can add entries to it.
 */
public class PartialFailureMessagingException extends MessagingException {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Starts empty for every exception; any object, including null, can serve as key.
	 */
	private Map<Object, MessagingException> failureMap = new HashMap<Object, MessagingException>();

	public PartialFailureMessagingException(String messageForTheException) {
		super(messageForTheException);
	}

	/**
	 * Returns the live map itself, so entries added through it appear on every later call.
	 */
	public Map<Object, MessagingException> getFailures() {
		return failureMap;
	}
	
}
