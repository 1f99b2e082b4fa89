// Stand-in for the station directory API and its tune-in playlists, which can't be reached here: a
// small HTTP server that computes every answer from directory.json beside it. The app reaches it
// through the JVM's http.proxyHost/http.proxyPort, so the URLs in the code stay as they are.
package directory;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads the genres and stations arrays once in the constructor, then answers every request with
 * one handler that chooses the reply by path: a nested genre list, a page of stations, or an M3U
 * playlist. Stations are matched to a genre by name: a station matches when any of its genre names
 * equals the requested genre's name or the name of a genre below it, and genre 0 matches every
 * station. The limit parameter is read as offset,count, so limit=10,5 returns the matching
 * stations at indexes 10 to 14. A missing or non-numeric parameter still gets status 200, with a
 * 400 statusCode inside the JSON body. An unknown path or station gets 404 with no body.
 */
public class DirectoryServer {
    private final HttpServer server;
    private final JsonArray genres;
    private final JsonArray stations;

    private DirectoryServer(String dataFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            JsonObject data = new Gson().fromJson(reader, JsonObject.class);
            genres = data.getAsJsonArray("genres");
            stations = data.getAsJsonArray("stations");
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
    }

    /** Starts the server on a free port of 127.0.0.1, with the data of the given file. */
    public static DirectoryServer start(String dataFile) throws IOException {
        DirectoryServer directory = new DirectoryServer(dataFile);
        directory.server.start();
        return directory;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath();
        String type = "application/json;charset=UTF-8";
        int status = 200;
        String body;
        try {
            if (path.equals("/genre/secondary")) {
                body = answer(genreList(Integer.parseInt(query.get("parentid"))), "genrelist");
            } else if (path.equals("/station/advancedsearch")) {
                String[] limit = query.get("limit").split(",");
                body = answer(stationList(Integer.parseInt(query.get("genre_id")), query.get("mt"),
                        Integer.parseInt(limit[0]), Integer.parseInt(limit[1])), "stationlist");
            } else if (path.equals("/sbin/tunein-station.m3u")) {
                type = "audio/x-mpegurl";
                body = playlist(Integer.parseInt(query.get("id")));
                if (body == null) {
                    status = 404;
                    body = "";
                }
            } else {
                status = 404;
                body = "";
            }
        } catch (NullPointerException | NumberFormatException | ArrayIndexOutOfBoundsException e) {
            body = "{\"response\":{\"statusCode\":400,\"statusText\":\"Invalid parameter\"}}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static String answer(JsonArray list, String listName) {
        JsonObject item = new JsonObject();
        item.add(listName.equals("genrelist") ? "genre" : "station", list);
        JsonObject data = new JsonObject();
        data.add(listName, item);
        JsonObject response = new JsonObject();
        response.addProperty("statusCode", 200);
        response.addProperty("statusText", "Ok");
        response.add("data", data);
        JsonObject root = new JsonObject();
        root.add("response", response);
        return root.toString();
    }

    /** The genres whose parent is parentId, each with its station count and nested children. */
    private JsonArray genreList(int parentId) {
        JsonArray list = new JsonArray();
        for (JsonElement element : genres) {
            JsonObject genre = element.getAsJsonObject();
            if (genre.get("parentid").getAsInt() != parentId) continue;
            int id = genre.get("id").getAsInt();
            JsonArray children = genreList(id);
            JsonObject item = new JsonObject();
            item.addProperty("id", id);
            item.addProperty("name", genre.get("name").getAsString());
            item.addProperty("parentid", parentId);
            item.addProperty("count", stationsOf(id, null).size());
            item.addProperty("haschildren", children.size() > 0);
            if (children.size() > 0) {
                JsonObject genreListObject = new JsonObject();
                genreListObject.add("genre", children);
                item.add("genrelist", genreListObject);
            }
            list.add(item);
        }
        return list;
    }

    /** Names of the genre and of all genres below it. */
    private List<String> genreNames(int genreId) {
        List<String> names = new ArrayList<>();
        for (JsonElement element : genres) {
            JsonObject genre = element.getAsJsonObject();
            if (genre.get("id").getAsInt() == genreId) names.add(genre.get("name").getAsString());
            if (genre.get("parentid").getAsInt() == genreId) names.addAll(genreNames(genre.get("id").getAsInt()));
        }
        return names;
    }

    /** Stations of the genre (0 = all) and of the media type (null = any), in file order. */
    private List<JsonObject> stationsOf(int genreId, String mediaType) {
        List<String> names = genreNames(genreId);
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement element : stations) {
            JsonObject station = element.getAsJsonObject();
            if (mediaType != null && !mediaType.equals(station.get("mt").getAsString())) continue;
            boolean inGenre = genreId == 0;
            for (JsonElement genre : station.getAsJsonArray("genres")) {
                inGenre |= names.contains(genre.getAsString());
            }
            if (inGenre) found.add(station);
        }
        return found;
    }

    private JsonArray stationList(int genreId, String mediaType, int offset, int count) {
        List<JsonObject> found = stationsOf(genreId, mediaType);
        JsonArray list = new JsonArray();
        for (int i = offset; i < Math.min(found.size(), offset + count); i++) {
            JsonObject station = found.get(i);
            JsonObject item = new JsonObject();
            for (String key : new String[]{"id", "name", "mt", "br", "lc", "ct", "ml", "logo"}) {
                item.add(key, station.get(key));
            }
            // Up to five genres, as genre, genre2 .. genre5; those a station lacks are empty.
            JsonArray stationGenres = station.getAsJsonArray("genres");
            for (int g = 0; g < 5; g++) {
                item.addProperty(g == 0 ? "genre" : "genre" + (g + 1), g < stationGenres.size() ? stationGenres.get(g).getAsString() : "");
            }
            list.add(item);
        }
        return list;
    }

    /** The M3U playlist of the station's streams, or null for an unknown station. */
    private String playlist(int id) {
        for (JsonElement element : stations) {
            JsonObject station = element.getAsJsonObject();
            if (station.get("id").getAsInt() != id) continue;
            StringBuilder m3u = new StringBuilder("#EXTM3U\n");
            for (JsonElement stream : station.getAsJsonArray("streams")) {
                m3u.append("#EXTINF:-1,").append(station.get("name").getAsString()).append('\n')
                        .append(stream.getAsString()).append('\n');
            }
            return m3u.toString();
        }
        return null;
    }
}
