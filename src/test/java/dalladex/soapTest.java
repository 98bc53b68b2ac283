/*
 * Runs soap_main.main end to end and checks its output with WSS4J. A keystore is made once with
 * keytool, each run writes its input to a fixed unsigned path and reads the result from a fixed
 * signed path, and verify checks that result against the same keystore. The /tmp files and the
 * system properties are shared by every test, so the tests rely on running one at a time.
 */
package dalladex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.apache.wss4j.common.crypto.Crypto;
import org.apache.wss4j.common.crypto.CryptoFactory;
import org.apache.wss4j.common.ext.WSSecurityException;
import org.apache.wss4j.dom.WSConstants;
import org.apache.wss4j.dom.WSDataRef;
import org.apache.wss4j.dom.WSSecurityEngine;
import org.apache.wss4j.dom.WSSecurityEngineResult;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

public class soapTest {

	/**
	 * Both paths are deleted before each signing run, so a signed file left from an earlier run
	 * cannot pass for fresh output.
	 */
	private static final String UNSIGNED = "/tmp/unsigned-pipe";
	private static final String SIGNED = "/tmp/signed-pipe";
	private static final String ENVELOPE = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
		+ "<soapenv:Body><a xmlns=\"urn:t\">one</a><b xmlns=\"urn:t\">two</b></soapenv:Body></soapenv:Envelope>";
	private static String keystore;

	@BeforeClass
	public static void makeKeystore() throws Exception {
		File dir = Files.createTempDirectory("soapTest").toFile();
		keystore = new File(dir, "keystore.jks").getPath();
		String keytool = System.getProperty("java.home") + "/bin/keytool";
		Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "vvptestid", "-keyalg", "RSA",
			"-dname", "CN=vvptestid", "-keystore", keystore, "-storetype", "JKS",
			"-storepass", "changeit", "-keypass", "changeit").start();
		// A non-zero keytool exit stops the class here, rather than surfacing later as a signing
		// failure.
		assertEquals(0, p.waitFor());
	}

	/**
	 * Clears these properties so that one set in a test, such as signer.username, does not carry
	 * into the next test.
	 */
	@After
	public void clearProperties() {
		System.clearProperty("javax.net.ssl.keyStore");
		System.clearProperty("javax.net.ssl.trustStore");
		System.clearProperty("javax.net.ssl.keyStorePassword");
		System.clearProperty("signer.username");
	}

	private String sign(String unsigned) throws Exception {
		Files.deleteIfExists(Paths.get(UNSIGNED));
		Files.deleteIfExists(Paths.get(SIGNED));
		FileUtils.writeStringToFile(new File(UNSIGNED), unsigned, "utf-8");
		// The keystore path is passed as both arguments. The steps around this call rely on main
		// reading UNSIGNED and writing SIGNED.
		soap_main.main(new String[] {keystore, keystore});
		return FileUtils.readFileToString(new File(SIGNED), "utf-8");
	}

	private List<WSSecurityEngineResult> verify(String signed) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		// Namespace-aware parsing is needed because WSS4J finds the Security header and the signed
		// elements by namespace.
		Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(signed.getBytes(StandardCharsets.UTF_8)));
		Properties prp = new Properties();
		prp.setProperty("org.apache.wss4j.crypto.merlin.keystore.file", keystore);
		prp.setProperty("org.apache.wss4j.crypto.merlin.keystore.password", "changeit");
		prp.setProperty("org.apache.wss4j.crypto.merlin.keystore.type", "JKS");
		Crypto crypto = CryptoFactory.getInstance(prp);
		// Runs with no actor and no callback handler, and throws WSSecurityException when a
		// signature does not verify.
		return new WSSecurityEngine().processSecurityHeader(doc, null, null, crypto);
	}

	@Test
	public void signsTimestampAndBody() throws Exception {
		String signed = sign(ENVELOPE);

		List<String> references = new ArrayList<String>();
		for (WSSecurityEngineResult result : verify(signed)) {
			// Only signature results are kept. The local names of their references must read
			// Timestamp then Body, in that order.
			if (WSConstants.SIGN == (Integer) result.get(WSSecurityEngineResult.TAG_ACTION)) {
				for (WSDataRef ref : (List<WSDataRef>) result.get(WSSecurityEngineResult.TAG_DATA_REF_URIS)) {
					references.add(ref.getName().getLocalPart());
				}
			}
		}
		assertEquals("[Timestamp, Body]", references.toString());

		try {
			// Changing the text inside Body must break the digest, so verify has to throw.
			verify(signed.replace(">two<", ">three<"));
			fail("a changed Body verified");
		}
		catch (WSSecurityException expected) { }
	}

	@Test
	public void wrongArgumentCount() throws Exception {
		// Deleted first so the last assertion shows this run wrote nothing.
		Files.deleteIfExists(Paths.get(SIGNED));
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Captures stdout to find the usage message, and the finally block restores it even if
		// main throws.
		System.setOut(new PrintStream(printed));
		try {
			soap_main.main(new String[] {keystore});
		}
		finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("Arguments missing"));
		assertFalse(new File(SIGNED).exists());
	}

	@Test
	public void failuresWriteMinusOne() throws Exception {
		// Input that is not XML and an unknown signer alias must each make main write "-1" instead
		// of a signed envelope.
		assertEquals("-1", sign("no xml here"));

		System.setProperty("signer.username", "nosuchalias");
		assertEquals("-1", sign(ENVELOPE));
	}
}
