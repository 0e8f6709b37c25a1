/*
 * Answers the four XKMS requests (Locate, Validate, Register and Revoke), each taking the request
 * element at index 0 of its argument and returning a one-element array that holds the response
 * element, or null if an exception escaped. Every public request first reloads the settings file
 * into m_prop, and every helper reads its CA, trust store, LDAP, license and mail settings from
 * there. Requests that touch certificates open a TLS connection to the CA server with
 * getBoundConnection, bind it with bindCAServer, call list, cert, sign or certRevoke, then unbind.
 * Outcomes travel as resultMajor/resultMinor strings, where a null resultMinor means no error has
 * been recorded yet.
 */
package org.solvivo.xkms;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Properties;
import java.util.regex.Matcher;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.naming.Context;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.security.auth.x500.X500Principal;

import org.solvivo.lcmp.LCMPConnection;
import org.solvivo.lcmp.LCMPTLSSocketFactory;
import org.solvivo.lcmp.util.CertStatus;
import org.solvivo.lcmp.util.CertTemplate;
import org.w3c.dom.Element;

public class XKMSService {
    /**
     * DN, relative to the LDAP base, of the entry whose license matched in authenticateUser;
     * Register stores the issued certificate under it. It is assigned only in the LDAP branch of
     * authenticateUser and is never cleared between requests on the same instance.
     */
    private String m_dn = null;
    /**
     * Null until the first request; each public request replaces it with a fresh load before any
     * helper reads it.
     */
    private Properties m_prop = null;

    /**
     * Reads conf/xkms-solvivo.properties under the catalina.home system property; an IOException
     * such as a missing file propagates, so the calling request's outer catch leaves its response
     * slot null.
     */
    public void initProperties() throws IOException {
        String home = System.getProperty("catalina.home");

        m_prop = new Properties();
        try (FileInputStream in = new FileInputStream(home + "/conf/xkms-solvivo.properties")) {
            m_prop.load(in);
        }
    }

    /**
     * Supports two forms: a KeyName with RespondWith X509Cert returns every certificate the CA
     * lists for that name, and an X509Cert with RespondWith KeyValue returns that certificate's
     * public key. Only the first RespondWith value is examined, case-insensitively. Any other
     * combination gives Sender/MessageNotSupported.
     */
    public Element[] Locate(Element[] elems) {
        Element top = elems[0];
        Element[] resp = new Element[1];

        try {
            initProperties();

            String resultMajor = "Success";
            String resultMinor = null;
            XKMSLocate loc = new XKMSLocate(top);
            XKMSLocateResult locresp = null;
            String[] rw = loc.getRespondWith();
            X509Certificate[] certs = null;

            // A missing RespondWith becomes a single empty string so rw[0] can be compared below;
            // the empty string matches neither supported value and so ends in MessageNotSupported.
            if (rw == null || rw.length == 0) {
              rw = new String[1];
              rw[0] = "";
            }

            if (loc.getKeyName() != null && rw[0].compareToIgnoreCase("X509Cert") == 0) {
                try {
                    LCMPConnection con = getBoundConnection();
                    bindCAServer(con);
                    // A null list is treated as a receiver failure, while an empty array produces
                    // an empty certificate array and Success.
                    CertStatus[] cs = con.list("*", loc.getKeyName());
                    if (cs != null) {
                        certs = new X509Certificate[cs.length];
                        for (int i = 0; i < cs.length; i ++) {
                            // certs keeps the same order as the status entries returned by list.
                            certs[i] = (X509Certificate)con.cert(cs[i].getSerialNumber(),
                                                                 3);
                        }
                    }
                    else {
                        resultMajor = "Receiver";
                        resultMinor = "Failure";
                    }
                    con.unbind();
                }
                catch (Exception e) {
                    resultMajor = "Receiver";
                    resultMinor = "Failure";
                    e.printStackTrace();
                }

                // Only a fully successful lookup builds a result with certificates; every error
                // falls through to the key-less result below.
                if (resultMinor == null) {
                    locresp = new XKMSLocateResult(certs, loc.getKeyUsage());
                }
            }
            else if (loc.getX509Cert() != null && rw[0].compareToIgnoreCase("KeyValue") == 0) {
                X509Certificate cert = loc.getX509Cert();
                locresp = new XKMSLocateResult(cert.getPublicKey(), loc.getKeyUsage());
            }
            else {
                resultMajor = "Sender";
                resultMinor = "MessageNotSupported";
            }

            // Whichever branch recorded the error, a result with no key is built so getResponse
            // can still emit the major and minor codes.
            if (resultMinor != null) {
                locresp = new XKMSLocateResult((PublicKey)null, loc.getKeyUsage());
            }

            // locresp is non-null on every path here: success built it above and every error built
            // it in the preceding check.
            resp[0] = locresp.getResponse(loc, resultMajor, resultMinor);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return resp;
    }

    /**
     * Validates one certificate, found either by KeyName or as the leaf of a supplied X509Cert
     * chain (both need RespondWith X509Cert), against the JKS trust store from the settings and
     * the CA's revocation flag. A KeyName must match exactly one CA entry. On success the status
     * is Valid with all four reasons, or Invalid with the one reason found.
     */
    public Element[] Validate(Element[] elems) {
        Element top = elems[0];
        Element[] resp = new Element[1];

        try {
            initProperties();

            String store = m_prop.getProperty("org.solvivo.xkms.trustCAStore");
            String storepwd = m_prop.getProperty("org.solvivo.xkms.trustCAStorePwd");

            String resultMajor = "Success";
            String resultMinor = null;
            XKMSValidate val = new XKMSValidate(top);
            XKMSValidateResult valresp = null;
            X509Certificate[] certs = null;
            CertStatus[] cs = null;
            String[] validreason = null;
            String[] invalidreason = null;
            String status = null;
            String errreason = null;

            // The trust store is loaded on every call from the configured path and password; a
            // missing file or wrong password throws to the outer catch, leaving resp[0] null.
            KeyStore keystore = KeyStore.getInstance("JKS");
            try (FileInputStream in = new FileInputStream(store)) {
                keystore.load(in, storepwd.toCharArray());
            }

            String[] rw = val.getRespondWith();
            if ( rw == null || rw.length == 0) {
              rw = new String[1];
              rw[0] = "";
            }

            try {
                // The connection is opened before the request form is checked, so an unreachable
                // CA server reports Receiver/Failure even for an unsupported request.
                LCMPConnection con = getBoundConnection();
                if (val.getKeyName() != null && rw[0].compareToIgnoreCase("X509Cert") == 0) {
                    bindCAServer(con);
                    cs = con.list("*", val.getKeyName());
                }
                else if (val.getX509Cert() != null && rw[0].compareToIgnoreCase("X509Cert") == 0) {
                    bindCAServer(con);
                    X509Certificate[] tmp = val.getX509Cert();

                    // sortCertChain reorders the supplied array in place; index 0 afterwards is
                    // taken as the certificate to validate, and its serial is narrowed with
                    // intValue, so only the low 32 bits reach the CA lookup.
                    sortCertChain(tmp);
                    certs = new X509Certificate[1];
                    certs[0] = tmp[0];
                    cs = con.list("*", certs[0].getSerialNumber().intValue());
                }
                else {
                    resultMajor = "Sender";
                    resultMinor = "MessageNotSupported";
                }

                // cs is null both when the CA returned null and when the form was unsupported;
                // testing resultMinor keeps MessageNotSupported from being overwritten by Failure.
                if (cs == null && resultMinor == null) {
                    resultMajor = "Receiver";
                    resultMinor = "Failure";
                }
                else if (certs == null && resultMinor == null) {
                    // Zero entries also land in the else branch, so an unknown KeyName is reported
                    // as TooManyResponses, as is any count above one.
                    if (cs.length == 1) {
                        certs = new X509Certificate[cs.length];
                        for (int i = 0; i < cs.length; i ++) {
                            certs[i] = (X509Certificate)con.cert(cs[i].getSerialNumber(),
                                                                 3);
                        }
                    }
                    else {
                        resultMajor = "Receiver";
                        resultMinor = "TooManyResponses";
                    }
                }
                con.unbind();
            }
            catch (Exception e) {
                resultMajor = "Receiver";
                resultMinor = "Failure";
                e.printStackTrace();
            }

            // Reached only after a certificate was obtained and the CA returned a status list for
            // it.
            if (resultMinor == null) {

                 // 以下のロジックは署名の正当性，証明書チェーンによる
                 // 発行者のアイデンティティの確認，定義時間内であるかどうか，
                 // CA側で失効されていないかどうかを検証する．

                 try {
                     // verifyCertChain walks issuers through the trust store, and each exception
                     // type it raises maps to one XKMS invalid reason; any other exception type
                     // propagates to the outer catch and leaves resp[0] null.
                     verifyCertChain(keystore, certs[0]);
                 }
                 catch (CertPathBuilderException e) {
                     errreason = "IssuerTrust";
                 }
                 catch (CertificateExpiredException e) {
                     errreason = "ValidityInterval";
                 }
                 catch (CertificateNotYetValidException e) {
                     errreason = "ValidityInterval";
                 }
                 catch (SignatureException e) {
                     errreason = "Signature";
                 }

                 // Checked even after a chain error was recorded and overrides it, so a revoked
                 // certificate reaching this point reports only RevocationStatus.
                 if ((cs[0].getStatus() & CertStatus.FLG_certificateRevoked) != 0) {
                     errreason = "RevocationStatus";
                 }

                 if (errreason == null) {
                     validreason = new String[4];
                     validreason[0] = "Signature";
                     validreason[1] = "IssuerTrust";
                     validreason[2] = "RevocationStatus";
                     validreason[3] = "ValidityInterval";
                     status = "Valid";
                 }
                 else {
                     invalidreason = new String[1];
                     invalidreason[0] = errreason;
                     status = "Invalid";
                 }
            }

            // Built on every path; after an error, status and both reason arrays are null, and
            // certs may be null too.
            valresp = new XKMSValidateResult(certs, val.getKeyUsage(), 
                                             status, validreason, invalidreason);
            resp[0] = valresp.getResponse(val, resultMajor, resultMinor);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return resp;
    }

    /**
     * Issues a certificate for the key and subject in a Register request. Checks run in order:
     * license authentication when authmode is non-zero, the request signature, then RespondWith. A
     * later failing check overwrites an earlier code, so the last failure decides what is
     * reported. On success the response carries the CA chain plus the new certificate, which is
     * also stored in LDAP and announced by mail.
     */
    public Element[] Register(Element[] elems) {
        Element top = elems[0];
        Element[] resp = new Element[1];
        
        try {
            initProperties();

            String resultMajor = "Success";
            String resultMinor = null;
            X509Certificate[] retcerts = null;

            //TODO: 証明書のプロファイルを選択できるようにする
            String profile =  m_prop.getProperty("org.solvivo.xkms.certProfile");
            // authmode must be present and numeric; otherwise parseInt throws to the outer catch
            // and no response element is produced.
            int authmode  = Integer.parseInt(m_prop.getProperty("org.solvivo.xkms.authmode"));
          
            XKMSRegister reg = new XKMSRegister(top);
            XKMSRegisterResult regresl = null;

            // With authmode 0 authentication is skipped entirely. authenticateUser consumes a
            // matching license at once, before the signature and RespondWith checks below run.
            if (authmode != 0 && ! authenticateUser(reg)) {
                resultMajor = "Sender";
                resultMinor = "NoAuthentication";
            }

            // Runs whatever the authentication result; a bad signature replaces NoAuthentication
            // with Refused.
            if (! reg.verifySignature()) {
                resultMajor = "Sender";
                resultMinor = "Refused";
            }

            String[] respWith = reg.getRespondWith();
            // Null or any length other than two is rejected outright.
            if (respWith != null && respWith.length == 2) {
                // The empty branch is the only accepted case, compared case-sensitively:
                // {X509Cert, X509Chain} or {X509Chain, X509Chain} pass, while {KeyValue, X509Cert}
                // fails.
                if ((respWith[0].compareTo("X509Cert") == 0 ||
                     respWith[0].compareTo("X509Chain") == 0) &&
                    (respWith[1].compareTo("X509Cert") == 0 ||
                     respWith[1].compareTo("X509Chain") == 0)) {
                }
                else {
                    resultMajor = "Sender";
                    resultMinor = "MessageNotSupported";
                }
            }
            else {
                resultMajor = "Sender";
                resultMinor = "MessageNotSupported";
            }

            try {
                if (resultMinor == null) {
                    LCMPConnection con = getBoundConnection();
                    Certificate[] cacerts = bindCAServer(con);
                    String sbjdn;

                    // メールアドレスは，サブジェクトのDNとは別に指定できるが，
                    // 次のようにして両者をまとめる．
                    if (reg.getEmail() == null) {
                        sbjdn = reg.getSubject();
                    }
                    else {
                        sbjdn = "1.2.840.113549.1.9.1=" + reg.getEmail();
                        sbjdn += ", " + reg.getSubject();
                    }

                    // X500Principal parses the combined string, so a malformed subject or email
                    // throws here and the request becomes Receiver/Failure.
                    X500Principal sbj = new X500Principal(sbjdn);
                    //TODO: 証明書の有効期限を選択できるようにする
                    CertTemplate ctmp = new CertTemplate(sbj, reg.getPublicKey(), null, 0);

                    //TODO: LCMPConnectionのsignメソッドを改良して，
                    //       PEMチェーンが取れるようにする
                    retcerts = new X509Certificate[cacerts.length + 1];
                    // The array holds the CA certificates from bind in their given order, followed
                    // by the new certificate; after the loop, i equals cacerts.length, the index
                    // of that new certificate.
                    int i = 0;
                    for (i = 0; i < cacerts.length; i ++) {
                        retcerts[i] = (X509Certificate)cacerts[i];
                    }
                    retcerts[i] = (X509Certificate)con.sign(profile, ctmp);
                
                    con.unbind();

                    // Checks the new certificate against the key of the last CA certificate from
                    // bind, taken as its direct issuer; a mismatch throws and the request reports
                    // Receiver/Failure even though the CA has already signed.
                    retcerts[i].verify(retcerts[i-1].getPublicKey());

                    // addCertificateOnLDAP catches its own errors, so a failed upload here does
                    // not change the result codes.
                    addCertificateOnLDAP(retcerts[i], m_dn);
                }
            }
            catch (Exception e) {
                resultMajor = "Receiver";
                resultMinor = "Failure";
                e.printStackTrace();
            }

            // A successful registration reports all four reasons as valid for the freshly issued
            // certificate.
            String[] validreason = new String[4];
            validreason[0] = "Signature";
            validreason[1] = "IssuerTrust";
            validreason[2] = "RevocationStatus";
            validreason[3] = "ValidityInterval";

            if (resultMinor == null) {
                // Mail goes out only after issuance succeeded; the license value is passed as the
                // login name and the profile as the group.
                sendIssuedResultMail(reg.getNotBoundAuth(), profile, 
                                     reg.getSubject(), reg.getEmail());

                regresl = new XKMSRegisterResult(retcerts, reg.getSubject(),
                                                 reg.getEmail(), "Valid",
                                                 validreason, reg.getKeyUsage());

            }
            else {
                // 失敗した場合の結果
                regresl = new XKMSRegisterResult(null, null, null, null, null, null);
            }
            resp[0] = regresl.getResponse(reg, resultMajor, resultMinor);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return resp;
    }

    /**
     * Revokes without authenticating the caller, so it proceeds only when authmode is 0. A
     * supplied X509Cert revokes that serial; otherwise a KeyName revokes every listed certificate
     * not yet flagged as revoked. Both cases use reason unspecified, and the response carries only
     * the result codes.
     */
    public Element[] Revoke(Element[] elems) {
        Element top = elems[0];
        Element[] resp = new Element[1];

        try {
            initProperties();

            String resultMajor = "Success";
            String resultMinor = null;

            //TODO: 0だけ認証OK
            int authmode  = Integer.parseInt(m_prop.getProperty("org.solvivo.xkms.authmode"));
          
            XKMSRevoke req = new XKMSRevoke(top);

            // 証明書の失効ではユーザ認証を行わないので，
            // authmodeが0以外の場合は拒否する．
            if (authmode != 0) {
                resultMajor = "Sender";
                resultMinor = "NoAuthentication";
            }

            try {
                if (resultMinor == null) {
                    // As in Validate, connecting and binding precede the request-form check, so a
                    // CA connection failure reports Receiver/Failure even when neither X509Cert
                    // nor KeyName was sent.
                    LCMPConnection con = getBoundConnection();
                    bindCAServer(con);
                    int sn = 0;

                    // RevokeKeyBindingが証明書を持ってきた時はシリアル番号の
                    // 証明書を失効する．
                    X509Certificate rvkcert = req.getX509Cert();
                    if (rvkcert != null) {
                        BigInteger bn = rvkcert.getSerialNumber();
                        // intValue keeps only the low 32 bits of the serial number before it is
                        // passed to certRevoke.
                        sn = bn.intValue();
                        con.certRevoke(sn, CertStatus.REVOKE_REASON_unspecified);
                    }
                    // 証明書を持ってこなかった時は，リクエストされたKeyNameで
                    // CAサーバを検索し，失効していない証明書を全て失効する．
                    // 失効理由は指定しない．
                    else if (req.getKeyName() != null) {
                        CertStatus[] cs = con.list("*", req.getKeyName());
                        if (cs != null) {
                            for (int i = 0; i < cs.length; i ++) {
                                // Entries already flagged revoked are skipped; an empty list
                                // revokes nothing and still reports Success.
                                if ((cs[i].getStatus() & CertStatus.FLG_certificateRevoked) == 0) {
                                    con.certRevoke(cs[i].getSerialNumber(), CertStatus.REVOKE_REASON_unspecified);
                                }
                            }
                        }
                        else {
                            resultMajor = "Receiver";
                            resultMinor = "Failure";
                        }
                    }
                    else {
                        resultMajor = "Sender";
                        resultMinor = "MessageNotSupported";
                    }
              
                    con.unbind();
                }
            }
            catch (Exception e) {
                resultMajor = "Receiver";
                resultMinor = "Failure";
                e.printStackTrace();
            }

            // Built with no arguments; the outcome reaches getResponse only through resultMajor
            // and resultMinor.
            XKMSRevokeResult rvkresl = new XKMSRevokeResult();
            resp[0] = rvkresl.getResponse(req, resultMajor, resultMinor);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return resp;
    }

    // SSLソケットの作成とCAサーバへの接続設定
    private LCMPConnection getBoundConnection() throws Exception {
        // The client side presents the PKCS#12 operator certificate, and the server is checked
        // against the same trust store Validate loads. The factory is installed through a
        // class-level setter on LCMPConnection before the connection is created. A missing or
        // non-numeric caPort throws NumberFormatException to the caller's catch.
        LCMPTLSSocketFactory ssf = new LCMPTLSSocketFactory();
        String caserv = m_prop.getProperty("org.solvivo.xkms.caServer");
        String portnum = m_prop.getProperty("org.solvivo.xkms.caPort");
        int caport = Integer.parseInt(portnum);
        String opcert = m_prop.getProperty("org.solvivo.xkms.opCertP12");
        String opcertpwd = m_prop.getProperty("org.solvivo.xkms.opCertP12Pwd");

        ssf.setClientPKCS12(opcert, opcertpwd);

        // サーバ証明書をCA証明書のトラストストアでチェックする
        ssf.setTrustStore(m_prop.getProperty("org.solvivo.xkms.trustCAStore"),
                          m_prop.getProperty("org.solvivo.xkms.trustCAStorePwd"));
        LCMPConnection.setSocketFactory(ssf);
        LCMPConnection con = new LCMPConnection();
        con.connect(caserv, caport);

        return con;
    }

    // CAサーバにbindし，CA証明書を返す．
    private Certificate[] bindCAServer(LCMPConnection con) throws Exception {
        // Only Register uses the returned CA certificates; Locate, Validate and Revoke call this
        // for the bind alone and discard them.
        String caname = m_prop.getProperty("org.solvivo.xkms.caName");
        Certificate[] cacerts = con.bind(2,
                                         caname);

        return cacerts;
    }

    // ライセンス文字列のSHA-1ハッシュの先頭16バイトをプレフィックスをつけて返す．
    private String getHashedLicense(String license) throws Exception {
        // Each of the first 16 digest bytes is masked with 0xff and written as two hex digits,
        // padded with a leading 0 (byte 0x0A gives "0a", and byte -1 gives "ff"), yielding 32
        // digits between HASH{ and }, all uppercased at the end. getBytes uses the platform
        // default charset, so the hash of non-ASCII input depends on it.
        String ret = "HASH{";
        MessageDigest md = MessageDigest.getInstance("SHA1");
        byte[] hs = md.digest(license.getBytes());

        for(int i = 0; i < 16; i ++) {
            String tmp = Integer.toHexString(hs[i] & 0xff);
            if (tmp.length() == 1) {
                ret += "0" + tmp;
            }
            else {
                ret += tmp;
            }
        }

        ret += "}";
        return ret.toUpperCase();
    }

    // ライセンスが登録されているファイルの行を検索し，行頭の位置を返す
    private int findLicenseLine(String buf, String license, String hashed) {
        // Returns the offset of the first non-comment line equal to the raw license or its hashed
        // form, or -1 if none. The caller overwrites that offset with # to mark the license used.
        int i = 0;
        int j = 0;
        int k = 0;
        int ret = -1;
        String line;
        int max = buf.length();

        // i skips the line plus its terminator: j is where the line text ends and k is 1 when a \r
        // was stripped. For "ab\r\ncd", the newline is at 3, j becomes 2 and k 1, so the next i is
        // 4.
        for (i = 0; i < max; i = j + k + 1) {
            k = 0;
            if ((j = buf.indexOf('\n', i)) > 0) {
                if (buf.charAt(j - 1) == '\r') {
                    j--;
                    k = 1;
                }
                line = buf.substring(i, j);
            }
            else {
                // For a final line with no newline, j is set one past the end, so i = j + k + 1
                // exceeds max and the loop stops after this pass.
                j = buf.length() + 1;
                line = buf.substring(i);
            }

            // 最初の文字が\0か#だったらとばす
            char ch = buf.charAt(i);
            // Because of this check, a license whose first character was overwritten with # can
            // never match again. The zero bytes the caller pads onto the buffer decode as \0, so a
            // trailing segment of them is skipped here too.
            if (ch == '\0' || ch == '#') {
                continue;
            }

            // ライセンスの文字列比較を行う．
            if (license.compareTo(line) == 0 || hashed.compareTo(line) == 0) {
                ret = i;
                break;
            }
        }

        return ret;
    }

    // LDAPサーバに接続
    private DirContext initLDAPContext() throws Exception {
        // The provider URL already includes the base DN, so names used on this context, such as
        // search results and m_dn, are relative to that base. The authentication type comes from
        // ldapBind, and the admin DN and password are sent as principal and credentials.
        String ldapServer = m_prop.getProperty("org.solvivo.xkms.ldapServer");
        String rootdn = m_prop.getProperty("org.solvivo.xkms.ldapAdmin");
        String rootpass = m_prop.getProperty("org.solvivo.xkms.ldapAdminPwd");
        String basedn = m_prop.getProperty("org.solvivo.xkms.ldapBase");
        String auth = m_prop.getProperty("org.solvivo.xkms.ldapBind");

        Properties env = new Properties();
        env.put(Context.INITIAL_CONTEXT_FACTORY, 
                "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, "ldap://" +
                ldapServer + "/" + basedn);
        env.put(Context.SECURITY_AUTHENTICATION, auth);
        //TODO: これの扱い（チャレンジ・レスポンスが必要かも）
        env.put(Context.SECURITY_PRINCIPAL, rootdn);
        env.put(Context.SECURITY_CREDENTIALS, rootpass);

        return new InitialDirContext(env);
    }

    // LDAPフィルタの値に使えない文字をエスケープする
    private static String escapeLDAPFilterValue(String value) {
        // Each character with meaning in LDAP filter syntax becomes a backslash and its two-digit
        // hex code, so a*b becomes a\2ab. Other characters pass through unchanged, and null is
        // returned as is.
        if (value == null) {
            return value;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < value.length(); i ++) {
            char ch = value.charAt(i);
            switch (ch) {
            case '\\':
                sb.append("\\5c");
                break;
            case '*':
                sb.append("\\2a");
                break;
            case '(':
                sb.append("\\28");
                break;
            case ')':
                sb.append("\\29");
                break;
            case '\0':
                sb.append("\\00");
                break;
            default:
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    // 指定されたライセンスを検索し，DNを返す．
    // 見つかったライセンス属性は使用済みとして削除する．
    private String findLicenseOnLDAP(String license, String hashed) {
        // The filter matches the license attribute against either form, e.g.
        // (|(<attr>=raw)(<attr>=HASH{...})). Only the first result is used: the attribute values
        // the search returned are removed from it, and its relative name is returned. Any error is
        // printed and yields null, which authenticateUser treats as a failed login.
        String lidattr = m_prop.getProperty("org.solvivo.xkms.ldapLicenseAttr");
        String ret = null;

        try {
            DirContext ctx = initLDAPContext();

            SearchControls constraints = new SearchControls();
            constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);

            String filter = "(|(" + lidattr + "=" + escapeLDAPFilterValue(license) + ")";
            filter += "(" + lidattr + "=" + escapeLDAPFilterValue(hashed) + "))";

            NamingEnumeration subs = ctx.search("", filter, constraints);

            while (subs.hasMore()) {
                Object obj = subs.next();
                if (! (obj instanceof SearchResult)) {
                    continue;
                }
                ret = ((SearchResult)obj).getName();

                Attributes attrs = ((SearchResult)obj).getAttributes();
                ModificationItem[] mods = new ModificationItem[1];
                Attribute attr = attrs.get(lidattr);
                if (attr != null) {
                    mods[0] = new ModificationItem(
                                 DirContext.REMOVE_ATTRIBUTE, attr);
                    ctx.modifyAttributes(ret, mods);
                }

                break;
            }

            ctx.close();

        }
        catch (NameAlreadyBoundException nabe) {
            System.err.println("value has already been bound!");
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    // ユーザ認証を行う．
    private boolean authenticateUser(XKMSRegister reg) throws Exception {
        // Accepts only the urn:solvivo-licenseId protocol with a non-null license value; any other
        // protocol returns false. With no ldapServer configured the license file is used,
        // otherwise LDAP. Both paths consume the license on a match, so each license authenticates
        // only once.
        String protocol  = reg.getNotBoundAuthProtocol();
        String ldap = m_prop.getProperty("org.solvivo.xkms.ldapServer");

        if (protocol == null) {
            return false;
        }
        else if (protocol.compareTo("urn:solvivo-licenseId") == 0) {
            // ライセンスを確認し，使用済みにする
            String val = reg.getNotBoundAuth();

            if (val == null) {
              return false;
            }

            String hashed = getHashedLicense(val);

            if (ldap == null || ldap.length() <= 0) {
                // LDAPを使用せず，ライセンスファイルを直接使う場合
                String lidfile = 
                    m_prop.getProperty("org.solvivo.xkms.license");

                File fp = new File(lidfile);
                // The file is read in one call into a buffer four bytes longer than its length
                // (truncated to int), then decoded with the platform default charset. The extra
                // zero bytes become \0 characters, which findLicenseLine skips.
                int len = (int)fp.length();
                byte[] lidbyte = new byte[len + 4];
                RandomAccessFile input = new RandomAccessFile(fp, "r");  
                
                input.read(lidbyte, 0, len);
                input.close();

                String lidbuf = new String(lidbyte);
              
                int find = findLicenseLine(lidbuf, val, hashed);
                if (find == -1) {
                    return false;
                }

                // 行頭を#にして使用済みにする
                RandomAccessFile output = new RandomAccessFile(fp, "rw");
                // Only the single byte at the line's start is replaced with #. The offset is a
                // character index in the decoded string, so it equals the byte offset only while
                // the text before that line uses one byte per character.
                output.seek(find);
                output.writeByte('#');
                output.close();
                return true;
            }
            else {
                m_dn = findLicenseOnLDAP(val, hashed);
                if (m_dn != null) {
                    return true;
                }
            }
        }
        
        return false;
    }

    // キーストアから発行者の証明書を検索
    private X509Certificate getIssuerCert(KeyStore keystore,
                                         X509Certificate ucert) 
         throws KeyStoreException {
        // Returns the first certificate, in alias order, whose subject equals ucert's issuer, or
        // null. For a self-signed certificate this is its own entry in the store.
        X500Principal issuer = ucert.getIssuerX500Principal();
        Enumeration enumeration = keystore.aliases();

        while (enumeration.hasMoreElements()) {
            String alias = (String)enumeration.nextElement();
            X509Certificate cert = (X509Certificate)keystore.getCertificate(alias);
            if (issuer.equals(cert.getSubjectX500Principal())) {
                return cert;
            }
        }

        return null;
    }

    // 証明書チェーンの検証
    private void verifyCertChain(KeyStore keystore, X509Certificate ucert) 
         throws Exception {
        // For each level, validity dates are checked first and then the signature with the
        // issuer's key, so an expired certificate reports ValidityInterval even if its signature
        // is also bad. A missing issuer throws CertPathBuilderException, reported as IssuerTrust.
        // The walk recurses until getIssuerCert returns the very object passed in, which is a
        // reference comparison.
        X509Certificate cacert = getIssuerCert(keystore, ucert);

        if (cacert == null) {
            throw(new CertPathBuilderException("cannot construct Certificate Chain"));
        }

        ucert.checkValidity();
        ucert.verify(cacert.getPublicKey());

        if (cacert != ucert) {
            verifyCertChain(keystore, cacert);
        }
    }

    // 与えられた証明書を証明書チェーンに従ってソート
    private void sortCertChain(X509Certificate[] certs) {
        // Bubble-style passes swap neighbours whenever the left certificate issued the right one,
        // moving issued certificates toward the front. For example, [ca, leaf, root] becomes
        // [leaf, ca, root], leaving the leaf at index 0 where Validate reads it.
        int max = certs.length;

        for (int i = max; i > 1; i --) {
            for (int j = 0; j < i - 1; j ++) {
                X500Principal p1 = certs[j].getSubjectX500Principal();
                X500Principal p2 = certs[j+1].getIssuerX500Principal();

                if (p1.equals(p2)) {
                    X509Certificate tmp = certs[j];
                    certs[j] = certs[j+1];
                    certs[j+1] = tmp;
                }
            }
        }
    }

    // 発行した証明書を登録
    private void addCertificateOnLDAP(X509Certificate cert, String dn) {
        // Adds the DER encoding of cert as a userCertificate;binary value to the entry at dn,
        // relative to the LDAP base. Errors are printed and swallowed, so the caller's result is
        // unaffected.
        try {
            DirContext ctx = initLDAPContext();

            ModificationItem[] mods = new ModificationItem[1];
            Attribute attr = new BasicAttribute("userCertificate;binary",
                                                cert.getEncoded());
            mods[0] = new ModificationItem(DirContext.ADD_ATTRIBUTE, attr);
            ctx.modifyAttributes(dn, mods);

            ctx.close();
        }
        catch (NameAlreadyBoundException nabe) {
            System.err.println("value has already been bound!");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 証明書発行時に管理者に結果を知らせるメール
    private void sendIssuedResultMail(String licenseID, String group,
                                      String name, String email) {
        // Mails the administrator from the system address, using a configured subject and a
        // template file for the body; an empty smtpServer setting disables mail. Only the first
        // occurrence of each ${...} placeholder is replaced, and quoteReplacement keeps any $ or \
        // in the values literal.
        String smtpserv = m_prop.getProperty("org.solvivo.xkms.smtpServer");
        String sysaddr = m_prop.getProperty("org.solvivo.xkms.systemEmail");
        String admaddr = m_prop.getProperty("org.solvivo.xkms.adminEmail");
        String bodyfile = m_prop.getProperty("org.solvivo.xkms.acceptCsr2");
        String mailsbj = m_prop.getProperty("org.solvivo.xkms.acceptCsr2sbj");
        String charset = m_prop.getProperty("org.solvivo.xkms.emailCharset");

        if (smtpserv.length() == 0) {
            return;
        }

        if (email == null) {
            email = "";
        }

        if (licenseID == null) {
            licenseID = "";
        }

        Properties prop = new Properties();
        prop.put("mail.smtp.host", smtpserv);
        prop.put("mail.host", smtpserv);

        // getDefaultInstance hands back the JVM-wide default session once one exists, and then the
        // host properties passed here are not applied to it.
        Session session = Session.getDefaultInstance(prop, null);
        MimeMessage mmsg = new MimeMessage(session);
        
        try {
            mmsg.setRecipients(Message.RecipientType.TO, admaddr);
            InternetAddress from = new InternetAddress(sysaddr, "XKMS Service");
            mmsg.setFrom(from);
            mmsg.setSubject(mailsbj, charset);

            File fp = new File(bodyfile);
            FileInputStream input = new FileInputStream(fp);
            int len = (int)fp.length();
            // The template is read into a buffer four bytes longer than the file and decoded with
            // the platform default charset; the charset setting applies only when the subject and
            // body are encoded for sending.
            byte[] bodybuf = new byte[len + 4];
              
            input.read(bodybuf, 0, len);
            input.close();

            String mbody0 = new String(bodybuf);
            String mbody1 = mbody0.replaceFirst("\\$\\{LOGINNAME\\}", Matcher.quoteReplacement(licenseID));
            String mbody2 = mbody1.replaceFirst("\\$\\{GROUPNAME\\}", Matcher.quoteReplacement(group));
            String mbody3 = mbody2.replaceFirst("\\$\\{USERNAME\\}", Matcher.quoteReplacement(name));
            String mbody4 = mbody3.replaceFirst("\\$\\{EMAIL\\}", Matcher.quoteReplacement(email));

            mmsg.setText(mbody4, charset);
            Transport.send(mmsg);
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
