// Stand-in for the validation service at TebeMain.url, whose host can't be reached here.
// Run as: java stubs/ValidationService.java PORT; then give TebeMain PROXY=localhost:PORT.
// It reads the multipart/form-data fields that TebeMain.generapost sends and, on the file it gets,
// checks the XBRL instance (serviceRequired=validate) or lists its facts (serviceRequired=view),
// answering html or xml (teberesponse). Any token is taken: sign-in is not rebuilt.
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.regex.*;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.*;
import com.sun.net.httpserver.*;

public class ValidationService {

	static final String XBRLI = "http://www.xbrl.org/2003/instance";
	static final Pattern CAMPO = Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?");

	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/client_TEBEplus/TebeService", ValidationService::rispondi);
		server.start();
		System.out.println("Servizio di validazione su 127.0.0.1:" + args[0]);
	}

	static void rispondi(HttpExchange ex) throws IOException {
		if (!ex.getRequestMethod().equals("POST")) {
			ex.sendResponseHeaders(405, -1);
			return;
		}
		String tipo = ex.getRequestHeaders().getFirst("Content-Type");
		String corpo = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		Map<String, String> campi = new HashMap<>();
		String nomefile = "";
		for (String parte : corpo.split(Pattern.quote("--" + tipo.replaceAll(".*boundary=([^;]*).*", "$1")))) {
			int fine = parte.indexOf("\r\n\r\n");
			Matcher m = CAMPO.matcher(parte);
			if (fine < 0 || !m.find()) continue;
			campi.put(m.group(1), parte.substring(fine + 4, parte.length() - 2));
			if (m.group(3) != null) nomefile = m.group(3);
		}
		List<String[]> fatti = new ArrayList<>();
		List<String> errori = new ArrayList<>();
		Set<String> contesti = new HashSet<>(), unita = new HashSet<>();
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(
					campi.get("xbrlInstanceCompletePath").getBytes(StandardCharsets.ISO_8859_1)));
			Element radice = doc.getDocumentElement();
			if (!"xbrl".equals(radice.getLocalName()) || !XBRLI.equals(radice.getNamespaceURI()))
				errori.add("la radice non e' xbrl nel namespace " + XBRLI);
			NodeList tutti = doc.getElementsByTagName("*");
			for (int i = 0; i < tutti.getLength(); i++) {
				Element e = (Element) tutti.item(i);
				if (XBRLI.equals(e.getNamespaceURI()) && e.getLocalName().equals("context")) contesti.add(e.getAttribute("id"));
				if (XBRLI.equals(e.getNamespaceURI()) && e.getLocalName().equals("unit")) unita.add(e.getAttribute("id"));
				if (e.hasAttribute("contextRef"))
					fatti.add(new String[] { e.getTagName(), e.getAttribute("contextRef"), e.getAttribute("unitRef"), e.getTextContent().trim() });
			}
			for (String[] f : fatti) {
				if (!contesti.contains(f[1])) errori.add("fatto " + f[0] + ": contesto " + f[1] + " assente");
				if (!f[2].isEmpty() && !unita.contains(f[2])) errori.add("fatto " + f[0] + ": unita' " + f[2] + " assente");
			}
		} catch (Exception e) {
			errori.add("XML non ben formato: " + e.getMessage());
		}
		boolean xml = "xml".equals(campi.get("teberesponse"));
		String risposta;
		if ("view".equals(campi.get("serviceRequired"))) {
			risposta = componi(xml, "visualizzazione", nomefile, new String[] { "nome", "contesto", "unita", "valore" }, fatti, errori);
		} else {
			List<String[]> righe = List.of(new String[] { "contesti", "" + contesti.size() }, new String[] { "unita", "" + unita.size() },
					new String[] { "fatti", "" + fatti.size() }, new String[] { "valida", errori.isEmpty() ? "si" : "no" });
			risposta = componi(xml, "validazione", nomefile, new String[] { "voce", "valore" }, righe, errori);
		}
		byte[] b = risposta.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", (xml ? "application/xml" : "text/html") + "; charset=UTF-8");
		ex.sendResponseHeaders(200, b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}

	// Una tabella: in html righe e colonne, in xml un elemento <riga> con un elemento per colonna
	static String componi(boolean xml, String servizio, String file, String[] colonne, List<String[]> righe, List<String> errori) {
		StringBuilder s = new StringBuilder(xml ? "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + servizio + " file=\"" + esc(file) + "\">\n"
				: "<html><head><meta charset=\"UTF-8\"><title>" + servizio + "</title></head><body>\n<h1>" + servizio + " di " + esc(file)
						+ "</h1>\n<table border=\"1\">\n<tr><th>" + String.join("</th><th>", colonne) + "</th></tr>\n");
		for (String[] r : righe) {
			s.append(xml ? "<riga>" : "<tr>");
			for (int i = 0; i < r.length; i++)
				s.append(xml ? "<" + colonne[i] + ">" + esc(r[i]) + "</" + colonne[i] + ">" : "<td>" + esc(r[i]) + "</td>");
			s.append(xml ? "</riga>\n" : "</tr>\n");
		}
		if (!xml) s.append("</table>\n");
		for (String e : errori)
			s.append(xml ? "<errore>" + esc(e) + "</errore>\n" : "<p>Errore: " + esc(e) + "</p>\n");
		return s.append(xml ? "</" + servizio + ">\n" : "</body></html>\n").toString();
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
