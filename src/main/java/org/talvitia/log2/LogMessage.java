package org.talvitia.log2;

import java.io.Serializable;

public class LogMessage implements Serializable {
	private static final long serialVersionUID = 6588284297167963276L;

	/**
	 * Local ID
	 */
	public long locId;
	
	/**
	 * Time since Epoch in milliseconds 
	 */
	public long time;
	
	/**
	 * app_version_code
	 */
	public int version;
	
	/**
	 * type of data, e.g. ird_cm10, share (also stored in log-table as key)
	 */
	public String event;
	
	/**
	 * log data value (also stored in log-table as value)
	 */
	public String data;

	public LogMessage(long locId, int version, String event, String data) {
		
		this.locId 	 = locId;
		this.time	 = System.currentTimeMillis();
		this.version = version;
		this.event   = event;
		this.data 	 = data;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (locId ^ (locId >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		LogMessage other = (LogMessage) obj;
		if (locId != other.locId)
			return false;
		return true;
	}
}
