package org.talvitia.log2;

import java.io.Serializable;
import java.util.LinkedList;

/**
 * A thread-safe queue for messages of type LogMessage.
 *
 */
class LogMessageQueue implements Serializable {
	private static final long serialVersionUID = 4592451926315990229L;
	private LinkedList<LogMessage> messages = new LinkedList<LogMessage>();

	/**
	 * Queue the specified message at the end of the queue.
	 * This operation is thread-safe.
	 * 
	 * @param message
	 */
	public synchronized void queue(LogMessage message)
	{		
		messages.addLast(message);
		notifyAll();
	}
	
	/**
	 * Returns the specified number of messages from the beginning of the queue without removing them.
	 * This operation is thread-safe.
	 * 
	 * @param n the number of undeleted messages that will be returned if there are enough of them in the queue
	 * @return a list containg n undeleted messages or less if there were not enough of them in the queue
	 * @throws Exception
	 */
	public synchronized LinkedList<LogMessage> peekFromBeginning(int n) throws Exception {
		while(messages.size() == 0) wait();
		LinkedList<LogMessage> tmp = new LinkedList<LogMessage>();

		for(int i=0;i<n && i<messages.size();i++) tmp.add(messages.get(i));
		return tmp;
	}
	
	/**
	 * Deletes the specified number of messages from the beginning of the queue.
	 * Waits while the queue is empty.
	 * This operation is thread-safe.
	 * 
	 * @param n
	 * @return the last deleted message or null if no messages were deleted
	 * @throws Exception 
	 */ 
	public synchronized LogMessage deleteFromBeginning(int n) throws Exception
	{	
		LogMessage mostRecentMessage = null;
		while(messages.size() == 0) wait();
		for(int i=0;i<n;i++) mostRecentMessage = messages.removeFirst();
		return mostRecentMessage;
	}

	/**
	 * Clears the queue
	 */
	public synchronized void clear() {
		messages.clear();
		
	}
	
	/**
	 * @return the number of messages in the queue
	 */
	public synchronized int size() {
		return messages.size();
	}

	public synchronized boolean hasMoreMessages()
	{
		return !messages.isEmpty();
	}

}
