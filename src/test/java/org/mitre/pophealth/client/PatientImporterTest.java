/*
 * Runs PatientImporter against RecordsServer over https on localhost. One server per test class
 * stores accepted records in a class-wide folder. Each test writes patient files into its own
 * folder and waits until the import completes. The static helpers are shared with
 * ImporterControllerTest.
 */
package org.mitre.pophealth.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PatientImporterTest {

	public static final String USERNAME = "importer";
	public static final String PASSWORD = "secret";

	/**
	 * One folder serves the whole class. Only the first test's records are accepted, since the
	 * others are refused, so its count of 2 holds in any test order.
	 */
	@ClassRule
	public static TemporaryFolder stored = new TemporaryFolder();
	@Rule
	public TemporaryFolder patients = new TemporaryFolder();

	private static int port;

	@BeforeClass
	public static void startServer() throws Exception {
		port = startRecordsServer(stored.getRoot());
	}

	/** Starts the records server stand-in (stubs/) through its main on a free port, and returns the port. */
	public static int startRecordsServer(File folder) throws Exception {
		useSelfSignedCertificate();
		// Port 0 lets the system pick a free port, and the socket is closed so that RecordsServer
		// can bind the same number.
		ServerSocket socket = new ServerSocket(0);
		int freePort = socket.getLocalPort();
		socket.close();
		// Reflection is needed because RecordsServer is in the unnamed package, which code in a
		// named package cannot import. Its main returns once the server has started.
		Class.forName("RecordsServer").getMethod("main", String[].class).invoke(null,
				(Object) new String[] {String.valueOf(freePort), USERNAME, PASSWORD, folder.getPath()});
		return freePort;
	}

	/** Has keytool make a certificate for localhost, which the stand-in serves and this JVM trusts. */
	private static void useSelfSignedCertificate() throws Exception {
		// The second test class to start a server in the same JVM finds these properties set and
		// reuses the first key store.
		if (System.getProperty("javax.net.ssl.keyStore") != null) {
			return;
		}
		File folder = Files.createTempDirectory("records").toFile();
		folder.deleteOnExit();
		File keyStore = new File(folder, "records.p12");
		keyStore.deleteOnExit();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "records", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
				"-keystore", keyStore.getPath(), "-storepass", "changeit").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		// One file serves as both key store and trust store, so the certificate that RecordsServer
		// presents is one this JVM trusts. The properties must be set before the default
		// SSLContext is first created, because it reads them only once.
		for (String store : new String[] {"keyStore", "trustStore"}) {
			System.setProperty("javax.net.ssl." + store, keyStore.getPath());
			System.setProperty("javax.net.ssl." + store + "Password", "changeit");
		}
	}

	/** Polls until the value is there, for ten seconds at the most. */
	public static <T> T waitFor(Callable<T> value) throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		T found;
		// Null and Boolean.FALSE both mean "not yet", so the same loop can wait for an object to
		// appear or for a condition to turn true. The deadline is checked before each 50 ms sleep.
		while ((found = value.call()) == null || Boolean.FALSE.equals(found)) {
			assertTrue("timed out waiting", System.currentTimeMillis() < deadline);
			Thread.sleep(50);
		}
		return found;
	}

	public static File record(File folder, String path, String content) throws Exception {
		File file = new File(folder, path);
		// FileUtils creates missing parent folders such as south/deeper.
		FileUtils.writeStringToFile(file, content, StandardCharsets.UTF_8);
		return file;
	}

	private PatientImporter importAll(String password) throws Exception {
		PatientImporter importer = new PatientImporter("localhost", port, USERNAME, password, patients.getRoot());
		importer.startPatientImport();
		waitFor(importer::isComplete);
		return importer;
	}

	@Test
	public void importsEveryRecordUnderTheFolder() throws Exception {
		record(patients.getRoot(), "north/one.xml", "<patient><id>1</id></patient>");
		record(patients.getRoot(), "south/deeper/two.xml", "<patient><id>2</id></patient>");
		record(patients.getRoot(), "notes.txt", "not a record");

		PatientImporter importer = importAll(PASSWORD);

		// A total of 2 shows that notes.txt is not counted and that nested folders are walked.
		assertEquals(2, importer.getTotalPatients());
		assertEquals(2, importer.getPatientsLoaded());
		assertTrue(importer.isSuccessful());
		assertFalse(importer.getLoginError());
		assertEquals(2, stored.getRoot().list().length);
	}

	@Test
	public void refusedRecordIsCountedAndLoggedWithItsPath() throws Exception {
		StringWriter log = new StringWriter();
		// The appender collects what PatientImporter logs. The whole log becomes the failure
		// message if the broken record's path is missing from it.
		Logger.getLogger(PatientImporter.class).addAppender(new WriterAppender(new SimpleLayout(), log));
		File broken = record(patients.getRoot(), "broken.xml", "<patient><id>");

		PatientImporter importer = importAll(PASSWORD);

		assertEquals(1, importer.getErrorCount());
		assertFalse(importer.isSuccessful());
		assertFalse(importer.getLoginError());
		assertTrue(log.toString(), log.toString().contains(broken.getAbsolutePath()));
	}

	@Test
	public void wrongPasswordIsALoginError() throws Exception {
		record(patients.getRoot(), "one.xml", "<patient><id>1</id></patient>");

		PatientImporter importer = importAll("wrong");

		assertTrue(importer.getLoginError());
		assertFalse(importer.isSuccessful());
	}
}
