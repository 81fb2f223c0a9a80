/*
 * Tests TebeMain end to end by running it as a separate java process against an HTTP server on a
 * free loopback port, which it is given through PROXY. The server's handler records the last
 * request in richiesta and answers with stato and risposta, which a test may change before it runs
 * TebeMain. Each test then checks the exit code, the recorded request and the files written to the
 * temporary folder. The tests expect exit codes 1 to 4 for bad parameters and 254 when the service
 * fails.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

// Ogni test esegue TebeMain in una JVM figlia, con un server locale come PROXY
public class TebeMainTest {

	/**
	 * The temporary folder is both DIRETTORIO and the place where avvia writes istanza.xbrl and
	 * uscita reads the output.
	 */
	@Rule public TemporaryFolder cartella = new TemporaryFolder();
	private HttpServer server;
	private String richiesta;
	private String output;
	private int stato = 200;
	private byte[] risposta = "<p>risposta</p>".getBytes();

	@Before
	public void avvia() throws Exception {
		// Port 0 lets the system choose a free port, and esegui reads it back with getAddress.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			// The body is decoded as ISO-8859-1 so that each byte maps to exactly one char. Each
			// request overwrites the previous one.
			richiesta = ex.getRequestURI() + "\n" + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			ex.sendResponseHeaders(stato, risposta.length);
			ex.getResponseBody().write(risposta);
			ex.close();
		});
		server.start();
		Files.write(cartella.newFile("istanza.xbrl").toPath(), "<xbrl>istanza</xbrl>".getBytes());
	}

	@After
	public void ferma() {
		server.stop(0);
	}

	private int lancia(String... args) throws Exception {
		// The child uses the same java binary and classpath as the test, so it can find TebeMain.
		List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "TebeMain"));
		cmd.addAll(Arrays.asList(args));
		// Stderr is merged into stdout, and the output is read in full before waitFor, so the
		// child cannot block on a full pipe. The output then serves as the message when an
		// assertion fails.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		output = new String(p.getInputStream().readAllBytes());
		return p.waitFor();
	}

	private int esegui(String tipo, String token, String... altri) throws Exception {
		// Every call passes the same relative instance name, temporary directory and local proxy,
		// and the extra arguments go last.
		List<String> args = new ArrayList<>(Arrays.asList("istanza.xbrl", tipo, token, "DIRETTORIO=" + cartella.getRoot(), "PROXY=127.0.0.1:" + server.getAddress().getPort()));
		args.addAll(Arrays.asList(altri));
		return lancia(args.toArray(new String[0]));
	}

	private void campi(String... nomiValori) {
		// The arguments are read as name and value pairs. Each pair must appear as a multipart
		// field: a name header, a blank line, then the value ending in CRLF. An odd count makes
		// the last index overflow.
		for (int i = 0; i < nomiValori.length; i += 2)
			assertTrue(nomiValori[i], richiesta.contains("name=\"" + nomiValori[i] + "\"\r\n\r\n" + nomiValori[i + 1] + "\r\n"));
	}

	private byte[] uscita(String nome) throws Exception {
		return Files.readAllBytes(new File(cartella.getRoot(), nome).toPath());
	}

	@Test
	public void validaHtmlSenzaToken() throws Exception {
		assertEquals(output, 0, esegui("html", "notoken"));
		assertTrue(richiesta.startsWith(new TebeMain().url + "\n"));
		// With notoken, the test expects the literal TOKEN_PLACEHOLDER to be sent as the token.
		campi("serviceRequired", "validate", "teberesponse", "html", "token", "TOKEN_PLACEHOLDER");
		assertTrue(richiesta.contains("name=\"xbrlInstanceCompletePath\"; filename=\"istanza.xbrl\""));
		assertTrue(richiesta.contains("\r\n\r\n<xbrl>istanza</xbrl>\r\n"));
		assertArrayEquals(risposta, uscita("uscita.html"));
	}

	@Test
	public void validaXmlConToken() throws Exception {
		assertEquals(output, 0, esegui("xml", "abc123"));
		campi("serviceRequired", "validate", "teberesponse", "xml", "token", "abc123");
		assertArrayEquals(risposta, uscita("uscita.xml"));
	}

	@Test
	public void visualizzaRispondeSempreHtml() throws Exception {
		assertEquals(output, 0, esegui("xml", "notoken", "SERVIZIO=view"));
		campi("serviceRequired", "view", "teberesponse", "html");
	}

	@Test
	public void erroriDeiParametri() throws Exception {
		// The expected codes are 1 with no DIRETTORIO, 2 when the directory is missing, 3 for a
		// non-numeric port and 4 for an empty host.
		assertEquals(1, lancia("istanza.xbrl", "html", "notoken"));
		assertEquals(2, lancia("istanza.xbrl", "html", "notoken", "DIRETTORIO=" + cartella.getRoot() + "/manca"));
		assertEquals(3, esegui("html", "notoken", "PROXY=127.0.0.1:porta"));
		assertEquals(4, esegui("html", "notoken", "PROXY=:8080"));
	}

	@Test
	public void erroriDelServizio() throws Exception {
		// Any non-200 status that the server returns is expected to end in exit code 254.
		stato = 500;
		assertEquals(254, esegui("html", "notoken"));
		int libera;
		// Binding port 0 and then closing the socket yields a port that nothing listens on, so the
		// connection should be refused.
		try (ServerSocket s = new ServerSocket(0)) {
			libera = s.getLocalPort();
		}
		assertEquals(254, esegui("html", "notoken", "PROXY=127.0.0.1:" + libera));
		assertTrue(output, output.contains("Errore: 8"));
	}
}
