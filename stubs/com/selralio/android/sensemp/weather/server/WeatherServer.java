/*
 * Stand-in for the weather server that Weather asks (sspweather.php), which can't be had: answers
 * POST /sspweather.php?s=<lat>;<lon>&tu=Celsius|Fahrenheit with the forecast of a data file, as
 * "temp;cloud;precip" slots joined by "#", temperatures in the asked unit.
 * Run: java -cp target/classes com.selralio.android.sensemp.weather.server.WeatherServer 8080 stubs/com/selralio/android/sensemp/weather/server/forecast.txt
 */
package com.selralio.android.sensemp.weather.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class WeatherServer {
    private final HttpServer server;

    /** Serves the forecast file on this machine at this port (0: any free port). */
    public WeatherServer(int port, final String forecastFile) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/sspweather.php", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            String location = null;
            String unit = null;
            for (String part : query == null ? new String[0] : query.split("&")) {
                if (part.startsWith("s=")) location = part.substring(2);
                if (part.startsWith("tu=")) unit = part.substring(3);
            }
            byte[] body;
            int status = 200;
            if (location == null || !location.matches("-?[0-9.]+;-?[0-9.]+") || !("Celsius".equals(unit) || "Fahrenheit".equals(unit))) {
                status = 400;
                body = "s=lat;lon and tu=Celsius|Fahrenheit wanted".getBytes(StandardCharsets.UTF_8);
            } else {
                body = answer(Files.readAllLines(Paths.get(forecastFile), StandardCharsets.UTF_8), unit.equals("Fahrenheit")).getBytes(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** The forecast lines (Celsius) as the answer: slots joined by "#", converted to Fahrenheit if asked. */
    static String answer(List<String> lines, boolean fahrenheit) {
        List<String> slots = new ArrayList<String>();
        for (String line : lines) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            String[] f = line.trim().split(";");
            int temp = Integer.parseInt(f[0]);
            slots.add((fahrenheit ? Math.round(temp * 9 / 5.0f + 32) : temp) + ";" + f[1] + ";" + f[2]);
        }
        return String.join("#", slots);
    }

    /** The address to put into the setting "weather_server". */
    public String address() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        System.out.println(new WeatherServer(Integer.parseInt(args[0]), args[1]).address());
    }
}
