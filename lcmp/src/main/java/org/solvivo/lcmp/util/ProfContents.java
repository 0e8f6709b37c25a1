/*
 * Holds one certificate profile's settings and converts them to and from a BER tree. Callers fill
 * it through the setters, and unset fields keep the sentinel -1 or null. getBer writes only the
 * fields that are set, in a fixed order of context tags. parseBer reads that same order back.
 * compareTo checks every field except the raw key bytes, and toString renders the set fields as
 * indented report lines.
 */
package org.solvivo.lcmp.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.GregorianCalendar;

import javax.security.auth.x500.X500Principal;

import org.solvivo.lcmp.ber.BERAny;
import org.solvivo.lcmp.ber.BERElement;
import org.solvivo.lcmp.ber.BERGeneralizedTime;
import org.solvivo.lcmp.ber.BERInteger;
import org.solvivo.lcmp.ber.BERNull;
import org.solvivo.lcmp.ber.BERObjectId;
import org.solvivo.lcmp.ber.BEROctetString;
import org.solvivo.lcmp.ber.BERPrintableString;
import org.solvivo.lcmp.ber.BERSequence;

public class ProfContents implements Cloneable {

	// policy flag
	public static final int ALLOW_SameSubjectDN       = 0x08000;
	public static final int ALLOW_ExpiredSubjectDN    = 0x04000;
	public static final int ALLOW_RevokedSubjectDN    = 0x02000;
	public static final int ALLOW_UpdatingSubjectDN   = 0x01000;
	public static final int REPLACE_WithTemplateDN    = 0x00080;

	/**
	 * Choices for m_starttype, which select how the start is encoded: NULL, GeneralizedTime or
	 * PrintableString.
	 */
	public static final int CURRENT_TIME = 0;
	public static final int START_TIME = 1;
	public static final int START_TIME_MIX = 2;
	
	/**
	 * Choices for m_endtype: an INTEGER number of seconds, a GeneralizedTime or a PrintableString.
	 */
	public static final int BY_SECOND = 0;
	public static final int END_TIME = 1;
	public static final int ADD_IN_TIME = 2;
	
	private String m_profTemplate = null;
	private int m_version = -1;
	private int m_basenum = -1;

	private int m_starttype = -1;
	private int m_endtype = -1;
	private int m_endsec = -1;
	private String m_start = null;
	private String m_end = null;
	private int m_updsec = -1;

	private String m_keyoid = null;
	/**
	 * Used as the default key length only when a parsed or set key OID comes without a call to
	 * setKey; both are always encoded together.
	 */
	private int m_keylen = 1024;
	private byte[] m_key = null;

	private String m_hashoid = null;
	
	private X500Principal m_sbjtmpl = null;

	private int m_policyFlag = -1;
	
	public void setVersion(int version) {
		m_version = version;
	}
	
	public void setBaseNum(int basenum) {
		m_basenum = basenum;
	}

	public void setProfileTemplate(String profTmpl) {
		m_profTemplate = profTmpl;
	}

	/**
	 * Unknown types are ignored. CURRENT_TIME keeps any earlier m_start but never encodes it.
	 */
	public void setStart(int type, String date) {
		switch(type) {
		case START_TIME:
		case START_TIME_MIX:
			m_starttype = type;
			m_start = date;
			break;
		case CURRENT_TIME:
			m_starttype = type;
			break;
		}
	}

	/**
	 * BY_SECOND stores only sec and ignores date. The other two store only date, so a stale
	 * m_endsec or m_end can remain from an earlier call.
	 */
	public void setEnd(int type, int sec, String date) {
		switch(type) {
		case BY_SECOND:
			m_endtype = type;
			m_endsec = sec;
			break;
		case END_TIME:
		case ADD_IN_TIME:
			m_endtype = type;
			m_end = date;
			break;
		}
	}
	
	public void setUpdate(int sec) {
		m_updsec = sec;
	}
	
	public void setSignatureOID(String oid) {
		m_hashoid = oid;
	}
	
	public void setKey(String oid, int len) {
		m_keyoid = oid;
		m_keylen = len;
	}
	
	public void setSubjectTemplate(X500Principal sbjtmpl) {
		m_sbjtmpl = sbjtmpl;
	}
	
	public void setPolicyFlag(int flag) {
		m_policyFlag = flag;
	}
	
	public int getVersion() {
		return m_version;
	}
	
	public int getBaseNum() {
		return m_basenum;
	}

	public String getProfileTemplate() {
		return m_profTemplate;
	}
	
	public int getStartType() {
		return m_starttype;
	}
	
	public String getStart() {
		return m_start;
	}
	
	public int getEndType() {
		return m_endtype;
	}
	
	public int getEndSec() {
		return m_endsec;
	}
	
	public String getEnd() {
		return m_end;
	}
	
	public int getUpdate() {
		return m_updsec;
	}
	
	public String getKeyOID() {
		return m_keyoid;
	}
	
	public int getKeyLength() {
		return m_keylen;
	}
	
	public String getSignatureOID() {
		return m_hashoid;
	}
	
	public X500Principal getSubjectTemplate() {
		return m_sbjtmpl;
	}
	
	public int getPolicyFlag() {
		return m_policyFlag;
	}
	
	/**
	 * Returns 0 when every compared field matches and -1 on the first difference, so it tests
	 * equality rather than ordering. Strings are first checked for null on exactly one side, using
	 * the XOR, and only then compared by value.
	 */
	public int compareTo(ProfContents pc) {

		if((m_profTemplate != null) ^ (pc.getProfileTemplate() != null)) {
			return -1;
		}
		if(m_profTemplate != null && m_profTemplate.compareTo(pc.getProfileTemplate()) != 0) {
			return -1;
		}
		if(m_version != pc.getVersion()) {
			return -1;
		}
		if(m_basenum != pc.getBaseNum()) {
			return -1;
		}
		
		if(m_starttype != pc.getStartType()) {
			return -1;
		} else if(m_starttype != CURRENT_TIME) {
			if((m_start != null) ^ (pc.getStart() != null)) {
				return -1;
			}
			if(m_start != null && m_start.compareTo(pc.getStart()) != 0) {
				return -1;
			}
		}
		
		if(m_endtype != pc.getEndType()) {
			return -1;
		} else if(m_endtype == BY_SECOND) {
			if(m_endsec != pc.getEndSec()) {
				return -1;
			}
		} else {
			if((m_end != null) ^ (pc.getEnd() != null)) {
				return -1;
			}
			if(m_end != null && m_end.compareTo(pc.getEnd()) != 0) {
				return -1;
			}
		}
		
		if(m_updsec != pc.getUpdate()) {
			return -1;
		}
		
		if((m_keyoid != null) ^ (pc.getKeyOID() != null)) {
			return -1;
		}
		if(m_keyoid != null && m_keyoid.compareTo(pc.getKeyOID()) != 0) {
			return -1;
		}
		if(m_keylen != pc.getKeyLength()) {
			return -1;
		}
		if((m_hashoid != null) ^ (pc.getSignatureOID() != null)) {
			return -1;
		}
		if(m_hashoid != null && m_hashoid.compareTo(pc.getSignatureOID()) != 0) {
			return -1;
		}
		
		if((m_sbjtmpl != null) ^ (pc.getSubjectTemplate() != null)) {
			return -1;
		}
		// Principals are compared by their toString form, so names that encode differently but
		// print the same count as equal.
		if(m_sbjtmpl != null) {
			String st1 = m_sbjtmpl.toString();
			String st2 = pc.getSubjectTemplate().toString();
			if(st1.compareTo(st2) != 0) {
				return -1;
			}
		}
		
		if(m_policyFlag != pc.getPolicyFlag()) {
			return -1;
		}
		
		return 0;
	}
	
	/**
	 * Builds a constructed context tag from op; for example, op 2 gives 0xA2. Each optional child
	 * is added only when its field is non-negative or non-null, and parseBer depends on this exact
	 * order.
	 */
	public BERElement getBer(int op) throws IOException {
		BERAny ret = new BERAny();
		ret.setTag(0xA0 | op);
		if(m_profTemplate != null) {
			ret.addElement(new BEROctetString(m_profTemplate));
		}
		if(m_version >= 0) {
			ret.addElement(new BERAny(0, m_version));
		}
		if(m_basenum >= 0) {
			ret.addElement(new BERAny(1, m_basenum));
		}

		// The time block is tagged 0xA2 and holds up to three children tagged 0xA0 (start), 0xA1
		// (end) and 0xA2 (update), each present only when set.
		if(m_starttype >= 0 || m_endtype >= 0 || m_updsec >= 0) {
			BERAny time = new BERAny();
			time.setTag(0xA2);
			if(m_starttype >= 0) {
				BERAny cho = new BERAny();
				cho.setTag(0xA0);
				switch(m_starttype) {
				case CURRENT_TIME:
					cho.addElement(new BERNull());
					break;
				case START_TIME:
					cho.addElement(new BERGeneralizedTime(m_start));
					break;
				case START_TIME_MIX:
					cho.addElement(new BERPrintableString(m_start));
					break;
				}
				time.addElement(cho);
			}
			if(m_endtype >= 0) {
				BERAny cho = new BERAny();
				cho.setTag(0xA1);
				switch(m_endtype) {
				case BY_SECOND:
					cho.addElement(new BERInteger(m_endsec));
					break;
				case END_TIME:
					cho.addElement(new BERGeneralizedTime(m_end));
					break;
				case ADD_IN_TIME:
					cho.addElement(new BERPrintableString(m_end));
					break;
				}
				time.addElement(cho);
			}
			if(m_updsec >= 0) {
				BERAny cho = new BERAny();
				cho.setTag(0xA2);
				cho.addElement(new BERInteger(m_updsec));
				time.addElement(cho);
			}
			ret.addElement(time);
		}
		// The key block holds the OID, then the length, then the raw key only when m_key is
		// non-null.
		if(m_keyoid != null) {
			BERAny key = new BERAny();
			key.setTag(0xA3);
			key.addElement(new BERObjectId(m_keyoid));
			key.addElement(new BERInteger(m_keylen));
			if(m_key != null) {
				key.addElement(new BEROctetString(m_key));
			}
			ret.addElement(key);
		}
		if(m_hashoid != null) {
			BERObjectId oid = new BERObjectId(m_hashoid);
			oid.setTag(0x84);
			ret.addElement(oid);
		}
		
		// The principal's DER is parsed back into a SEQUENCE element so its tag can be swapped for
		// 0xA5 while its contents are kept.
		if(m_sbjtmpl != null) {
			int[] offset = new int[1];
			byte[] der = m_sbjtmpl.getEncoded();
			ByteArrayInputStream bais = new ByteArrayInputStream(der);
			BERSequence sbj = (BERSequence)BERElement.getElement(bais, offset);
			sbj.setTag(0xA5);
			ret.addElement(sbj);
		}
		
		// Writes the high byte first; for example, 0x08080 gives the bytes 0x80 and 0x80.
		if(m_policyFlag >= 0) {
			byte[] pol = new byte[2];
			pol[0] = (byte)(m_policyFlag >> 8);
			pol[1] = (byte)m_policyFlag;
			ret.addElement(new BERAny(6, pol, 16));
		}
		return ret;
	}

	/**
	 * Walks the children with index i in the order getBer writes them. Each optional field is
	 * taken only when its tag matches, and i advances only then. Parsing returns as soon as the
	 * children run out, so fields that are absent keep their defaults.
	 */
	public static ProfContents parseBer(BERElement op) throws Exception {
		BERAny pOP = (BERAny)op;
		int tp;
		ProfContents ret = new ProfContents();

		int i = 0;
		if(pOP.size() < i + 1) {
			return ret;
		}

		tp = pOP.elementAt(i).getType();
		if (tp == 0x04) {
			// Decodes the template bytes as UTF-8, and the name string is what compareTo and
			// getBer use.
			ret.m_profTemplate = new String(((BEROctetString)pOP.elementAt(i)).getValue(), "UTF-8");
			i++;
		}

		if(pOP.size() < i + 1) {
			return ret;
		}

		tp = pOP.elementAt(i).getType();
		if (tp == 0x80) {
			ret.m_version = ((BERAny)pOP.elementAt(i)).getInteger();
			i++;
		}
		
		if(pOP.size() < i + 1) {
			return ret;
		}

		tp = pOP.elementAt(i).getType();
		if (tp == 0x81) {
			ret.m_basenum = ((BERAny)pOP.elementAt(i)).getInteger();
			i++;
		}
		
		if(pOP.size() < i + 1) {
			return ret;
		}

		tp = pOP.elementAt(i).getType();
		if (tp == 0xA2) {
			BERAny time = (BERAny)pOP.elementAt(i);

			// j indexes within the time block, so a missing start or end shifts the later choices
			// down while still matching them by tag.
			int j = 0;
			if(time.size() > j) {
				tp = time.elementAt(j).getType();
				if (tp == 0xA0) {
					// Only the first element inside each choice wrapper is read, and its universal
					// type picks the start type.
					BERElement ber = ((BERAny)time.elementAt(j)).elementAt(0);
					switch(ber.getType()) {
					case 5: // NULL
						ret.m_starttype = CURRENT_TIME;
						break;
					case 24: // GeneralizedTime
						ret.m_starttype = START_TIME;
						ret.m_start = ((BERGeneralizedTime)ber).getValue();
						break;
					case 19: // PrintableString
						ret.m_starttype = START_TIME_MIX;
						ret.m_start = ((BERPrintableString)ber).getValue();
						break;
					}
					j++;
				}
			}

			if(time.size() > j) {
				tp = time.elementAt(j).getType();
				if (tp == 0xA1) {
					BERElement ber = ((BERAny)time.elementAt(j)).elementAt(0);
					switch(ber.getType()) {
					case 2: // INTEGER
						ret.m_endtype = BY_SECOND;
						ret.m_endsec = ((BERInteger)ber).getValue();
						break;
					case 24: // GeneralizedTime
						ret.m_endtype = END_TIME;
						ret.m_end = ((BERGeneralizedTime)ber).getValue();
						break;
					case 19: // PrintableString
						ret.m_endtype = ADD_IN_TIME;
						ret.m_end = ((BERPrintableString)ber).getValue();
						break;
					}
					j++;
				}
			}

			if(time.size() > j) {
				tp = time.elementAt(j).getType();
				if (tp == 0xA2) {
					BERElement ber = ((BERAny)time.elementAt(j)).elementAt(0);
					ret.m_updsec = ((BERInteger)ber).getValue();
				}
			}

			i++;
		}
		
		if(pOP.size() < i + 1) {
			return ret;
		}

		tp = pOP.elementAt(i).getType();
		if (tp == 0xA3) {
			BERAny key = (BERAny)pOP.elementAt(i);

			// The key block must hold at least the OID and the length; the third element, the raw
			// key, is optional.
			ret.m_keyoid = ((BERObjectId)key.elementAt(0)).getOIDString();
			ret.m_keylen = ((BERInteger)key.elementAt(1)).getValue();
			if(key.size() > 2) {
				ret.m_key = ((BEROctetString)key.elementAt(2)).getValue();
			}
			i++;
		}
		
		if(pOP.size() < i + 1) {
			return ret;
		}
		
		tp = pOP.elementAt(i).getType();
		if (tp == 0x84) {
			ret.m_hashoid = ((BERAny)pOP.elementAt(i)).getOIDString();
			i++;
		}

		if(pOP.size() < i + 1) {
			return ret;
		}

		tp = pOP.elementAt(i).getType();
		if (tp == 0xA5) {
			BERAny sbj = (BERAny)pOP.elementAt(i);
			
			// re-tag as SEQUENCE so the DER can be decoded as an X.500 name
			sbj.setTag(0x30);
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			sbj.write(bout);
			byte[] buf = bout.toByteArray();
			ret.m_sbjtmpl = new X500Principal(buf);
			i++;
		}
		
		if(pOP.size() < i + 1) {
			return ret;
		}

		tp = pOP.elementAt(i).getType();
		if (tp == 0x86) {
			byte[] pol = ((BERAny)pOP.elementAt(i)).getBytes();
			ret.m_policyFlag = ((pol[1]&0xff)<<8) | (pol[2]&0xff);
		}
		
		return ret;
	}

	/**
	 * Reformats a GeneralizedTime string of the form YYYYMMDDhhmmss into "YYYY/MM/DD hh:mm:ss
	 * GMT". It reads only the first 14 characters, and a shorter input throws
	 * StringIndexOutOfBoundsException.
	 */
	public static String genToString(String gentime) {
		String ret = "";
		ret += gentime.substring(0, 4);
		ret += "/";
		ret += gentime.substring(4, 6);
		ret += "/";
		ret += gentime.substring(6, 8);
		ret += " ";
		ret += gentime.substring(8, 10);
		ret += ":";
		ret += gentime.substring(10, 12);
		ret += ":";
		ret += gentime.substring(12, 14);
		ret += " GMT";
		return ret;
	}

	public static GregorianCalendar genToCalender(String gentime) throws IOException {
		return BERGeneralizedTime.genToCalender(gentime);
	}
	
	/**
	 * Prints only the fields that are set. The stored version is shown plus one, so 2 prints as 3.
	 */
	@Override
	public String toString() {
		String ret = "";
		if(m_version >= 0) {
			ret += "  certificate version  : " + (m_version+1);
			ret += "\n";
		}
		if(m_basenum >= 0) {
			ret += "  current serial number: " + m_basenum;
			ret += "\n";
		}
		if(m_hashoid != null) {
			ret += "  signature algorithm  : " + m_hashoid;
			ret += "\n";
		}
		
		if(m_starttype >= 0) {
			ret += "  certificate begin    : ";
			switch(m_starttype) {
			case CURRENT_TIME:
				ret += "at signing time";
				break;
			case START_TIME:
			case START_TIME_MIX:
				// Strings of the MIX type are also passed through genToString, so they must hold
				// at least 14 characters.
				ret += genToString(m_start);
				break;
			}
			ret += "\n";
		}
		if(m_endtype >= 0) {
			ret += "  certificate end      : ";
			switch(m_endtype) {
			case BY_SECOND:
				// Whole days by integer division; for example, 864000 seconds shows as "10 days
				// (864000sec)".
				ret += (m_endsec / (60*60*24));
				ret += " days (";
				ret += m_endsec;
				ret += "sec)";
				break;
				
			case END_TIME:
			case ADD_IN_TIME:
				ret += genToString(m_end);
				break;
			}
			ret += "\n";
		}
		if(m_updsec >= 0) {
			ret += "  certificate update   : ";
			ret += (m_updsec / (60*60*24));
			ret += " days (";
			ret += m_updsec;
			ret += "sec)";
			ret += "\n";
		}
		
		if(m_sbjtmpl != null) {
			ret += "  subject template     : " + "\n";
			ret += "    " + m_sbjtmpl.toString();
			ret += "\n";
		}
		
		// Prints one line for each policy bit that is set. Bits with no named constant produce
		// nothing.
		if(m_policyFlag >= 0) {
			ret += "  profile working policy : " + "\n";
			ret += ((m_policyFlag & ALLOW_SameSubjectDN) != 0)     ?"    reuse same subject DN ... allow" + "\n" : "";
			ret += ((m_policyFlag & ALLOW_ExpiredSubjectDN) != 0)  ?"    reuse expired subject DN ... allow" + "\n" : "";
			ret += ((m_policyFlag & ALLOW_RevokedSubjectDN) != 0)  ?"    reuse revoked subject DN ... allow" + "\n" : "";
			ret += ((m_policyFlag & ALLOW_UpdatingSubjectDN) != 0) ?"    reuse subject DN in updating period ... allow" + "\n" : "";
			ret += ((m_policyFlag & REPLACE_WithTemplateDN) != 0)  ?"    replace subject DN with template ... allow" + "\n" : "";
		}
		return ret;
	}
}
