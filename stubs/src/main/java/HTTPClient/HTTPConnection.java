// Replaces HTTPClient 0.3-3's HTTPConnection over java.net (members called only): the served 0.3-3 refuses "https" (ProtocolNotSuppException).
package HTTPClient;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class HTTPConnection {

	private String prot;
	private String host;
	private int port;
	private int timeout;

	public HTTPConnection(String prot, String host, int port) {
		this.prot = prot;
		this.host = host;
		this.port = port;
	}

	public void setTimeout(int time) {
		timeout = time;
	}

	public void Post(String file, NVPair[] form) throws IOException {
		StringBuilder body = new StringBuilder();
		for (NVPair pair : form) {
			if (body.length() > 0) {
				body.append('&');
			}
			body.append(URLEncoder.encode(pair.name, StandardCharsets.UTF_8)).append('=').append(URLEncoder.encode(pair.value, StandardCharsets.UTF_8));
		}
		HttpURLConnection con = (HttpURLConnection) new URL(prot, host, port, file.startsWith("/") ? file : "/" + file).openConnection();
		con.setConnectTimeout(timeout);
		con.setReadTimeout(timeout);
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = con.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		// The response is read and dropped; the library's Post instead returns an HTTPResponse to
		// the caller.
		con.getResponseCode();
		con.disconnect();
	}
}
