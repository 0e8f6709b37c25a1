package org.solvivo.lcmp;

/**
 * This interface is for tracking the lcmp messages
 *
 */

public interface LCMPMessageQueue {

	/* get message IDs */
	public abstract int[] getMessageIDs();

	/* get a response. Block until a response is available.
		Block until a response to any message id available */
	public abstract LCMPMessage getResponse() throws LCMPException;

	/* get a response. Block until a response is available
	   Block until a response to the specified message id is available
	*/
	public abstract LCMPMessage getResponse( int id )
							   throws LCMPException;

	/**
	* check if a response is available
	*/
	public abstract boolean isResponseReceived();

	/**
	* check if a response to the specified message ID is available
	*/
	public abstract boolean isResponseReceived( int id );

	/**
	 * Merge a queue to the current queue.
	 * @param queue LCMPMessageQueue instance to merge
	 */
	public abstract void merge( LCMPMessageQueue queue );

	/**
	 * tracking message size.
	 * @return tracking messages size.
	 */
	 public abstract int msgSize();

	/**
	 * return tracked message ID at index
	 * @param index index where is tracked ID
	 * @return message ID
	 */
	 public abstract Integer msgidAt( int index );

	/**
	 * set a want to track message ID.
	 * @param id message id
	 */
	 public abstract void addMsgId( int id );

	/**
	 * remove message id being tracked.
	 * @param id message id
	 */
	 public abstract void removeMsgId( int id );

	 /**
	  * Delete all message IDs being tracked.
	  */
	public abstract void removeAllMsgIds();


	/**
	 * tracking listener size.
	 * @return tracking listener size.
	 */
	 public abstract int listenerSize();

	/**
	 * add a listener to tracking list.
	 * @param listener a listener to be tracked.
	 */
	 public abstract void addListener( LCMPListener listener );

	/**
	 * return LCMPListener being tracked.
	 * @param index index where a listener is tracked.
	 * @return LCMPListener instance
	 */
	 public abstract LCMPListener listenerAt( int index );

}
