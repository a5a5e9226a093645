// STAND-IN for the company server, which can't be had here: a small working replacement on the JDK's
// own HTTP server. It serves the customers from a JSON data file, and records and lists every tag
// registration and error report that it receives.
//   GET /customers       the data file
//   POST /tag, /error    recorded (and printed)
//   GET /received        what was recorded, one line each
// Run: java stubs/CompanyServer.java [port, 8080] [data file, stubs/customers.json]
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CompanyServer
{
	public final List<String> arReceived = Collections.synchronizedList(new ArrayList<String>());
	public final HttpServer server;

	public CompanyServer(int nPort, String strDataFile) throws IOException
	{
		String strCustomers = Files.readString(Paths.get(strDataFile));
		server = HttpServer.create(new InetSocketAddress("localhost", nPort), 0);
		server.createContext("/customers", exchange -> Answer(exchange, strCustomers));
		server.createContext("/tag", this::Record);
		server.createContext("/error", this::Record);
		server.createContext("/received", exchange -> Answer(exchange, String.join("\n", arReceived)));
		server.start();
	}

	public int GetPort()
	{
		return server.getAddress().getPort();
	}

	private void Record(HttpExchange exchange) throws IOException
	{
		String strEntry = exchange.getRequestURI().getPath() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		arReceived.add(strEntry);
		System.out.println("received " + strEntry);
		Answer(exchange, "OK");
	}

	private static void Answer(HttpExchange exchange, String strBody) throws IOException
	{
		byte[] arBody = strBody.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, arBody.length);
		try (OutputStream out = exchange.getResponseBody()) { out.write(arBody); }
	}

	public static void main(String[] args) throws IOException
	{
		CompanyServer companyServer = new CompanyServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
				args.length > 1 ? args[1] : "stubs/customers.json");
		System.out.println("Company server stand-in on http://localhost:" + companyServer.GetPort());
	}
}
