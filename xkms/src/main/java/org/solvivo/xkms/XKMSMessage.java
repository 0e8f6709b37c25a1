/*
 * Base for XKMS request and result messages. It holds the XKMS string constants and the root
 * attributes shared by every message. Root elements are built with getRequestRoot or
 * getResponseRoot, and those attributes are read back with parse. DOM helpers write and read
 * KeyValue (RSA or DSA) and X509Data as base64 text and collect repeated string elements into
 * arrays. Building a root assigns a fresh random Id and records the service URL, so getId and
 * getService reflect the most recent build or parse.
 */
package org.solvivo.xkms;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.SecureRandom;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

public class XKMSMessage {
  
  /**
   * RespondWith values. KeyName and KeyValue are also used as element names when building and
   * reading KeyInfo.
   */
  public final static String KeyName        = "KeyName";
  public final static String KeyValue       = "KeyValue";
  public final static String X509Cert       = "X509Cert";
  public final static String X509Chain      = "X509Chain";
  public final static String X509CRL        = "X509CRL";
  public final static String OCSP           = "OCSP";
  public final static String Retrieval      = "RetrievalMethod";
  public final static String PGP            = "PGP";
  public final static String PGPWeb         = "PGPWeb";
  public final static String SPKI           = "SPKI";
  public final static String PrivateKey     = "PrivateKey";

  /**
   * KeyUsage values.
   */
  public final static String KU_Signature   = "Signature";
  public final static String KU_Encryption  = "Encryption";
  public final static String KU_Exchange    = "Exchange";

  /**
   * Result code strings, grouped as major codes, then minor codes, then validity status values and
   * reasons.
   */
  public final static String Success        = "Success";
  public final static String VersionMismatch = "VersionMismatch";
  public final static String Sender         = "Sender";
  public final static String Receiver       = "Receiver";

  public final static String Represent      = "Represent";
  public final static String Pending        = "Pending";
  public final static String NoMatch        = "NoMatch";
  public final static String TooManyResponses = "TooManyResponses";
  public final static String Incomplete     = "Incomplete";
  public final static String Failure        = "Failure";

  public final static String Refused        = "Refused";
  public final static String NoAuthentication = "NoAuthentication";
  public final static String MessageNotSupported = "MessageNotSupported";
  public final static String UnknownResponseId   = "UnknownResponseId";
  public final static String RepresentRequired = "RepresentRequired";
  public final static String NotSynchronous = "NotSynchronous";

  public final static String Valid          = "Valid";
  public final static String Indeterminate  = "Indeterminate";
  public final static String Invalid        = "Invalid";

  public final static String IssuerTrust    = "IssuerTrust";
  public final static String RevocationStatus = "RevocationStatus";
  public final static String ValidityInterval = "ValidityInterval";
  public final static String Signature      = "Signature";

  /**
   * Root attributes of the message, set by getRequestRoot, getResponseRoot, parse or
   * setPendingRequest.
   */
  private String m_id  = null;
  private String m_service = null;
  private String m_nonce  = null;
  private String m_responseId  = null;
  private String m_orgReqId = null;
  private String m_requestId = null;
  private String m_resultMajor = null;
  private String m_resultMinor = null;
  private static long m_count = 0;
  /**
   * Shared by all instances to supply the random parts of generated Ids.
   */
  private static final SecureRandom m_random = new SecureRandom();

  public XKMSMessage() {
    super();
  }

  public String getId(){
    return m_id;
  }
  public String getService(){
    return m_service;
  }
  public String getResultMajor(){
    return m_resultMajor;
  }
  public String getResultMinor(){
    return m_resultMinor;
  }
  public String getRequestId(){
    return m_requestId;
  }
  public String getResponseId(){
    return m_responseId;
  }
  public String getOriginalRequestId() {
    return m_orgReqId;
  }
  public String getNonce(){
    return m_nonce;
  }


  /**
   * These two values are written into later request roots only when non-null.
   */
  public void setPendingRequest(String originalReqId,String responseId){
    m_orgReqId = originalReqId;
    m_responseId = responseId;
  }

  /**
   * Side effect: replaces m_id with a new random Id and sets m_service to url. Other roots built
   * on this object afterwards get yet another Id.
   */
  public Element getRequestRoot(Document doc,String operation,String url) throws Exception {

    m_id = generateRandomId();
    m_service = url;

    Element root = doc.createElement(operation);
    root.setAttributeNS("http://www.w3.org/2000/xmlns/","xmlns:ds","http://www.w3.org/2000/09/xmldsig#");
    root.setAttributeNS("http://www.w3.org/2000/xmlns/","xmlns:xenc","http://www.w3.org/2001/04/xmlenc#");
    root.setAttributeNS(null, "Id", m_id);
    root.setAttributeNS(null, "Service", m_service);
    // OriginalRequestId and ResponseId appear only after setPendingRequest or parse has supplied
    // them.
    if(m_orgReqId != null){
      root.setAttributeNS(null, "OriginalRequestId", m_orgReqId);
    }
    if(m_responseId != null){
      root.setAttributeNS(null, "ResponseId", m_responseId);
    }

    // The default XKMS namespace is only declared as an attribute. Elements here come from
    // createElement, so their local name is null, and getFirstChildNode falls back to the node
    // name for that reason.
    root.setAttributeNS("http://www.w3.org/2000/xmlns/","xmlns","http://www.w3.org/2002/03/xkms#");

    return root;
  }

  /**
   * Records major, minor and requestId on this object as well as on the element, so the getters
   * agree with what was written.
   */
  public Element getResponseRoot(Document doc,
                                 String operation,
                                 String url,
                                 String requestId,
                                 String major,
                                 String minor) throws Exception {

    m_id = generateRandomId();
    m_service = url;
    m_resultMajor = major;
    m_resultMinor = minor;
    m_requestId = requestId;

    Element root = doc.createElement(operation);
    root.setAttributeNS("http://www.w3.org/2000/xmlns/","xmlns:ds","http://www.w3.org/2000/09/xmldsig#");
    root.setAttributeNS("http://www.w3.org/2000/xmlns/","xmlns:xenc","http://www.w3.org/2001/04/xmlenc#");
    root.setAttributeNS(null, "Id", m_id);
    root.setAttributeNS(null, "Service", m_service);
    // ResultMajor and RequestId are always written; only ResultMinor is skipped when null.
    root.setAttributeNS(null, "ResultMajor", m_resultMajor);
    root.setAttributeNS(null, "RequestId", m_requestId);
    if(m_resultMinor != null){
      root.setAttributeNS(null, "ResultMinor", m_resultMinor);
    }
    root.setAttributeNS("http://www.w3.org/2000/xmlns/","xmlns","http://www.w3.org/2002/03/xkms#");

    return root;
  }

  /**
   * Appends one element per array entry, in array order, directly under root. An empty array adds
   * nothing.
   */
  public void appendStrArrayElement(Document doc,Element root,String[] array,String tag){
    for(int i=0;i<array.length;i++){
      Element el = doc.createElement(tag);
      el.appendChild(doc.createTextNode(array[i]));
      root.appendChild(el);
    }
  }

  /**
   * Writes KeyValue with an RSAKeyValue or DSAKeyValue child under keyinfo. Each number is a
   * base64 text element named by its tag.
   */
  public void appendKeyValue(Document doc,Element keyinfo,PublicKey pub){
    BASE64Encoder bs64 = new BASE64Encoder();

    Element kvalin = null;
    Element kval = doc.createElement(KeyValue);
    BigInteger bi = null;
    String tag = "";
    int start = 0;
    int end   = 0;
    
    // start and end select which switch cases run: 0 and 1 give RSA's Modulus and Exponent, and 2
    // to 5 give DSA's P, Q, G and Y, in that order.
    if(pub instanceof RSAPublicKey){
      kvalin = doc.createElement("RSAKeyValue");
      start  = 0;
      end    = 2;
    } else if(pub instanceof DSAPublicKey){
      kvalin = doc.createElement("DSAKeyValue");
      start  = 2;
      end    = 6;
    } else {
      // Any other key type leaves start and end at 0, so the loop is skipped and an empty
      // UnknownKeyValue is written.
      kvalin = doc.createElement("UnknownKeyValue");
    }

    for(int i=start;i<end;i++){

      switch(i){
      case 0:
        bi  = ((RSAPublicKey)pub).getModulus();
        tag = "Modulus";
        break;
      case 1:
        bi  = ((RSAPublicKey)pub).getPublicExponent();
        tag = "Exponent";
        break;
      case 2:
        bi  = ((DSAPublicKey)pub).getParams().getP();
        tag = "P";
        break;
      case 3:
        bi  = ((DSAPublicKey)pub).getParams().getQ();
        tag = "Q";
        break;
      case 4:
        bi  = ((DSAPublicKey)pub).getParams().getG();
        tag = "G";
        break;
      case 5:
        bi  = ((DSAPublicKey)pub).getY();
        tag = "Y";
        break;
      }
      
      // toByteArray is two's-complement, so a value whose top bit is set gets a leading 0x00 byte.
      // For example, 255 gives {0x00, 0xFF}. node2bigint reads it back as unsigned, so the value
      // round-trips.
      byte[] bin = bi.toByteArray();
      String strnum = bs64.encode(bin);
      // Splits on carriage returns and joins the pieces, which removes every \r that the encoder
      // put in. Other characters are kept.
      String[] slist = strnum.split("\r");
      strnum = "";
      for(int j=0;j<slist.length;j++){
        strnum = strnum + slist[j];
      }
      Element num = doc.createElement(tag);
      num.appendChild(doc.createTextNode(strnum));
      kvalin.appendChild(num);
    }

    kval.appendChild(kvalin);
    keyinfo.appendChild(kval);
  }

  /**
   * Each certificate's DER encoding becomes one base64 X509Certificate element, in array order,
   * all under a single X509Data.
   */
  public void appendX509Data(Document doc,Element keyinfo,X509Certificate[] certs) throws Exception {
    BASE64Encoder bs64 = new BASE64Encoder();

    Element x509data = doc.createElement("X509Data");
    for(int i=0;i<certs.length;i++){
      byte der[] = certs[i].getEncoded();
      String strcert = bs64.encode(der);
      // Same carriage-return stripping as in appendKeyValue.
      String[] slist = strcert.split("\r");
      strcert = "";
      for(int j=0;j<slist.length;j++){
        strcert = strcert + slist[j];
      }
      Element x509cert = doc.createElement("X509Certificate");
      x509cert.appendChild(doc.createTextNode(strcert));
      x509data.appendChild(x509cert);
    }
    keyinfo.appendChild(x509data);
  }

  /**
   * Copies each known attribute only when present. An absent attribute leaves the earlier value,
   * so parsing into a used object can mix old and new values.
   */
  public void parse(Element e){

    NamedNodeMap attributes = e.getAttributes();
    Node item = attributes.getNamedItem("Id");
    if ( item != null ) {
      m_id = item.getNodeValue();
    }
    item = attributes.getNamedItem("Service");
    if ( item != null ) {
      m_service = item.getNodeValue();
    }
    item = attributes.getNamedItem("ResultMajor");
    if ( item != null ){
      m_resultMajor = item.getNodeValue();
    }
    item = attributes.getNamedItem("ResultMinor");
    if ( item != null ){
      m_resultMinor = item.getNodeValue();
    }
    item = attributes.getNamedItem("RequestId");
    if ( item != null ){
      m_requestId = item.getNodeValue();
    }
    item = attributes.getNamedItem("ResponseId");
    if ( item != null ){
      m_responseId = item.getNodeValue();
    }
    item = attributes.getNamedItem("OriginalRequestId");
    if ( item != null ){
      m_orgReqId = item.getNodeValue();
    }
  }

  /**
   * Returns null, not an empty array, when no element matches. Matching covers all descendants in
   * document order. Each match must have a child node, since its first child's value is read.
   */
  public String[] parseNList2StrArray(Element e,String tag){
    String[] ret = null;
    NodeList list = e.getElementsByTagName(tag);
    if ( list.getLength() > 0 ) {
      int num = list.getLength();
      ret = new String[list.getLength()];
      for(int i=0;i<num;i++){
        Node n1 = list.item(i).getFirstChild();
        ret[i] = n1.getNodeValue();
      }
    }
    return ret;
  }

  /**
   * Matches by name only, with no attribute filter.
   */
  public Node getFirstChildNode(Node e,String name){
    return getFirstChildNode(e,name,null,null);
  }

  /**
   * Returns the first direct child whose name equals name ignoring case, or null when none
   * matches. For example, "keyinfo" matches a KeyInfo element.
   */
  public Node getFirstChildNode(Node e,String name,String attr,String attrval){
    NodeList nl = e.getChildNodes();
    Node ret = null;
    for ( int i=0; i<nl.getLength(); i++ ) {
      String str = nl.item(i).getLocalName();
      // Nodes made without namespace support have no local name, so the node name is used; text
      // nodes report "#text" and so never match an element name.
      if ( str == null ) {
        str = nl.item(i).getNodeName();
      }
      if ( str != null && str.compareToIgnoreCase(name) == 0 ) {
        // When attr is given, the child must carry it; when attrval is also given, the value must
        // match exactly, with case counted. A child failing either test is skipped and the search
        // goes on.
        if(attr != null){
          NamedNodeMap attributes = ((Element)nl.item(i)).getAttributes();
          Node item = attributes.getNamedItem(attr);
          if(item == null){
            continue;
          } else {
            if(attrval != null && (item.getNodeValue()).compareTo(attrval) != 0){
              continue;
            }
          }
        }
      } else {
        continue;
      }
      ret = nl.item(i);
      break;
    }
    return ret;
  }

  /**
   * Debug output: writes each direct child's toString to standard output.
   */
  public void printChildNode(Node e){
    NodeList nl = e.getChildNodes();
    for(int i=0;i<nl.getLength();i++){
      System.out.println(nl.item(i).toString());
    }
  }

  /**
   * Debug output: writes the tree's node names with sp leading spaces, adding two more for each
   * level down.
   */
  public void printChildNodeR(Node e,int sp){
    NodeList nl = e.getChildNodes();
    for(int i=0;i<nl.getLength();i++){
      Node cl = nl.item(i);
      NodeList nl2 = cl.getChildNodes();
      for(int j=0;j<sp; j++) System.out.print(" ");
      System.out.println(cl.getNodeName());
      if(nl2.getLength() > 0){
        printChildNodeR(cl,sp+2);
      }
    }
  }

  /**
   * Decodes base64 text into an unsigned big-endian integer, the reverse of the encoding in
   * appendKeyValue; a leading zero byte may be there or not.
   */
  public BigInteger node2bigint(Node n) throws Exception {
    BASE64Decoder bs64 = new BASE64Decoder();
    String cstr  = n.getNodeValue();
    byte[] num = bs64.decodeBuffer(cstr);
    BigInteger ret = new BigInteger(1, num);
    return ret;
  }

  /**
   * Checks RSAKeyValue first, so when both are present DSA is ignored. Returns null when neither
   * exists. Each expected number element must be present, since its first child is read directly.
   */
  public PublicKey parseKeyValue(Element keyval) throws Exception {
    PublicKey ret = null;
    Node kv = getFirstChildNode(keyval,"RSAKeyValue");
    if ( kv != null ) {

      Node mod = getFirstChildNode(kv,"Modulus");
      BigInteger bmod = node2bigint(mod.getFirstChild());

      Node exp = getFirstChildNode(kv,"Exponent");
      BigInteger bexp = node2bigint(exp.getFirstChild());

      RSAPublicKeySpec kspec = new RSAPublicKeySpec(bmod,bexp);
      KeyFactory keyFactory = KeyFactory.getInstance("RSA");
      ret = keyFactory.generatePublic(kspec);
    } else {
      kv = getFirstChildNode(keyval,"DSAKeyValue");
      if(kv != null){
        Node nodep = getFirstChildNode(kv,"P");
        BigInteger bp = node2bigint(nodep.getFirstChild());

        Node nodeq = getFirstChildNode(kv,"Q");
        BigInteger bq = node2bigint(nodeq.getFirstChild());

        Node nodeg = getFirstChildNode(kv,"G");
        BigInteger bg = node2bigint(nodeg.getFirstChild());

        Node nodey = getFirstChildNode(kv,"Y");
        BigInteger by = node2bigint(nodey.getFirstChild());
        
        // DSAPublicKeySpec takes y first, then p, q and g, which differs from the order the
        // elements are read in.
        DSAPublicKeySpec kspec = new DSAPublicKeySpec(by,bp,bq,bg);
        KeyFactory keyFactory = KeyFactory.getInstance("DSA");
        ret = keyFactory.generatePublic(kspec);
      }
    }
    return ret;
  }

  /**
   * Returns null when there is no X509Certificate element, otherwise one certificate per element
   * in document order.
   */
  public X509Certificate[] parseX509Data(Element x509data) throws Exception {
    X509Certificate[] ret = null;
    // Searches all descendants of x509data, not just direct children.
    NodeList x509cert = x509data.getElementsByTagName("X509Certificate");
    if ( x509cert.getLength() > 0 ) {
      BASE64Decoder bs64 = new BASE64Decoder();
      int num = x509cert.getLength();
      ret = new X509Certificate[num];
      for(int i=0;i<num;i++){
        Node n1 = x509cert.item(i).getFirstChild();
        String cstr = n1.getNodeValue();
        // decodeBuffer copes with the line breaks a multi-line base64 value may contain.
        byte[] der = bs64.decodeBuffer(cstr);
        ByteArrayInputStream bais = new ByteArrayInputStream(der);
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        ret[i] = (X509Certificate) cf.generateCertificate(bais);
      }
    }
    return ret;
  }

  /**
   * Joins a random long, the current time in milliseconds and a second random long, each in hex
   * with no padding. The length therefore varies; for example, random values 0x1f and 0xa with
   * time 0x100 give "1f100a".
   */
  public String generateRandomId(){
    long tm = System.currentTimeMillis();

    // Negative longs print as 16 hex digits of their two's-complement form, so no minus sign
    // appears.
    String ret = Long.toHexString(m_random.nextLong());
    ret = ret + Long.toHexString(tm);
    ret = ret + Long.toHexString(m_random.nextLong());
    return ret;
  }

}
