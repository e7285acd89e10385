// Stand-in for the club server, which can't be had here: the app's JSON contract over https on
// 127.0.0.1, with its state in memory, loaded from stubs/server/club.json at start.
package clubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ClubServer {
  /** The folder of the seed, the certificate and the served files; the working directory is the project's root. */
  public static final File FOLDER = new File("stubs/server");
  public static final char[] PASSWORD = "vereinsmanager".toCharArray();
  private static final String[][] MATERIALS = {{"Bälle", "b[aä]lle?"}, {"Hütchen", "h(ü|ue)tchen"}, {"Leibchen", "leibchen"},
      {"Minitore", "minitore?"}, {"Tore", "tore?"}};

  private static final class Fail extends Exception {
    final int status;

    Fail(int status, String message) {
      super(message);
      this.status = status;
    }
  }

  private final HttpsServer server;
  private final ExecutorService threads = Executors.newCachedThreadPool();
  private final JSONObject data;
  private final Map<String, String> tokens = new HashMap<>();
  private final Map<String, Set<String>> subscriptions = new HashMap<>();
  private final Map<String, JSONObject> requests = new HashMap<>();
  private final Map<String, JSONObject> completions = new HashMap<>();
  private final JSONArray goals = new JSONArray();
  private int counter;

  private ClubServer(int port) throws Exception {
    data = new JSONObject(new String(Files.readAllBytes(new File(FOLDER, "club.json").toPath()), StandardCharsets.UTF_8));
    // Event times are minutes from the start, so that past and coming events stay so.
    long now = System.currentTimeMillis();
    for (JSONObject event : list(data.optJSONArray("events"))) {
      long start = now + event.getLong("startInMinutes") * 60000;
      event.put("start", iso(start)).put("end", iso(start + event.getLong("minutes") * 60000));
    }
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream input = new FileInputStream(new File(FOLDER, "localhost.p12"))) {
      store.load(input, PASSWORD);
    }
    KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
    keys.init(store, PASSWORD);
    SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
    context.init(keys.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(context));
    server.setExecutor(threads);
    server.createContext("/", this::handle);
    server.start();
    // Files that the seed names by path are served here.
    for (String[] field : new String[][]{{"drills", "imageUrl"}, {"media", "thumbnailUrl"}}) {
      for (JSONObject item : list(data.optJSONArray(field[0]))) if (item.optString(field[1]).startsWith("/")) item.put(field[1], url() + item.optString(field[1]));
    }
  }

  public static ClubServer start(int port) throws Exception {
    return new ClubServer(port);
  }

  /** The app loads images only from links without a port, as on 443. */
  public String url() {
    int port = server.getAddress().getPort();
    return "https://127.0.0.1" + (port == 443 ? "" : ":" + port);
  }

  public void stop() {
    server.stop(0);
    threads.shutdownNow();
  }

  /** The push tokens that a member has registered. */
  public synchronized Set<String> pushTokens(String userId) {
    return new TreeSet<>(subscriptions.getOrDefault(userId, new TreeSet<>()));
  }

  private void handle(HttpExchange exchange) {
    int status = 200;
    String type = "application/json; charset=utf-8";
    byte[] body;
    try {
      try {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/files/")) {
          File file = new File(FOLDER, "files/" + new File(path).getName());
          if (!file.isFile()) throw new Fail(404, "Datei nicht gefunden.");
          body = Files.readAllBytes(file.toPath());
          type = "image/png";
        } else {
          Map<String, String> query = new HashMap<>();
          String raw = exchange.getRequestURI().getRawQuery();
          if (raw != null) for (String pair : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length < 2 ? "" : URLDecoder.decode(parts[1], "UTF-8"));
          }
          String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
          JSONObject request = text.isEmpty() ? new JSONObject() : new JSONObject(text);
          synchronized (this) {
            body = api(exchange.getRequestMethod() + " " + path, query, request,
                exchange.getRequestHeaders().getFirst("Authorization")).toString().getBytes(StandardCharsets.UTF_8);
          }
        }
      } catch (Fail fail) {
        status = fail.status;
        body = new JSONObject().put("error", fail.getMessage()).toString().getBytes(StandardCharsets.UTF_8);
      } catch (Exception error) {
        status = 400;
        body = new JSONObject().put("error", "Ungültige Anfrage: " + error.getMessage()).toString().getBytes(StandardCharsets.UTF_8);
      }
      exchange.getResponseHeaders().set("Content-Type", type);
      exchange.sendResponseHeaders(status, body.length);
      exchange.getResponseBody().write(body);
    } catch (Exception ignored) {
      // The client went away.
    } finally {
      exchange.close();
    }
  }

  private JSONObject api(String route, Map<String, String> query, JSONObject body, String authorization) throws Exception {
    if (route.equals("POST /api/session")) return session(body);
    String userId = authorization == null || !authorization.startsWith("Bearer ") ? null : tokens.get(authorization.substring(7));
    if (userId == null) throw new Fail(401, "Bitte melde dich erneut an.");
    JSONObject user = find("users", userId);
    switch (route) {
      case "GET /api/state": return snapshot(user);
      case "POST /api/training-plans": return savePlan(user, body);
      case "GET /api/club":
        if (!"drills".equals(query.get("section"))) throw new Fail(404, "Unbekannter Bereich.");
        return new JSONObject().put("items", data.optJSONArray("drills"));
      case "GET /api/club-operations":
        return new JSONObject().put("items", filter(data.optJSONArray("equipment"), item -> teams(user).contains(item.optString("teamId"))));
      case "POST /api/training-adaptation": return adapt(user, body);
      case "GET /api/development-goals": return goals(user, query.get("playerId"));
      case "POST /api/development-goals": return saveGoal(user, body);
      case "GET /api/message-confirmations": return confirmations(user);
      case "POST /api/message-confirmations": return confirm(user, body);
      case "GET /api/offline-training": return offline(user, query.getOrDefault("eventId", ""));
      case "POST /api/offline-training": return complete(user, body);
      case "POST /api/push-subscriptions": return subscribe(user, body);
      default: throw new Fail(404, "Unbekannte Adresse.");
    }
  }

  private static String iso(long millis) {
    return Instant.ofEpochMilli(millis).toString();
  }

  private static List<JSONObject> list(JSONArray values) {
    List<JSONObject> result = new ArrayList<>();
    for (int index = 0; values != null && index < values.length(); index++) result.add(values.optJSONObject(index));
    return result;
  }

  private static JSONArray filter(JSONArray values, Predicate<JSONObject> keep) {
    JSONArray result = new JSONArray();
    for (JSONObject value : list(values)) if (keep.test(value)) result.put(value);
    return result;
  }

  private static List<String> strings(JSONArray values) {
    List<String> result = new ArrayList<>();
    for (int index = 0; values != null && index < values.length(); index++) result.add(values.optString(index));
    return result;
  }

  private JSONObject find(String collection, String id) {
    for (JSONObject value : list(data.optJSONArray(collection))) if (value.optString("id").equals(id)) return value;
    return null;
  }

  private JSONObject existing(String collection, String id, String what) throws Fail {
    JSONObject value = find(collection, id);
    if (value == null) throw new Fail(404, what + " nicht gefunden.");
    return value;
  }

  private Set<String> teams(JSONObject user) {
    if (user.optString("role").equals("admin")) {
      Set<String> all = new LinkedHashSet<>();
      for (JSONObject team : list(data.optJSONArray("teams"))) all.add(team.optString("id"));
      return all;
    }
    return new LinkedHashSet<>(strings(user.optJSONArray("teamIds")));
  }

  /** Admins manage every team, trainers their own. */
  private boolean manages(JSONObject user, String teamId) {
    String role = user.optString("role");
    return (role.equals("admin") || role.equals("trainer")) && teams(user).contains(teamId);
  }

  private boolean seesPlayer(JSONObject user, JSONObject player) {
    return manages(user, player.optString("teamId")) || player.optString("id").equals(user.optString("playerId"));
  }

  private JSONObject session(JSONObject body) throws Exception {
    for (JSONObject user : list(data.optJSONArray("users"))) {
      if (user.optString("email").equalsIgnoreCase(body.optString("email").trim()) && user.optString("password").equals(body.optString("password"))) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, user.optString("id"));
        return new JSONObject().put("token", token);
      }
    }
    throw new Fail(401, "E-Mail-Adresse oder Passwort ist falsch.");
  }

  /** Parents and players see their own player and no plans. */
  private JSONObject snapshot(JSONObject user) throws Exception {
    Set<String> teams = teams(user);
    boolean manager = user.optString("role").equals("admin") || user.optString("role").equals("trainer");
    JSONObject state = new JSONObject()
        .put("teams", filter(data.optJSONArray("teams"), team -> teams.contains(team.optString("id"))))
        .put("players", filter(data.optJSONArray("players"), player -> seesPlayer(user, player)))
        .put("drills", data.optJSONArray("drills"))
        .put("plans", filter(data.optJSONArray("plans"), plan -> manager && teams.contains(plan.optString("teamId"))))
        .put("events", filter(data.optJSONArray("events"), event -> teams.contains(event.optString("teamId"))))
        .put("messages", data.optJSONArray("messages"))
        .put("media", data.optJSONArray("media"));
    JSONObject member = new JSONObject().put("userId", user.optString("id")).put("role", user.optString("role"))
        .put("playerId", user.optString("playerId")).put("name", user.optString("name"));
    return new JSONObject().put("member", member).put("state", state);
  }

  private JSONObject managedPlan(JSONObject user, String planId) throws Fail {
    JSONObject plan = existing("plans", planId, "Plan");
    if (!manages(user, plan.optString("teamId"))) throw new Fail(403, "Keine Berechtigung für diesen Plan.");
    return plan;
  }

  private static JSONArray flat(JSONArray phases) {
    JSONArray ids = new JSONArray();
    for (JSONObject phase : list(phases)) for (String id : strings(phase.optJSONArray("drillIds"))) ids.put(id);
    return ids;
  }

  /** Copies of drills that the app made for the plan join the library. */
  private JSONObject savePlan(JSONObject user, JSONObject body) throws Exception {
    JSONObject plan = body.getJSONObject("plan");
    JSONObject current = managedPlan(user, plan.optString("id"));
    if (plan.optInt("revision") != current.optInt("revision")) throw new Fail(409, "Der Plan wurde inzwischen geändert. Bitte neu laden.");
    for (JSONObject drill : list(body.optJSONArray("drills"))) {
      if (find("drills", drill.optString("id")) == null) {
        if (find("drills", drill.optString("generatorSourceId")) == null) throw new Fail(400, "Unbekannte Übung: " + drill.optString("title"));
        data.optJSONArray("drills").put(drill);
      }
    }
    JSONArray ids = flat(plan.getJSONArray("phases"));
    for (String id : strings(ids)) if (find("drills", id) == null) throw new Fail(400, "Unbekannte Übung im Plan.");
    current.put("phases", plan.getJSONArray("phases")).put("drillIds", ids).put("revision", current.optInt("revision") + 1);
    return snapshot(user);
  }

  private static List<String> needs(JSONObject drill, List<String> missing) {
    List<String> result = new ArrayList<>();
    for (String[] material : MATERIALS) {
      if (missing.contains(material[0]) && Pattern.compile("(?iu)(?<!\\p{L})(" + material[1] + ")(?!\\p{L})").matcher(drill.optString("equipment")).find()) {
        result.add(material[0]);
      }
    }
    return result;
  }

  /** The changes for the drills that need a missing material, each with a replacement where one fits. */
  private JSONArray changes(JSONObject plan, List<String> missing) throws Exception {
    JSONArray result = new JSONArray();
    List<String> used = strings(plan.optJSONArray("drillIds"));
    for (JSONObject phase : list(plan.getJSONArray("phases"))) {
      for (String id : strings(phase.optJSONArray("drillIds"))) {
        JSONObject drill = find("drills", id);
        List<String> lacking = drill == null ? new ArrayList<>() : needs(drill, missing);
        if (lacking.isEmpty()) continue;
        JSONObject change = new JSONObject().put("sourceId", id).put("title", drill.optString("title"));
        JSONObject replacement = null;
        for (JSONObject other : list(data.optJSONArray("drills"))) {
          if (replacement == null && !other.optBoolean("archived") && !used.contains(other.optString("id")) && !other.has("generatorSourceId")
              && other.optInt("duration") == drill.optInt("duration") && strings(other.optJSONArray("tags")).contains(phase.optString("id"))
              && needs(other, missing).isEmpty()) replacement = other;
        }
        if (replacement != null) used.add(replacement.optString("id"));
        if (replacement == null) {
          change.put("instructions", "Fehlt: " + String.join(", ", lacking) + ".")
              .put("warning", "Keine gleich lange Alternative ohne dieses Material hinterlegt. Bitte vor Ort anpassen.");
        } else {
          change.put("instructions", "Fehlt: " + String.join(", ", lacking) + ". Stattdessen: " + replacement.optString("title")
              + " (" + replacement.optInt("duration") + " Min.)").put("replacement", new JSONObject()
              .put("id", replacement.optString("id")).put("title", replacement.optString("title")));
        }
        result.put(change);
      }
    }
    return result;
  }

  /**
   * The count is the one given, else the event's commitments. Fields hold at most eight people.
   * apply writes an adapted copy of the plan and links it to the event, when one is given.
   */
  private JSONObject adapt(JSONObject user, JSONObject body) throws Exception {
    JSONObject plan = managedPlan(user, body.optString("planId"));
    JSONObject event = body.has("eventId") ? existing("events", body.optString("eventId"), "Termin") : null;
    if (event != null && !event.optString("planId").equals(plan.optString("id"))) throw new Fail(400, "Der Termin gehört zu einem anderen Plan.");
    int count = 0;
    if (body.has("count")) count = body.getInt("count");
    else if (event != null) for (JSONObject commitment : list(event.optJSONArray("commitments"))) if (commitment.optString("status").equals("yes")) count++;
    if (count < 1) throw new Fail(400, "Für das Training liegen keine Zusagen vor.");
    List<String> missing = strings(body.optJSONArray("missing"));
    JSONArray changes = changes(plan, missing);
    if (body.optString("action").equals("preview")) {
      JSONArray groups = new JSONArray();
      int fields = (count + 7) / 8;
      for (int field = 0; field < fields; field++) {
        int size = count / fields + (field < count % fields ? 1 : 0);
        groups.put(new JSONObject().put("label", size + " Personen" + (size > 1 ? ", " + size / 2 + " gegen " + (size - size / 2) : "")));
      }
      return new JSONObject().put("count", count).put("revision", plan.optInt("revision")).put("groups", groups).put("changes", changes);
    }
    if (!body.optString("action").equals("apply")) throw new Fail(400, "Unbekannte Aktion.");
    if (body.optInt("revision") != plan.optInt("revision")) throw new Fail(409, "Der Plan wurde inzwischen geändert. Bitte die Vorschau neu laden.");
    if (!body.optBoolean("confirmed")) throw new Fail(400, "Bitte die Anpassungen bestätigen.");
    JSONObject copy = new JSONObject(plan.toString()).put("id", "plan-" + (++counter)).put("revision", 1)
        .put("title", plan.optString("title") + " · angepasst");
    for (String sourceId : strings(body.optJSONArray("selectedSourceIds"))) {
      JSONObject chosen = null;
      for (JSONObject change : list(changes)) if (change.optString("sourceId").equals(sourceId) && change.has("replacement")) chosen = change;
      if (chosen == null) throw new Fail(400, "Die Auswahl passt nicht mehr zur Vorschau.");
      for (JSONObject phase : list(copy.getJSONArray("phases"))) {
        JSONArray ids = phase.getJSONArray("drillIds");
        for (int index = 0; index < ids.length(); index++) {
          if (ids.getString(index).equals(sourceId)) ids.put(index, chosen.getJSONObject("replacement").getString("id"));
        }
      }
    }
    copy.put("drillIds", flat(copy.getJSONArray("phases")));
    data.optJSONArray("plans").put(copy);
    if (event != null) event.put("planId", copy.getString("id"));
    return snapshot(user);
  }

  /** Without a player: every goal that the member may see, for the overview. */
  private JSONObject goals(JSONObject user, String playerId) throws Exception {
    boolean canManage;
    JSONArray items;
    if (playerId == null) {
      items = filter(goals, goal -> seesPlayer(user, find("players", goal.optString("playerId"))));
      canManage = user.optString("role").equals("admin") || user.optString("role").equals("trainer");
    } else {
      JSONObject player = existing("players", playerId, "Spieler");
      if (!seesPlayer(user, player)) throw new Fail(403, "Keine Berechtigung für diesen Spieler.");
      items = filter(goals, goal -> goal.optString("playerId").equals(playerId));
      canManage = manages(user, player.optString("teamId"));
    }
    JSONObject titles = new JSONObject();
    for (JSONObject goal : list(items)) {
      for (String id : strings(goal.optJSONArray("drillIds"))) {
        JSONObject drill = find("drills", id);
        if (drill != null && !drill.optBoolean("archived")) titles.put(id, drill.optString("title"));
      }
    }
    return new JSONObject().put("items", items).put("drillTitles", titles).put("canManage", canManage);
  }

  private JSONObject saveGoal(JSONObject user, JSONObject body) throws Exception {
    JSONObject player = existing("players", body.optString("playerId"), "Spieler");
    if (!manages(user, player.optString("teamId"))) throw new Fail(403, "Nur Trainer und Admins vereinbaren Ziele.");
    if (body.optString("title").trim().isEmpty() || body.optString("reviewOn").isEmpty()) throw new Fail(400, "Bitte Ziel und Prüftermin angeben.");
    JSONArray drillIds = body.optJSONArray("drillIds") == null ? new JSONArray() : body.getJSONArray("drillIds");
    if (drillIds.length() > 5) throw new Fail(400, "Bitte höchstens fünf Übungen wählen.");
    String status = body.optString("status", "active");
    if (!List.of("active", "achieved", "paused").contains(status)) throw new Fail(400, "Unbekannter Status.");
    JSONObject goal = null;
    if (body.has("id")) {
      for (JSONObject value : list(goals)) if (value.optString("id").equals(body.optString("id"))) goal = value;
      if (goal == null || !goal.optString("playerId").equals(player.optString("id"))) throw new Fail(404, "Ziel nicht gefunden.");
      if (goal.optInt("revision") != body.optInt("revision")) throw new Fail(409, "Das Ziel wurde inzwischen geändert. Bitte neu öffnen.");
    } else {
      goal = new JSONObject().put("id", "g" + (++counter)).put("playerId", player.optString("id"))
          .put("playerName", player.optString("name")).put("history", new JSONArray()).put("revision", 0);
      goals.put(goal);
    }
    goal.put("title", body.optString("title").trim()).put("status", status).put("reviewOn", body.optString("reviewOn"))
        .put("drillIds", drillIds).put("revision", goal.optInt("revision") + 1);
    if (!body.optString("note").trim().isEmpty()) {
      goal.getJSONArray("history").put(new JSONObject().put("at", iso(System.currentTimeMillis()))
          .put("by", user.optString("name")).put("note", body.optString("note").trim()));
    }
    return goals(user, player.optString("id"));
  }

  /** Admins and the author manage a message's confirmations. */
  private boolean managesMessage(JSONObject user, JSONObject message) {
    return user.optString("role").equals("admin") || message.optString("authorId").equals(user.optString("id"));
  }

  private JSONObject confirmations(JSONObject user) throws Exception {
    JSONArray items = new JSONArray();
    for (JSONObject message : list(data.optJSONArray("messages"))) {
      JSONObject request = requests.get(message.optString("id"));
      if (request == null) continue;
      JSONObject recipients = request.getJSONObject("recipients");
      boolean mine = recipients.has(user.optString("id"));
      boolean canManage = managesMessage(user, message);
      if (!mine && !canManage) continue;
      int confirmed = 0;
      JSONArray names = new JSONArray();
      for (String id : strings(recipients.names())) {
        if (!recipients.isNull(id)) confirmed++;
        names.put(new JSONObject().put("name", find("users", id).optString("name")).put("confirmedAt", recipients.get(id)));
      }
      items.put(new JSONObject().put("messageId", message.optString("id")).put("mine", mine)
          .put("confirmedAt", mine ? recipients.get(user.optString("id")) : JSONObject.NULL).put("canManage", canManage)
          .put("confirmed", confirmed).put("total", recipients.length()).put("recipients", canManage ? names : new JSONArray()));
    }
    return new JSONObject().put("items", items);
  }

  /** The recipients are every other member at the time of the request. */
  private JSONObject confirm(JSONObject user, JSONObject body) throws Exception {
    JSONObject message = existing("messages", body.optString("messageId"), "Mitteilung");
    JSONObject request = requests.get(message.optString("id"));
    String action = body.optString("action");
    if (action.equals("request")) {
      if (!user.optString("role").equals("admin") && !(user.optString("role").equals("trainer") && message.optString("authorId").equals(user.optString("id")))) {
        throw new Fail(403, "Nur Admins und der Verfasser können Bestätigungen anfordern.");
      }
      if (request != null) throw new Fail(409, "Die Bestätigung wurde bereits angefordert.");
      JSONObject recipients = new JSONObject();
      for (JSONObject member : list(data.optJSONArray("users"))) {
        if (!member.optString("id").equals(message.optString("authorId"))) recipients.put(member.optString("id"), JSONObject.NULL);
      }
      requests.put(message.optString("id"), new JSONObject().put("recipients", recipients).put("reminders", 0));
    } else if (request == null) {
      throw new Fail(404, "Für diese Mitteilung wurde keine Bestätigung angefordert.");
    } else if (action.equals("confirm")) {
      JSONObject recipients = request.getJSONObject("recipients");
      if (!recipients.has(user.optString("id"))) throw new Fail(403, "Diese Mitteilung ist nicht an dich gerichtet.");
      if (recipients.isNull(user.optString("id"))) recipients.put(user.optString("id"), iso(System.currentTimeMillis()));
    } else if (action.equals("remind")) {
      if (!managesMessage(user, message)) throw new Fail(403, "Keine Berechtigung für diese Mitteilung.");
      request.put("reminders", request.optInt("reminders") + 1);
    } else {
      throw new Fail(400, "Unbekannte Aktion.");
    }
    return confirmations(user);
  }

  private JSONObject trainingEvent(JSONObject user, String eventId) throws Fail {
    JSONObject event = existing("events", eventId, "Termin");
    if (!manages(user, event.optString("teamId"))) throw new Fail(403, "Nur Trainer und Admins des Teams können Trainings offline speichern.");
    if (!event.optString("type").equals("Training") || event.optBoolean("cancelled")) throw new Fail(400, "Für diesen Termin gibt es kein Training.");
    return event;
  }

  private JSONArray teamPlayers(JSONObject event) {
    return filter(data.optJSONArray("players"), player -> player.optString("teamId").equals(event.optString("teamId")));
  }

  /** Over the plan's drills and revision and the team's players: it changes when either does. */
  private String fingerprint(JSONObject event) throws Exception {
    JSONObject plan = existing("plans", event.optString("planId"), "Plan");
    StringBuilder text = new StringBuilder(plan.optString("id") + "|" + plan.optInt("revision") + "|" + plan.optJSONArray("drillIds"));
    for (JSONObject player : list(teamPlayers(event))) text.append('|').append(player.optString("id"));
    StringBuilder hex = new StringBuilder();
    for (byte value : MessageDigest.getInstance("SHA-256").digest(text.toString().getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", value & 255));
    return hex.toString();
  }

  private JSONObject offline(JSONObject user, String eventId) throws Exception {
    JSONObject event = trainingEvent(user, eventId);
    JSONObject plan = existing("plans", event.optString("planId"), "Plan");
    JSONArray drills = new JSONArray();
    for (String id : new LinkedHashSet<>(strings(plan.optJSONArray("drillIds")))) {
      drills.put(find("drills", id));
    }
    long now = System.currentTimeMillis();
    JSONObject result = new JSONObject().put("event", event).put("plan", plan).put("drills", drills).put("players", teamPlayers(event))
        .put("userId", user.optString("id")).put("role", user.optString("role")).put("fingerprint", fingerprint(event))
        .put("preparedAt", iso(now)).put("expiresAt", iso(now + 7L * 24 * 60 * 60 * 1000));
    if (completions.containsKey(eventId)) result.put("previous", completions.get(eventId));
    return result;
  }

  /** Stores the completion and raises each skill of the present players by one, up to 99. */
  private JSONObject complete(JSONObject user, JSONObject body) throws Exception {
    JSONObject event = trainingEvent(user, body.optString("eventId"));
    if (Instant.parse(event.optString("end")).isAfter(Instant.now())) throw new Fail(400, "Das Training ist noch nicht beendet.");
    if (!fingerprint(event).equals(body.optString("fingerprint"))) {
      throw new Fail(409, "Plan oder Kader wurden inzwischen geändert. Bitte das Training neu herunterladen.");
    }
    JSONObject previous = completions.get(event.optString("id"));
    if (!(previous == null ? "" : previous.optString("completedAt")).equals(body.optString("expectedCompletedAt", ""))) {
      throw new Fail(409, "Das Training wurde inzwischen an anderer Stelle bestätigt.");
    }
    JSONArray present = filter(teamPlayers(event), player -> strings(body.optJSONArray("presentPlayerIds")).contains(player.optString("id")));
    JSONArray drills = new JSONArray();
    for (JSONObject row : list(body.optJSONArray("drills"))) drills.put(new JSONObject().put("id", row.optString("drillId")).put("duration", row.optInt("minutes")));
    JSONArray ids = new JSONArray();
    for (JSONObject player : list(present)) {
      ids.put(player.optString("id"));
      JSONArray skills = player.getJSONArray("skills");
      for (int index = 0; index < skills.length(); index++) skills.put(index, Math.min(99, skills.getInt(index) + 1));
    }
    completions.put(event.optString("id"), new JSONObject().put("completedAt", iso(System.currentTimeMillis()))
        .put("by", user.optString("name")).put("playerIds", ids).put("drills", drills));
    return new JSONObject().put("ok", true);
  }

  private JSONObject subscribe(JSONObject user, JSONObject body) throws Exception {
    String token = body.optString("token");
    if (token.isEmpty()) throw new Fail(400, "Kein Push-Token.");
    Set<String> tokens = subscriptions.computeIfAbsent(user.optString("id"), id -> new TreeSet<>());
    if (body.optString("action").equals("subscribe")) tokens.add(token);
    else if (body.optString("action").equals("unsubscribe")) tokens.remove(token);
    else throw new Fail(400, "Unbekannte Aktion.");
    return new JSONObject().put("ok", true);
  }
}
