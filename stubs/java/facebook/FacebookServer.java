/*
 * Unlike Facebook, which checks each redirect_uri against the app's settings and issues a token
 * per user and app, this server accepts any redirect_uri and hands every caller its one token,
 * which stays valid for as long as the server runs, whatever expires_in says.
 */
package facebook;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import us.monoid.json.JSONArray;
import us.monoid.json.JSONException;
import us.monoid.json.JSONObject;

/**
 * Stand-in for Facebook's login dialog and Graph API, which cannot be reached here: an HTTP server
 * on this machine that serves the albums found in the folders it is given. Each sub-folder is an
 * album named after it, its JPEG files are the album's photos, and a text file with a photo's base
 * name is the photo's "name". Sign-in is not rebuilt: Log in hands out this server's one token,
 * which every Graph request must carry.
 *
 * Usage: FacebookServer PORT FOLDER...
 */
public class FacebookServer {

  private static final int PAGE_LENGTH = 25;
  /** The largest side of the smaller copies that follow each original. */
  private static final int[] COPY_SIZES = {320, 130};
  private static final DateTimeFormatter CREATED_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxx").withZone(ZoneOffset.UTC);

  private final File[] roots;
  private final String token = UUID.randomUUID().toString().replace("-", "");
  private final HttpServer server;

  public FacebookServer(int port, File... roots) throws IOException {
    this.roots = roots;
    server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/", this::handle);
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
  }

  public static void main(String[] args) throws IOException {
    File[] roots = Arrays.stream(args).skip(1).map(File::new).toArray(File[]::new);
    System.out.println("Facebook stand-in at " + new FacebookServer(Integer.parseInt(args[0]), roots).getUrl());
  }

  public String getUrl() {
    return "http://localhost:" + server.getAddress().getPort();
  }

  private void handle(HttpExchange exchange) throws IOException {
    try {
      String path = exchange.getRequestURI().getPath();
      Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
      String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
      String cookie = exchange.getRequestHeaders().getFirst("Cookie");
      boolean session = cookie != null && cookie.contains("session=" + token);
      if (path.equals("/dialog/oauth") && !session) {
        send(exchange, 200, "text/html", loginPage(query.get("redirect_uri")).getBytes(StandardCharsets.UTF_8));
      } else if (path.equals("/dialog/oauth") || path.equals("/login")) {
        // With a session, as after Log in, the dialog answers at once
        exchange.getResponseHeaders().add("Set-Cookie", "session=" + token);
        exchange.getResponseHeaders().add("Location", query.get("redirect_uri") + "#access_token=" + token + "&expires_in=5184000");
        exchange.sendResponseHeaders(302, 0);
      } else if (path.equals("/connect/login_success.html")) {
        send(exchange, 200, "text/html", "<html><body>Success</body></html>".getBytes(StandardCharsets.UTF_8));
      } else if (!token.equals(query.get("access_token"))) {
        sendJson(exchange, 401, new JSONObject().put("error", "Invalid OAuth access token"));
      } else if (path.equals("/me")) {
        sendJson(exchange, 200, new JSONObject().put("id", "" + id(System.getProperty("user.name"))).put("name", System.getProperty("user.name")));
      } else if (path.equals("/me/albums")) {
        JSONArray data = new JSONArray();
        for (File album : albums()) {
          data.put(new JSONObject().put("id", "" + id(album.getAbsolutePath())).put("name", album.getName()).put("count", photos(album).size()));
        }
        sendJson(exchange, 200, new JSONObject().put("data", data));
      } else if (path.matches("/\\d+/photos")) {
        sendPhotos(exchange, path, query, base);
      } else if (path.matches("/image/\\d+")) {
        File photo = photosById().get(Long.parseLong(path.substring("/image/".length())));
        if (photo == null) {
          sendJson(exchange, 404, new JSONObject().put("error", "No such photo"));
        } else {
          send(exchange, 200, "image/jpeg", query.containsKey("size") ? scaledCopy(photo, Integer.parseInt(query.get("size"))) : Files.readAllBytes(photo.toPath()));
        }
      } else {
        sendJson(exchange, 404, new JSONObject().put("error", "Unknown path " + path));
      }
    } catch (JSONException ex) {
      throw new IOException(ex);
    } finally {
      exchange.close();
    }
  }

  private static String loginPage(String redirectUri) {
    return "<html><body><h2>Log in to Facebook</h2><form action=\"/login\" method=\"get\">"
            + "<input type=\"hidden\" name=\"redirect_uri\" value=\"" + redirectUri.replace("&", "&amp;").replace("\"", "&quot;") + "\">"
            + "<button id=\"login\" type=\"submit\">Log in</button> <button id=\"u_0_3\" type=\"button\">Cancel</button>"
            + "</form></body></html>";
  }

  /**
   * One page of an album's photos, with a paging object whose "next" leads to the following page.
   */
  private void sendPhotos(HttpExchange exchange, String path, Map<String, String> query, String base) throws IOException, JSONException {
    long albumId = Long.parseLong(path.substring(1, path.indexOf("/photos")));
    File album = null;
    for (File candidate : albums()) {
      if (id(candidate.getAbsolutePath()) == albumId) {
        album = candidate;
      }
    }
    if (album == null) {
      sendJson(exchange, 404, new JSONObject().put("error", "No such album"));
      return;
    }
    List<File> photos = photos(album);
    // Here after is a numeric offset into the sorted photo list. In the Graph API it is an opaque
    // cursor, and paging also holds a cursors object.
    int after = Integer.parseInt(query.getOrDefault("after", "0"));
    JSONArray data = new JSONArray();
    for (File photo : photos.subList(Math.min(after, photos.size()), Math.min(after + PAGE_LENGTH, photos.size()))) {
      data.put(photoJson(photo, base));
    }
    JSONObject paging = new JSONObject();
    if (after + PAGE_LENGTH < photos.size()) {
      paging.put("next", base + path + "?access_token=" + token + "&after=" + (after + PAGE_LENGTH));
    }
    sendJson(exchange, 200, new JSONObject().put("data", data).put("paging", paging));
  }

  private JSONObject photoJson(File photo, String base) throws IOException, JSONException {
    BufferedImage image = ImageIO.read(photo);
    int width = image.getWidth();
    int height = image.getHeight();
    long id = photoId(photo);
    String source = base + "/image/" + id + "?access_token=" + token;
    JSONArray images = new JSONArray().put(new JSONObject().put("source", source).put("width", width).put("height", height));
    for (int size : COPY_SIZES) {
      double scale = scale(width, height, size);
      images.put(new JSONObject().put("source", source + "&size=" + size)
              .put("width", (int) Math.round(width * scale)).put("height", (int) Math.round(height * scale)));
    }
    // The fields query parameter is never read, so every photo always comes back with these same
    // fields. The Graph API returns only the fields asked for.
    JSONObject json = new JSONObject().put("id", "" + id).put("width", width).put("height", height).put("images", images)
            .put("created_time", CREATED_TIME.format(Instant.ofEpochMilli(photo.lastModified())));
    File text = new File(photo.getParentFile(), photo.getName().replaceFirst("\\.[^.]*$", "") + ".txt");
    if (text.isFile()) {
      json.put("name", Files.readString(text.toPath()).stripTrailing());
    }
    return json;
  }

  private static byte[] scaledCopy(File photo, int size) throws IOException {
    BufferedImage image = ImageIO.read(photo);
    double scale = scale(image.getWidth(), image.getHeight(), size);
    BufferedImage copy = new BufferedImage((int) Math.round(image.getWidth() * scale), (int) Math.round(image.getHeight() * scale), BufferedImage.TYPE_INT_RGB);
    Graphics2D g = copy.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    g.drawImage(image, 0, 0, copy.getWidth(), copy.getHeight(), null);
    g.dispose();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ImageIO.write(copy, "jpg", bytes);
    return bytes.toByteArray();
  }

  /** Shrinks the larger side to size; never enlarges. */
  private static double scale(int width, int height, int size) {
    return Math.min(1.0, (double) size / Math.max(width, height));
  }

  private List<File> albums() {
    List<File> albums = new ArrayList<>();
    for (File root : roots) {
      albums.addAll(sorted(root.listFiles(File::isDirectory)));
    }
    return albums;
  }

  private static List<File> photos(File album) {
    return sorted(album.listFiles((dir, name) -> name.toLowerCase().matches(".*\\.jpe?g")));
  }

  private Map<Long, File> photosById() {
    Map<Long, File> photos = new HashMap<>();
    for (File album : albums()) {
      for (File photo : photos(album)) {
        photos.put(photoId(photo), photo);
      }
    }
    return photos;
  }

  private static List<File> sorted(File[] files) {
    List<File> list = files == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(files));
    list.sort(null);
    return list;
  }

  /** A photo's id changes with its content, as a new upload's would. */
  private static long photoId(File photo) {
    return id(photo.getAbsolutePath() + photo.lastModified() + photo.length());
  }

  /** A positive id below 2^50, the same for the same key. */
  private static long id(String key) {
    return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).getMostSignificantBits() >>> 14;
  }

  private static Map<String, String> query(String rawQuery) {
    Map<String, String> query = new HashMap<>();
    if (rawQuery != null) {
      for (String pair : rawQuery.split("&")) {
        String[] keyValue = pair.split("=", 2);
        query.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
      }
    }
    return query;
  }

  private static void sendJson(HttpExchange exchange, int status, JSONObject json) throws IOException {
    send(exchange, status, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
  }

  private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().add("Content-Type", type + (type.startsWith("image") ? "" : "; charset=UTF-8"));
    exchange.sendResponseHeaders(status, body.length);
    exchange.getResponseBody().write(body);
  }
}
