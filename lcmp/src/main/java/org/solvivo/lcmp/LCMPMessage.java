/*
 * Base class of LCMP messages: it holds the message ID, type code and controls, wraps an operation
 * element in the outer sequence, and decodes incoming responses. getBer builds SEQUENCE { id,
 * operation, optional [0] controls }. parseBer reads that layout and dispatches on the low five
 * bits of the operation tag to the parseBer of the matching response class. It then adds controls
 * to the result and sets its ID and type. Subclasses build the operation element themselves and
 * pass it to getBer.
 */
package org.solvivo.lcmp;

import java.io.IOException;
import java.io.Serializable;
import java.util.Vector;

import org.solvivo.lcmp.ber.BERAny;
import org.solvivo.lcmp.ber.BERElement;
import org.solvivo.lcmp.ber.BERInteger;
import org.solvivo.lcmp.ber.BERSequence;

public class LCMPMessage implements Serializable
{
	protected int m_id;
	protected int m_type;
	/**
	 * getControls and getBer cast every entry to LCMPControl, so only LCMPControl instances may be
	 * added here.
	 */
	protected Vector m_ctrl = new Vector();


	public static final int BIND_REQUEST = 0x00;
	public static final int BIND_RESPONSE = 0x01;
	public static final int UNBIND_REQUEST = 0x02;
	public static final int SIGN_REQUEST = 0x03;
	public static final int SIGN_RESPONSE = 0x04;
	public static final int LIST_REQUEST = 0x05;
	public static final int LIST_RESPONSE = 0x06;
	public static final int PROF_REQUEST = 0x07;
	public static final int PROF_RESPONSE = 0x08;
	public static final int CERT_REQUEST = 0x09;
	public static final int CERT_RESPONSE = 0x0a;
	public static final int CSR_REQUEST = 0x0b;
	public static final int CSR_RESPONSE = 0x0c;
	public static final int CRL_REQUEST = 0x0d;
	public static final int CRL_RESPONSE = 0x0e;
	public static final int SERVER_REQUEST = 0x0f;
	public static final int SERVER_RESPONSE = 0x10;
	public static final int EXTENDED_REQUEST = 0x11;
	public static final int EXTENDED_RESPONSE = 0x12;


	public LCMPControl[] getControls()
	{
		LCMPControl[] ret = new LCMPControl[m_ctrl.size()];
		for (int i = 0; i < m_ctrl.size(); i++)
			ret[i] = (LCMPControl)m_ctrl.elementAt(i);
		return ret;
	}

	public int getMessageID()
	{
		return m_id;
	}

	public int getType()
	{
		return m_type;
	}

	public BERElement getBer(BERElement pOP) throws IOException
	{
		BERSequence ret = new BERSequence();
		ret.addElement(new BERInteger(m_id));
		ret.addElement(pOP);
		// The control wrapper is added only when at least one control exists. Otherwise the
		// sequence has two elements, which parseBer handles with its size check.
		if (m_ctrl.size() > 0)
		{
			BERAny ctl = new BERAny();
			ctl.setTag(0xa0);
			for (int i = 0; i < m_ctrl.size(); i ++)
				ctl.addElement(((LCMPControl)m_ctrl.elementAt(i)).getBer());
			ret.addElement(ctl);
		}

		return ret;
	}

	public static LCMPMessage parseBer(BERElement msg) throws Exception
	{
		LCMPMessage ret = null;
		int i;
		BERSequence tmp = (BERSequence)msg;
		int id = ((BERInteger)tmp.elementAt(0)).getValue();
		BERAny pOP = ((BERAny)tmp.elementAt(1));
		// Masking keeps only the tag number. For example, tag 0xac gives 0x0c, which is
		// CSR_RESPONSE.
		int type = pOP.getType() & 0x1f;
		switch (type)
		{
			case BIND_RESPONSE:
				ret = LCMPBindResponse.parseBer(pOP);
				break;
			case SIGN_RESPONSE:
				ret = LCMPSignResponse.parseBer(pOP);
				break;
			case LIST_RESPONSE:
				ret = LCMPListResponse.parseBer(pOP);
				break;
			case PROF_RESPONSE:
				ret = LCMPProfileResponse.parseBer(pOP);
				break;
			case CRL_RESPONSE:
				ret = LCMPCrlResponse.parseBer(pOP);
				break;
			case CERT_RESPONSE:
				ret = LCMPCertResponse.parseBer(pOP);
				break;
			case CSR_RESPONSE:
				ret = LCMPCsrResponse.parseBer(pOP);
				break;
			case SERVER_RESPONSE:
				ret = LCMPServerResponse.parseBer(pOP);
				break;
			case EXTENDED_RESPONSE:
				ret = LCMPExtendedResponse.parseBer(pOP);
				break;
		}
		// Request codes and unknown tags match no case, so parseBer returns null without reading
		// any controls.
		if (ret == null)
			return null;

		// process response control
		if (tmp.size() > 2)
		{
			BERAny seq = (BERAny)tmp.elementAt(2);
			for (i = 0; i < seq.size(); i ++)
			{
				BERSequence bctl = (BERSequence)seq.elementAt(i);
				LCMPControl ctl = LCMPControl.parseBer(bctl);
				ret.m_ctrl.addElement(ctl);
			}
		}

		// The ID and type are set after the subclass parser runs, so the stored type is the masked
		// tag number.
		ret.m_id = id;
		ret.m_type = type;

		return ret;
	}

	public void setMessageID(int id)
	{
		m_id = id;
	}

	public void setType(int type)
	{
		m_type = type;
	}

	public void addControls(LCMPControl ctrl)
	{
		m_ctrl.addElement(ctrl);
	}

	public void addControls(LCMPControl[] ctrl)
	{
		if (ctrl == null)
			return;
		for (int i = 0; i < ctrl.length; i ++)
			m_ctrl.addElement(ctrl[i]);
	}
}
