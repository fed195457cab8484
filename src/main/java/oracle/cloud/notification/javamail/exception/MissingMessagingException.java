package oracle.cloud.notification.javamail.exception;

import javax.mail.MessagingException;

/**
 * Signals that a requested message or entry is missing.
 */
public class MissingMessagingException extends MessagingException {
	private static final long serialVersionUID = 1L;

	/**
	 * The text becomes the exception message; no cause or chained exception is attached.
	 */
	public MissingMessagingException(String missingMessageErrorString) {
		super(missingMessageErrorString);
	}

}
