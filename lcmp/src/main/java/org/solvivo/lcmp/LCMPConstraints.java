package org.solvivo.lcmp;

import java.util.Vector;

/**
 * Constraints of a request: the controls sent with it and the time limit (milliseconds, 0 waits
 * without limit) set on the socket for reading its answer.
 */
public class LCMPConstraints implements Cloneable
{
	protected Vector m_ctrl = new Vector();
	protected int m_timeLimit = 0;


	public LCMPControl[] getControls()
	{
		LCMPControl[] ret = new LCMPControl[m_ctrl.size()];
		for (int i = 0; i < m_ctrl.size(); i++)
			ret[i] = (LCMPControl)m_ctrl.elementAt(i);
		return ret;
	}

	public int getTimeLimit()
	{
		return m_timeLimit;
	}

	public Object clone()
	{
		try
		{
			LCMPConstraints ret = (LCMPConstraints)super.clone();
			// Vector.clone copies the list but not its elements, so adding a control to the copy
			// leaves the original list alone while both share the same control objects.
			ret.m_ctrl = (Vector)m_ctrl.clone();
			return ret;
		}
		catch (CloneNotSupportedException e)
		{
			return null;
		}
	}
}
