/*
 * A blocking FIFO of log messages: queue appends and wakes waiters, while peek and dequeue wait
 * until a message exists, all synchronized on the queue itself.
 */
package org.talvitia.log;

import java.util.LinkedList;

public class LogMessageQueue {
	
	private LinkedList<LogMessage> messages;
	
	public LogMessageQueue () {
		messages = new LinkedList<LogMessage>();
	}
	
	public synchronized void queue (LogMessage message) {
		
		messages.addLast(message);
		
		notifyAll();
	}
	
	public synchronized LogMessage peek () {

		LogMessage message = null;
		// An interrupt during wait is swallowed, so an interrupted caller receives null instead of
		// a message.
		try {
			
			while (messages.size() == 0) wait();
			
			message = messages.getFirst();
			
		} catch (Exception e) {
		}
		return message;
	}
	
	public synchronized LogMessage dequeue () {

		LogMessage message = null;
		try {
			
			while (messages.size() == 0) wait();
			
			message = messages.removeFirst();
			
		} catch (Exception e) {
		}
		return message;
	}
	
	public synchronized int size () {

		return messages.size();
	}
}
