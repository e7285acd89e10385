package de.dordelin.vereinsmanager;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's one screen: the sign-in form, then the club drawn from the server's snapshot. Network
 * and storage work runs on one worker thread, and views change on the UI thread.
 */
public final class MainActivity extends Activity {
  private static final String[] PHASES = {"warmup", "main", "finish"};
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  // The editable copy {plan, drills} of each plan, kept until the next snapshot.
  private final Map<String, JSONObject> drafts = new HashMap<>();
  private VideoThumbnails thumbnails;
  private LinearLayout root;
  private JSONObject snapshot;
  private TrainingEveryday training;
  private boolean showMessages;

  @Override protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    thumbnails = new VideoThumbnails();
    root = column();
    ScrollView scroll = new ScrollView(this);
    scroll.addView(root);
    setContentView(scroll);
    if (SessionStore.token(this).isEmpty()) signInForm(null);
    else load();
    notifications(getIntent());
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    notifications(intent);
  }

  @Override protected void onDestroy() {
    thumbnails.close();
    executor.shutdownNow();
    super.onDestroy();
  }

  /** The one HTTP helper: JSON in and out. An error answer throws with the server's text. */
  static JSONObject request(String server, String token, String method, String path, JSONObject body) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(server.replaceAll("/+$", "") + path).openConnection();
    try {
      connection.setConnectTimeout(10000);
      connection.setReadTimeout(20000);
      connection.setRequestMethod(method);
      if (!token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
      if (body != null) {
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream output = connection.getOutputStream()) {
          output.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
      }
      int status = connection.getResponseCode();
      ByteArrayOutputStream text = new ByteArrayOutputStream();
      try (InputStream input = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
        byte[] chunk = new byte[8192];
        for (int read; input != null && (read = input.read(chunk)) != -1; ) text.write(chunk, 0, read);
      }
      JSONObject result = text.size() == 0 ? new JSONObject() : new JSONObject(text.toString("UTF-8"));
      if (status < 200 || status >= 300) throw new Exception(result.optString("error", "Der Server meldet Fehler " + status + "."));
      return result;
    } finally {
      connection.disconnect();
    }
  }

  private JSONObject api(String method, String path, JSONObject body) throws Exception {
    return request(SessionStore.server(this), SessionStore.token(this), method, path, body);
  }

  /** Runs work on the worker; the result goes to done on the UI thread, a failure to failed. */
  private void background(Callable<JSONObject> work, Consumer<JSONObject> done, Consumer<String> failed) {
    executor.execute(() -> {
      try {
        JSONObject result = work.call();
        runOnUiThread(() -> done.accept(result));
      } catch (Exception error) {
        runOnUiThread(() -> failed.accept(error.getMessage() == null ? "Die Verbindung ist fehlgeschlagen." : error.getMessage()));
      }
    });
  }

  private void alert(String message) {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton("OK", null).show();
  }

  private int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  private LinearLayout column() {
    LinearLayout content = new LinearLayout(this);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setPadding(dp(14), dp(10), dp(14), dp(10));
    return content;
  }

  private void text(LinearLayout parent, String contents, int size, boolean bold) {
    TextView result = new TextView(this);
    result.setText(contents);
    result.setTextSize(size);
    result.setPadding(0, dp(5), 0, dp(5));
    if (bold) result.setTypeface(null, Typeface.BOLD);
    parent.addView(result);
  }

  private Button button(LinearLayout parent, String title, Runnable action) {
    Button result = new Button(this);
    result.setText(title);
    result.setAllCaps(false);
    result.setOnClickListener(ignored -> action.run());
    parent.addView(result);
    return result;
  }

  private EditText input(LinearLayout parent, String label, String initial, int type) {
    EditText result = new EditText(this);
    result.setText(initial);
    result.setHint(label);
    result.setContentDescription(label);
    result.setInputType(type);
    result.setSingleLine(true);
    parent.addView(result);
    return result;
  }

  private void signInForm(String message) {
    snapshot = null;
    training = null;
    root.removeAllViews();
    text(root, "VfL Vereinsmanager", 24, true);
    EditText server = input(root, "Serveradresse", SessionStore.server(this), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
    EditText email = input(root, "E-Mail", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    EditText password = input(root, "Passwort", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    if (message != null) text(root, message, 14, false);
    button(root, "Anmelden", () -> {
      String address = server.getText().toString().trim();
      String mail = email.getText().toString().trim();
      String secret = password.getText().toString();
      background(() -> {
        JSONObject session = request(address, "", "POST", "/api/session", new JSONObject().put("email", mail).put("password", secret));
        SessionStore.save(this, address, session.getString("token"));
        return api("GET", "/api/state", null);
      }, this::signedIn, this::alert);
    });
  }

  private void load() {
    background(() -> api("GET", "/api/state", null), this::signedIn, this::signInForm);
  }

  private void signedIn(JSONObject value) {
    snapshot = value;
    training = new TrainingEveryday(this, this::api, executor, () -> snapshot, this::changed, false);
    changed(value);
    if (showMessages) messages();
  }

  private void changed(JSONObject value) {
    snapshot = value;
    drafts.clear();
    draw();
  }

  private void signOut() {
    boolean push = SessionStore.pushEnabled(this);
    FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> background(() -> {
      if (push) try {
        PushRegistration.update(this, "unsubscribe", token);
      } catch (Exception ignored) { }
      OfflineTrainingStore.clear(this);
      SessionStore.clear(this);
      return null;
    }, ignored -> signInForm(null), this::alert));
  }

  /** A failure puts the switch back and shows the server's text. */
  private void push(Switch view, boolean on) {
    SessionStore.push(this, on);
    if (on && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
    FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> background(() -> {
      PushRegistration.update(this, on ? "subscribe" : "unsubscribe", token);
      return null;
    }, ignored -> { }, message -> {
      SessionStore.push(this, !on);
      view.setChecked(!on);
      alert(message);
    }));
  }

  private void notifications(Intent intent) {
    if (!intent.getBooleanExtra("show_notifications", false)) return;
    showMessages = true;
    if (snapshot != null) messages();
  }

  private void messages() {
    showMessages = false;
    LinearLayout content = column();
    JSONArray messages = snapshot.optJSONObject("state").optJSONArray("messages");
    if (messages == null || messages.length() == 0) text(content, "Keine Mitteilungen.", 15, false);
    for (int index = 0; messages != null && index < messages.length(); index++) {
      text(content, messages.optJSONObject(index).optString("title"), 17, true);
      text(content, messages.optJSONObject(index).optString("body"), 15, false);
    }
    ScrollView scroll = new ScrollView(this);
    scroll.addView(content);
    new AlertDialog.Builder(this).setTitle("Mitteilungen").setView(scroll).setPositiveButton("OK", null).show();
  }

  private void draw() {
    root.removeAllViews();
    JSONObject member = snapshot.optJSONObject("member");
    JSONObject state = snapshot.optJSONObject("state");
    text(root, "Angemeldet: " + member.optString("name"), 22, true);
    Switch push = new Switch(this);
    push.setText("Push-Mitteilungen");
    push.setChecked(SessionStore.pushEnabled(this));
    push.setOnCheckedChangeListener((view, on) -> {
      if (on != SessionStore.pushEnabled(this)) push(push, on);
    });
    root.addView(push);
    button(root, "Abmelden", this::signOut);
    training.overview(root);

    text(root, "Mitteilungen", 20, true);
    Map<String, LinearLayout> slots = new LinkedHashMap<>();
    JSONArray messages = state.optJSONArray("messages");
    for (int index = 0; messages != null && index < messages.length(); index++) {
      JSONObject message = messages.optJSONObject(index);
      text(root, message.optString("title"), 17, true);
      text(root, message.optString("body"), 15, false);
      LinearLayout slot = column();
      root.addView(slot);
      slots.put(message.optString("id"), slot);
    }
    training.bindConfirmations(slots);

    text(root, "Trainingspläne", 20, true);
    JSONArray plans = state.optJSONArray("plans");
    for (int index = 0; plans != null && index < plans.length(); index++) {
      LinearLayout section = column();
      root.addView(section);
      plan(section, plans.optJSONObject(index), state.optJSONArray("drills"));
    }
    String role = member.optString("role");
    if ("admin".equals(role) || "trainer".equals(role)) training.offlineButton(root);

    text(root, "Spieler", 20, true);
    JSONArray players = state.optJSONArray("players");
    for (int index = 0; players != null && index < players.length(); index++) {
      JSONObject player = players.optJSONObject(index);
      JSONObject team = NativeGeneratorDraft.find(state.optJSONArray("teams"), player.optString("teamId"));
      SkillcardView card = new SkillcardView(this, player, team == null ? "" : team.optString("name"), NativeSkillcard.compute(player));
      String photo = player.optString("photo");
      if (!photo.isEmpty()) {
        byte[] bytes = Base64.decode(photo.substring(photo.indexOf(',') + 1), Base64.DEFAULT);
        card.setPhoto(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
      }
      root.addView(card);
      training.goalsButton(root, player);
    }

    drills(state.optJSONArray("drills"));

    text(root, "Videos", 20, true);
    JSONArray media = state.optJSONArray("media");
    for (int index = 0; media != null && index < media.length(); index++) {
      JSONObject video = media.optJSONObject(index);
      text(root, video.optString("title"), 16, true);
      ImageView thumbnail = new ImageView(this);
      thumbnail.setContentDescription("Video abspielen: " + video.optString("title"));
      thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
      thumbnail.setBackgroundColor(0xff192e39);
      thumbnail.setOnClickListener(view -> play(video));
      root.addView(thumbnail, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(180)));
      thumbnails.load(video, thumbnail);
    }
  }

  /** Shows the plan's editable copy: each slot with its swap, minutes per phase, materials. */
  private void plan(LinearLayout section, JSONObject plan, JSONArray library) {
    section.removeAllViews();
    try {
      JSONObject draft = drafts.get(plan.optString("id"));
      if (draft == null) {
        JSONArray drills = new JSONArray();
        JSONArray ids = plan.getJSONArray("drillIds");
        for (int index = 0; index < ids.length(); index++) {
          JSONObject drill = NativeGeneratorDraft.find(library, ids.getString(index));
          if (drill != null && NativeGeneratorDraft.find(drills, drill.getString("id")) == null) drills.put(drill);
        }
        draft = new JSONObject().put("plan", new JSONObject(plan.toString())).put("drills", drills);
        drafts.put(plan.optString("id"), draft);
      }
      JSONObject copy = draft;
      JSONArray drills = draft.getJSONArray("drills");
      text(section, plan.optString("title"), 18, true);
      JSONArray phases = draft.getJSONObject("plan").getJSONArray("phases");
      for (int index = 0; index < phases.length(); index++) {
        JSONObject phase = phases.getJSONObject(index);
        JSONArray ids = phase.getJSONArray("drillIds");
        text(section, phase.optString("title") + " · " + NativeGeneratorDraft.minutes(drills, ids) + " Min.", 16, true);
        for (int slot = 0; slot < ids.length(); slot++) {
          JSONObject drill = NativeGeneratorDraft.find(drills, ids.getString(slot));
          int position = slot;
          button(section, (drill == null ? "Übung fehlt" : drill.optString("title") + " · " + drill.optInt("duration") + " Min.")
              + " · tauschen", () -> swap(section, plan, library, copy, phase.optString("id"), position));
        }
      }
      text(section, "Material: " + String.join(", ", NativeGeneratorDraft.materials(drills)), 14, false);
      training.addTrainingActions(section, plan);
      button(section, "Plan speichern", () -> background(() -> api("POST", "/api/training-plans", copy), this::changed, this::alert));
    } catch (Exception error) {
      text(section, "Plan nicht lesbar: " + plan.optString("title"), 14, false);
    }
  }

  /** Offers the drills of the slot's phase that the plan does not use yet. */
  private void swap(LinearLayout section, JSONObject plan, JSONArray library, JSONObject draft, String phase, int slot) {
    List<JSONObject> choices = new ArrayList<>();
    List<String> labels = new ArrayList<>();
    for (int index = 0; library != null && index < library.length(); index++) {
      JSONObject drill = library.optJSONObject(index);
      if (!drill.optBoolean("archived") && phase(drill, phase) && !NativeGeneratorDraft.used(draft.optJSONArray("drills"), drill)) {
        choices.add(drill);
        labels.add(drill.optString("title") + " · " + drill.optInt("duration") + " Min.");
      }
    }
    if (choices.isEmpty()) {
      alert("Keine weitere Übung für diese Phase.");
      return;
    }
    new AlertDialog.Builder(this).setTitle("Übung tauschen").setItems(labels.toArray(new String[0]), (dialog, which) -> {
      try {
        NativeGeneratorDraft.replace(draft, phase, slot, choices.get(which));
      } catch (Exception error) {
        alert("Die Übung konnte nicht getauscht werden.");
      }
      plan(section, plan, library);
    }).show();
  }

  private static boolean phase(JSONObject drill, String phase) {
    List<String> tags = new ArrayList<>();
    JSONArray values = drill.optJSONArray("tags");
    for (int index = 0; values != null && index < values.length(); index++) tags.add(values.optString(index));
    return DiscoveryFilters.phase(tags, drill.optString("title") + " " + drill.optString("setup") + " " + drill.optString("steps"), phase);
  }

  private void drills(JSONArray drills) {
    text(root, "Übungen finden", 20, true);
    EditText age = input(root, "Altersklasse, z. B. E", "", InputType.TYPE_CLASS_TEXT);
    EditText count = input(root, "Spielerzahl", "", InputType.TYPE_CLASS_NUMBER);
    Spinner phase = new Spinner(this);
    phase.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
        new String[]{"Alle Phasen", "Aufwärmen", "Hauptteil", "Abschluss"}));
    root.addView(phase);
    Button filter = button(root, "Übungen filtern", () -> { });
    LinearLayout list = column();
    root.addView(list);
    String[] values = {"", "", ""};
    JSONArray[] shown = {new JSONArray()};
    for (int index = 0; drills != null && index < drills.length(); index++) {
      if (!drills.optJSONObject(index).optBoolean("archived")) shown[0].put(drills.optJSONObject(index));
    }
    boolean[] filtered = {false};
    Runnable[] render = {null};
    render[0] = () -> {
      list.removeAllViews();
      if (shown[0].length() == 0) text(list, filtered[0] ? "Keine passende Übung gefunden." : "Noch keine Übungen.", 15, false);
      for (int index = 0; index < shown[0].length(); index++) {
        JSONObject drill = shown[0].optJSONObject(index);
        text(list, drill.optString("title") + " · " + drill.optInt("duration") + " Min.", 16, true);
        list.addView(new DrillPreviewView(this, drill), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(160)));
      }
    };
    render[0].run();
    filter.setOnClickListener(new DrillFilterListener(this, shown[0], values, shown, filtered, render, () -> {
      values[0] = age.getText().toString().trim();
      values[1] = count.getText().toString().trim();
      values[2] = phase.getSelectedItemPosition() == 0 ? "" : PHASES[phase.getSelectedItemPosition() - 1];
    }));
  }

  /**
   * The drill filter's click: read reads the inputs into values (age group, player count, phase;
   * empty means no filter), then the drills that pass are shown and the list is rendered again.
   */
  static void filterDrills(MainActivity activity, JSONArray drills, String[] values, JSONArray[] shown,
      boolean[] filtered, Runnable[] render, Runnable read, View view) {
    read.run();
    JSONArray result = new JSONArray();
    try {
      int count = values[1].isEmpty() ? 0 : Integer.parseInt(values[1]);
      for (int index = 0; index < drills.length(); index++) {
        JSONObject drill = drills.optJSONObject(index);
        if (DiscoveryFilters.age(drill.optString("ageGroup"), values[0]) && DiscoveryFilters.players(drill.optString("players"), count)
            && phase(drill, values[2])) result.put(drill);
      }
    } catch (NumberFormatException error) {
      activity.alert("Bitte eine gültige Spielerzahl eingeben.");
      return;
    }
    shown[0] = result;
    filtered[0] = true;
    render[0].run();
  }

  private void play(JSONObject video) {
    EmbeddedVideo embedded = EmbeddedVideo.from(video.optString("url"));
    if (embedded == null) {
      Toast.makeText(this, "Dieses Video kann nicht eingebettet werden.", Toast.LENGTH_SHORT).show();
      return;
    }
    WebView web = new WebView(this);
    web.getSettings().setJavaScriptEnabled(true);
    web.getSettings().setMediaPlaybackRequiresUserGesture(false);
    web.loadUrl(embedded.url);
    new AlertDialog.Builder(this).setTitle(video.optString("title") + " · " + embedded.provider).setView(web)
        .setNegativeButton("Schließen", null).setOnDismissListener(dialog -> web.destroy()).show();
  }
}
