package ibiz.webservice.exceptions;

import ibiz.webservice.iBizLogger;

import org.apache.log4j.Logger;

/**
 * Is told of every exception an action throws, and decides whether the call is repeated.
 */
public class iBizExceptionListener {

	private static final Logger LOGGER = iBizLogger.getLogger(iBizExceptionListener.class);

	/**
	 * By default only logs; a subclass set through setExceptionListener can replace this.
	 */
	public void catchException(Exception e) {
		LOGGER.error("Action failed: ", e);
	}

	/**
	 * By default a failed call is never repeated.
	 */
	public boolean shouldRepeatCall(Exception e) {
		return false;
	}
}
