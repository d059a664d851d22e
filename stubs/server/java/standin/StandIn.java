// Stand-in server written for this project: replaces the VRT playlist, Medialaan plays, Discogs,
// Last.fm, Spotify and YouTube APIs, their images and the stations' ICY radio streams.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One HTTP server on 127.0.0.1, reached as the JVM's HTTP proxy, so the app keeps its host names.
 * https URLs are sent to the same proxy as plain HTTP. Every answer is computed from the request
 * and the catalogue stubs/server/catalogue/songs.tsv (read relative to the working directory, the
 * project root), keyed by the app's station identifiers.
 */
public final class StandIn {
    private static final String CATALOGUE = "stubs/server/catalogue/";
    private static final int META_INT = 8192;

    /** VRT channel codes and Medialaan ids, as VRTSongFetcherThread and MedialaanSongFetcherThread map them. */
    private static final Map<String, String> STATION_BY_SERVER_ID = table(
            "vrt55=mnm vrt41=stubru vrt56=mnmhits vrt3=ketnethits vrt11=radio1 vrt13=nieuwsplus"
            + " vrt21=radio2ant vrt22=radio2vlb vrt23=radio2lim vrt24=radio2ovl vrt25=radio2wvl"
            + " vrt31=klara vrt32=klaracontinuo vrt12=sporza vrt44=stubrudetijdloze vrt57=mnmurbanice"
            + " joe_fm=joefm joe_70s=joe70s joe_80s=joe80s top2000=joetop2000 qmusic_be=qmusic"
            + " qbe_workalicious=qmusicworkalicious qbe_fav40=qmusicfavoriete40 qbe_nonstop=qmusicnonstop"
            + " qbe_thema=qmusicruntoyou qbe_dance=qmusicdance foute_radio_be=defouteradio");

    /** A catalogue line. "-" in cover, spotifyId or youtubeId: unknown to that lookup. */
    public static final class Song {
        public final String station, artist, title, cover, spotifyId, youtubeId;
        final int release;

        Song(String[] f, int release) {
            station = f[0]; artist = f[1]; title = f[2]; cover = f[3]; spotifyId = f[4]; youtubeId = f[5];
            this.release = release;
        }
    }

    private static List<Song> songs;

    private StandIn() {}

    /**
     * Starts the server once per JVM (also across Robolectric's class loaders, through the
     * standin.port property), sets http.proxyHost / http.proxyPort to it and installs the https
     * handler. Calling it again does nothing.
     */
    public static synchronized void start() throws IOException {
        if (System.getProperty("standin.port") == null) {
            ExecutorService executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "standin");
                t.setDaemon(true);
                return t;
            });
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", StandIn::handle);
            server.setExecutor(executor);
            server.start();
            System.setProperty("standin.port", String.valueOf(server.getAddress().getPort()));
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", System.getProperty("standin.port"));
        if (System.getProperty("standin.https") == null) {
            System.setProperty("standin.https", "installed");
            try {
                URL.setURLStreamHandlerFactory(p -> "https".equals(p) ? new HttpsViaProxy() : null);
            } catch (Error e) {
                System.err.println("standin: another URL stream handler factory is set; https is not redirected");
            }
        }
    }

    /** The song the station plays now: its catalogue songs in turn, 3 minutes each; null if none. */
    public static Song currentSong(String stationIdentifier) {
        return songAt(stationIdentifier, System.currentTimeMillis() / 180000);
    }

    /** Runs the server alone until killed, e.g. for curl -x http://127.0.0.1:PORT ... */
    public static void main(String[] args) throws Exception {
        start();
        System.out.println("standin: proxy on 127.0.0.1:" + System.getProperty("standin.port"));
        Thread.sleep(Long.MAX_VALUE);
    }

    /** Opens an https URL as plain HTTP through the stand-in, keeping its host name. */
    private static final class HttpsViaProxy extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            URL http = new URL("http", u.getHost(), u.getPort(), u.getFile());
            String port = System.getProperty("standin.port");
            return port == null ? http.openConnection() : http.openConnection(
                    new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", Integer.parseInt(port))));
        }

        @Override
        protected int getDefaultPort() {
            return 443;
        }
    }

    private static synchronized List<Song> songs() throws IOException {
        if (songs == null) {
            List<Song> list = new ArrayList<>();
            boolean header = true;
            for (String line : Files.readAllLines(Paths.get(CATALOGUE + "songs.tsv"), StandardCharsets.UTF_8)) {
                if (line.startsWith("#") || line.trim().isEmpty()) continue;
                if (header) { header = false; continue; }
                list.add(new Song(line.split("\t"), 1001 + list.size()));
            }
            songs = list;
        }
        return songs;
    }

    private static Song songAt(String station, long slot) {
        List<Song> played = new ArrayList<>();
        try {
            for (Song song : songs()) if (song.station.equals(station)) played.add(song);
        } catch (IOException e) {
            throw new RuntimeException("standin: cannot read the catalogue", e);
        }
        return played.isEmpty() ? null : played.get((int) (slot % played.size()));
    }

    /** The first song whose artist and title words are all among the query's words, with that field known. */
    private static Song search(String query, int field) throws IOException {
        Set<String> words = words(query);
        for (Song song : songs()) {
            String value = new String[] {song.cover, song.spotifyId, song.youtubeId}[field];
            if (!value.equals("-") && words.containsAll(words(song.artist + " " + song.title))) return song;
        }
        return null;
    }

    private static Set<String> words(String s) {
        Set<String> words = new HashSet<>(Arrays.asList(s.toLowerCase().split("[^a-z0-9]+")));
        words.remove("");
        return words;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            String host = uri.getHost() != null ? uri.getHost()
                    : String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":.*", "");
            String path = uri.getPath();
            Map<String, String> q = query(uri.getRawQuery());
            String name = path.substring(path.lastIndexOf('/') + 1);
            Song song;
            if (host.equals("services.vrt.be") && path.equals("/playlist/onair")) {
                String station = STATION_BY_SERVER_ID.get("vrt" + q.getOrDefault("channel_code", "").replaceFirst("^0+", ""));
                long slot = System.currentTimeMillis() / 180000;
                Song now = station == null ? null : songAt(station, slot);
                String xml = now == null ? "" : onair(songAt(station, slot - 1), "PREVIOUS") + onair(now, "NOW");
                send(exchange, 200, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><onairs>" + xml + "</onairs>");
            } else if (host.equals("api.qmusic.be") && path.equals("/2.0/tracks/plays")) {
                String station = STATION_BY_SERVER_ID.get(q.getOrDefault("_station_id", ""));
                song = station == null ? null : currentSong(station);
                send(exchange, 200, "application/json", "{\"played_tracks\":[" + (song == null ? "" : "{\"title\":" + json(song.title)
                        + ",\"artist\":{\"name\":" + json(song.artist) + "}}") + "]}");
            } else if (host.equals("api.discogs.com") && path.equals("/database/search")) {
                song = search(q.getOrDefault("q", ""), 0);
                send(exchange, 200, "application/json", "{\"results\":[" + (song == null ? ""
                        : "{\"resource_url\":\"https://api.discogs.com/releases/" + song.release + "\"}") + "]}");
            } else if (host.equals("api.discogs.com") && path.startsWith("/releases/")) {
                song = null;
                for (Song s : songs()) if (name.equals(String.valueOf(s.release)) && !s.cover.equals("-")) song = s;
                if (song == null) send(exchange, 404, "application/json", "{\"message\":\"Release not found.\"}");
                else send(exchange, 200, "application/json", "{\"images\":[{\"uri\":\"https://img.discogs.com/" + song.cover + "\"}]}");
            } else if (host.equals("ws.audioscrobbler.com") && path.startsWith("/2.0") && "track.getinfo".equals(q.get("method"))) {
                song = search(q.getOrDefault("artist", "") + " " + q.getOrDefault("track", ""), 0);
                StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                if (song == null) {
                    xml.append("<lfm status=\"failed\"><error code=\"6\">Track not found</error></lfm>");
                } else {
                    xml.append("<lfm status=\"ok\"><track><name>").append(xml(song.title)).append("</name><artist><name>")
                            .append(xml(song.artist)).append("</name></artist><album><artist>").append(xml(song.artist)).append("</artist>");
                    for (String size : new String[] {"small", "medium", "large", "extralarge"}) {
                        xml.append("<image size=\"").append(size).append("\">http://img.lastfm.example/")
                                .append(song.cover.replace(".png", "-" + size + ".png")).append("</image>");
                    }
                    xml.append("</album></track></lfm>");
                }
                send(exchange, 200, "text/xml", xml.toString());
            } else if (host.equals("api.spotify.com") && path.matches("/v1/search/?")) {
                song = search(q.getOrDefault("q", ""), 1);
                String item = "";
                if (song != null) {
                    List<String> images = new ArrayList<>();
                    for (int px : new int[] {640, 300, 64}) {
                        if (!song.cover.equals("-")) images.add("{\"url\":\"https://i.scdn.example/image/"
                                + song.cover.replace(".png", "-" + px + ".png") + "\",\"height\":" + px + ",\"width\":" + px + "}");
                    }
                    item = "{\"name\":" + json(song.title) + ",\"album\":{\"images\":[" + String.join(",", images)
                            + "]},\"external_urls\":{\"spotify\":\"https://open.spotify.com/track/" + song.spotifyId + "\"}}";
                }
                send(exchange, 200, "application/json", "{\"tracks\":{\"items\":[" + item + "]}}");
            } else if (host.equals("www.googleapis.com") && path.equals("/youtube/v3/search")) {
                song = search(q.getOrDefault("q", ""), 2);
                send(exchange, 200, "application/json", "{\"items\":[" + (song == null ? ""
                        : "{\"id\":{\"kind\":\"youtube#video\",\"videoId\":\"" + song.youtubeId + "\"}}") + "]}");
            } else if (host.equals("img.discogs.com") || host.equals("img.lastfm.example") || host.equals("i.scdn.example")) {
                song = null;
                for (Song s : songs()) {
                    if (!s.cover.equals("-") && (name.equals(s.cover) || name.startsWith(s.cover.replace(".png", "-")))) song = s;
                }
                if (song == null) send(exchange, 404, "text/plain", "Not found");
                else send(exchange, 200, "image/png", Files.readAllBytes(Paths.get(CATALOGUE + "covers/" + song.cover)));
            } else if (host.equals("streams.example.com") && path.matches("/[^/]+/(low|medium|high)")) {
                stream(exchange, path.split("/")[1]);
            } else {
                send(exchange, 404, "text/plain", "Not found");
            }
        } finally {
            exchange.close();
        }
    }

    /**
     * Audio-like bytes at about 16 KiB/s; with Icy-MetaData: 1, a metadata block
     * StreamTitle='ARTIST - TITLE'; (the station's current song) after every 8192 bytes.
     * Ends when the client closes the connection.
     */
    private static void stream(HttpExchange exchange, String station) throws IOException {
        if (currentSong(station) == null) {
            send(exchange, 404, "text/plain", "Not found");
            return;
        }
        boolean icy = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-name", station);
        if (icy) exchange.getResponseHeaders().set("icy-metaint", String.valueOf(META_INT));
        exchange.sendResponseHeaders(200, 0);
        // The bytes are a fixed repeating pattern rather than MPEG audio frames, though the
        // Content-Type says audio/mpeg, so a real decoder would find nothing playable in them.
        byte[] audio = new byte[META_INT];
        for (int i = 0; i < audio.length; i++) audio[i] = (byte) (i * 7);
        OutputStream out = exchange.getResponseBody();
        try {
            while (true) {
                out.write(audio);
                if (icy) {
                    Song song = currentSong(station);
                    byte[] text = ("StreamTitle='" + song.artist + " - " + song.title + "';").getBytes(StandardCharsets.UTF_8);
                    byte[] block = new byte[1 + (text.length + 15) / 16 * 16];
                    block[0] = (byte) ((block.length - 1) / 16);
                    System.arraycopy(text, 0, block, 1, text.length);
                    out.write(block);
                }
                out.flush();
                Thread.sleep(500);
            }
        } catch (IOException | InterruptedException e) {
            // The client closed the stream, or the server stops.
        }
    }

    private static String onair(Song song, String when) {
        return "<onair><type>SONG</type><onairType>" + when + "</onairType><properties>"
                + "<property><key>TITLE</key><value>" + xml(song.title) + "</value></property>"
                + "<property><key>ARTISTNAME</key><value>" + xml(song.artist) + "</value></property>"
                + "</properties></onair>";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static Map<String, String> table(String pairs) {
        Map<String, String> map = new HashMap<>();
        for (String pair : pairs.split(" ")) map.put(pair.split("=")[0], pair.split("=")[1]);
        return map;
    }

    private static String json(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }
}
