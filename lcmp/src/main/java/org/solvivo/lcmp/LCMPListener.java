package org.solvivo.lcmp;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import org.solvivo.lcmp.ber.BERElement;
import org.solvivo.lcmp.ber.BERSequence;

/*
 *	LCMPListener
 */

public class LCMPListener extends Thread
{
	public Vector m_queue = new Vector();
	public InputStream in_stream = null;
	public boolean m_run = true;
	public boolean m_recv = false;
	// set by doRecv, so that a call made while a message is read asks for one more
	private boolean m_again = false;


	public LCMPListener(InputStream in_st)
	{
		setStream(in_st);
	}

	public void run()
	{
		try
		{
			while (m_run)
			{
				// Exactly one message is read and queued per doRecv call. Then the thread waits
				// again, unless doRecv was called again meanwhile.
				if (m_recv)
				{
					synchronized (this)
					{
						m_again = false;
					}
					BERSequence msg = (BERSequence)recv();

					synchronized (m_queue)
					{
						// queue a msg
						m_queue.addElement(LCMPMessage.parseBer(msg));
					}
					synchronized (this)
					{
						m_recv = m_again;
					}
				}
				else
				{
					// The wait loops until m_recv is set, which guards against spurious wakeups.
					// doRecv sets the flag and notifies on this same monitor.
					synchronized (this)
					{
						while (!m_recv) wait();
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any read or parse failure ends the thread. The exception is queued in place of a
			// message so the reader of m_queue receives it.
			m_queue.addElement(e);
			m_recv = false;
		}
	}

	public synchronized void doRecv()
	{
		m_recv = true;
		m_again = true;
		notify();
	}

	private BERElement recv() throws IOException
	{
		int[] bytesRead = new int[1];
		return BERElement.getElement(in_stream, bytesRead);
	}

	public void setStream(InputStream in_st)
	{
		// setting input stream
		in_stream = in_st;
		return;
	}
}
