package org.solvivo.lcmp;

import java.util.Vector;

/**
 * This class is used for LCMP request and response. 
 * 
 */
public class LCMPResponseQueue implements LCMPMessageQueue {
    
    protected Vector m_ids = new Vector();
    protected Vector m_lsn = new Vector();

    /**
     * The listener and queue position of the last match found by getMsgFromListener. getResponse
     * removes that element right after its lookup, so no other lookup may run between the two.
     */
    private LCMPListener c_lsn = null;
    private int c_elm = 0;

    /**
     * construct the response queue.
     *
     * @param lsn a LCMP Listener
     */
    public LCMPResponseQueue(LCMPListener lsn) {
        addListener(lsn);
    }
    
    /**
     * returns the message IDs the response is undermanagement.
     *
     * @return the message IDs
     */
    public int[] getMessageIDs() {
        int sz = m_ids.size();
        int[] ret = new int[sz];
        for (int i = 0; i < sz; i++) {
            ret[i] = ((Integer)m_ids.elementAt(i)).intValue();
        }
        return ret;
    }

    /**
     * returns the LCMP message of response.<br>
     * If more than one response was received, the oldest response will be
     * returned.<br>
     * Of course you can also use getResponse(int) to retrieve a specific
     * responce message.
     *
     * @return    the LCMP message, "LCMPMessage"
     * @exception If it is failed to get the response.
     */
    public LCMPMessage getResponse() throws LCMPException {
        LCMPMessage ret = null;
        if(m_ids.size() > 0) {
            // Blocking lookup over all tracked IDs: it returns a message or throws, and has no
            // timeout. The ID is kept for types that are not complete, so later responses to the
            // same request can still be fetched.
            ret = getMsgFromListener(-1, true);
            if (isCompleteType(ret.getType())) {
                removeMsgId(ret.getMessageID());
            }
            // The message leaves the listener queue whether or not its ID was released.
            c_lsn.m_queue.removeElementAt(c_elm);
        }
        return ret;
    }

    /**
     * returns the LCMP message of response.
     *
     * @param  msgid    the ID of the message from which you want to get the response.
     * @return    the LCMP message, "LCMPMessage"
     * @exception If msgid is illegal, or is failed to get the response.
     */
    public LCMPMessage getResponse(int msgid) throws LCMPException {
        int i, max;
        LCMPMessage ret = null;

        max = m_ids.size();
        for (i = 0; i < max; i++) {
            if(msgid != ((Integer)m_ids.elementAt(i)).intValue()) {
                continue;
            }
            break;
        }
        // Only IDs this queue tracks may be asked for.
        if(i >= max) {
            throw new LCMPException("illegal message id", LCMPException.LOCAL_ERROR, "");
        }
        ret = getMsgFromListener(msgid, true);
        if (isCompleteType(ret.getType())) {
            removeMsgId(msgid);
        }
        c_lsn.m_queue.removeElementAt(c_elm);

        return ret;
    }

    /**
     * checks received response. The oldest response will be checked.
     *
     * @return   true if response arrived, false if no response arrived
     */
    public boolean isResponseReceived() {
        try {
            // One non-blocking pass. An Exception queued by a listener also yields false here, and
            // a match moves c_lsn and c_elm.
            if(getMsgFromListener(-1, false) != null) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * checks reception of the response. <br>
     * You can check the response of a specific message.
     *
     * @param  msgid    the ID of the message from which you want to get a response.
     * @return   true if response arrived, false if no response arrived
     */
    public boolean isResponseReceived(int msgid) {
        try {
            if(getMsgFromListener(msgid, false) != null) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * merges the listeners and message IDs of another queue into this one,
     * and removes the message IDs from the other queue.
     *
     * @param queue2 queue to merge.
     */
    public void merge(LCMPMessageQueue queue2) {

        // Listeners are compared by identity and added once. IDs are appended without a duplicate
        // check and then cleared from queue2, whose listeners stay.
        synchronized(m_lsn) {
            int i, j;
            int isz, jsz;
            isz = m_lsn.size();
            jsz = queue2.listenerSize();
            for(j = 0; j < jsz; j++) {
                LCMPListener lsn = queue2.listenerAt(j);
                for(i = 0; i < isz; i++) {
                    if(lsn == (LCMPListener)m_lsn.elementAt(i)) {
                        break;
                    }
                }
                if(i >= isz) {
                    m_lsn.addElement(lsn);
                }
            }
        }

        synchronized(m_ids) {
            int isz = queue2.msgSize();
            for(int i = 0; i < isz; i++) {
                m_ids.addElement(queue2.msgidAt(i));
            }
        }

        queue2.removeAllMsgIds();
    }
    
    /*
     * true for response types after which the message ID is released
     */
    public boolean isCompleteType(int type) {
        boolean ret = false;
        switch(type) {
            case LCMPMessage.BIND_RESPONSE :
            case LCMPMessage.SIGN_RESPONSE :
            case LCMPMessage.LIST_RESPONSE :
            case LCMPMessage.PROF_RESPONSE :
            case LCMPMessage.CERT_RESPONSE :
            case LCMPMessage.CSR_RESPONSE :
            case LCMPMessage.CRL_RESPONSE :
            case LCMPMessage.SERVER_RESPONSE :
            case LCMPMessage.EXTENDED_RESPONSE :
                ret = true;
                break;
            default :
                break;
        }
        return ret;
    }

    /*
     * gets response message for reqesut
     *
     */
    public LCMPMessage getMsgFromListener(int msgid, boolean block)
                                                throws LCMPException {
        LCMPMessage ret = null;
        LCMPListener lsn = null;
        int isz, jsz, ksz;
        int[] ids;

        // A msgid of 0 or less means any ID tracked right now. The IDs are copied, so later
        // changes to m_ids don't affect this call.
        if(msgid <= 0) {
            ksz = m_ids.size();
            ids = new int[ksz];
            for(int k = 0; k < ksz; k++) {
                ids[k] = ((Integer)m_ids.elementAt(k)).intValue();
            }
        } else {
            ksz = 1;
            ids = new int[ksz];
            ids[0] = msgid;
        }

        int i, j, k;
        // Listeners added during the call are not scanned.
        isz = m_lsn.size();

        for(i = 0; i < isz; i++) {
            lsn = (LCMPListener)m_lsn.elementAt(i);
            lsn.doRecv();
        }
        while(true) {
          for(i = 0; i < isz; i++) {
            lsn = (LCMPListener)m_lsn.elementAt(i);

            jsz = lsn.m_queue.size();

            // Queue entries are read in order, and non-matching messages are left in place. The
            // first entry that is not an LCMPMessage aborts the whole lookup, even if a match
            // comes after it.
            for(j = 0; j < jsz; j++) {
                Object obj = lsn.m_queue.elementAt(j);
                if(obj instanceof LCMPMessage) {
                    ret = (LCMPMessage)obj;
                    for(k = 0; k < ksz; k++) {
                        if(ret.getMessageID() != ids[k]) {
                            continue;
                        }
                        c_lsn = lsn;
                        c_elm = j;
                        return ret;
                    }
                } else if (obj instanceof Exception) {
                    throw new LCMPException("bad responce objct", LCMPException.LOCAL_ERROR,
                                                "", (Exception)obj);
                } else {
                    throw new LCMPException("bad responce objct", LCMPException.LOCAL_ERROR,
                                                "");
                }
            }
            if(!lsn.m_recv) {
                lsn.doRecv();
            }
          }
          // Waits 5 ms between passes. Without block there is exactly one pass, and the result is
          // null.
          try { Thread.sleep(5); } catch(Exception e) {}
          if(!block) {
              break;
          }
        }
        return null;
    }

    /*
     * Methods for LCMP Message ID    m_ids
     */
    public int msgSize() {
        return m_ids.size();
    }
    public Integer msgidAt(int at) {
        return (Integer)m_ids.elementAt(at);
    }
    public void addMsgId(int id) {
        this.m_ids.addElement(new Integer(id));
    }
    public void removeMsgId(int id) {
        int sz = m_ids.size();
        // Searches from the end and removes only one entry, the last with this ID. Duplicates left
        // by merge stay.
        for(int i = sz-1; i >= 0; i--) {
            if(id != ((Integer)m_ids.elementAt(i)).intValue()) {
                continue;
            } else {
                m_ids.removeElementAt(i);
                break;
            }
        }
    }
    public void removeAllMsgIds() {
        m_ids.removeAllElements();
    }
    /*
     * Methods for LCMP Listener      m_lsn
     */
    public int listenerSize() {
        return m_lsn.size();
    }
    public void addListener(LCMPListener l) {
        m_lsn.addElement(l);
    }
    public LCMPListener listenerAt(int at) {
        return (LCMPListener)m_lsn.elementAt(at);
    }
}
