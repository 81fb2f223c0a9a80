/*
 * Command-line client that sends a local XBRL instance file to a remote validation or viewing
 * service and opens the reply. It checks the arguments first, then builds a multipart POST of
 * fixed form fields plus the file, and sends it through one shared HTTP client, optionally via a
 * proxy. The response body is saved as uscita.html or uscita.xml in the exchange directory and
 * then opened with the Windows shell handler. controllaparametri must run before generapost and
 * eseguimetodopost, because it sets the directory, service and proxy fields they read.
 */
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class TebeMain {

	public static void main(String[] args) throws Throwable {

		TebeMain tb = new TebeMain();
		
		System.out.println("Parametri:");
		
		for (int i=0; i<args.length;i++){
			System.out.println(args[i].trim());
		}
		
		System.out.println("URL: "+tb.url);
		tb.controllaparametri(args);

		// args[0] is relative to the exchange directory, so DIRETTORIO=C:\x with args[0]=a.xbrl
		// gives C:\x\a.xbrl on Windows.
		String filepath =  tb.direttorio+ FS+ args[0];
		// Parametri per la post
		String respkind=args[1];
		String tkauth="";
		// The literal "notoken" leaves tkauth empty, which makes generapost send its fixed default
		// token instead.
		if (!args[2].equals("notoken")) tkauth=args[2];

		// Exit codes: -1 means the request could not be built, -2 means sending failed or the
		// status was not 200, and -3 means the reply had no body.
		HttpPost hp = tb.generapost(tb.url,filepath,tkauth,respkind );
		if (hp == null) System.exit(-1);
		HttpResponse hr = tb.eseguimetodopost(hp);
		if (hr == null) System.exit(-2);
		if (hr.getStatusLine().getStatusCode() != HttpStatus.SC_OK) System.exit(-2);
		HttpEntity he = hr.getEntity();
		if (he == null) System.exit(-3);
		
		String pathout="";
		// The service "view" forces the HTML file whatever args[1] says, matching the teberesponse
		// value that generapost sends.
		if (respkind.equals("html") || tb.servizio.equals("view")) pathout = tb.direttorio+ FS+tb.UscitaHtml;
		else pathout = tb.direttorio+ FS+tb.UscitaXml;
				
		File delfile = new File(pathout);
		// The delete result is ignored, so a missing output file is not an error.
		delfile.delete();
		
		int count = 0;
		byte bytes[] = new byte[8192];
		FileOutputStream fout = null;
		BufferedInputStream br = null;
		
		fout = new FileOutputStream(pathout);
		br = new BufferedInputStream(he.getContent());

 		// read returns at most the buffer length, so count stays within 8192 and the loop ends
 		// only when the stream returns -1.
 		count = br.read(bytes);
 		while ((count != -1) && (count <= 8192)){
 			fout.write(bytes, 0, count);
 			count = br.read(bytes);
 		}
 		
 		if (count != -1){
 			fout.write(bytes, 0, count);
 		}
 		
 		br.close();
 		fout.flush();
 		fout.close();
		
		tb.visuaoutput(pathout);
		System.exit(0);

	}
	
	/**
	 * Adds each text field as a part, in list order, and the file last under
	 * xbrlInstanceCompletePath. Any failure outside the per-field loop prints error 7 and returns
	 * null.
	 */
	public HttpPost generapost(String Url, String filename, String aute, String resp){
		HttpPost httpost = new HttpPost(Url);
		try{
			MultipartEntity e = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();

			nvps.add(new BasicNameValuePair("serviceDetails", "complete"));
			nvps.add(new BasicNameValuePair("validationProfile", "complete"));
			
			// An empty service and any value other than "view" both request "validate"; only the
			// printed label differs.
			if (servizio.equals("")) {
				nvps.add(new BasicNameValuePair("serviceRequired", "validate"));
				System.out.println("ValidazioneDefault");
			}else{
				if (servizio.equals("view")) {
					nvps.add(new BasicNameValuePair("serviceRequired", "view"));
					System.out.println("Visualizzazione");
				}else{
					nvps.add(new BasicNameValuePair("serviceRequired", "validate"));
					System.out.println("Validazione");
				}
			}
			
			if (aute.equals("")){
				nvps.add(new BasicNameValuePair("token", "TOKEN_PLACEHOLDER"));
			}else{
				nvps.add(new BasicNameValuePair("token",aute));
			}
			
			// "view" always gets an HTML reply; otherwise args[1] must be exactly "html" for HTML,
			// and any other value gives XML.
			if (servizio.equals("view")) {
				nvps.add(new BasicNameValuePair("teberesponse", "html"));
			}else{
				if (resp.equals("html")) {
					nvps.add(new BasicNameValuePair("teberesponse", "html"));
				}else{
					nvps.add(new BasicNameValuePair("teberesponse", "xml"));
				}
			}

			nvps.add(new BasicNameValuePair("dataAtto", ""));
			nvps.add(new BasicNameValuePair("outputTF", "html"));
			nvps.add(new BasicNameValuePair("tfLanguage", "it"));
			
			for (int k=0;k<nvps.size();k++){
				NameValuePair n = nvps.get(k);
				// A field that fails here is printed and skipped, so the request is still sent
				// without it.
				try {
					e.addPart(n.getName(), new StringBody(n.getValue()) );
				}catch(Throwable t) {t.printStackTrace();};
			}
			
			FileBody bin = new FileBody(new File(filename));
			e.addPart("xbrlInstanceCompletePath", bin);
			httpost.setEntity(e);
		} catch (Throwable t) {
			t.printStackTrace();
			chiamaerrore(7);
			return null;
		}
		return httpost;
	}

	/**
	 * Proxy settings are applied only when a proxy port was parsed. They are written into the
	 * shared client's parameters, so they also apply to any later call. A failure prints error 8
	 * and returns null.
	 */
	public HttpResponse eseguimetodopost(HttpPost httpost){
		try{
			if (iproxyport != 0) {
				HttpHost proxysenig = new HttpHost(sproxyhost, iproxyport);
				httpclient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxysenig);
				
				List<String> authPrefs = new ArrayList<String>(2);
				authPrefs.add("Basic");
				authPrefs.add("Digest");
			    httpclient.getParams().setParameter("http.auth.proxy-scheme-pref", authPrefs);
				httpclient.getParams().setParameter("http.auth.target-scheme-pref", authPrefs);
			}
			return httpclient.execute(httpost);
		} catch (Throwable t) {
			t.printStackTrace();
			chiamaerrore(8);
			return null;
		}
	}

	public void chiamaerrore(int errore)	{
		System.out.println("Errore: " + errore);
	}
	
	/**
	 * Needs at least four arguments. Every argument is scanned for the prefixes DIRETTORIO, PROXY
	 * and SERVIZIO, compared case-insensitively. For example, "PROXY=host:8080" gives host "host"
	 * and port 8080, and "DIRETTORIO=C:\x" must name an existing directory. Bad input exits with
	 * codes 1 to 4.
	 */
	public void controllaparametri(String[] parametri){
		
		if ( parametri.length < 4) {
			System.out.println("\nPer controllo usa i parametri: file-xbrl tipo-risposta token-autenticazione \"DIRETTORIO=XXXXX\" <\"PROXY=HOST:PORT\">\n");
			System.exit(1);
		}
		
		for (int k=0; k<parametri.length; k++){
			String daprocessare = parametri[k].trim();
			int indiceuguale=parametri[k].indexOf("=");
			int indiceduepunti=parametri[k].indexOf(":");
			if (daprocessare.toUpperCase().startsWith("DIRETTORIO") && indiceuguale != -1){
				direttorio = daprocessare.substring(indiceuguale+1);
				File chkdir = new File(direttorio);
				if (!chkdir.isDirectory())	{
					System.out.println("Direttorio di interscambio non valido");
					System.exit(2);
				}
			}
			if (daprocessare.toUpperCase().startsWith("PROXY") && indiceduepunti != -1){
				sproxyhost = daprocessare.substring(indiceuguale+1, indiceduepunti);
				sproxyport = daprocessare.substring(indiceduepunti+1);
				try{
					iproxyport = Integer.parseInt(sproxyport.trim());
				}catch(Throwable t){
					System.out.println("Port Proxy non valida\n");
					System.exit(3);
				}
				if (sproxyhost.length() == 0){
					System.out.println("Host Proxy non valido (len=0)\n");
					System.exit(4);
				}
			}
			if (daprocessare.toUpperCase().startsWith("SERVIZIO") && indiceuguale != -1){
				srv = daprocessare.substring(indiceuguale+1);
				servizio = srv.trim();
				// This tests the untrimmed value, so "SERVIZIO= " sets servizio to empty without
				// printing the default message.
				if (srv.equals("")){
					System.out.println("Servizio di default = validazione \n");
				}
			}
		}
		// DIRETTORIO is mandatory even when the argument count is enough.
		if (direttorio.length() == 0){
			System.out.println("\nPer controllo usa i parametri: file-xbrl tipo-risposta token-autenticazione \"DIRETTORIO=XXXXX\" <\"PROXY=HOST:PORT\">\n");
			System.exit(4);
		}
	}
	
	 /**
	  * Opens the file with the Windows default program through rundll32, waits for the launcher
	  * and prints its exit value. Failures are only printed.
	  */
	 public void visuaoutput(String perco){
		try {
			String cmd = "rundll32 url.dll,FileProtocolHandler " + perco;
			Runtime rt = Runtime.getRuntime();
			Process proc = rt.exec(cmd); 
			int exitVal = proc.waitFor(); 
			System.out.println("ExitValue: " + exitVal); 
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	 
	 /**
	  * A single client is shared by every request, and eseguimetodopost may add proxy settings to
	  * it.
	  */
	 public DefaultHttpClient httpclient = new DefaultHttpClient();
	 public String url = "http://tebe.infocamere.it/client_TEBEplus/TebeService";
	 public String UscitaHtml="uscita.html";
	 public String UscitaXml="uscita.xml";
	 private  String sproxyhost = new String("");
	 private  String sproxyport = new String("");
	 private  String servizio = new String("");
	 private  String srv = new String("");
	 /**
	  * Zero means no proxy was given.
	  */
	 private int iproxyport = 0;
	 private String direttorio = new String("");
	 private static String FS=File.separator;
	 
}
