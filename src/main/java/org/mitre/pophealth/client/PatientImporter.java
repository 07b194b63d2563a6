/*
 * Uploads every xml file found under a directory tree to an HTTPS server's /records endpoint, one
 * POST per file, with BASIC credentials, and exposes progress for polling callers. The constructor
 * sets up credentials and the auth cache and scans the directory once, which fixes the total
 * count. startPatientImport then posts the files on a background thread. Volatile counters and
 * flags let other threads read the current file, error count, login failure and completion while
 * the upload runs.
 */
package org.mitre.pophealth.client;

import java.io.File;
import java.util.Collection;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.log4j.Logger;

public class PatientImporter {

	private static final Logger logger = Logger.getLogger(PatientImporter.class);

	private String host;
	private int port;
	private String username;
	private String password;
	private File directory;
	/**
	 * Set once from the constructor's scan and never changed afterward; isComplete compares the
	 * loaded count against it.
	 */
	private int totalPatients = 0;
	/**
	 * Counts attempted files rather than successful ones, because it is incremented in a finally
	 * block.
	 */
	private volatile int patientsLoaded = 0;
	private volatile int errors = 0;

	/**
	 * Starts true and can only turn false, so a single failure marks the whole import.
	 */
	private volatile boolean successful = true;
	private boolean started = false;
	private volatile String currentFileName = "";

	private DefaultHttpClient httpclient = new DefaultHttpClient();
	private BasicHttpContext localcontext = new BasicHttpContext();
	private HttpHost targetHost;
	private Collection<File> patientFiles;

	private volatile boolean loginError = false;

	public PatientImporter(String host, int port, String username, String password, File directory) {
		this.host = host;
		this.port = port;
		this.username = username;
		this.password = password;
		this.directory = directory;
		initalize();
	}

	/**
	 * The search recurses into subdirectories and matches only the xml extension. Its result is
	 * kept, so files added after construction are not uploaded.
	 */
	private Collection<File> loadPatientDirectory() {
		String[] extensions = {"xml"};
		return FileUtils.listFiles(directory, extensions, true);
	}

	private void initalize() {

		targetHost = new HttpHost(host, port, "https");
		AuthScope authScope = new AuthScope(targetHost.getHostName(), targetHost.getPort());
		httpclient.getCredentialsProvider().setCredentials(authScope, new UsernamePasswordCredentials(username, password));

		// Create AuthCache instance
        AuthCache authCache = new BasicAuthCache();
        // Generate BASIC scheme object and add it to the local auth cache
        BasicScheme basicAuth = new BasicScheme();
        // Caching the BASIC scheme for the host lets the client send credentials with the first
        // request instead of waiting for a challenge.
        authCache.put(targetHost, basicAuth);

        // Add AuthCache to the execution context
        localcontext.setAttribute(ClientContext.AUTH_CACHE, authCache);

		// With an empty directory the total is 0, so isComplete is true even before the import
		// starts.
		patientFiles = loadPatientDirectory();
		totalPatients = patientFiles.size();

	}

	public void startPatientImport() {

		// Nothing ever resets this flag, so isStarted stays true after the import finishes.
		started = true;

		new Thread(new Runnable() {
			@Override
			public void run() {

				for (File patientFile : patientFiles) {

					currentFileName = patientFile.getName();

					try {

						// The relative path is resolved against targetHost, which is passed to
						// execute.
						HttpPost httppost = new HttpPost("/records");
						FileEntity entity = new FileEntity(patientFile, "text/plain; charset=\"UTF-8\"");
						httppost.setEntity(entity);

						System.out.println("executing request " + httppost.getRequestLine());
						// The same client and the context holding the auth cache are reused for
						// every file, one request at a time.
						HttpResponse response = httpclient.execute(targetHost, httppost, localcontext);
						HttpEntity responseEntity = response.getEntity();
						String result = IOUtils.toString(responseEntity.getContent());

						// Success depends only on the exact body text, not on the status code.
						boolean patientSuccessful = result.equals("patient imported");

						// once any patient fails, the import as a whole stays
						// unsuccessful
						successful = successful && patientSuccessful;

						// a forbidden or redirect response means the login
						// did not go through
						if ((response.getStatusLine().getStatusCode() == HttpStatus.SC_FORBIDDEN) ||
								(response.getStatusLine().getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY)) {
							// This is set independently of the body check and stays true once set.
							loginError = true;
						}

						if (!patientSuccessful) {
							logger.error("patient import failed: " +
										 patientFile.getAbsolutePath() +
										 " : " +
										 result);
							errors++;
						} else {
							logger.info("patient: " +
										patientFile.getAbsolutePath() +
										" imported successfully");
						}

					} catch (Exception e) {
						errors++;
						successful = false;
						logger.error("Error loading patient", e);
					} finally {
						// Runs on success, failure or exception alike, so the count can still
						// reach the total.
						patientsLoaded++;
					}
				}
			}
		}).start();
	}

	/**
	 * For example, with 3 files this returns true after the third attempt, whether or not any of
	 * them succeeded.
	 */
	public boolean isComplete() {
		if (patientsLoaded == totalPatients) {
			return true;
		}
		return false;
	}

	public boolean isSuccessful() {
		if (successful && errors == 0) {
			return true;
		}
		return false;
	}

	public int getTotalPatients() {
		return totalPatients;
	}

	public int getPatientsLoaded() {
		return patientsLoaded;
	}

	public boolean isStarted() {
		return started;
	}

	public String getCurrentFile() {
		return currentFileName;
	}

	public int getErrorCount() {
		return errors;
	}

	public boolean getLoginError() {
		return loginError;
	}

}
