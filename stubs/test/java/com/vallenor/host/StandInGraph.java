package com.vallenor.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Facebook's Graph API on 127.0.0.1, at the base that the system property
 * picflick.graph names. It computes its answers from a folder: a folder a person, a subfolder of
 * it an album, the image files in it the photos. One person is "me", the others are friends.
 * It answers me, me/friends, {person}/albums, {album}/photos, {album}/picture and the images
 * themselves; an unknown object or a revoked token gets a Graph error body.
 */
public class StandInGraph {
  /** Tokens that are refused. */
  public final Set<String> revoked = new CopyOnWriteArraySet<String>();
  /** Names of albums that are gone from their person's album list. */
  public final Set<String> removedAlbums = new CopyOnWriteArraySet<String>();
  /** Names of people whose picture address names no image, so that it answers with an error. */
  public final Set<String> brokenPictures = new CopyOnWriteArraySet<String>();
  /** How many times each path was asked for. */
  public final Map<String, Integer> requests = new ConcurrentHashMap<String, Integer>();
  private final String base = System.getProperty("picflick.graph");
  private final File folder;
  private final String me;
  private final HttpServer server;

  public StandInGraph(File folder, String me) throws IOException {
    this.folder = folder;
    this.me = me;
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(base).getPort()), 0);
    server.createContext("/", this::answer);
  }

  public void start() {
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  /** An object's id: its path under the folder, in letters and digits. */
  private static String id(File file, File root) {
    return root.toPath().relativize(file.toPath()).toString().toLowerCase().replaceAll("[^a-z0-9]+", "_");
  }

  private static List<File> sorted(File dir) {
    File[] files = dir.listFiles();
    List<File> list = new ArrayList<File>(files == null ? List.of() : Arrays.asList(files));
    list.sort(null);
    return list;
  }

  /** Every person, album and photo by id. */
  private Map<String, File> objects() {
    Map<String, File> objects = new LinkedHashMap<String, File>();
    for (File person : sorted(folder)) {
      objects.put(id(person, folder), person);
      for (File album : sorted(person)) {
        objects.put(id(album, folder), album);
        for (File photo : sorted(album)) {
          objects.put(id(photo, folder), photo);
        }
      }
    }
    return objects;
  }

  private JSONObject person(File person) throws JSONException {
    File photo = sorted(sorted(person).get(0)).get(0);
    String picture = brokenPictures.contains(person.getName()) ? "missing_" + id(person, folder) : id(photo, folder);
    return new JSONObject().put("id", id(person, folder)).put("name", person.getName())
        .put("picture", new JSONObject().put("data", new JSONObject().put("url", base + "image/" + picture)));
  }

  private Object answer(String path, String token) throws JSONException {
    if (token == null || revoked.contains(token)) {
      return null;
    }
    Map<String, File> objects = objects();
    String[] parts = path.split("/");
    File object = objects.get(parts[0].equals("me") ? me.toLowerCase() : parts[0]);
    String edge = parts.length > 1 ? parts[1] : "";
    if (object == null) {
      return null;
    }
    if (edge.equals("")) {
      return person(object);
    }
    JSONArray data = new JSONArray();
    if (edge.equals("friends")) {
      for (File person : sorted(folder)) {
        if (!person.equals(object)) {
          data.put(person(person));
        }
      }
    } else if (edge.equals("albums")) {
      for (File album : sorted(object)) {
        if (removedAlbums.contains(album.getName())) {
          continue;
        }
        data.put(new JSONObject().put("id", id(album, folder)).put("name", album.getName())
            .put("count", sorted(album).size()).put("cover_photo", id(sorted(album).get(0), folder)));
      }
    } else if (edge.equals("photos")) {
      for (File photo : sorted(object)) {
        String image = base + "image/" + id(photo, folder);
        data.put(new JSONObject().put("id", id(photo, folder)).put("picture", image).put("source", image));
      }
    } else if (edge.equals("picture")) {
      // The picture edge answers with the album's first image itself, with status 200; Graph
      // answers a picture request with a redirect to the image unless asked not to.
      return sorted(object).get(0);
    } else {
      return null;
    }
    // Every list comes back whole under data, with no paging object; Graph splits long lists into
    // pages and adds paging links.
    return new JSONObject().put("data", data);
  }

  private void answer(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath().substring(1);
    requests.merge(path, 1, Integer::sum);
    String query = exchange.getRequestURI().getQuery();
    String token = null;
    for (String parameter : query == null ? new String[0] : query.split("&")) {
      if (parameter.startsWith("access_token=")) {
        token = parameter.substring("access_token=".length());
      }
    }
    Object answer;
    try {
      File image = path.startsWith("image/") ? objects().get(path.substring("image/".length())) : null;
      answer = image != null && image.isFile() ? image : answer(path, token);
    } catch (JSONException e) {
      throw new IOException(e);
    }
    byte[] body;
    int status = 200;
    if (answer instanceof File) {
      body = Files.readAllBytes(((File) answer).toPath());
      exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
    } else {
      if (answer == null) {
        status = 400;
        // Every refusal, an unknown object or edge included, gets status 400 and this
        // OAuthException with code 190; Graph keeps code 190 for token errors and reports a
        // missing object with another code and type.
        answer = "{\"error\":{\"message\":\"Unsupported request or invalid access token\",\"type\":\"OAuthException\",\"code\":190}}";
      }
      body = answer.toString().getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json");
    }
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }
}
