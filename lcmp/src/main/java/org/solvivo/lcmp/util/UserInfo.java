/*
 * Carries one user's name, passwords, IDs and grant bits, and encodes them as a BER element tagged
 * 0x80. The username always comes first. Each other field follows under its own context tag, 0 to
 * 5, but only when it is non-null or non-negative. Setters change the fields in place before
 * getBer is called.
 */
package org.solvivo.lcmp.util;

import java.io.IOException;

import org.solvivo.lcmp.ber.BERAny;
import org.solvivo.lcmp.ber.BERElement;
import org.solvivo.lcmp.ber.BEROctetString;

public class UserInfo implements Cloneable {

	// lcmp grant
	public static final int LCMP_GR_BIND    = 0x00000001;
	public static final int LCMP_GR_SIGN    = 0x00000002;
	public static final int LCMP_GR_LIST    = 0x00000004;
	public static final int LCMP_GR_PFVIEW	= 0x00000008;
	public static final int LCMP_GR_PFADD   = 0x00000010;
	public static final int LCMP_GR_PFDEL   = 0x00000020;
	public static final int LCMP_GR_PFMOD   = 0x00000040;
	public static final int LCMP_GR_EXVIEW	= 0x00000080;
	public static final int LCMP_GR_EXADD   = 0x00000100;
	public static final int LCMP_GR_EXDEL   = 0x00000200;
	public static final int LCMP_GR_EXMOD   = 0x00000400;
	public static final int LCMP_GR_PFLIST	= 0x00000800;
	public static final int LCMP_GR_CTUPDT	= 0x00001000;
	public static final int LCMP_GR_CTREV	= 0x00002000;
	public static final int LCMP_GR_CTUNREV	= 0x00004000;
	public static final int LCMP_GR_CTEXP	= 0x00008000;
	public static final int LCMP_GR_KEYIMP	= 0x00010000;
	public static final int LCMP_GR_KEYEXP	= 0x00020000;
	public static final int LCMP_GR_KEYDEL	= 0x00040000;
	public static final int LCMP_GR_CSRPOST	= 0x00100000;
	public static final int LCMP_GR_CSREXP	= 0x00200000;
	public static final int LCMP_GR_CSRDEL	= 0x00400000;
	public static final int LCMP_GR_CSRJUDGE= 0x00800000;
	public static final int LCMP_GR_CRLISS	= 0x01000000;
	public static final int LCMP_GR_CRLEXP	= 0x02000000;
	
	public static final int LCMP_GR_USEROP		= 0x10000000;
	public static final int LCMP_GR_CHANGEPW	= 0x20000000;
	
	public static final int LCMP_GR_EXTOP   = 0x40000000;

	private String m_username = "";
	private String m_passwd = null;
	private String m_oldpasswd = null;
	private String m_opt = null;
	private int m_userID = -1;
	private int m_userGroupID = -1;
	/**
	 * -1 marks the grant as unset, so getBer leaves it out. A grant with bit 31 set is negative
	 * and is also left out.
	 */
	private int m_userGrant = -1;

	public UserInfo(String username) {
		m_username = username;
	}

	/**
	 * The username is always written, even when it is empty. The tags follow the field order: 0
	 * password, 1 old password, 2 user ID, 3 group ID, 4 grant, 5 optional info.
	 */
	public BERElement getBer() throws IOException {
		BERAny ret = new BERAny();
		ret.setTag(0x80);
		ret.addElement(new BEROctetString(m_username));
		if(m_passwd != null) {
			ret.addElement(new BERAny(0, m_passwd));
		}
		if(m_oldpasswd != null) {
			ret.addElement(new BERAny(1, m_oldpasswd));
		}
		if(m_userID >= 0) {
			ret.addElement(new BERAny(2, m_userID));
		}
		if(m_userGroupID >= 0) {
			ret.addElement(new BERAny(3, m_userGroupID));
		}
		if(m_userGrant >= 0) {
			ret.addElement(new BERAny(4, m_userGrant));
		}
		if(m_opt != null) {
			ret.addElement(new BERAny(5, m_opt));
		}
		return ret;
	}
	
	/**
	 * Leaves m_opt untouched. Passing null or -1 clears the matching field from the encoding.
	 */
	public void setValue(String username, String passwd, String oldpasswd, int userid, int groupid, int grant) {
		m_username = username;
		m_passwd = passwd;
		m_oldpasswd = oldpasswd;
		m_userID = userid;
		m_userGroupID = groupid;
		m_userGrant = grant;
	}
	
	public void setPasswd(String newpasswd, String oldpasswd) {
		m_passwd = newpasswd;
		m_oldpasswd = oldpasswd;
	}
	
	public void setOptionalInfo(String opt) {
		m_opt = opt;
	}
	
	public void setUserID(int id) {
		m_userID = id;
	}
	
	public void setGroupID(int id) {
		m_userGroupID = id;
	}
	
	public void setGrant(int grant) {
		m_userGrant = grant;
	}
}
