// Stand-in for the ad report server (an ad service, not rebuilt here): serves http on port 8070
// of this machine, answers GET /cgi-bin/reportad.py with 200 and prints each report.
// Run: java stubs/ReportServer.java
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class ReportServer {
	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8070), 0);
		server.createContext("/cgi-bin/reportad.py", exchange -> {
			String query = exchange.getRequestURI().getQuery();
			System.out.println("report " + (query == null ? "" : query.replace('&', ' ')));
			exchange.sendResponseHeaders("GET".equals(exchange.getRequestMethod()) ? 200 : 405, -1);
			exchange.close();
		});
		server.start();
		System.out.println("report server listening on port 8070");
	}
}
