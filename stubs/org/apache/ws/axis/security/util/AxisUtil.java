// Stand-in for org.apache.ws.axis.security.util.AxisUtil, which came with old
// WSS4J releases for Axis and which no artifact on Maven Central holds.
// Written from its one caller, soap.getSignedEnvelope.
package org.apache.ws.axis.security.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class AxisUtil {

	// the caller writes its own XML declaration, so none is serialised here
	public static SOAPMessage toSOAPMessage(Document doc) throws Exception {

		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		transformer.transform(new DOMSource(doc), new StreamResult(out));
		return MessageFactory.newInstance().createMessage(new MimeHeaders(), new ByteArrayInputStream(out.toByteArray()));

	}
}
