// Stand-in for ArcadeNet's score server (a game's server, not rebuilt): takes the game's POST to /rxscadd.php,
// keeps each score it accepts for its game id and answers "code result" as ScoreSubmitter.run() reads it.
// Run: java stubs/ArcadeNetServer.java PORT
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ArcadeNetServer {

  static final String[] FIELDS = {"gid", "cid", "cpw", "pid", "score", "scp", "rxv"};
  static final Map<String, List<Integer>> scores = new HashMap<>();

  public static void main(String[] args) throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    server.createContext("/rxscadd.php", exchange -> {
      Map<String, String> form = new HashMap<>();
      for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
        int eq = pair.indexOf('=');
        if (eq > 0) form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
      String answer = null;
      for (String field : FIELDS) {
        if (answer == null && form.getOrDefault(field, "").isEmpty()) answer = "400 missing " + field;
      }
      if (answer == null && !form.get("score").matches("\\d{1,9}")) answer = "400 bad score";
      if (answer == null) {
        int score = Integer.parseInt(form.get("score"));
        List<Integer> kept = scores.computeIfAbsent(form.get("gid"), gid -> new ArrayList<>());
        kept.add(score);
        int place = 1;
        for (int other : kept) if (other > score) place++;
        answer = "200 place " + place + " of " + kept.size();
        System.out.println("submission pid=" + form.get("pid") + " score=" + score + " gid=" + form.get("gid") + ": " + answer);
      } else {
        System.out.println("refused " + form + ": " + answer);
      }
      byte[] body = answer.getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    System.out.println("ArcadeNet stand-in listening on 127.0.0.1:" + args[0]);
  }

}
