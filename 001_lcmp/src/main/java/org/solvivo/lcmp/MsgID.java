package org.solvivo.lcmp;

class MsgID {
    private int m_mid = 1;

    public MsgID(int i){
        m_mid = i;
    }

    public int getUnique() {
        m_mid = (m_mid&0x00ffffff) + 1;
        return m_mid;
    }

    public int get() {
        return m_mid;
    }

    public void reset() {
        m_mid = 1;
    }
}
