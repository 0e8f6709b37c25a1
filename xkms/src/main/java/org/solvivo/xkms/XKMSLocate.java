/*
 * Builds and parses XKMS LocateRequest messages and sends them over SOAP with Apache Axis. A
 * request is described by a key name, a certificate, or both, plus the RespondWith and KeyUsage
 * string lists; the four fields are set by a constructor or setValue, or read back from a received
 * DOM element. call turns those fields into a LocateRequest DOM, sends it to the given URL, and
 * parses the first body element of the reply into an XKMSLocateResult. Root attributes, the random
 * Id and the DOM helpers come from XKMSMessage.
 */
package org.solvivo.xkms;

import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.message.MessageElement;
import org.apache.axis.message.SOAPBodyElement;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XKMSLocate extends XKMSMessage {

  /**
   * Either field may be null. call only emits the KeyName or X509Data it finds set, and leaves out
   * RespondWith and KeyUsage when their arrays are null.
   */
  private String   m_keyname  = null;
  private X509Certificate  m_cert     = null;
  private String[] m_respwith = null;
  private String[] m_keyusage = null;

  public XKMSLocate (String keyName, String[] respondwith, String[] keyusage) {
    super();
    setValue(keyName,null,respondwith,keyusage);
  }
  
  /**
   * With only a key name, the request asks the service to respond with the X509Cert and allows all
   * three key usages.
   */
  public XKMSLocate (String keyName) {
    super();
    String[] resp = new String[1];
    resp[0] = X509Cert;
    String[] kusage = new String[3];
    kusage[0] = KU_Encryption;
    kusage[1] = KU_Exchange;
    kusage[2] = KU_Signature;
    setValue(keyName,null,resp,kusage);
  }
  
  public XKMSLocate (X509Certificate cert, String[] respondwith, String[] keyusage) {
    super();
    setValue(null, cert,respondwith,keyusage);
  }
 
  /**
   * With only a certificate, the request asks for the KeyValue instead, with the same three key
   * usages as the key-name form.
   */
  public XKMSLocate (X509Certificate cert) {
    super();
    String[] resp = new String[1];
    resp[0] = KeyValue;
    String[] kusage = new String[3];
    kusage[0] = KU_Encryption;
    kusage[1] = KU_Exchange;
    kusage[2] = KU_Signature;
    setValue(null,cert,resp,kusage);
  }

  /**
   * Overwrites all four fields, nulls included, so a null argument clears an earlier value.
   */
  public void setValue(String keyName,X509Certificate cert,String[] respondwith,String[] keyusage) {
    m_keyname   = keyName;
    m_cert      = cert;
    m_respwith  = respondwith;
    m_keyusage  = keyusage;
  }

  /**
   * Reads a received request, such as on the service side. The root attributes go through parse
   * first, so getId and getService return the request's values afterwards.
   */
  public XKMSLocate (Element e) throws Exception {
    super();
    super.parse(e);
    // Uses getElementsByTagName, so every descendant named RespondWith is collected, not only
    // direct children. The result is null when there are none.
    m_respwith = super.parseNList2StrArray(e,"RespondWith");
    Node list = super.getFirstChildNode(e,"QueryKeyBinding");

    if ( list != null ) {
      
      Node kinfo = super.getFirstChildNode(list,"KeyInfo");
      if ( kinfo != null ) {
        
        Node kname = super.getFirstChildNode(kinfo,KeyName);
        // The key name is the value of the first child node. An element with no children leaves
        // m_keyname unset.
        if ( kname != null && kname.getFirstChild() != null ) {
          Node n1 = kname.getFirstChild();
          m_keyname = n1.getNodeValue();
        }
        
        Node x509data = super.getFirstChildNode(kinfo,"X509Data");
        if ( x509data != null ) {
          X509Certificate[] certs = super.parseX509Data((Element)x509data);
          // parseX509Data returns null rather than an empty array, so a non-null result has at
          // least one entry. Only the first certificate is kept.
          if ( certs != null ) {
            m_cert = certs[0];
          }
        }

      }
      // KeyUsage is read from under QueryKeyBinding and is left null when that element is absent.
      m_keyusage = super.parseNList2StrArray((Element)list,"KeyUsage");

    }
  }

  /**
   * Each call builds a fresh Axis Service and Call and a new DOM document. The request's Id and
   * Service are set as a side effect of getRequestRoot.
   */
  public XKMSLocateResult call(String url) throws Exception {
    Service service = new Service();
    Call call = (Call)service.createCall();
    call.setTargetEndpointAddress(new URL(url));
    SOAPBodyElement[] input = new SOAPBodyElement[1];
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    DocumentBuilder db = dbf.newDocumentBuilder();
    Document doc = db.newDocument();
    // Makes a new random Id on every call and records url as the Service attribute.
    Element root = super.getRequestRoot(doc,"LocateRequest",url);

    if ( m_respwith != null ) {
      super.appendStrArrayElement(doc,root,m_respwith,"RespondWith");
    }

    Element query   = doc.createElement("QueryKeyBinding");
    // KeyInfo is always added to QueryKeyBinding, even when it has neither a name nor a
    // certificate. Child order is KeyName, X509Data, then KeyUsage after KeyInfo.
    Element keyinfo = doc.createElement("KeyInfo");

    if ( m_keyname != null ) {
      Element keyname = doc.createElement(KeyName);
      keyname.appendChild(doc.createTextNode(m_keyname));
      keyinfo.appendChild(keyname);
    }

    if ( m_cert != null ) {
      X509Certificate[] certs = new X509Certificate[1];
      certs[0] = m_cert;
      super.appendX509Data(doc,keyinfo,certs);
    }
    query.appendChild(keyinfo);

    if ( m_keyusage != null ) {
      super.appendStrArrayElement(doc,query,m_keyusage,"KeyUsage");
    }
    root.appendChild(query);
    

    // The whole LocateRequest element becomes the single SOAP body element.
    input[0] = new SOAPBodyElement(root);

    // Only the first returned body element is used; it is converted back to DOM so XKMSMessage's
    // DOM helpers can parse it.
    Vector elems = (Vector) call.invoke(input);
    SOAPBodyElement elem = (SOAPBodyElement)elems.get(0);

    Element resl = ((MessageElement)elem).getAsDOM();
    
    XKMSLocateResult ret = new XKMSLocateResult(resl);
    return ret;
  }

  public String getKeyName() {
    return m_keyname;
  }

   public X509Certificate getX509Cert() {
    return m_cert;
  }

  public String[] getRespondWith() {
    return m_respwith;
  }

  public String[] getKeyUsage() {
    return m_keyusage;
  }

}
