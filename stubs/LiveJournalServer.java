// Stand-in for LiveJournal's FOAF, RSS and userpic service: a small HTTP server that answers a GET
// of any URL with the file at <folder>/<request path>, and 404 when there is none. The program
// reaches it through the JVM's proxy settings (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class LiveJournalServer {

  public static void main(String[] args) throws IOException {
    final File folder = new File(args[1]);
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);

    server.createContext("/", new HttpHandler() {
      public void handle(HttpExchange exchange) throws IOException {
        // A proxy request names the whole URL; only its path picks the file.
        File file = new File(folder, exchange.getRequestURI().getPath());
        System.out.println(exchange.getRequestURI() + " -> " + (file.isFile() ? file.getPath() : "404"));

        if (file.isFile()) {
          byte[] bytes = Files.readAllBytes(file.toPath());
          exchange.sendResponseHeaders(200, bytes.length);
          exchange.getResponseBody().write(bytes);
        } else {
          exchange.sendResponseHeaders(404, -1);
        }
        exchange.close();
      }
    });
    server.start();
    System.out.println("Serving " + folder + " on port " + args[0]);
  }
}
