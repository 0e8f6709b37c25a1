package org.solvivo.lcmp;

class MsgID {
    private int m_mid = 1;
    // the id last issued to each thread, so that connections in other threads don't change it
    private ThreadLocal m_issued = new ThreadLocal();

    public MsgID(int i){
        m_mid = i;
    }

    public synchronized int getUnique() {
        // Keeps 24 bits, then adds 1: after 0x00ffffff comes 0x01000000, and the call after that
        // gives 1.
        m_mid = (m_mid&0x00ffffff) + 1;
        m_issued.set(new Integer(m_mid));
        return m_mid;
    }

    public int get() {
        Integer id = (Integer)m_issued.get();
        return (id == null) ? m_mid : id.intValue();
    }

    public void reset() {
        m_mid = 1;
    }
}
