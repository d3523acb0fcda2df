package org.talvitia.log;

/**
 * One logged row and the recipient file it is written to.
 */
public class LogMessage {

	public final String fileName;
	public final String message;

	public LogMessage(String fileName, String message) {
		this.fileName = fileName;
		this.message = message;
	}
}
