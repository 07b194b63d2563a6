/*
 * Opens the real window through ImporterFrame.main and fills its fields on the event dispatch
 * thread. It then reads the text of the JOptionPane dialogs the window opens, against its own
 * RecordsServer started with PatientImporterTest's helpers. Every window is disposed after each
 * test, so each test finds a fresh frame.
 */
package org.mitre.pophealth.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mitre.pophealth.client.PatientImporterTest.PASSWORD;
import static org.mitre.pophealth.client.PatientImporterTest.USERNAME;
import static org.mitre.pophealth.client.PatientImporterTest.record;
import static org.mitre.pophealth.client.PatientImporterTest.startRecordsServer;
import static org.mitre.pophealth.client.PatientImporterTest.waitFor;

import java.awt.Frame;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the window as ImporterFrame.main joins it, against the records server stand-in. */
public class ImporterControllerTest {

	@ClassRule
	public static TemporaryFolder stored = new TemporaryFolder();
	@Rule
	public TemporaryFolder patients = new TemporaryFolder();

	private static int port;
	private ImporterFrame frame;

	@BeforeClass
	public static void startServer() throws Exception {
		port = startRecordsServer(stored.getRoot());
	}

	@Before
	public void start() throws Exception {
		ImporterFrame.main(new String[0]);
		// Frame.getFrames can still list frames disposed by earlier tests, so only a showing
		// ImporterFrame is taken. Polling covers a window that appears after main returns.
		frame = waitFor(() -> {
			for (Frame shown : Frame.getFrames()) {
				if (shown instanceof ImporterFrame && shown.isShowing()) {
					return (ImporterFrame) shown;
				}
			}
			return null;
		});
	}

	@After
	public void closeWindows() throws Exception {
		// Waiting on the event dispatch thread makes sure any dialog a test left open is gone
		// before the next test looks for windows.
		SwingUtilities.invokeAndWait(() -> {
			for (Window window : Window.getWindows()) {
				window.dispose();
			}
		});
	}

	private static JDialog showingDialog() {
		for (Window window : Window.getWindows()) {
			if (window instanceof JDialog && window.isShowing()) {
				return (JDialog) window;
			}
		}
		return null;
	}

	private static String messageOf(JDialog dialog) {
		// A JOptionPane dialog holds the option pane as the first component of its content pane;
		// the file chooser test reads its dialog the same way.
		return ((JOptionPane) dialog.getContentPane().getComponent(0)).getMessage().toString();
	}

	private String importAndReadOutcome(String password) throws Exception {
		record(patients.getRoot(), "one/first.xml", "<patient><id>1</id></patient>");
		record(patients.getRoot(), "two/second.xml", "<patient><id>2</id></patient>");
		// invokeAndWait returns here because startImport does not block once the timer starts; the
		// outcome dialog comes later and is polled for.
		SwingUtilities.invokeAndWait(() -> {
			frame.getHostnameField().setText("localhost");
			frame.getPortField().setText(String.valueOf(port));
			frame.getUsernameField().setText(USERNAME);
			frame.getPasswordField().setText(password);
			frame.getFileField().setText(patients.getRoot().getPath());
			frame.getImportButton().doClick();
		});
		return messageOf(waitFor(ImporterControllerTest::showingDialog));
	}

	@Test
	public void startOpensTheForm() {
		assertEquals("popHealth Patient Importer", frame.getTitle());
		assertTrue(frame.getImportButton().isShowing());
	}

	@Test
	public void importCountsEveryRecordAndTellsTheOutcome() throws Exception {
		String outcome = importAndReadOutcome(PASSWORD);

		assertEquals("All 2 patients were imported.", outcome);
		// The progress panel is still the content pane while the dialog is open, because the form
		// is put back only after the dialog closes.
		assertEquals("2 of 2", ((ProgressJPanel) frame.getContentPane()).getLoadingPatintsValueLabel().getText());
		SwingUtilities.invokeAndWait(() -> showingDialog().dispose());
		waitFor(() -> frame.getImportButton().isShowing());
		// The same form container comes back, so the folder typed before the import is still in
		// the field.
		assertEquals(patients.getRoot().getPath(), frame.getFileField().getText());
	}

	@Test
	public void wrongPasswordIsToldAsAFailedLogin() throws Exception {
		assertTrue(importAndReadOutcome("wrong").contains("login failed"));
	}

	@Test
	public void portThatIsNotANumberStartsNothing() throws Exception {
		// invokeLater is used because the error dialog is modal, and inside invokeAndWait doClick
		// would not return until the dialog closed.
		SwingUtilities.invokeLater(() -> {
			frame.getPortField().setText("eighty");
			frame.getImportButton().doClick();
		});
		JDialog message = waitFor(ImporterControllerTest::showingDialog);

		assertTrue(messageOf(message).contains("port"));
		// The early return on a bad port leaves the form as the content pane.
		assertFalse(frame.getContentPane() instanceof ProgressJPanel);
	}

	@Test
	public void chooseFillsThePatientsDirectory() throws Exception {
		SwingUtilities.invokeLater(() -> frame.getChooseFileButton().doClick());
		JFileChooser chooser = (JFileChooser) waitFor(ImporterControllerTest::showingDialog).getContentPane().getComponent(0);
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(patients.getRoot());
			chooser.approveSelection();
		});

		waitFor(() -> patients.getRoot().getAbsolutePath().equals(frame.getFileField().getText()));
	}

	@Test
	public void closeEndsTheWindow() throws Exception {
		SwingUtilities.invokeAndWait(() -> frame.getCloseButton().doClick());

		// doClick runs the listener at once, so dispose has already released the frame when
		// invokeAndWait returns.
		assertFalse(frame.isDisplayable());
	}
}
