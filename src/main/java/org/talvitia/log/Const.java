/*
 * Constants shared by the logging code: record separator, line ending, version tags, preference
 * keys and upload settings.
 */
package org.talvitia.log;

public interface Const {

	char SEPARATOR = ',';

	/**
	 * One minute, in milliseconds.
	 */
	long FLUSH_TO_SERVER_PERIOD = 1000 * 60;
	
	String CRLF = "\r\n";
	
	
	/* Log constants */

	String LOG_VERSION = "2";
	String LOG_RELEASE_DATE = "20130214";


	/* Preference keys */
	
	String PREF_UID = "org.talvitia.log.uid";
	
	String PREF_TARGED_FILES = "org.talvitia.log.targets";


	/* Upload-specific constants */
	
	String HOST = "https://log.example/index.php";
	String HTTPGETSALT = "YOUR_HTTP_SALT";
}
