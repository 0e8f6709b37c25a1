/*
 * Holds the answer to an XKMS Locate: a public key, certificates, and key usages. It is filled
 * from a received LocateResult element, or from a constructor on the service side. getResponse
 * then turns it into a LocateResult whose RequestId and Service come from the matching XKMSLocate,
 * under an UnverifiedKeyBinding element. Root attributes and the key and certificate encoding come
 * from XKMSMessage.
 */
package org.solvivo.xkms;

import java.security.PublicKey;
import java.security.cert.X509Certificate;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XKMSLocateResult extends XKMSMessage {

  private X509Certificate[] m_certs = null;
  private PublicKey         m_keyvalue = null;
  private String[]          m_keyusage = null;

  public XKMSLocateResult(X509Certificate[]certs,String[] keyusage){
    super();
    m_certs = certs;
    m_keyusage = keyusage;
  }

  public XKMSLocateResult(PublicKey pubkey,String[]keyusage){
    super();
    m_keyvalue = pubkey;
    m_keyusage = keyusage;
  }

  /**
   * Fields stay null for any part the element lacks. A result with no UnverifiedKeyBinding keeps
   * only the root attributes read by parse.
   */
  public XKMSLocateResult (Element e) throws Exception {
    super();
    super.parse(e);
    // Child lookups go through getFirstChildNode, so names match case-insensitively and only the
    // first match counts.
    Node list = super.getFirstChildNode(e,"UnverifiedKeyBinding");
    
    if ( list != null ) {
      Node kinfo = super.getFirstChildNode(list,"KeyInfo");
      if ( kinfo != null ) {
        Node kval = super.getFirstChildNode(kinfo,KeyValue);
        if ( kval != null ) {
          m_keyvalue = super.parseKeyValue((Element)kval);
        }
        Node x509data = super.getFirstChildNode(kinfo,"X509Data");
        if ( x509data != null ) {
          m_certs = super.parseX509Data((Element)x509data); 
        }
      }
      // KeyUsage is collected from every descendant of the binding with that tag.
      m_keyusage = super.parseNList2StrArray((Element)list,"KeyUsage");
    }

  }

  /**
   * The loc argument supplies Service and Id. Those are set only after loc was parsed from an
   * element or has run call; its Id is echoed as RequestId.
   */
  public Element getResponse(XKMSLocate loc,String major,String minor) throws Exception {

    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    DocumentBuilder db = dbf.newDocumentBuilder();
    Document doc = db.newDocument();
    // Sets this object's own new random Id, and records major and minor; minor is written only
    // when non-null.
    Element root = super.getResponseRoot(doc, "LocateResult", loc.getService(), loc.getId(), major, minor);
    
    Element bind = doc.createElement("UnverifiedKeyBinding");
    // A key value and certificates share one KeyInfo element when both are set.
    Element ki = doc.createElement("KeyInfo");
    if(m_keyvalue != null){
      super.appendKeyValue(doc,ki,m_keyvalue);
      bind.appendChild(ki);
    } 

    // Appending the same KeyInfo a second time moves it rather than copying it, so the binding
    // holds at most one KeyInfo.
    if(m_certs != null){
      super.appendX509Data(doc,ki,m_certs);
      bind.appendChild(ki);
    }

    if(m_keyusage != null){
      super.appendStrArrayElement(doc,bind,m_keyusage,"KeyUsage");
    }
    // The returned root belongs to a new document. A caller that inserts it into another document
    // must import it there.
    root.appendChild(bind);
    return root;
  }

  public X509Certificate[] getX509Cert() {
    return m_certs;
  }

  public PublicKey getKeyValue() {
    return m_keyvalue;
  }

  public String[] getKeyUsage() {
    return m_keyusage;
  }


}
