package com.zalnobex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalnobex.TestFiles;
import com.zalnobex.kserver.ssl.SSLAuthManager;
import com.zalnobex.lib.web.KHttpServletRequest;
import com.zalnobex.lib.web.KHttpWebClient;
import com.zalnobex.lib.web.KHttpWebResponse;
import com.fenvavio.ks.Cert;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WebTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Written by the server's handler thread during the request and read by the test after get()
	 * returns.
	 */
	private String authorization;

	private HttpServer serve(HttpServer server) throws Exception {
		// HttpServer matches contexts by path prefix, so /hello/https-guide reaches this handler
		// while /nosuch gets the server's own 404.
		server.createContext("/hello", exchange -> {
			authorization = exchange.getRequestHeaders().getFirst("Authorization");
			byte[] body = "hello body".getBytes();
			// The body length is known beforehand, so the response goes out with that exact
			// Content-Length.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	private KHttpWebResponse get(String url) throws Exception {
		// Every call carries user and pass, which the /hello handler then sees as a Basic
		// Authorization header.
		return new KHttpWebClient().http(url, "user", "pass", (host, session) -> true,
				new SSLAuthManager(new Cert().read(tmp.getRoot() + "/client.p12", "")), "test", 5000, 5000);
	}

	@Test
	public void httpWithBasicAuthorizationAndNotFound() throws Exception {
		TestFiles.keystores(tmp.getRoot());
		HttpServer server = serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		KHttpWebResponse r = get(base + "/hello");
		assertEquals(200, r.getResponse_code());
		assertEquals("OK", r.getResponse_message());
		assertEquals("hello body", new String(r.getData()));
		// Basic credentials are the Base64 form of "user:pass".
		assertEquals("Basic " + Base64.getEncoder().encodeToString("user:pass".getBytes()), authorization);
		assertEquals("hello body", new String(get(base + "/hello/https-guide").getData()));
		KHttpWebResponse missing = get(base + "/nosuch");
		assertEquals(404, missing.getResponse_code());
		// A 404 response yields null data, not an empty array.
		assertNull(missing.getData());
		server.stop(0);
	}

	@Test
	public void aRefusedConnectionIsLoggedAndThrown() throws Exception {
		TestFiles.keystores(tmp.getRoot());
		// System.out is swapped for a buffer to capture the client's log line; finally restores it
		// even when no exception comes.
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true));
		try {
			get("http://127.0.0.1:" + TestFiles.freePort() + "/hello");
			fail("no exception");
		} catch (ConnectException expected) {
		} finally {
			System.setOut(out);
		}
		assertTrue(log.toString(), log.toString().contains("KHttpWebClient http Web Access failed."));
	}

	@Test
	public void https() throws Exception {
		TestFiles.keystores(tmp.getRoot());
		KeyStore ks = new Cert().read(tmp.getRoot() + "/server.p12", "");
		// The server presents only server.p12's key; the null trust managers and null random leave
		// JSSE's defaults in place.
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(ks, new char[0]);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(context));
		serve(https);
		// Goes through the same get(), so the TLS connection relies on the trust manager from
		// client.p12 and the host check that accepts every host.
		KHttpWebResponse r = get("https://127.0.0.1:" + https.getAddress().getPort() + "/hello");
		assertEquals(200, r.getResponse_code());
		assertEquals("hello body", new String(r.getData()));
		https.stop(0);
	}

	private KHttpServletRequest request(Map<String, Object> values, String url, String context_path) {
		// getParameter reads from values and setAttribute writes into them, so the test can see
		// exactly what KHttpServletRequest passes through; every other method returns null.
		HttpServletRequest r = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getParameter":
						return values.get(args[0]);
					case "setAttribute":
						// Returns the previous value, as Map.put does.
						return values.put((String) args[0], args[1]);
					case "getRequestURL":
						return new StringBuffer(url);
					case "getContextPath":
						return context_path;
					default:
						return null;
					}
				});
		return new KHttpServletRequest(r);
	}

	@Test
	public void servletRequestRules() throws Exception {
		Map<String, Object> values = new HashMap<String, Object>();
		KHttpServletRequest r = request(values, "https://www.example.com:8443/app/page", "/app");
		// Each value holds something the wrapper must reject with ServletException: a comma, a
		// semicolon, a double dash, a backslash, an angle bracket or the word script.
		for (String bad : new String[] { "a,b", "a;b", "a--b", "a\\b", "a<b", "a>b", "a script" }) {
			values.put("p", bad);
			try {
				r.getParameter("p");
				fail(bad);
			} catch (ServletException expected) {
			}
		}
		values.put("p", "plain value");
		assertEquals("plain value", r.getParameter("p"));
		// A parameter that is absent gives null, not an exception.
		assertNull(r.getParameter("none"));
		r.setAttribute("a", "<a href=\"x\">&'</a>");
		// The stored attribute is HTML-escaped: < becomes &lt;, " becomes &quot;, & becomes &amp;
		// and ' becomes &#39;.
		assertEquals("&lt;a href=&quot;x&quot;&gt;&amp;&#39;&lt;/a&gt;", values.get("a"));
		// The site name is only the host of the request URL, so the port 8443 is dropped, and a
		// plain http URL with no port gives the same name.
		assertEquals("www.example.com", r.getSite_name());
		assertEquals("www.example.com", request(values, "http://www.example.com/app/page", "/app").getSite_name());
	}
}
