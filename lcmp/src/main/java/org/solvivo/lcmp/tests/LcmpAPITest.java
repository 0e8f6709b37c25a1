/*
 * Drives a client against a running LCMP server over TLS, taking one connection through bind,
 * certificate listing, signing, profile and default-extension maintenance, certificate export,
 * update and revocation, key storage, CSR posting and judging, CRL retrieval, user administration
 * and unbind. doTestLCMPConnection performs the steps in a fixed order and returns false at the
 * first response that differs from what it expects. doTestLcmpAPI turns a false result or any
 * thrown exception into a message on standard error and a process exit with status 1. Values
 * obtained early feed later steps: the CA certificates, the serial of a newly signed certificate,
 * the initial profile list, the profile contents and the accept ID of a posted CSR. The sections
 * therefore cannot be reordered freely.
 */
package org.solvivo.lcmp.tests;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CRL;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

import org.solvivo.lcmp.LCMPConnection;
import org.solvivo.lcmp.LCMPException;
import org.solvivo.lcmp.LCMPSocketFactory;
import org.solvivo.lcmp.LCMPTLSSocketFactory;
import org.solvivo.lcmp.LCMPX509Extension;
import org.solvivo.lcmp.pkcs.PKCS10CSR;
import org.solvivo.lcmp.util.CertStatus;
import org.solvivo.lcmp.util.CertTemplate;
import org.solvivo.lcmp.util.ProfContents;
import org.solvivo.lcmp.util.UserInfo;

/**
 * Holds only static members, so nothing is instantiated, and all test state lives in local
 * variables of doTestLCMPConnection.
 */
public class LcmpAPITest {

    /**
     * A false return from doTestLCMPConnection and any exception it throws both lead to errorEnd,
     * so a normal return means every step passed. The declared IOException never leaves this
     * method, because the catch takes every Exception.
     */
    public static void doTestLcmpAPI() throws IOException {
    	try {
	    	if (!doTestLCMPConnection())
	    		errorEnd();
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    		errorEnd();
    	}
    }

    /**
     * Prints the failure notice and stops the JVM with status 1, so no code after a call to it
     * runs.
     */
    private static void errorEnd() {
		System.err.println("Error: test failed!");
    	System.exit(1);
    }
    
    /**
     * Returns true only when both arrays have the same length and equal bytes at every index. Two
     * empty arrays compare equal, and a null argument throws NullPointerException at the length
     * read.
     */
    protected static boolean equalBytes(byte[] b1, byte[] b2) {
    	if (b1.length != b2.length)
    		return false;
    	for (int i = 0; i < b1.length; i++)
    		if (b1[i] != b2[i])
    			return false;
    	return true;
    }
    
    
    /**
     * Runs the whole scenario on one connection, c1, against a server on localhost port 11411.
     * Each negative check follows one pattern: a non-null result returns false, an LCMPException
     * is the expected outcome and its result code is printed, and any other exception is rethrown.
     * Calls whose return value is not inspected count as passed when they do not throw. The steps
     * change server state: certificates are issued, revoked and unrevoked, profiles are rewritten,
     * and a user is added and removed.
     */
    @SuppressWarnings("deprecation")
	private static boolean doTestLCMPConnection() throws Exception {
    	boolean ok = true;
    	
    	
    	/* (1.1) startHandshake */
    	LCMPSocketFactory ssf = new LCMPTLSSocketFactory();
    	// The client identity is read from a PKCS#12 file with its password. Both must be valid
    	// before connect, because the handshake is reported done right after connect returns.
    	ssf.setClientPKCS12("d:\\0000002.p12", "abcde");
    	ssf.setTrustAll();

    	// The factory is set on the LCMPConnection class rather than on c1, and this happens
    	// before c1 is created and connected.
    	LCMPConnection.setSocketFactory(ssf);
    	LCMPConnection c1 = new LCMPConnection();
    	c1.connect("localhost", 11411);
        System.out.println("LCMP (TLS) : startHandshake -- ok!");

        /* (1.2) bind */ 
    	Certificate[] cacerts = c1.bind(2, "testca");
        // The first entry of cacerts supplies the public key that verifies each certificate signed
        // later. If bind returned an empty array, that later access would throw and end the run.
        System.out.println("LCMP (TLS) : bind -- ok!");
        for (int i = 0; i < cacerts.length; i++)
        	System.out.println(cacerts[i].toString());
       

        /* (2.1) list */  
        CertStatus[] stat = c1.list("SMIME user");
        System.out.println("LCMP (TLS) : list cert -- ok!");
        for (int i = 0; i < stat.length; i++)
        	System.out.println(stat[i].toString());

        /* (2.1.e) list (exception) */  
        try {
            // An unknown profile name must be refused. A null return without an exception also
            // lets the test continue.
            if (c1.list("dummy prof") != null)
            	return false;
		} catch (LCMPException e) {
	        System.out.println("LCMP (TLS) : list cert (bad profile) -- ok!");
	        System.out.print("           : ErrCode=" + e.getResultCode());
		    System.out.println(" : " + e.toString());
        } catch (Exception e) {
        	// Only LCMPException counts as the expected refusal; any other exception is rethrown
        	// and ends the run through doTestLcmpAPI.
        	throw e;
        }
        try {
            // The same check, with a 70-character profile name made of seven runs of ten equal
            // digits.
            if (c1.list("0000000000111111111122222222223333333333444444444455555555556666666666") != null)
            	return false;
		} catch (LCMPException e) {
	        System.out.println("LCMP (TLS) : list cert (bad profile) -- ok!");
	        System.out.print("           : ErrCode=" + e.getResultCode());
		    System.out.println(" : " + e.toString());
        } catch (Exception e) {
        	throw e;
        }

        /* (csr-1)  list */  
        stat = c1.list("CSR");
        System.out.println("LCMP (TLS) : list csr -- ok!");
        // Entries of the CSR list share the CertStatus type with the certificate list but are
        // printed with toStringCSR.
        for (int i = 0; i < stat.length; i++)
        	System.out.println(stat[i].toStringCSR());

        /* (2.2) list (sn) */  
        int sn = 2;
        // Serial 2 is expected to exist under the Operators profile, and the result must hold
        // exactly one entry whose serial equals the requested one. The certificate with serial 2
        // is used again later, when its stored key is exported.
        stat = c1.list("Operators", sn);
        if (stat.length != 1 || stat[0].getSerialNumber() != sn) {
        	System.out.println("LCMP (TLS) : list cert snum -- error!");
        	return false;
        }
        System.out.println("LCMP (TLS) : list cert snum -- ok!");

        /* (2.2.e) list (sn exception) */  
        try {
            // Serial 10000 is taken to be absent from the certificate database.
            if (c1.list("Operators", 10000) != null)
            	return false;
		} catch (LCMPException e) {
	        System.out.println("LCMP (TLS) : list cert (bad sn) -- ok!");
	        System.out.print("           : ErrCode=" + e.getResultCode());
		    System.out.println(" : " + e.toString());
        } catch (Exception e) {
        	throw e;
        }

        /* (csr-2.e)  list (sn - exception) */  
        try {
            // The same absent serial, this time against the CSR list.
            if (c1.list("CSR", 10000) != null)
            	return false;
		} catch (LCMPException e) {
	        System.out.println("LCMP (TLS) : list csr (bad sn) -- ok!");
	        System.out.print("           : ErrCode=" + e.getResultCode());
		    System.out.println(" : " + e.toString());
        } catch (Exception e) {
        	throw e;
        }


        /* (3.1) cert sign (csr) */
        KeyPairGenerator rsagen = KeyPairGenerator.getInstance("RSA");
        // A fresh RSA key pair of the provider's default size. prv stays in memory because the
        // key-export step later compares the server's copy to it byte by byte.
        KeyPair rsapair = rsagen.generateKeyPair();
        PrivateKey prv = rsapair.getPrivate();
        PublicKey pub = rsapair.getPublic();
        X500Principal sbj = new X500Principal("CN=myname, OU=JavaSoft, O=lcmp test, C=JP");
        // The CSR is signed with prv. It is reused for the signing checks and for both CSR posts
        // further down.
        PKCS10CSR csr = new PKCS10CSR("MD5withRSA", sbj, pub, prv);
        // A requested serial of 0 lets the server choose the serial. verify throws if the issued
        // certificate was not signed with the first CA certificate's key.
        X509Certificate mycert = (X509Certificate)c1.sign("SMIME user", csr, 0);
        mycert.verify(cacerts[0].getPublicKey());
        System.out.println("LCMP (TLS) : cert sign csr -- ok!");

        /* (3.1.e) cert sign (csr - exception)  */
        BigInteger bsn = mycert.getSerialNumber();
        // From here on sn holds the serial of the certificate just issued, not 2, and the export,
        // revoke and key sections act on it. intValue keeps only the low 32 bits, so a serial
        // above Integer.MAX_VALUE would yield a different number.
        sn = bsn.intValue(); 
        try {
            // Requesting a serial that is already in use must be refused.
            if (c1.sign("SMIME user", csr, sn) != null)
            	return false;
		} catch (LCMPException e) {
	        System.out.println("LCMP (TLS) : cert sign csr (bad sn) -- ok!");
	        System.out.print("           : ErrCode=" + e.getResultCode());
		    System.out.println(" : " + e.toString());
        } catch (Exception e) {
        	throw e;
        }
        try {
            if (c1.sign("dummy prof", csr, 0) != null)
            	return false;
		} catch (LCMPException e) {
	        System.out.println("LCMP (TLS) : cert sign csr (bad profile) -- ok!");
	        System.out.print("           : ErrCode=" + e.getResultCode());
		    System.out.println(" : " + e.toString());
        } catch (Exception e) {
        	throw e;
        }

        /* (3.2) cert sign (template) */
        CertTemplate ctmp = new CertTemplate(sbj, pub, null, 0);
        // The template reuses the CSR's subject and public key with serial 0, and the result must
        // again verify under the first CA key. mycert is replaced, but sn keeps the serial from
        // the CSR signing.
        mycert = (X509Certificate)c1.sign("SMIME user", ctmp);
        mycert.verify(cacerts[0].getPublicKey());
        System.out.println("LCMP (TLS) : cert sign template -- ok!");

        /* (3.2.e) cert sign (template - exception)  */
        try {
            if (c1.sign("dummy prof", ctmp) != null)
            	return false;
		} catch (LCMPException e) {
	        System.out.println("LCMP (TLS) : cert sign template (bad profile) -- ok!");
	        System.out.print("           : ErrCode=" + e.getResultCode());
		    System.out.println(" : " + e.toString());
        } catch (Exception e) {
        	throw e;
        }
        // A template that names serial sn, which is already issued, must be refused.
        ctmp = new CertTemplate(sbj, pub, null, sn);
        try {
            if (c1.sign("SMIME user", ctmp) != null)
            	return false;
		} catch (LCMPException e) {
	        System.out.println("LCMP (TLS) : cert sign template (bad sn) -- ok!");
	        System.out.print("           : ErrCode=" + e.getResultCode());
		    System.out.println(" : " + e.toString());
        } catch (Exception e) {
        	throw e;
        }


        /* (4.1) profile list */
        String[] plist = c1.profileList();
        // plist, read just above, is the baseline count for the profile add and delete checks
        // further down.
        System.out.println("LCMP (TLS) : profile list -- ok!");
        for (int i = 0; i < plist.length; i++)
        	System.out.println(plist[i]);


        /* (4.2) profile view */
        ProfContents cont0 = c1.profileView("SMIME user");
        System.out.println("LCMP (TLS) : profile view -- ok!");
        System.out.println(cont0.toString());
        // A null name is accepted, and its contents replace cont0. The modify step below starts
        // from these contents, not from the SMIME user view printed just before.
        cont0 = c1.profileView(null);
        System.out.println("LCMP (TLS) : profile view (null) -- ok!");
        System.out.println(cont0.toString());
        /* (4.2.e) profile view (exception) */
        try {
            // An empty name must be refused, unlike the null name above.
            if (c1.profileView("") != null)
            	return false;
		} catch (LCMPException e) {
	        System.out.println("LCMP (TLS) : profile view (bad profile) -- ok!");
	        System.out.print("           : ErrCode=" + e.getResultCode());
		    System.out.println(" : " + e.toString());
        } catch (Exception e) {
        	throw e;
        }
        try {
            if (c1.profileView("dummy prof") != null)
            	return false;
		} catch (LCMPException e) {
	        System.out.println("LCMP (TLS) : profile view (bad profile) -- ok!");
	        System.out.print("           : ErrCode=" + e.getResultCode());
		    System.out.println(" : " + e.toString());
        } catch (Exception e) {
        	throw e;
        }
        try {
            if (c1.profileView("0000000000111111111122222222223333333333444444444455555555556666666666") != null)
            	return false;
		} catch (LCMPException e) {
	        System.out.println("LCMP (TLS) : profile view (bad profile) -- ok!");
	        System.out.print("           : ErrCode=" + e.getResultCode());
		    System.out.println(" : " + e.toString());
        } catch (Exception e) {
        	throw e;
        }


        /* (4.3) profile modify */
        cont0.setVersion(cont0.getVersion());
        // Base number goes down by one and update up by one, so the contents written below differ
        // from what was read. The compare after the write can then tell whether the server stored
        // them.
        cont0.setBaseNum(cont0.getBaseNum() - 1);
        cont0.setStart(0, null);
        cont0.setEnd(2, 0, "00050000000000Z");
        cont0.setUpdate(cont0.getUpdate() + 1);
        cont0.setSignatureOID(cont0.getSignatureOID());
        cont0.setKey(cont0.getKeyOID(), cont0.getKeyLength());
        // XOR with 0xf080 flips bits 15, 14, 13, 12 and 7 and leaves the other bits alone. For
        // example, a flag of 0x0001 becomes 0xf081, and the same XOR applied again would restore
        // 0x0001.
        cont0.setPolicyFlag(cont0.getPolicyFlag() ^ 0xf080);
        // Operation 3 writes cont0 over the SMIME user profile. Reading the profile back and
        // comparing it checks the write.
        c1.profile("SMIME user", 3, cont0, null, null);
        System.out.println("LCMP (TLS) : profile (modify) -- ok!");

        ProfContents cont1 = c1.profileView("SMIME user");
        System.out.println(cont1.toString());
        // A non-zero compareTo result means the profile read back differs from the contents just
        // written.
        if (cont0.compareTo(cont1) != 0) {
        	System.out.println("LCMP (TLS) : profile compare -- error!");
        	return false;
        }
        System.out.println("LCMP (TLS) : profile compare -- ok!");


        /* (4.3.e) profile modify (exception) */
        try {
        	// Empty, unknown and 70-character names must each be refused by the modify operation.
        	if (c1.profile("", 3, cont0, null, null) != null)
        		return false;
		} catch (LCMPException e) {
	        System.out.println("LCMP (TLS) : profile modify (bad profile) -- ok!");
	        System.out.print("           : ErrCode=" + e.getResultCode());
		    System.out.println(" : " + e.toString());
        } catch (Exception e) {
        	throw e;
        }
        try {
        	if (c1.profile("dummy prof", 3, cont0, null, null) != null)
        		return false;
		} catch (LCMPException e) {
	        System.out.println("LCMP (TLS) : profile modify (bad profile) -- ok!");
	        System.out.print("           : ErrCode=" + e.getResultCode());
		    System.out.println(" : " + e.toString());
        } catch (Exception e) {
        	throw e;
        }
        try {
        	if (c1.profile("0000000000111111111122222222223333333333444444444455555555556666666666", 3, cont0, null, null) != null)
        		return false;
		} catch (LCMPException e) {
	        System.out.println("LCMP (TLS) : profile modify (bad profile) -- ok!");
	        System.out.print("           : ErrCode=" + e.getResultCode());
		    System.out.println(" : " + e.toString());
        } catch (Exception e) {
        	throw e;
        }


        /* (4.3.2) profile modify (again) */
        cont0.setUpdate(0);
        // Update is reset to 0 and bit 15 is forced on, whatever the earlier XOR left there,
        // before the profile is written again. This second write is not read back.
        cont0.setPolicyFlag(cont0.getPolicyFlag() | 0x8000);
        c1.profile("SMIME user", 3, cont0, null, null);
        System.out.println("LCMP (TLS) : profile modify (again) -- ok!");

        /* (4.3.2.e) profile modify (again exception) */
        try {
	        // Modifying with null contents must raise LCMPException. A normal return fails the
	        // test, and any other exception is rethrown.
	        c1.profile("SMIME user", 3, null, null, null);
	        return false;
		} catch (LCMPException e) {
	        System.out.println("LCMP (TLS) : profile modify (null) -- ok!");
        } catch (Exception e) {
        	throw e;
        }


        /* (4.4) profile add */
        cont0.setProfileTemplate("SMIME user Profile template");
        // cont0 now carries the contents last written to SMIME user plus a template name, and
        // operation 1 adds a new profile from it.
        c1.profile("jtest profile", 1, cont0, null, null);
        String[] plist1 = c1.profileList();
        // Exactly one profile must have been added since the baseline. With 5 names before, 6 are
        // needed now.
        if (plist.length != plist1.length - 1) {
        	System.out.println("LCMP (TLS) : profile add -- error!");
        	return false;
        }
        System.out.println("LCMP (TLS) : profile add -- ok!");

        /* (4.4.e) profile add (exception) */
        try{
        	// Adding the same name a second time must be refused.
        	if (c1.profile("jtest profile", 1, cont0, null, null) != null)
        		return false;
        } catch (LCMPException e) {
	        System.out.println("LCMP (TLS) : profile add (again) -- ok!");
	        System.out.print("           : ErrCode=" + e.getResultCode());
		    System.out.println(" : " + e.toString());
        } catch (Exception e) {
        	throw e;
        }
        // A template name that matches no profile makes the next add fail. cont0 keeps this
        // template name from here on.
        cont0.setProfileTemplate("dummy Profile template");
        try{
        	if (c1.profile("jtest profile2", 1, cont0, null, null) != null)
        		return false;
        } catch (LCMPException e) {
	        System.out.println("LCMP (TLS) : profile add (bad template) -- ok!");
	        System.out.print("           : ErrCode=" + e.getResultCode());
		    System.out.println(" : " + e.toString());
        } catch (Exception e) {
        	throw e;
        }

        /* (4.5) profile delete */
        c1.profile("jtest profile2", 2, null, null, null);
        // Both deletes run outside any try block, so an LCMPException from either one ends the
        // run. After them, the profile count must equal the baseline again.
        c1.profile("jtest profile", 2, null, null, null);
        plist1 = c1.profileList();
        if (plist.length != plist1.length) {
        	System.out.println("LCMP (TLS) : profile delete -- error!");
        	return false;
        }
        System.out.println("LCMP (TLS) : profile delete -- ok!");

        /* (4.5.e) profile delete (exception) */
        try{
        	// Deleting a profile that is already gone must be refused, even when contents are
        	// supplied.
        	if (c1.profile("jtest profile", 2, cont0, null, null) != null)
        		return false;
        } catch (LCMPException e) {
	        System.out.println("LCMP (TLS) : profile delete (again) -- ok!");
	        System.out.print("           : ErrCode=" + e.getResultCode());
		    System.out.println(" : " + e.toString());
        } catch (Exception e) {
        	throw e;
        }


        /* (4.6) profile defaultExt view */
        LCMPX509Extension exts = (LCMPX509Extension)c1.profileExtension("SMIME user");
        // exts, read just above, holds the current default extensions. It is passed unchanged to
        // every extension operation below, and its size is the reference count.
        System.out.println("LCMP (TLS) : profile ext view -- ok!");
        System.out.println(exts.toString());

        /* (4.6.e) profile defaultExt view (exception) */
        try {
            if (c1.profileExtension("dummy prof") != null)
            	return false;
		} catch (LCMPException e) {
	        System.out.println("LCMP (TLS) : profile ext view (bad profile) -- ok!");
	        System.out.print("           : ErrCode=" + e.getResultCode());
		    System.out.println(" : " + e.toString());
        } catch (Exception e) {
        	throw e;
        }


        /* (4.7) profile default ext  */
        c1.profile("SMIME user", 6, null, exts, null);  /* delete all */
        // After operation 6 removes everything in exts, the profile must report zero default
        // extensions.
        LCMPX509Extension exts1 = (LCMPX509Extension)c1.profileExtension("SMIME user");
        if (exts1.size() != 0) {
        	System.out.println("LCMP (TLS) : profile ext delete -- error!");
        	return false;
        }
        System.out.println("LCMP (TLS) : profile ext delete -- ok!");

        /* (4.7.e) profile defaultExt delete (again) */
        c1.profile("SMIME user", 6, null, exts, null);  /* again */
        System.out.println("LCMP (TLS) : profile ext delete (again) -- ok!");
        // The repeated delete above sits outside a try block, so it must complete without error.
        // The delete on an unknown profile here must be refused.
        try{
        	if (c1.profile("dummy prof", 6, null, exts, null) != null)
        		return false;
        } catch (LCMPException e) {
	        System.out.println("LCMP (TLS) : profile ext delete (bad profile) -- ok!");
	        System.out.print("           : ErrCode=" + e.getResultCode());
		    System.out.println(" : " + e.toString());
        } catch (Exception e) {
        	throw e;
        }


        // Operation 5 adds exts back, and the count must then equal the size of exts again, so the
        // profile ends with as many default extensions as it started with.
        c1.profile("SMIME user", 5, null, exts, null);  /* add all */
        exts1 = (LCMPX509Extension)c1.profileExtension("SMIME user");
        if (exts1.size() != exts.size()) {
        	System.out.println("LCMP (TLS) : profile ext add -- error!");
        	return false;
        }
        System.out.println("LCMP (TLS) : profile ext add -- ok!");

        /* (4.7.e) profile defaultExt add (exception) */
        try{
        	if (c1.profile("dummy prof", 5, null, exts, null) != null)
        		return false;
        } catch (LCMPException e) {
	        System.out.println("LCMP (TLS) : profile ext add (bad profile) -- ok!");
	        System.out.print("           : ErrCode=" + e.getResultCode());
		    System.out.println(" : " + e.toString());
        } catch (Exception e) {
        	throw e;
        }


        // Operation 7 modifies the extensions using the same set, and the count must still equal
        // exts. The repeat below is checked the same way and is not expected to fail.
        c1.profile("SMIME user", 7, null, exts, null);  /* modify */
        exts1 = (LCMPX509Extension)c1.profileExtension("SMIME user");
        if (exts1.size() != exts.size()) {
        	System.out.println("LCMP (TLS) : profile ext modify -- error!");
        	return false;
        }
        System.out.println("LCMP (TLS) : profile ext modify -- ok!");

        /* (4.7.e) profile defaultExt modify (again - exception) */
        c1.profile("SMIME user", 7, null, exts, null);  /* modify */
        exts1 = (LCMPX509Extension)c1.profileExtension("SMIME user");
        if (exts1.size() != exts.size()) {
        	System.out.println("LCMP (TLS) : profile ext modify (again) -- error!");
        	return false;
        }
        System.out.println("LCMP (TLS) : profile ext modify (again) -- ok!");
        try{
        	if (c1.profile("dummy prof", 7, null, exts, null) != null)
        		return false;
        } catch (LCMPException e) {
	        System.out.println("LCMP (TLS) : profile ext modify (bad profile) -- ok!");
	        System.out.print("           : ErrCode=" + e.getResultCode());
		    System.out.println(" : " + e.toString());
        } catch (Exception e) {
        	throw e;
        }


        /* (5.1) cert export */
        Certificate cert;
        // Operation 3 returns the certificate with serial sn, and a null result fails the test.
        cert = c1.cert(sn, 3);
        if (cert == null)
        	return false;
        System.out.println("LCMP (TLS) : cert export -- ok!");
        System.out.println(cert.toString());

        /* (5.1.e) cert export (exception) */
        try{
        	// Adding 10000 to sn is taken to reach a serial with no certificate. The same offset
        	// is used for every bad-serial case below.
        	if (c1.cert(sn+10000, 3) != null)
        		return false;
        } catch (LCMPException e) {
	        System.out.println("LCMP (TLS) : cert export (bad snum) -- ok!");
	        System.out.print("           : ErrCode=" + e.getResultCode());
		    System.out.println(" : " + e.toString());
        } catch (Exception e) {
        	throw e;
        }


        /* (5.2) cert update */
        cert = c1.cert(sn, 0);
        // Operation 0, labelled an update, also returns a certificate for sn; only a non-null
        // result is checked.
        if (cert == null)
        	return false;
        System.out.println("LCMP (TLS) : cert update -- ok!");
        System.out.println(cert.toString());
        
        /* (5.2.e) cert update (exception) */
        try{
        	if (c1.cert(sn+10000, 0) != null)
        		return false;
        } catch (LCMPException e) {
	        System.out.println("LCMP (TLS) : cert update (bad snum) -- ok!");
	        System.out.print("           : ErrCode=" + e.getResultCode());
		    System.out.println(" : " + e.toString());
        } catch (Exception e) {
        	throw e;
        }

        /* (5.3) cert revoke */
        c1.certRevoke(sn, 1);
        // Revocation is confirmed by listing serial sn. Exactly one entry must come back with the
        // bit of value 4 set in its status, so a status of 5 passes (5 & 4 = 4) and 3 fails (3 & 4
        // = 0).
        stat = c1.list("SMIME user", sn);
        if (stat.length != 1 || (stat[0].getStatus() & 4) == 0) {
        	System.out.println("LCMP (TLS) : cert revoke -- error!");
        	return false;
        }
        System.out.println("LCMP (TLS) : cert revoke -- ok!");
        
        /* (5.3.e) cert revoke (exception) */
        try{
        	// Revoking an already revoked certificate must raise LCMPException, and any normal
        	// return fails.
        	c1.certRevoke(sn, 1);
        	return false;
        } catch (LCMPException e) {
	        System.out.println("LCMP (TLS) : cert revoke (again) -- ok!");
	        System.out.print("           : ErrCode=" + e.getResultCode());
		    System.out.println(" : " + e.toString());
        } catch (Exception e) {
        	throw e;
        }
        try{
        	// This bad-serial revoke has no failure return, so the test goes on whether or not the
        	// server refuses it.
        	c1.certRevoke(sn+10000, 1);
        } catch (LCMPException e) {
	        System.out.println("LCMP (TLS) : cert revoke (bad snum) -- ok!");
	        System.out.print("           : ErrCode=" + e.getResultCode());
		    System.out.println(" : " + e.toString());
        } catch (Exception e) {
        	throw e;
        }


        /* (5.4) cert revoke cancel */
        cert = c1.cert(sn, 2);
        // Operation 2 cancels the revocation and must return null. Afterwards the status bit of
        // value 4 must be clear, so a status of 1 passes and 5 fails.
        if (cert != null)
        	return false;
        stat = c1.list("SMIME user", sn);

        if (stat.length != 1 || (stat[0].getStatus() & 4) != 0) {
        	System.out.println("LCMP (TLS) : cert unrevoke -- error!");
        	return false;
        }
        System.out.println("LCMP (TLS) : cert unrevoke -- ok!");

        /* (5.4.e) cert revoke cancel (exception) */
        cert = c1.cert(sn, 2);
        // Cancelling a second time must also return null and leave the bit clear; the repeat runs
        // outside a try block, so it must not throw.
        if (cert != null)
        	return false;
        stat = c1.list("SMIME user", sn);
        if (stat.length != 1 || (stat[0].getStatus() & 4) != 0) {
        	System.out.println("LCMP (TLS) : cert unrevoke (again) -- error!");
        	return false;
        }
        System.out.println("LCMP (TLS) : cert unrevoke (again) -- ok!");
        try{
        	cert = c1.cert(sn+10000, 2);
        	if (cert != null)
        		return false;
        } catch (LCMPException e) {
	        System.out.println("LCMP (TLS) : cert unrevoke (bad snum) -- ok!");
	        System.out.print("           : ErrCode=" + e.getResultCode());
		    System.out.println(" : " + e.toString());
        } catch (Exception e) {
        	throw e;
        }


        /* (6.1) cert key import */
        PrivateKey prv2;
        // Operation 4 stores prv for serial sn together with the given password and returns null
        // on success.
        prv2 = c1.certKey(sn, 4, prv, "abcde");
        if (prv2 != null)
        	return false;
        System.out.println("LCMP (TLS) : cert key import -- ok!");

        /* (6.1.e) cert key import (exception) */
        try {
        	// A second import of the same key is expected to be refused; a null return is accepted
        	// as well.
        	prv2 = c1.certKey(sn, 4, prv, "abcde");
        	if (prv2 != null)
        		return false;
		} catch (LCMPException e) {
	        System.out.println("LCMP (TLS) : cert key import (again) -- ok!");
	        System.out.print("           : ErrCode=" + e.getResultCode());
		    System.out.println(" : " + e.toString());
        } catch (Exception e) {
        	throw e;
        }
        try {
        	prv2 = c1.certKey(sn+10000, 4, prv, "abcde");
        	if (prv2 != null)
        		return false;
		} catch (LCMPException e) {
	        System.out.println("LCMP (TLS) : cert key import (bad snum) -- ok!");
	        System.out.print("           : ErrCode=" + e.getResultCode());
		    System.out.println(" : " + e.toString());
        } catch (Exception e) {
        	throw e;
        }

        /* (6.2) cert key export */
        prv2 = c1.certKey(sn, 5, null, "abcde");
        // Operation 5 with the same password must return a key whose encoded form equals that of
        // prv, checked by length and then byte by byte.
        if (prv2 == null)
        	return false;
        byte[] bprv1 = prv.getEncoded();
        byte[] bprv2 = prv2.getEncoded();
        if (bprv1.length != bprv2.length)
        	return false;
        for (int k = 0; k < bprv1.length; k++)
        	if (bprv1[k] != bprv2[k])
        		return false;
        System.out.println("LCMP (TLS) : cert key export -- ok!");
        prv.toString();

        /* (6.2.e) cert key export (exception) */
        try {
        	// A password that differs from the one used at import must be refused. The same wrong
        	// password is used in the delete check below.
        	prv2 = c1.certKey(sn, 5, null, "abcdef");
        	if (prv2 != null)
        		return false;
		} catch (LCMPException e) {
	        System.out.println("LCMP (TLS) : cert key export (bad passwd) -- ok!");
	        System.out.print("           : ErrCode=" + e.getResultCode());
		    System.out.println(" : " + e.toString());
        } catch (Exception e) {
        	throw e;
        }
        try {
        	prv2 = c1.certKey(sn+10000, 5, null, "abcde");
            if (prv2 != null)
            	return false;
		} catch (LCMPException e) {
	        System.out.println("LCMP (TLS) : cert key export (bad snum) -- ok!");
	        System.out.print("           : ErrCode=" + e.getResultCode());
		    System.out.println(" : " + e.toString());
        } catch (Exception e) {
        	throw e;
        }

        /* (6.3.e) cert key delete (exception) */
        try {
        	// This wrong-password delete runs before the real delete, so the key is still stored
        	// when it is tried.
        	prv2 = c1.certKey(sn, 6, null, "abcdef");
            if (prv2 != null)
            	return false;
		} catch (LCMPException e) {
	        System.out.println("LCMP (TLS) : cert key delete (bad passwd) -- ok!");
	        System.out.print("           : ErrCode=" + e.getResultCode());
		    System.out.println(" : " + e.toString());
        } catch (Exception e) {
        	throw e;
        }

        /* (6.3) cert key delete */
        prv2 = c1.certKey(sn, 6, null, "abcde");
        // Operation 6 removes the stored key and returns null. A second delete must then be
        // refused.
        if (prv2 != null)
        	return false;
        System.out.println("LCMP (TLS) : cert key delete -- ok!");
        
        /* (6.3.e) cert key delete (exception) */
        try {
        	prv2 = c1.certKey(sn, 6, null, "abcde");
            if (prv2 != null)
            	return false;
		} catch (LCMPException e) {
	        System.out.println("LCMP (TLS) : cert key delete (again) -- ok!");
	        System.out.print("           : ErrCode=" + e.getResultCode());
		    System.out.println(" : " + e.toString());
        } catch (Exception e) {
        	throw e;
        }
        try {
        	prv2 = c1.certKey(sn+10000, 6, null, "abcde");
            if (prv2 != null)
            	return false;
		} catch (LCMPException e) {
	        System.out.println("LCMP (TLS) : cert key delete (bad snum) -- ok!");
	        System.out.print("           : ErrCode=" + e.getResultCode());
		    System.out.println(" : " + e.toString());
        } catch (Exception e) {
        	throw e;
        }


        /* (6.1.e) cert key import (unmatched key) */
        prv2 = c1.certKey(2, 5, null, "abcde"); /* other key */
        // The exported key belongs to serial 2, the certificate checked under Operators earlier.
        // It must be non-null, and since it does not match certificate sn, importing it there must
        // be refused.
        if (prv2 == null)
        	return false;
        try {
        	prv2 = c1.certKey(sn, 4, prv2, "abcde");
            if (prv2 != null)
            	return false;
		} catch (LCMPException e) {
	        System.out.println("LCMP (TLS) : cert key import (unmatched key) -- ok!");
	        System.out.print("           : ErrCode=" + e.getResultCode());
		    System.out.println(" : " + e.toString());
        } catch (Exception e) {
        	throw e;
        }
        // Re-imports the original key, after the earlier delete, so serial sn ends with a stored
        // key again. A non-null return fails the test.
        prv2 = c1.certKey(sn, 4, prv, "abcde");
        if (prv2 != null)
        	return false;
        System.out.println("LCMP (TLS) : cert key import (again) -- ok!");
        

        /* (7.1) csr post (new csr) */
        int accid;
        // Serial 0 posts the CSR as a new request, and the returned accept ID names it in the
        // judge and CSR operations below.
        accid = c1.csrPost(csr, 0);
        System.out.println("LCMP (TLS) : csr post -- ok!");


        /* (csr-3.e) csr post (update - exception) */
        try {
        	// Posting with serial sn is expected to be refused. There is no failure return, so a
        	// successful post also lets the test go on.
        	c1.csrPost(csr, sn);
		} catch (LCMPException e) {
	        System.out.println("LCMP (TLS) : csr post (bad sn) -- ok!");
	        System.out.print("           : ErrCode=" + e.getResultCode());
		    System.out.println(" : " + e.toString());
        } catch (Exception e) {
        	throw e;
        }


        /* (8.1) csr judge (reject) */
        int csrsn;
        // Judgement 4 rejects the request and must return 0. The two repeats below accept either a
        // refusal or another 0.
        csrsn = c1.csrJudge(accid, 4, "SMIME user", 0);
        if (csrsn != 0)
        	return false;
        System.out.println("LCMP (TLS) : csr reject -- ok!");

        /* (8.1.e2) csr judge (reject - exception) */
        try {
        	csrsn = c1.csrJudge(accid, 4, "SMIME user", 0);
            if (csrsn != 0)
            	return false;
		} catch (LCMPException e) {
	        System.out.println("LCMP (TLS) : csr reject (again err) -- ok!");
	        System.out.print("           : ErrCode=" + e.getResultCode());
		    System.out.println(" : " + e.toString());
        } catch (Exception e) {
        	throw e;
        }
        try {
        	csrsn = c1.csrJudge(accid, 4, "SMIME user", 0);
            if (csrsn != 0)
            	return false;
		} catch (LCMPException e) {
	        System.out.println("LCMP (TLS) : csr reject (again err) -- ok!");
	        System.out.print("           : ErrCode=" + e.getResultCode());
		    System.out.println(" : " + e.toString());
        } catch (Exception e) {
        	throw e;
        }

        /* (8.2.e1) csr judge (issue - exception) */
        accid = c1.csrPost(csr, 0);

        // The CSR is posted again just above, so accid now names a fresh request for the issue
        // checks instead of the rejected one.
        try {
        	// accid + 100 is taken to be an accept ID that does not exist.
        	csrsn = c1.csrJudge(accid+100, 3, "SMIME user", 0);
            if (csrsn != 0)
            	return false;
		} catch (LCMPException e) {
	        System.out.println("LCMP (TLS) : csr issue (no acceptID) -- ok!");
	        System.out.print("           : ErrCode=" + e.getResultCode());
		    System.out.println(" : " + e.toString());
        } catch (Exception e) {
        	throw e;
        }
        try {
        	csrsn = c1.csrJudge(accid, 3, "dummy prof", 0);
            if (csrsn != 0)
            	return false;
		} catch (LCMPException e) {
	        System.out.println("LCMP (TLS) : csr issue (bad profile) -- ok!");
	        System.out.print("           : ErrCode=" + e.getResultCode());
		    System.out.println(" : " + e.toString());
        } catch (Exception e) {
        	throw e;
        }

        /* (8.2) csr judge (issue) */
        csrsn = c1.csrJudge(accid, 3, "SMIME user", 0);
        // Judgement 3 issues a certificate from the request and must return a non-zero serial;
        // that serial is not used afterwards.
        if (csrsn == 0)
        	return false;
        System.out.println("LCMP (TLS) : csr issue -- ok!");


        /* (9.1) csr export */
        csr = c1.csr(accid, 1);
        // Operation 1 returns the stored request, and it must still exist after issuing, since
        // null fails here.
        if (csr == null)
        	return false;
        System.out.println("LCMP (TLS) : csr export -- ok!");

        /* (9.1.e) csr export (exception) */
        try {
        	csr = c1.csr(accid+100, 1);
            if (csr != null)
            	return false;
		} catch (LCMPException e) {
	        System.out.println("LCMP (TLS) : csr export (no acceptID) -- ok!");
	        System.out.print("           : ErrCode=" + e.getResultCode());
		    System.out.println(" : " + e.toString());
        } catch (Exception e) {
        	throw e;
        }

        /* (9.2) csr delete */
        csr = c1.csr(accid, 2);
        // Operation 2 deletes the request and returns null. Afterwards a second delete and an
        // export of the same ID must both be refused.
        if (csr != null)
        	return false;
        System.out.println("LCMP (TLS) : csr delete -- ok!");

        /* (9.2.e) csr delete (exception) */
        try {
        	csr = c1.csr(accid, 2);
            if (csr != null)
            	return false;
		} catch (LCMPException e) {
	        System.out.println("LCMP (TLS) : csr delete (del again) -- ok!");
	        System.out.print("           : ErrCode=" + e.getResultCode());
		    System.out.println(" : " + e.toString());
        } catch (Exception e) {
        	throw e;
        }
        try {
        	csr = c1.csr(accid, 1);
            if (csr != null)
            	return false;
		} catch (LCMPException e) {
	        System.out.println("LCMP (TLS) : csr export (no acceptID) -- ok!");
	        System.out.print("           : ErrCode=" + e.getResultCode());
		    System.out.println(" : " + e.toString());
        } catch (Exception e) {
        	throw e;
        }


        /* (10.1) crl */
        CRL crl;
        // Each CRL name has its own second argument: 1 for CRL and CRL-All, 0 for ARL. A null
        // result would throw NullPointerException at toString and end the run.
        crl = c1.crl("CRL", 1);
        System.out.println("LCMP (TLS) : crl - CRL -- ok!");
        System.out.println(crl.toString());

        crl = c1.crl("ARL", 0);
        System.out.println("LCMP (TLS) : crl - ARL -- ok!");
        System.out.println(crl.toString());
        
        crl = c1.crl("CRL-All", 1);
        System.out.println("LCMP (TLS) : crl - CRL-All -- ok!");
        System.out.println(crl.toString());

        /* (10.1.e1) crl (exception) */
        try {
	    	crl = c1.crl("CRL-dummy", 1);
	        if (crl != null)
	        	return false;
		} catch (LCMPException e) {
	        System.out.println("LCMP (TLS) : crl (bad profile) -- ok!");
	        System.out.print("           : ErrCode=" + e.getResultCode());
		    System.out.println(" : " + e.toString());
        } catch (Exception e) {
        	throw e;
        }


        /* (11.1) server */
        UserInfo uinfo = new UserInfo("jtest000");
        // The last value starts at Integer.MAX_VALUE for the add and becomes 0x7777ffff for the
        // modify; the other two numeric fields stay 0 in both.
        uinfo.setValue("jtest000", "abcde", null, 0, 0, Integer.MAX_VALUE);
        c1.server(0, uinfo);  /* add */
        System.out.println("LCMP (TLS) : server (add user) -- ok!");

        /* (11.2) server */
        uinfo.setValue("jtest000", "abcde", null, 0, 0, 0x7777ffff);
        c1.server(2, uinfo);  /* modify */
        System.out.println("LCMP (TLS) : server (modify user) -- ok!");

        /* (11.3) server */
        uinfo.setValue("jtest000", "abcdef", "abcde", -1, -1, -1);
        // For the password change, the new password comes second and the previous one third, and
        // -1 fills each numeric field. The delete below identifies the user by the new password.
        c1.server(3, uinfo);  /* passwd */
        System.out.println("LCMP (TLS) : server (change passwd) -- ok!");


        /* (11.4) server */
        uinfo.setValue("jtest000", "abcdef", null, -1, -1, -1);
        // Removing the user returns the server's user list to its starting contents, as long as
        // every step above succeeded.
        c1.server(1, uinfo);  /* delete */
        System.out.println("LCMP (TLS) : server (delete user) -- ok!");



        /* (1.3) unbind */
    	c1.unbind();
        // unbind ends the session opened by bind.
        System.out.println("LCMP (TLS) : unbind -- ok!");
    	
        // Reached only when no step returned false or threw.
        return true;
    }
}
