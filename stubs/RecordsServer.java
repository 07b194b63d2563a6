/*
 * A stand-in for the records server, which is another product and is not
 * rebuilt here. Written from what PatientImporter expects of it: POST /records
 * with basic authentication, answered "patient imported" when the record is
 * taken, 403 when the login does not go through. It speaks https only, with
 * the key that the standard javax.net.ssl.keyStore settings name.
 *
 * Start: java -Djavax.net.ssl.keyStore=KEYSTORE -Djavax.net.ssl.keyStorePassword=STOREPASS
 *            stubs/RecordsServer.java PORT USERNAME PASSWORD FOLDER
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.helpers.DefaultHandler;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class RecordsServer {

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		final String authorization = "Basic " + Base64.getEncoder().encodeToString(
				(args[1] + ":" + args[2]).getBytes(StandardCharsets.UTF_8));
		final File folder = new File(args[3]);

		HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		server.createContext("/records", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				if (!"POST".equals(exchange.getRequestMethod()) || !"/records".equals(exchange.getRequestURI().getPath())) {
					answer(exchange, 404, "only POST /records is answered");
				} else if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
					answer(exchange, 403, "login failed");
				} else {
					byte[] record = read(exchange.getRequestBody());
					try {
						DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
						builder.setErrorHandler(new DefaultHandler());
						builder.parse(new ByteArrayInputStream(record));
						Path saved = Files.createTempFile(folder.toPath(), "patient-", ".xml");
						Files.write(saved, record);
						System.out.println("stored " + saved);
						answer(exchange, 200, "patient imported");
					} catch (Exception e) {
						answer(exchange, 400, "patient not imported: " + e.getMessage());
					}
				}
			}
		});
		server.start();
		System.out.println("records server stand-in on https port " + port + ", storing into " + folder);
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void answer(HttpExchange exchange, int status, String body) throws IOException {
		if (status != 200) {
			System.out.println("refused " + exchange.getRequestMethod() + " " + exchange.getRequestURI()
					+ " (" + status + "): " + body);
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
