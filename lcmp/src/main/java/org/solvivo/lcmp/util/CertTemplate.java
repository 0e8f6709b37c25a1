/*
 * Holds the fields of a certificate request template and encodes them as a BER sequence of
 * context-tagged optional fields. Both constructors go through setValue, which stores the fields
 * and then encodes them with getBer, caching the bytes. getEncoded therefore returns the encoding
 * as of the last setValue, and an encoding failure surfaces as IOException from the constructor.
 */
package org.solvivo.lcmp.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.PublicKey;

import javax.security.auth.x500.X500Principal;

import org.solvivo.lcmp.LCMPX509Extension;
import org.solvivo.lcmp.ber.BERAny;
import org.solvivo.lcmp.ber.BERElement;
import org.solvivo.lcmp.ber.BERSequence;

/**
 * Certificate template class.
 */
public class CertTemplate implements Cloneable
{
    /**
     * -1 means the version is left out of the encoding, and a serial number of 0 is also left out.
     */
    private int m_version = -1;
    private int m_snum = 0;
    private String m_notBefore = null;
    private String m_notAfter = null;
    private X500Principal m_subject = null;
    private PublicKey m_pubkey = null;
    private LCMPX509Extension m_ext = null;
    /**
     * Cached result of the last setValue; it is not rebuilt on its own if a field object changes
     * afterwards.
     */
    private byte[] m_der = null;

    public CertTemplate(int version, int serialnumber, String notBefore, String notAfter, X500Principal subject, PublicKey pubkey, LCMPX509Extension ext)
    throws IOException {
        setValue(version, serialnumber, notBefore, notAfter, subject, pubkey, ext);
    }

    /**
     * Passes -1 and null validity, so the encoding carries only serial number (if positive),
     * subject, key and extensions.
     */
    public CertTemplate(X500Principal subject, PublicKey pubkey, LCMPX509Extension ext, int serialnumber)
    throws IOException
    {
        setValue(-1, serialnumber, null, null, subject, pubkey, ext);
    }

    public void setValue(int version, int serialnumber, String notBefore, String notAfter, X500Principal subject, PublicKey pubkey, LCMPX509Extension ext) throws IOException {

        m_version = version;
        m_snum = serialnumber;
        m_notBefore = notBefore;
        m_notAfter = notAfter;
        m_subject = subject;
        m_pubkey = pubkey;
        m_ext = ext;

        // Encoding must follow the assignments above because getBer reads the fields, not the
        // arguments.
        BERElement ctmp = getBer();
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        ctmp.write(bout);
        m_der = bout.toByteArray();
    }

    public PublicKey getPublicKey()
    {
        return m_pubkey;
    }

    public X500Principal getSubject()
    {
        return m_subject;
    }

    public LCMPX509Extension getExtensions()
    {
        return m_ext;
    }

    public byte[] getEncoded() {
        return m_der;
    }

    /**
     * Each field is added only when set, under its own context tag: [0] version, [1] serial, [4]
     * validity, [5] subject, [6] public key and [9] extensions.
     */
    public BERElement getBer() throws IOException
    {
        BERSequence ret = new BERSequence();
        int[] length = new int[1];

        // >= 0 lets version 0 be encoded, while only a positive serial number is written.
        if (m_version >= 0) {
            ret.addElement(new BERAny(0, m_version));
        }

        if (m_snum > 0) {
            ret.addElement(new BERAny(1, m_snum));
        }

        // 0xa4 is constructed context [4]; it appears if either time is set and holds [0]
        // notBefore and/or [1] notAfter.
        if (m_notBefore != null || m_notAfter != null) {
            BERAny validity = new BERAny();
            validity.setTag(0xa4);

            if (m_notBefore != null) {
                validity.addElement(new BERAny(0, m_notBefore));
            }
            if (m_notAfter != null) {
                validity.addElement(new BERAny(1, m_notAfter));
            }
            ret.addElement(validity);
        }  

        if (m_subject != null) {
            // The DER Name from X500Principal is reparsed and wrapped inside constructed [5],
            // keeping its own SEQUENCE tag; length is only an output argument and its value is not
            // read here.
            byte[] sbjbuf = m_subject.getEncoded();
            ByteArrayInputStream bais = new ByteArrayInputStream(sbjbuf);
            BERSequence name = (BERSequence)BERElement.getElement(bais, length);
            BERAny sbj = new BERAny();
            sbj.setTag(0xa5);
            sbj.addElement(name);
            ret.addElement(sbj);
        }

        if (m_pubkey != null) {
            // PublicKey.getEncoded gives the X.509 SubjectPublicKeyInfo sequence, whose SEQUENCE
            // tag is replaced by 0xa6 instead of being wrapped as the subject is.
            byte[] sbjkey = m_pubkey.getEncoded();
            ByteArrayInputStream bais = new ByteArrayInputStream(sbjkey);
            BERSequence pubkey = (BERSequence)BERElement.getElement(bais, length);
            pubkey.setTag(0xa6);
            ret.addElement(pubkey);
        }

        if (m_ext != null) {
            // 9 is the tag number the extensions object is asked to encode under.
            ret.addElement(m_ext.getBer(9));
        }

        return ret;
    }
}
