package org.solvivo.lcmp.ber;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Vector;

/**
 * Base of the constructed BER elements: the content is the children's encodings in order.
 */
public abstract class BERStructured extends BERElement
{
	/**
	 * This is a raw Vector; every entry is a BERElement, since elementAt casts to it.
	 */
	protected Vector m_elems = new Vector();


	public void addElement(BERElement e)
	{
		m_elems.addElement(e);
	}

	public BERElement elementAt(int index)
	{
		return (BERElement)m_elems.elementAt(index);
	}

	public int size()
	{
		return m_elems.size();
	}

	public void removeElement(int index)
	{
		m_elems.removeElementAt(index);
	}

	public void removeAllElements()
	{
		m_elems.removeAllElements();
	}

	/**
	 * The content is rebuilt on each call, so the outer length always follows changes to the
	 * children.
	 */
	protected byte[] getContents()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			// Each child writes its own identifier and length, recursively.
			for (int i = 0; i < m_elems.size(); i ++)
				elementAt(i).write(out);
		}
		catch (IOException e)
		{
			// a ByteArrayOutputStream does not throw
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}
}
