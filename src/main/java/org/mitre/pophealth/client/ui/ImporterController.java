/*
 * Wires the importer window's buttons to PatientImporter. Import reads the form, builds an
 * importer and puts a ProgressJPanel in place of the form. A Swing timer then copies the
 * importer's counters into that panel until the importer reports completion. At that point the
 * outcome dialog is shown and the saved form is put back. The timer, the current importer and the
 * panel are shared by startImport and updateProgress, and each Import replaces the importer and
 * the panel.
 */
package org.mitre.pophealth.client.ui;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JOptionPane;
import javax.swing.Timer;

import org.mitre.pophealth.client.PatientImporter;

/**
 * Joins the importer form to PatientImporter: Import starts the upload and
 * shows its progress in place of the form, Close ends the program.
 */
public class ImporterController {

	private ImporterFrame frame;
	private Container form;
	private ProgressJPanel progressPanel;
	private PatientImporter importer;
	private Timer timer;

	public ImporterController(ImporterFrame importerFrame) {
		this.frame = importerFrame;

		frame.getImportButton().addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				startImport();
			}
		});

		frame.getCloseButton().addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				frame.dispose();
			}
		});

		// Swing timers fire on the event dispatch thread, so updateProgress can set labels
		// directly, and with no initial delay the first tick comes as soon as the timer starts.
		timer = new Timer(250, new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				updateProgress();
			}
		});
		timer.setInitialDelay(0);
	}

	private void startImport() {
		int port;
		try {
			// A blank or non-numeric entry such as "eighty" throws here, and the early return
			// leaves the form shown with no importer built. The hostname is trimmed, but the
			// username and password go through exactly as typed.
			port = Integer.parseInt(frame.getPortField().getText().trim());
		} catch (NumberFormatException e) {
			JOptionPane.showMessageDialog(frame, "The port must be a number.",
					frame.getTitle(), JOptionPane.ERROR_MESSAGE);
			return;
		}

		importer = new PatientImporter(frame.getHostnameField().getText().trim(), port,
				frame.getUsernameField().getText(),
				new String(frame.getPasswordField().getPassword()),
				new File(frame.getFileField().getText()));

		form = frame.getContentPane();
		progressPanel = new ProgressJPanel();
		frame.setContentPane(progressPanel);
		frame.validate();

		importer.startPatientImport();
		timer.start();
	}

	private void updateProgress() {
		int loaded = importer.getPatientsLoaded();
		int total = importer.getTotalPatients();

		progressPanel.getLoadingPatintsValueLabel().setText(loaded + " of " + total);
		// The maximum is set before the value because JProgressBar clamps the value to its range:
		// at 150 of 250, setting the value first against the default maximum of 100 would show
		// 100.
		progressPanel.getPatientLoadProgress().setMaximum(total);
		progressPanel.getPatientLoadProgress().setValue(loaded);
		progressPanel.getFileNameLabel().setText(importer.getCurrentFile());
		progressPanel.getErrorCountLabel().setText(String.valueOf(importer.getErrorCount()));

		if (importer.isComplete()) {
			// Stopped before the modal dialog, which keeps dispatching events while it is open; a
			// running timer would tick again, find the import still complete and open another
			// dialog.
			timer.stop();
			showOutcome(total);

			// the form comes back as it was, to import again or close
			frame.setContentPane(form);
			frame.validate();
			frame.repaint();
		}
	}

	private void showOutcome(int total) {
		String message;
		int type;
		if (importer.isSuccessful()) {
			message = "All " + total + " patients were imported.";
			type = JOptionPane.INFORMATION_MESSAGE;
		} else if (importer.getLoginError()) {
			message = "The login failed: check the username and password.";
			type = JOptionPane.ERROR_MESSAGE;
		} else {
			message = importer.getErrorCount() + " of " + total + " patients failed to import; the log names them.";
			type = JOptionPane.WARNING_MESSAGE;
		}
		JOptionPane.showMessageDialog(frame, message, frame.getTitle(), type);
	}
}
