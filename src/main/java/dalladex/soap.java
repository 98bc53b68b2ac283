/*
 * Reads an unsigned SOAP envelope from a file path, parses it with Axis, adds a WS-Security header
 * with a timestamp, signs the timestamp and body with a key from a JKS keystore through WSS4J, and
 * writes the signed XML to a second file path. action drives one pass in a fixed order: read the
 * envelope, build properties, sign, write. getProperties must run before getSignedEnvelope because
 * it sets the static crypto object the signer uses. Failures are swallowed: reading yields null,
 * properties yield null, and signing yields the string "-1".
 */
package dalladex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.soap.SOAPMessage;

import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.client.AxisClient;
import org.apache.axis.configuration.NullProvider;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.commons.io.FileUtils;
import org.apache.ws.axis.security.util.AxisUtil;
import org.apache.ws.security.WSConstants;
import org.apache.wss4j.common.WSEncryptionPart;
import org.apache.wss4j.common.crypto.Crypto;
import org.apache.wss4j.common.crypto.CryptoFactory;
import org.apache.wss4j.dom.message.WSSecHeader;
import org.apache.wss4j.dom.message.WSSecSignature;
import org.apache.wss4j.dom.message.WSSecTimestamp;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.w3c.dom.Document;

public class soap {
	
	/**
	 * Shared by every Axis Message that getAxisMessage builds; the engine behind it has an empty
	 * configuration.
	 */
	private MessageContext msgContext = null;
        /**
         * Static, so it is shared by all instances; written by getProperties and read by
         * getSignedEnvelope.
         */
        private static Crypto crypto = null;
	private AxisClient engine = null;
	private String unsigned_pipe = null;
	private String signed_pipe = null;
        private String trust_path = null;
        private String key_path = null;
	private String debug = System.getenv("DEBUG");

	public soap(String key_path, String trust_path, String unsigned_pipe, String signed_pipe) {
		this.engine = new AxisClient(new NullProvider());
		this.msgContext = new MessageContext(engine);
		this.unsigned_pipe = unsigned_pipe;
		this.signed_pipe = signed_pipe;
		this.key_path = key_path;
		this.trust_path = trust_path;
		// Defaulting to "0" keeps the debug.equals checks from throwing; only "1" turns on
		// progress output.
		if(this.debug == null) {
		  this.debug = "0";
		}
	}
		
	public void action() {
		
                	// read soapenvelope from file 
		  	SOAPEnvelope src = getUnSignedEnvelopePipe(this.unsigned_pipe);
		  	if(debug.equals("1")) System.out.println ("fifo read");

			Properties props = getProperties();
			if(debug.equals("1")) System.out.println ("properties read");

			// If the read or the properties step failed, this returns "-1", and that string is
			// still written to the output path below.
			String result = getSignedEnvelope(src, props);
			if(debug.equals("1")) System.out.println ("soap signed");

			try {
			  FileUtils.writeStringToFile(new File(this.signed_pipe),result,"utf-8");
			  if(debug.equals("1")) System.out.println ("signed message in pipe");
			}
			catch(Exception ee) {
			  System.out.println ("error: " + ee.getMessage());
			}

	}

	/**
	 * Each of the keystore, truststore, password and signer-name system properties is kept if
	 * already set; otherwise it is filled from the constructor paths or a built-in default and
	 * written back, so later calls reuse the same values.
	 */
	public Properties getProperties() {

          Properties prp = new Properties();

          try {

	  	String idKeystore = System.getProperty("javax.net.ssl.keyStore");
		if(idKeystore == null) {
		  idKeystore = this.key_path;
		  System.setProperty("javax.net.ssl.keyStore", idKeystore);
	        }

		String trustKeystore = System.getProperty("javax.net.ssl.trustStore");
		if(trustKeystore == null) {
		  trustKeystore = this.trust_path;
		  System.setProperty("javax.net.ssl.trustStore", trustKeystore);
	        }

		String password = System.getProperty("javax.net.ssl.keyStorePassword");
		if(password == null) {
		  password = "changeit";
		  System.setProperty("javax.net.ssl.keyStorePassword", password);
                }

		String signer_username = System.getProperty("signer.username");
		if(signer_username == null) {
		  signer_username = "vvptestid";
		  System.setProperty("signer.username", signer_username);
                }

		// The signing key's password is always taken to be the keystore password.
		String signer_password = password;

		// The merlin keys configure CryptoFactory's keystore; the signer keys are read back by
		// getSignedEnvelope.
		prp.setProperty("org.apache.ws.security.crypto.merlin.keystore.file", idKeystore);
		prp.setProperty("org.apache.ws.security.crypto.merlin.keystore.password", password);
		prp.setProperty("org.apache.ws.security.crypto.merlin.keystore.type", "JKS");
                prp.setProperty("signer.username", signer_username);
		prp.setProperty("signer.password", signer_password);  
		try {
		  crypto = CryptoFactory.getInstance(prp);
		}
		catch (XMLSecurityException  eee) {
		  System.out.println(eee.getMessage());
		}

	  } // try
	  catch (Exception ee) { prp = null; }

          return prp;

      	}

	/**
	 * Returns null if the file cannot be read or parsed.
	 */
	public SOAPEnvelope getUnSignedEnvelopePipe(String xmlFile) {

		String soapMsg = null;

		try  {

			soapMsg = FileUtils.readFileToString(new File(xmlFile),"utf-8");
			Message axisMessage = getAxisMessage(soapMsg);
			SOAPEnvelope unsignedEnvelope = axisMessage.getSOAPEnvelope();
			return unsignedEnvelope;
		}
		catch(Exception ee) { return null; }

	}

	
	public String getSignedEnvelope(SOAPEnvelope unsignedEnvelope, Properties prp) {

		WSSecSignature signer = new WSSecSignature();
                WSSecHeader header = new WSSecHeader();

		try {

                  // get alias, passwd from properties
                  String alias = prp.getProperty("signer.username");
                  String password = prp.getProperty("signer.password");

                  signer.setUserInfo(alias, password);
                  // The signing certificate is embedded as a BinarySecurityToken and referenced
                  // directly; only that one certificate is included, not its chain.
                  signer.setKeyIdentifierType(WSConstants.BST_DIRECT_REFERENCE);
                  signer.setUseSingleCertificate(true);

                  Document doc = unsignedEnvelope.getAsDocument();

		  // add the security header to the document
                  header.setMustUnderstand(true);
                  // The header must exist before the timestamp is built, because the timestamp is
                  // placed inside it.
                  header.insertSecurityHeader(doc); // create new security header
                  
		  // build timestamp
                  WSSecTimestamp timestamp = new WSSecTimestamp();
                  // Expires is set 60 seconds after Created.
                  timestamp.setTimeToLive(60);
                  doc = timestamp.build(doc, header);

                  // An empty id makes each part be located by local name and namespace, so both
                  // the timestamp and the SOAP 1.1 Body are signed.
                  List<WSEncryptionPart> parts = new ArrayList<WSEncryptionPart>();
                  WSEncryptionPart timestampPart =
                          new WSEncryptionPart(WSConstants.TIMESTAMP_TOKEN_LN, WSConstants.WSU_NS, "");
                  WSEncryptionPart bodyPart =
                          new WSEncryptionPart("Body", "http://schemas.xmlsoap.org/soap/envelope/", "");
                  parts.add(timestampPart);
                  parts.add(bodyPart);
                  signer.setParts(parts);

		// sign
                Document signedDoc = signer.build(doc, crypto, header);
                // convert the signed document to a SOAP message
                SOAPMessage signedMessage = AxisUtil.toSOAPMessage(signedDoc);

                ByteArrayOutputStream out =  new ByteArrayOutputStream();
		signedMessage.writeTo(out);
		// The bytes are decoded with the platform default charset, while the prepended declaration
		// states utf-8.
		String strMsg = new String(out.toByteArray());
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + strMsg;

        	}

		catch(Exception ee) { return "-1"; }

	}


	// get Axis message from a given SOAP envelope
	private Message getAxisMessage(String unsignedEnvelope) {

		// Encodes with the platform default charset.
		InputStream inStream = new ByteArrayInputStream (unsignedEnvelope.getBytes());
		Message axisMessage = new Message(inStream);
		axisMessage.setMessageContext(this.msgContext);
		return axisMessage;

	}


}
