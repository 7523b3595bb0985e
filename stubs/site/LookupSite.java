// Stand-in for the lookup site www.turktuccar.com, which can't be reached here: an HTTP server
// on 127.0.0.1:80 (stubs/hosts points the site's name there) that starts sessions, draws a new
// code for a session as a PNG captcha, and answers a lookup that carries the session's code with
// the name that numbers.txt beside this file lists for the number.
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class LookupSite {
    /** Seven-segment masks of the digits 0 to 9, bits a to g from the lowest. */
    private static final int[] SEGMENTS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> codes = new ConcurrentHashMap<String, String>();
    private final Map<String, String> names = new HashMap<String, String>();
    private final HttpServer server;

    public LookupSite() throws IOException {
        for (String line : Files.readAllLines(Paths.get("stubs/site/numbers.txt"), StandardCharsets.UTF_8)) {
            String[] numberAndName = line.split(" ", 2);
            names.put(numberAndName[0], numberAndName[1]);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/numara-sorgula/", exchange -> {
            exchange.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + randomDigits(20) + "; path=/");
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.createContext("/security.php", exchange -> {
            String code = randomDigits(5);
            codes.put(session(exchange.getRequestHeaders().getFirst("Cookie")), code);
            send(exchange, "image/png", captcha(code));
        });
        server.createContext("/ara2.php", this::lookUp);
        server.start();
    }

    /** The current code of the session that a Cookie header names, or null. */
    public String code(String cookie) {
        return codes.get(session(cookie));
    }

    public void stop() {
        server.stop(0);
    }

    private void lookUp(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] nameAndValue = field.split("=", 2);
            form.put(nameAndValue[0], URLDecoder.decode(nameAndValue.length > 1 ? nameAndValue[1] : "", "UTF-8"));
        }
        // A code answers one lookup.
        String code = codes.remove(session(exchange.getRequestHeaders().getFirst("Cookie")));
        String number = form.getOrDefault("no", "");
        String answer = code == null || !code.equals(form.get("security")) ? "Güvenlik Kodu Yanlış"
                : !number.matches("0\\d{10}") ? "Hatalı Numara"
                : names.getOrDefault(number, "Numara Bulunamadı");
        send(exchange, "text/plain; charset=UTF-8", answer.getBytes(StandardCharsets.UTF_8));
    }

    private static String session(String cookie) {
        for (String pair : (cookie == null ? "" : cookie).split(";")) {
            if (pair.trim().startsWith("PHPSESSID=")) {
                return pair.trim().substring("PHPSESSID=".length());
            }
        }
        return "";
    }

    private String randomDigits(int count) {
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < count; i++) {
            digits.append(random.nextInt(10));
        }
        return digits.toString();
    }

    /** Draws the code's digits in seven segments, dark on white. */
    private static byte[] captcha(String code) throws IOException {
        int w = 14, h = 26, t = 3;
        BufferedImage image = new BufferedImage(8 + 22 * code.length(), 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(new Color(0x1A237E));
        for (int i = 0; i < code.length(); i++) {
            int x = 8 + 22 * i, y = 7, on = SEGMENTS[code.charAt(i) - '0'];
            int[][] rects = {{x, y, w, t}, {x + w - t, y, t, h / 2}, {x + w - t, y + h / 2, t, h / 2},
                    {x, y + h - t, w, t}, {x, y + h / 2, t, h / 2}, {x, y, t, h / 2}, {x, y + (h - t) / 2, w, t}};
            for (int s = 0; s < 7; s++) {
                if ((on >> s & 1) != 0) {
                    g.fillRect(rects[s][0], rects[s][1], rects[s][2], rects[s][3]);
                }
            }
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
