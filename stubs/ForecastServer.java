// Stand-in for OpenWeatherMap's 5-day/3-hour forecast service on 127.0.0.1: java stubs/ForecastServer.java PORT FILE.
// It serves the rows of FILE (place,lat,lon,dayOffset,hour,temp,tempMin,tempMax,icon) of the place nearest the asked lat/lon,
// each at today plus dayOffset days at that hour in this machine's zone.
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Comparator;
import java.util.List;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ForecastServer {
    public static void main(String[] args) throws Exception {
        List<String[]> rows = Files.readAllLines(Path.of(args[1])).stream().map(line -> line.split(",")).toList();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/data/2.5/forecast", exchange -> {
            // units and appid are ignored here. Temperatures come from FILE as written and any key
            // is accepted, whereas OpenWeatherMap converts to Celsius for units=metric and answers
            // 401 to an invalid appid.
            Matcher asked = Pattern.compile("lat=([^&]+)&lon=([^&]+)").matcher(exchange.getRequestURI().getQuery());
            asked.find();
            String place = rows.stream().min(Comparator.comparingDouble(row -> Math.hypot(
                    Double.parseDouble(row[1]) - Double.parseDouble(asked.group(1)), Double.parseDouble(row[2]) - Double.parseDouble(asked.group(2))))).get()[0];
            StringJoiner list = new StringJoiner(",");
            for (String[] row : rows) {
                if (row[0].equals(place))
                    list.add(String.format("{\"dt\":%d,\"main\":{\"temp\":%s,\"temp_min\":%s,\"temp_max\":%s},\"weather\":[{\"icon\":\"%s\"}]}",
                            LocalDate.now().plusDays(Long.parseLong(row[3])).atTime(Integer.parseInt(row[4]), 0).atZone(ZoneId.systemDefault()).toEpochSecond(),
                            row[5], row[6], row[7], row[8]));
            }
            byte[] body = ("{\"list\":[" + list + "],\"city\":{\"name\":\"" + place + "\"}}").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }
}
