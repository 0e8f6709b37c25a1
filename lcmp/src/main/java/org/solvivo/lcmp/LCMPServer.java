package org.solvivo.lcmp;

import java.io.IOException;
import java.io.OutputStream;

import org.solvivo.lcmp.ber.BERAny;
import org.solvivo.lcmp.ber.BERElement;
import org.solvivo.lcmp.ber.BEREnumerated;
import org.solvivo.lcmp.util.UserInfo;

/**
 * LCMPServer is used for service control.
 *
 */
public class LCMPServer extends LCMPMessage {

    /**	adds user in LDAP.							*/
    public static final int ADD_USER         = 0;
    /**	deletes user from LDAP.						*/
    public static final int DELETE_USER      = 1;
    /**	modifies user in LDAP.						*/
    public static final int MODIFY_USER      = 2;
    /**	changes password in LDAP.					*/
    public static final int CHANGE_PASSWORD  = 3;

    private int m_op = ADD_USER;
    private UserInfo m_uinfo = null;

    /**
     * Creates a LCMPServer with given values.
     *
     * @param operation operation of a operation for Server control
     * @param optinfo   parameter for the operation of Server control
     */
    public LCMPServer(int operation, Object optinfo) {
        // SERVER(15)
        m_type = LCMPMessage.SERVER_REQUEST;
        m_op = operation;
        switch (m_op) {
            case ADD_USER :
            case DELETE_USER :
            case MODIFY_USER :
            case CHANGE_PASSWORD :
                // For these operations optinfo must be a UserInfo or null, or the cast throws
                // ClassCastException. Other operation codes leave m_uinfo null.
                m_uinfo = (UserInfo)optinfo;
                break;
        }
    }

    /**
     * gets the ASN.1 BER request object.
     *
     * @return BER structure of Server request
     */
    public BERElement getReqBer() throws IOException {
        BERAny ret = new BERAny();
        // SERVER(15)
        ret.setTag(143);

        // The tag set above is 143 = 0x80 | 15. The ENUMERATED operation code always comes first.
        ret.addElement(new BEREnumerated(m_op));

        switch (m_op) {
            case ADD_USER :
            case DELETE_USER :
            case MODIFY_USER :
            case CHANGE_PASSWORD :
                // For these operations m_uinfo must be non-null by now, or this throws
                // NullPointerException. Any other code sends the operation alone.
                ret.addElement(m_uinfo.getBer());
                break;
        }

        return ret;
    }

    /**
     * sends the request of Server.
     *
     * @param os Output Stream
     * @exception IOException failed to communicate with LCMP server.
     */
    public void send(OutputStream os) throws IOException {
        BERElement ber = getBer(getReqBer());
        ber.write(os);
    }

    /**
     * sets the user information into the LCMP object.
     *
     * @param userinfo user information
     */
    public void setUserInfo(UserInfo userinfo) {
        // Replaces whatever the constructor stored; getReqBer reads the current value.
        m_uinfo = userinfo;
    }

}
