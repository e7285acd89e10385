/*
 * Builds the dialog screens for adapting a training plan to the players who have accepted, for
 * personal development goals, for read confirmations of messages, and for offline training
 * packages, and sends every request through the injected Api. Each Api or offline-store call is
 * wrapped in run(), which executes it on the executor and reports failures in a dialog. Results
 * come back through ui(), which drops them once the activity is finishing or the signed-in member
 * differs from the one captured when the instance was built. Current club state and member data
 * are read fresh from the snapshot supplier each time. An applied adaptation is handed to the
 * changed consumer. Offline packages flow from chooseEvent through confirmDownload and
 * downloadImages into OfflineTrainingStore, and showOffline later reopens them in offlineEditor,
 * which keeps drafts and finally posts a confirmation.
 */
package de.dordelin.vereinsmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.SystemClock;
import android.text.InputType;
import android.util.Base64;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The instance is tied to one activity and to one member identity. The methods without the private
 * modifier are the entry points: they either add buttons to a caller's layout or open a dialog.
 */
final class TrainingEveryday {
    /**
     * Works like Runnable but may throw checked exceptions, so Api and store calls can be written
     * inline and any failure reaches the catch in run().
     */
    interface Task {
        void run() throws Exception;
    }

    /**
     * Performs one request from an HTTP method, a path with an optional query and a JSON body, and
     * returns the parsed response. The GET calls in this class pass a null body. A thrown
     * exception's message is shown to the user by run().
     */
    interface Api {
        JSONObject call(String method, String path, JSONObject body) throws Exception;
    }

    /**
     * Holds one editable line of the offline editor's list of performed drills. collectDraft turns
     * these rows into the draft JSON, and the sync button validates them.
     */
    private static final class PerformedRow {
        String id;
        CheckBox active;
        EditText minutes;
    }

    private final Activity activity;
    private final Api api;
    private final ExecutorService executor;
    /**
     * Read on every use instead of being cached, so state(), member() and scope() always see the
     * latest data. The supplier may return null.
     */
    private final Supplier<JSONObject> snapshot;
    /**
     * Receives the server response after an adaptation has been applied.
     */
    private final Consumer<JSONObject> changed;
    private final boolean dark;
    /**
     * Holds the member scope captured by the constructor. ui() compares it with a fresh scope()
     * before it runs any callback.
     */
    private final String identity;
    /**
     * Holds the goals list currently on screen, so goalsView can close it before it shows a
     * redrawn one.
     */
    private AlertDialog goalsDialog;

    TrainingEveryday(Activity activity, Api api, ExecutorService executor, Supplier<JSONObject> snapshot, Consumer<JSONObject> changed, boolean dark) {
        this.activity = activity;
        this.api = api;
        this.executor = executor;
        this.snapshot = snapshot;
        this.changed = changed;
        this.dark = dark;
        // Captured only once, so if a different member signs in later, every pending callback from
        // this instance is discarded.
        identity = scope();
    }

    /**
     * Joins userId, role and playerId with '|'. For example, a trainer with userId u7 and no
     * playerId gives "u7|trainer|", because optString returns an empty value for a missing key.
     */
    private String scope() {
        JSONObject currentSnapshot = snapshot.get();
        JSONObject member = currentSnapshot == null ? null : currentSnapshot.optJSONObject("member");
        if (member == null) return "";
        return member.optString("userId") + "|" + member.optString("role") + "|" + member.optString("playerId");
    }

    /**
     * The member and lifecycle check runs when the posted action runs, not when it is posted. A
     * result that arrives after the member has changed is therefore dropped, even though the
     * request started earlier.
     */
    private void ui(Runnable action) {
        activity.runOnUiThread(() -> {
            // Drop results once the activity is gone or a different member is signed in.
            if (activity.isFinishing() || activity.isDestroyed() || !identity.equals(scope())) return;
            action.run();
        });
    }

    /**
     * Any exception, whether from the Api, the store or a JSON step inside the task, becomes an
     * error dialog. The dialog goes through ui(), so it is also suppressed once the activity is
     * gone or the member has changed.
     */
    private void run(Task task) {
        executor.execute(() -> {
            try {
                task.run();
            } catch (Exception error) {
                // Exceptions without a message get a generic connection text, which also tells the
                // user that the local draft is kept.
                ui(() -> error(error.getMessage() == null
                    ? "Die Verbindung ist fehlgeschlagen. Dein lokaler Entwurf bleibt erhalten." : error.getMessage()));
            }
        });
    }

    /**
     * Shows a modal dialog with an OK button. This class also uses it for success notices, not
     * only for errors.
     */
    private void error(String message) {
        new AlertDialog.Builder(activity).setMessage(message).setPositiveButton("OK", null).show();
    }

    /**
     * Converts density-independent pixels to pixels, rounding to the nearest pixel. For example,
     * 14 at density 2.0 gives 28 and at density 1.5 gives 21.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Provides the padded vertical container used as the body of every dialog and of the nested
     * inventory and overview panels.
     */
    private LinearLayout column() {
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(14), dp(10), dp(14), dp(10));
        return content;
    }

    /**
     * setTextSize without a unit uses scaled pixels, so the sizes passed here follow the user's
     * font scale. The colour depends on the dark flag.
     */
    private TextView text(String contents, int size, boolean bold) {
        TextView result = new TextView(activity);
        result.setText(contents);
        result.setTextSize(size);
        result.setTextColor(dark ? 0xffe1ece7 : 0xff192e39);
        result.setPadding(0, dp(5), 0, dp(5));
        if (bold) result.setTypeface(null, Typeface.BOLD);
        return result;
    }

    /**
     * Adds the button to the parent at once, at full width, and returns it. Callers that need the
     * button inside its own click handler pass an empty action first and then replace the listener
     * with setOnClickListener.
     */
    private Button button(LinearLayout parent, String title, Runnable action) {
        Button result = new Button(activity);
        result.setText(title);
        result.setAllCaps(false);
        result.setTextColor(dark ? 0xffe1ece7 : 0xff234f3c);
        result.setMinHeight(dp(48));
        GradientDrawable base = new GradientDrawable();
        base.setColor(dark ? 0xff1b2a2f : 0xffffffff);
        base.setCornerRadius(dp(12));
        base.setStroke(dp(1), dark ? 0xff415558 : 0xffdae4e7);
        // Clearing the theme's background tint lets the custom rounded background show its own
        // colours.
        result.setBackgroundTintList(null);
        result.setBackground(new RippleDrawable(ColorStateList.valueOf(0x223d7058), base, null));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(4);
        params.bottomMargin = dp(4);
        parent.addView(result, params);
        // The listener ignores the clicked view and simply runs the stored action.
        result.setOnClickListener(ignored -> action.run());
        return result;
    }

    /**
     * Adds a bold label above a single-line field. The label is also used as the hint and as the
     * accessibility description.
     */
    private EditText input(LinearLayout parent, String label, String initial, boolean numeric) {
        parent.addView(text(label, 14, true));
        EditText result = new EditText(activity);
        result.setText(initial);
        result.setHint(label);
        result.setContentDescription(label);
        result.setTextColor(dark ? 0xffffffff : 0xff192e39);
        // TYPE_CLASS_NUMBER without the signed or decimal flags gives a keyboard with digits only.
        // Number parsing further down can therefore only fail on an empty value or on one too
        // large for an int.
        result.setInputType(numeric ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);
        result.setSingleLine(true);
        parent.addView(result);
        return result;
    }

    /**
     * Shows the dialog immediately. Callers still add buttons to content after this returns, and
     * those buttons appear because content is the live view inside the scroll view. The returned
     * dialog lets those buttons dismiss it.
     */
    private AlertDialog show(String title, LinearLayout content) {
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        scroll.addView(content);
        return new AlertDialog.Builder(activity)
            .setTitle(title).setView(scroll).setNegativeButton("Schließen", null).show();
    }

    /**
     * Returns an empty object when there is no snapshot; otherwise returns the snapshot's "state"
     * object.
     */
    private JSONObject state() {
        JSONObject currentSnapshot = snapshot.get();
        return currentSnapshot == null ? new JSONObject() : currentSnapshot.optJSONObject("state");
    }

    /**
     * Same lookup as state(), but for the "member" object.
     */
    private JSONObject member() {
        JSONObject currentSnapshot = snapshot.get();
        return currentSnapshot == null ? new JSONObject() : currentSnapshot.optJSONObject("member");
    }

    /**
     * Scans the array in order for the first object whose "id" equals the given id. It returns
     * null for a null array or when nothing matches. The id must not be null, because it is the
     * receiver of equals.
     */
    private static JSONObject find(JSONArray values, String id) {
        if (values != null) for (int index = 0; index < values.length(); index++) {
            JSONObject value = values.optJSONObject(index);
            if (value != null && id.equals(value.optString("id"))) return value;
        }
        return null;
    }

    /**
     * Compares each entry through optString, so a numeric entry matches its string form. A null
     * array counts as not containing the needle.
     */
    private static boolean contains(JSONArray values, String needle) {
        if (values != null) for (int index = 0; index < values.length(); index++) {
            if (needle.equals(values.optString(index))) return true;
        }
        return false;
    }

    /**
     * URL-encodes a query value as UTF-8. If encoding fails, it returns an empty value instead of
     * throwing.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Tries the UTC timestamp pattern with milliseconds first, then the one without. A value
     * matching neither, including an empty one, yields 0.
     */
    private static long date(String value) {
        // A new formatter is built for each attempt and pinned to UTC, because the trailing 'Z' is
        // matched as a literal and not parsed as a zone.
        for (String pattern : new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'"}) try {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.parse(value).getTime();
        } catch (Exception ignored) { }
        // Callers treat 0 as "unparseable". stamp() then shows the raw text, and the end-time
        // check in offlineEditor does not block.
        return 0;
    }

    /**
     * Shows the timestamp as a German short date and time in the device's default time zone, or
     * the raw string when date() cannot parse it.
     */
    private static String stamp(String value) {
        long parsed = date(value);
        return parsed == 0 ? value : DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.GERMANY)
            .format(new Date(parsed));
    }

    /**
     * Adds a plain 14sp line. Most secondary texts in the dialogs use this.
     */
    private void note(LinearLayout parent, String value) {
        parent.addView(text(value, 14, false));
    }

    /**
     * Both buttons go through chooseEvent; the flag only decides whether the chosen event opens
     * the adaptation form or the offline download.
     */
    void addTrainingActions(LinearLayout parent, JSONObject plan) {
        button(parent, "An Zusagen anpassen", () -> chooseEvent(plan, false));
        button(parent, "Training für offline speichern", () -> chooseEvent(plan, true));
    }

    /**
     * Adds the entry button for the list of offline packages stored on the device.
     */
    void offlineButton(LinearLayout parent) {
        button(parent, "Gespeicherte Offline-Trainings", this::showOffline);
    }

    /**
     * Adds a goals button labelled with the player's name, which opens that player's goals.
     */
    void goalsButton(LinearLayout parent, JSONObject player) {
        button(parent, "Entwicklungsziele · " + player.optString("name"),
            () -> showGoals(player.optString("id")));
    }

    /**
     * choices and labels are filled in parallel, so the index returned by the list dialog maps
     * directly to an event, or to null.
     */
    private void chooseEvent(JSONObject plan, boolean offline) {
        List<JSONObject> choices = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        JSONArray events = state().optJSONArray("events");
        // Only adaptation offers the option without an event; the adaptation form then works on a
        // plain plan copy. Because of this null entry, choices can only be empty in offline mode.
        if (!offline) {
            choices.add(null);
            labels.add("Ohne Termin · eigene Plankopie");
        }
        // Events come from the current state snapshot, not from a new request.
        if (events != null) for (int index = 0; index < events.length(); index++) {
            JSONObject event = events.optJSONObject(index);
            // An event qualifies only if it is a training, is not cancelled, is not pending
            // approval, and links both to this plan's id and to its team.
            if (event != null && "Training".equals(event.optString("type")) && !event.optBoolean("cancelled")
                && !"pending".equals(event.optString("approvalStatus"))
                && plan.optString("id").equals(event.optString("planId"))
                && plan.optString("teamId").equals(event.optString("teamId"))) {
                choices.add(event);
                labels.add(event.optString("title") + " · " + stamp(event.optString("start")));
            }
        }
        // When this error is reached in offline mode, no suitable event exists yet.
        if (choices.isEmpty()) {
            error("Bitte zuerst einen Trainingstermin mit diesem Plan verknüpfen.");
            return;
        }
        new AlertDialog.Builder(activity).setTitle("Trainingstermin auswählen")
            .setItems(labels.toArray(new String[0]), (dialog, choice) -> {
                // In offline mode the event is never null, because the null entry is only added in
                // adaptation mode.
                JSONObject event = choices.get(choice);
                if (offline) confirmDownload(event);
                else adaptationForm(plan, event);
            }).show();
    }

    /**
     * When event is null, the count field is pre-filled with 11, since there are no acceptances to
     * count. With an event it starts empty, which the dialog's note explains as "use the event's
     * current acceptances".
     */
    private void adaptationForm(JSONObject plan, JSONObject event) {
        LinearLayout content = column();
        note(content, "Verfügbare Zusagen werden mit Abwesenheiten geprüft. Leere Teilnehmerzahl: aktuelle Zusagen des Termins verwenden.");
        EditText count = input(content, "Tatsächliche Teilnehmerzahl", event == null ? "11" : "", true);
        // The checkboxes below are created in this array's order. The submit handler relies on
        // that and reads the same index from both.
        String[] missingValues = {"Bälle", "Hütchen", "Leibchen", "Minitore", "Tore"};
        List<CheckBox> checkboxes = new ArrayList<>();
        for (String missing : missingValues) {
            CheckBox checkbox = new CheckBox(activity);
            checkbox.setText(missing + " fehlt");
            content.addView(checkbox);
            checkboxes.add(checkbox);
        }
        // This panel is filled later with the team's equipment from a separate request. It is
        // added to content now so it keeps its position above the later notes.
        LinearLayout inventory = column();
        content.addView(inventory);
        // The inventory request runs in parallel with the user filling in the form. Its failure
        // only shows an error dialog; the form stays usable.
        run(() -> {
            JSONObject result = api.call("GET", "/api/club-operations", null);
            ui(() -> {
                // The dialog may already be closed when the inventory arrives, so the result is
                // discarded in that case.
                if (!content.isAttachedToWindow()) return;
                // Only equipment items of the plan's team are listed. The text shows the quantity
                // and flags items marked for replacement.
                JSONArray items = result.optJSONArray("items");
                if (items != null) for (int index = 0; index < items.length(); index++) {
                    JSONObject item = items.optJSONObject(index);
                    if (item != null && "equipment".equals(item.optString("kind"))
                        && plan.optString("teamId").equals(item.optString("teamId"))) note(inventory,
                        item.optString("title") + ": " + item.optInt("quantity")
                            + ("replace".equals(item.optString("inventoryCondition")) ? " · Ersatz nötig" : ""));
                }
            });
        });
        note(content, "Materialmengen und freie Felder bitte vor Ort prüfen. Es werden nur hinterlegte Varianten oder passende gleich lange Alternativen vorgeschlagen.");
        // The dialog is shown before the submit button is added, because the button's handler
        // needs this dialog reference to dismiss it.
        AlertDialog dialog = show("Training an Zusagen anpassen", content);
        // The request is built on the UI thread from the current field values; only the network
        // call moves to the executor.
        button(content, "Vorschläge prüfen", () -> {
            try {
                // The "missing" array is created empty here and then filled by index below, so an
                // unchecked form still sends an empty list.
                JSONObject request = new JSONObject().put("action", "preview").put("planId", plan.optString("id"))
                    .put("missing", new JSONArray());
                // Without an event the request has no eventId, so it relies on the count field
                // alone.
                if (event != null) request.put("eventId", event.optString("id"));
                String value = count.getText().toString().trim();
                // An empty count is left out of the request. A value too large for an int makes
                // parseInt throw, and the catch below reports it. For example, "12" sends 12,
                // while "99999999999" shows the invalid-count message.
                if (!value.isEmpty()) request.put("count", Integer.parseInt(value));
                for (int index = 0; index < missingValues.length; index++) {
                    if (checkboxes.get(index).isChecked()) request.getJSONArray("missing")
                        .put(missingValues[index]);
                }
                // The same request object is handed to the preview, so the later apply repeats
                // exactly what was previewed.
                run(() -> {
                    JSONObject preview = api.call("POST", "/api/training-adaptation", request);
                    ui(() -> {
                        dialog.dismiss();
                        adaptationPreview(request, preview);
                    });
                });
            } catch (Exception ignored) {
                error("Bitte eine gültige Teilnehmerzahl eingeben.");
            }
        });
    }

    /**
     * Renders the server's preview. Only changes that carry a "replacement" get a checkbox, and
     * the checkboxes and their source ids are kept in parallel lists.
     */
    private void adaptationPreview(JSONObject request, JSONObject result) {
        LinearLayout content = column();
        // The count shown is the one returned by the server, which may come from the event's
        // acceptances when the request had none.
        note(content, "Für " + result.optInt("count") + " Personen. Die Vorschau verändert den bisherigen Plan nicht.");
        JSONArray groups = result.optJSONArray("groups");
        // Each group is labelled as a field numbered from 1 in response order.
        if (groups != null) for (int index = 0; index < groups.length(); index++) {
            note(content, "Feld " + (index + 1) + ": " + groups.optJSONObject(index).optString("label"));
        }
        JSONArray changes = result.optJSONArray("changes");
        List<CheckBox> checkboxes = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        if (changes != null) for (int index = 0; index < changes.length(); index++) {
            JSONObject change = changes.optJSONObject(index);
            if (change == null) continue;
            content.addView(text(change.optString("title"), 17, true));
            note(content, change.optString("instructions"));
            if (change.has("warning")) note(content, change.optString("warning"));
            // Changes without a replacement only inform the user; they cannot be selected for
            // applying.
            if (change.has("replacement")) {
                CheckBox checkbox = new CheckBox(activity);
                checkbox.setText("Diese Anpassung übernehmen");
                content.addView(checkbox);
                checkboxes.add(checkbox);
                ids.add(change.optString("sourceId"));
            }
        }
        // The dialog is shown before its apply button is added, for the same reason as in
        // adaptationForm.
        AlertDialog dialog = show("Trainingsvorschläge prüfen", content);
        // Collects the source ids whose checkboxes are ticked, in list order. Nothing is sent if
        // none is ticked.
        button(content, "Ausgewählte Anpassungen übernehmen", () -> {
            try {
                JSONArray selected = new JSONArray();
                for (int index = 0; index < checkboxes.size(); index++) {
                    if (checkboxes.get(index).isChecked()) selected.put(ids.get(index));
                }
                if (selected.length() == 0) {
                    error("Bitte mindestens eine Anpassung auswählen.");
                    return;
                }
                // The request is copied through a string round trip, so setting the apply fields
                // does not alter the original preview request. The count and revision are taken
                // from the preview response; together with confirmed and the selected ids they
                // make up the apply call.
                JSONObject applyPayload = new JSONObject(request.toString()).put("action", "apply")
                    .put("count", result.optInt("count")).put("confirmed", true)
                    .put("revision", result.optInt("revision")).put("selectedSourceIds", selected);
                run(() -> {
                    JSONObject updated = api.call("POST", "/api/training-adaptation", applyPayload);
                    ui(() -> {
                        dialog.dismiss();
                        // The applied result goes to the changed consumer, and this class does
                        // nothing further with it.
                        changed.accept(updated);
                    });
                });
            } catch (Exception ignored) {
                error("Vorschläge konnten nicht übernommen werden.");
            }
        });
    }

    /**
     * Loads one player's goals and then shows them in a new dialog.
     */
    void showGoals(String playerId) {
        run(() -> {
            // The player id is URL-encoded because it is placed in the query string.
            JSONObject result = api.call("GET", "/api/development-goals?playerId=" + encode(playerId), null);
            ui(() -> goalsView(playerId, result));
        });
    }

    /**
     * Each goal shows its title, its status with the review date, its linked drills and its recent
     * history. Edit and create buttons appear only when the response's canManage flag is set.
     */
    private void goalsView(String playerId, JSONObject result) {
        LinearLayout content = column();
        JSONArray goals = result.optJSONArray("items");
        JSONObject titles = result.optJSONObject("drillTitles");
        // The placeholder appears for a missing list as well as an empty one.
        if (goals == null || goals.length() == 0) note(content, "Noch kein persönliches Ziel vereinbart.");
        if (goals != null) for (int index = 0; index < goals.length(); index++) {
            JSONObject goal = goals.optJSONObject(index);
            if (goal == null) continue;
            content.addView(text(goal.optString("title"), 18, true));
            note(content, statusLabel(goal.optString("status")) + " · Besprechen am "
                + goal.optString("reviewOn"));
            JSONArray drillIds = goal.optJSONArray("drillIds");
            // Drill titles come from the response's drillTitles map. Without a map each drill
            // reads "Zugeordnet"; an id missing from the map reads "Nicht mehr verfügbar".
            if (drillIds != null) for (int drillIndex = 0; drillIndex < drillIds.length(); drillIndex++) {
                note(content, "Übung: " + (titles == null ? "Zugeordnet" : titles.optString(
                    drillIds.optString(drillIndex), "Nicht mehr verfügbar")));
            }
            // Only the last five history entries are shown. For example, with 8 entries the loop
            // starts at row 3 and shows rows 3 to 7; with 3 entries it starts at 0.
            JSONArray history = goal.optJSONArray("history");
            if (history != null) for (int row = Math.max(0, history.length() - 5); row < history.length(); row++) {
                JSONObject entry = history.optJSONObject(row);
                if (entry != null) note(content, stamp(entry.optString("at")) + " · "
                    + entry.optString("by") + "\n" + entry.optString("note"));
            }
            // Every goal's edit button captures that goal's own JSON, so the editor starts from
            // the values that were displayed.
            if (result.optBoolean("canManage")) button(content, "Ziel besprechen / bearbeiten",
                () -> goalEditor(playerId, goal));
        }
        // This button starts the editor with no existing goal, which makes it create a new one.
        if (result.optBoolean("canManage")) button(content, "Neues Ziel vereinbaren",
            () -> goalEditor(playerId, null));
        // A redrawn list replaces the one still open, so its stale goals can't be edited.
        if (goalsDialog != null) goalsDialog.dismiss();
        // The field is reassigned so the next redraw can close this dialog in turn.
        goalsDialog = show("Persönliche Entwicklungsziele", content);
    }

    /**
     * Any status other than achieved or paused, including an empty one, is shown as active.
     */
    private static String statusLabel(String value) {
        return "achieved".equals(value) ? "Erreicht" : "paused".equals(value) ? "Pausiert" : "Aktiv";
    }

    /**
     * A null existing goal means create; otherwise its title, review date, status and drill ids
     * pre-fill the form, and its id and revision are sent on save.
     */
    private void goalEditor(String playerId, JSONObject existing) {
        LinearLayout content = column();
        // The title field starts empty for a new goal.
        EditText title = input(content, "Konkretes Ziel", existing == null ? "" : existing.optString("title"), false);
        // A one-element array lets the date-picker callback change the chosen date that the save
        // handler reads later.
        String[] reviewOn = {existing == null ? "" : existing.optString("reviewOn")};
        // The empty action is replaced on the next statement, because the real handler must update
        // this button's own text.
        Button reviewButton = button(content, reviewOn[0].isEmpty() ? "Besprechen am · Datum wählen"
            : "Besprechen am " + reviewOn[0], () -> { });
        reviewButton.setOnClickListener(ignored -> {
            // The picker opens 28 days from today unless a stored date parses. If parsing fails,
            // the 28-day default stays.
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DATE, 28);
            if (!reviewOn[0].isEmpty()) try {
                calendar.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(reviewOn[0]));
            } catch (Exception ignoredDate) { }
            new DatePickerDialog(activity, (view, year, month, day) -> {
                // DatePicker months start at zero, so 1 is added before the value is formatted as
                // a zero-padded year-month-day string.
                reviewOn[0] = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day);
                reviewButton.setText("Besprechen am " + reviewOn[0]);
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE)).show();
        });
        // This array holds the stored status values, in the same order as the spinner's German
        // labels. Both the initial selection and the save handler map between the two by position.
        String[] statuses = {"active", "achieved", "paused"};
        Spinner status = new Spinner(activity);
        status.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item,
            new String[]{"Aktiv", "Erreicht", "Pausiert"}));
        status.setSelection(existing == null ? 0 : Arrays.asList(statuses)
            .indexOf(existing.optString("status", "active")));
        content.addView(status);
        // Holds the working selection of drill ids. It starts from the goal's stored ids, and the
        // save handler sends it as it is when the form is saved.
        List<String> drillIds = new ArrayList<>();
        JSONArray existingDrills = existing == null ? null : existing.optJSONArray("drillIds");
        if (existingDrills != null) for (int index = 0; index < existingDrills.length(); index++) {
            drillIds.add(existingDrills.optString(index));
        }
        // The label shows how many drills are currently selected; it is refreshed whenever a
        // selection is accepted.
        Button drills = button(content, "Passende Übungen auswählen (" + drillIds.size() + ")", () -> { });
        // The drill catalogue is requested again on every tap and filtered to drills that are not
        // archived. If the response has no items, nothing is shown.
        drills.setOnClickListener(ignored -> run(() -> {
            JSONArray values = api.call("GET", "/api/club?section=drills", null).optJSONArray("items");
            ui(() -> {
                if (values == null) return;
                List<JSONObject> choices = new ArrayList<>();
                List<String> labels = new ArrayList<>();
                for (int index = 0; index < values.length(); index++) {
                    JSONObject drill = values.optJSONObject(index);
                    if (drill != null && !drill.optBoolean("archived")) {
                        choices.add(drill);
                        labels.add(drill.optString("title"));
                    }
                }
                // Pre-ticks the catalogue drills that are already selected. A selected id that is
                // no longer in the filtered catalogue is not shown here, so it is dropped when the
                // user accepts.
                boolean[] selected = new boolean[choices.size()];
                for (int index = 0; index < choices.size(); index++) {
                    selected[index] = drillIds.contains(choices.get(index).optString("id"));
                }
                // The multi-choice callback writes into the same boolean array that the accept
                // handler reads, so the array always reflects the current ticks.
                new AlertDialog.Builder(activity).setTitle("Bis zu fünf Übungen")
                    .setMultiChoiceItems(labels.toArray(new String[0]), selected,
                        (dialog, index, checked) -> selected[index] = checked)
                    .setNegativeButton("Abbrechen", null).setPositiveButton("Übernehmen", (dialog, which) -> {
                        List<String> choosen = new ArrayList<>();
                        for (int index = 0; index < selected.length; index++) {
                            if (selected[index]) choosen.add(choices.get(index).optString("id"));
                        }
                        // If more than five drills are ticked, the previous selection stays
                        // unchanged and an error is shown. The list dialog still closes, as a
                        // positive button of an alert dialog does by default.
                        if (choosen.size() > 5) {
                            error("Bitte höchstens fünf Übungen wählen.");
                            return;
                        }
                        // The selection is replaced only after the limit check has passed.
                        drillIds.clear();
                        drillIds.addAll(choosen);
                        drills.setText("Passende Übungen auswählen (" + drillIds.size() + ")");
                    }).show();
            });
        }));
        // The note starts empty even when editing, so each save carries only a new observation.
        EditText note = input(content, "Beobachtung / Gesprächsnotiz", "", false);
        note.setSingleLine(false);
        note.setMinLines(2);
        // As in the other forms, the dialog exists before its save button is added, so the handler
        // can dismiss it.
        AlertDialog dialog = show(existing == null ? "Ziel vereinbaren" : "Ziel bearbeiten", content);
        button(content, "Ziel speichern", () -> {
            try {
                // The status is sent as the stored value at the spinner's position, not as the
                // German label shown. The drill list is sent as a fresh JSON array of the working
                // selection.
                JSONObject payload = new JSONObject().put("playerId", playerId)
                    .put("title", title.getText().toString()).put("reviewOn", reviewOn[0])
                    .put("status", statuses[status.getSelectedItemPosition()])
                    .put("drillIds", new JSONArray(drillIds)).put("note", note.getText().toString());
                // The revision is sent together with the id for an existing goal only.
                if (existing != null) payload.put("id", existing.optString("id"))
                    .put("revision", existing.optInt("revision"));
                run(() -> {
                    JSONObject updated = api.call("POST", "/api/development-goals", payload);
                    ui(() -> {
                        // The response of the save call must have the same shape as the goals
                        // list, because it is rendered directly by goalsView.
                        dialog.dismiss();
                        // The list is redrawn from the saved response in a new dialog that
                        // replaces the old one.
                        goalsView(playerId, updated);
                    });
                });
            } catch (Exception ignored) {
                error("Bitte Ziel und Prüftermin angeben.");
            }
        });
    }

    /**
     * The caller passes one slot per message id. A single request loads all confirmation records,
     * and each slot still attached to a window is rendered with its matching record, or with null
     * when there is none.
     */
    void bindConfirmations(Map<String, LinearLayout> slots) {
        // Without any slots the request is not sent at all.
        if (slots.isEmpty()) return;
        run(() -> {
            JSONObject result = api.call("GET", "/api/message-confirmations", null);
            ui(() -> {
                JSONArray items = result.optJSONArray("items");
                for (Map.Entry<String, LinearLayout> entry : slots.entrySet()) {
                    LinearLayout slot = entry.getValue();
                    // Slots that are no longer attached to a window are skipped, so a view that
                    // has been closed is left untouched.
                    if (!slot.isAttachedToWindow()) continue;
                    JSONObject value = null;
                    if (items != null) for (int index = 0; index < items.length(); index++) {
                        JSONObject item = items.optJSONObject(index);
                        if (item != null && entry.getKey().equals(item.optString("messageId"))) {
                            value = item;
                            break;
                        }
                    }
                    // A null value here means the message has no confirmation request yet.
                    confirmationView(slot, entry.getKey(), value);
                }
            });
        });
    }

    /**
     * Clears the slot and rebuilds it from one confirmation record, so calling it again after an
     * action replaces the old buttons.
     */
    private void confirmationView(LinearLayout slot, String messageId, JSONObject value) {
        slot.removeAllViews();
        JSONObject message = find(state().optJSONArray("messages"), messageId);
        JSONObject currentMember = member();
        // Admins may always request a confirmation. Trainers may do so only for a message in the
        // current state whose authorId is their own userId.
        boolean canRequest = "admin".equals(currentMember.optString("role")) || ("trainer".equals(currentMember.optString("role"))
            && message != null && currentMember.optString("userId").equals(message.optString("authorId")));
        // Without a record, the slot shows at most the request button, and for other members it
        // stays empty.
        if (value == null) {
            if (canRequest) button(slot, "Bestätigung anfordern", () -> confirmAction(messageId, "request", slot));
            return;
        }
        slot.addView(text("Wichtige Mitteilung", 15, true));
        // The "mine" flag decides whether the current user sees their own confirmation state. A
        // null or empty confirmedAt counts as not yet confirmed.
        if (value.optBoolean("mine")) {
            if (value.isNull("confirmedAt") || value.optString("confirmedAt").isEmpty()) {
                button(slot, "Zur Kenntnis genommen", () -> confirmAction(messageId, "confirm", slot));
            } else note(slot, "Von dir bestätigt: " + stamp(value.optString("confirmedAt")));
        }
        // Managers get a summary button with the counts, which opens the recipient list, and they
        // get a reminder button while confirmations are still open.
        if (value.optBoolean("canManage")) {
            button(slot, value.optInt("confirmed") + " von " + value.optInt("total")
                + " Zugängen haben bestätigt", () -> {
                LinearLayout content = column();
                // The recipient list is taken from the record captured when the slot was rendered;
                // it is not requested again.
                JSONArray recipients = value.optJSONArray("recipients");
                if (recipients != null) for (int index = 0; index < recipients.length(); index++) {
                    JSONObject recipient = recipients.optJSONObject(index);
                    if (recipient != null) note(content, recipient.optString("name") + " · "
                        + (recipient.isNull("confirmedAt") ? "Noch offen" : stamp(recipient.optString("confirmedAt"))));
                }
                note(content, "Empfängerliste zum Zeitpunkt der Anforderung.");
                show("Bestätigungen", content);
            });
            // For example, 3 of 5 confirmed shows the reminder button, while 5 of 5 does not.
            if (value.optInt("confirmed") < value.optInt("total")) button(slot,
                "Offene Bestätigungen erinnern", () -> confirmAction(messageId, "remind", slot));
        }
    }

    /**
     * Posts a request, confirm or remind action. The response lists confirmation records, and the
     * slot is re-rendered with the record for this message.
     */
    private void confirmAction(String messageId, String action, LinearLayout slot) {
        run(() -> {
            JSONObject result = api.call("POST", "/api/message-confirmations",
                new JSONObject().put("messageId", messageId).put("action", action));
            ui(() -> {
                // The slot is left alone if it has been detached in the meantime.
                if (!slot.isAttachedToWindow()) return;
                JSONArray items = result.optJSONArray("items");
                // If the response holds no record for this message, the slot keeps its current
                // buttons.
                if (items != null) for (int index = 0; index < items.length(); index++) {
                    JSONObject item = items.optJSONObject(index);
                    if (item != null && messageId.equals(item.optString("messageId"))) {
                        confirmationView(slot, messageId, item);
                        return;
                    }
                }
            });
        });
    }

    /**
     * Builds a panel only for admins and trainers. For parents, players and any other role it adds
     * nothing.
     */
    void overview(LinearLayout parent) {
        String role = member().optString("role");
        if (!Arrays.asList("admin", "trainer", "parent", "player").contains(role)) return;
        if ("admin".equals(role) || "trainer".equals(role)) {
            // The empty panel is added right away, so its position among the caller's views is
            // fixed before the goals arrive.
            LinearLayout panel = column();
            parent.addView(panel);
            run(() -> {
                JSONObject result = api.call("GET", "/api/development-goals", null);
                ui(() -> {
                    if (!panel.isAttachedToWindow()) return;
                    JSONArray goals = result.optJSONArray("items");
                    // If there are no goals, the panel stays empty and takes no visible space
                    // beyond its padding.
                    if (goals == null || goals.length() == 0) return;
                    panel.addView(text("Entwicklungsziele besprechen", 18, true));
                    for (int index = 0; index < goals.length(); index++) {
                        JSONObject goal = goals.optJSONObject(index);
                        // Each button opens the goals of that goal's player, so a player with
                        // several goals gets several buttons.
                        if (goal != null) button(panel, goal.optString("playerName") + ": "
                            + goal.optString("title"), () -> showGoals(goal.optString("playerId")));
                    }
                });
            });
            return;
        }
    }

    /**
     * Asks for consent before storing a package. After consent, the fetch, the image downloads and
     * the store preparation all run on the executor.
     */
    private void confirmDownload(JSONObject event) {
        new AlertDialog.Builder(activity).setTitle("Training offline speichern?")
            .setMessage("Übungstexte, verfügbare Grafiken und Teilnehmernamen werden für sieben Tage verschlüsselt auf diesem Gerät gespeichert. Nicht abgeglichene Entwürfe bleiben bis zum Löschen erhalten. Nutze ein eigenes oder geschütztes Gerät. Videos benötigen Internet. Beim Abmelden werden Pakete und Entwürfe gelöscht.")
            .setNegativeButton("Abbrechen", null).setPositiveButton("Auf diesem Gerät speichern", (dialog, which) -> run(() -> {
                // The package details are fetched for the chosen event, whose id is URL-encoded
                // into the query.
                JSONObject details = api.call("GET", "/api/offline-training?eventId="
                    + encode(event.optString("id")), null);
                // The images are embedded into details before the store call, so the stored
                // package already contains them.
                int missing = downloadImages(details);
                OfflineTrainingStore.prepare(activity, details);
                // The success message adds the number of images that could not be stored, when
                // there were any, and offers a shortcut to the list of stored trainings.
                ui(() -> new AlertDialog.Builder(activity).setMessage("Training offline gespeichert."
                    + (missing > 0 ? " " + missing + " Grafik(en) konnten nicht gespeichert werden." : ""))
                    .setPositiveButton("Gespeicherte Trainings", (unused, choice) -> showOffline()).show());
            })).show();
    }

    // Embeds drill images as data URLs; limits are 2 MB per image and 6 MB in total.
    private int downloadImages(JSONObject details) throws Exception {
        // Holds data URLs keyed by drill id. It is written into details even when empty, so the
        // "images" key is always present.
        JSONObject images = new JSONObject();
        JSONArray drills = details.optJSONArray("drills");
        int alreadyIncluded = 0;
        int missing = 0;
        // Drills are skipped if they have no image URL or if they carry a non-empty diagram.
        // Because && binds before ||, the diagram test applies on its own.
        if (drills != null) for (int index = 0; index < drills.length(); index++) {
            JSONObject drill = drills.optJSONObject(index);
            if (drill == null || drill.optString("imageUrl").isEmpty() || drill.optJSONArray("diagram") != null
                && drill.optJSONArray("diagram").length() > 0) continue;
            // The connection is kept outside the try block so the finally block can disconnect it
            // on any outcome.
            HttpURLConnection connection = null;
            try {
                URL url = new URL(drill.optString("imageUrl"));
                // Any URL that is not https counts as missing and is never opened.
                if (!"https".equals(url.getProtocol())) throw new Exception();
                connection = (HttpURLConnection) url.openConnection();
                // Redirects are not followed, so a redirect response fails the status check below
                // and counts as missing. The connect and read timeouts are 5 seconds each.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                // Only status 200 with a PNG, JPEG, WebP or GIF content type is accepted.
                // Parameters after a semicolon are allowed.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK || connection.getContentType() == null
                    || !connection.getContentType().matches("image/(png|jpeg|webp|gif)(;.*)?")) throw new Exception();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream input = connection.getInputStream()) {
                    byte[] chunk = new byte[8192];
                    int read;
                    while ((read = input.read(chunk)) != -1) {
                        // The limits are checked before each chunk is written. For example, a body
                        // at 1,995,000 bytes that reads another 8,192 exceeds the 2,000,000
                        // per-image limit and is discarded. The total counts only images that were
                        // already stored.
                        if (body.size() + read > 2_000_000 || body.size() + alreadyIncluded + read > 6_000_000)
                            throw new Exception();
                        body.write(chunk, 0, read);
                    }
                }
                byte[] bytes = body.toByteArray();
                // The running total grows only after an image has been read completely, so failed
                // downloads do not use up the 6 MB budget.
                alreadyIncluded += bytes.length;
                // The data URL uses the MIME type without its parameters and base64 without line
                // breaks. offlineEditor later decodes only the text after the first comma.
                images.put(drill.optString("id"), "data:" + connection.getContentType().split(";")[0]
                    + ";base64," + Base64.encodeToString(bytes, Base64.NO_WRAP));
            } catch (Exception ignored) {
                // Every failure counts once, whether it is a bad URL, a wrong status or type, an
                // exceeded limit or an I/O error; a partly read body is dropped.
                missing++;
            } finally {
                if (connection != null) connection.disconnect();
            }
        }
        // The caller receives the number of failed images, while details now carries the images
        // that succeeded.
        details.put("images", images);
        return missing;
    }

    /**
     * Lists the stored packages from the executor thread. Each button reads its package from the
     * store before it opens the editor.
     */
    void showOffline() {
        run(() -> {
            JSONArray packages = OfflineTrainingStore.list(activity);
            ui(() -> {
                // A one-element array lets the package and delete buttons dismiss the list dialog,
                // which is only created at the end of this block.
                AlertDialog[] dialog = {null};
                LinearLayout content = column();
                note(content, "Diese Trainings und Entwürfe liegen auf diesem Gerät. Sie vergeben erst nach dem Online-Abgleich Skillpunkte.");
                if (packages.length() == 0) note(content, "Noch kein Training auf diesem Gerät gespeichert.");
                for (int index = 0; index < packages.length(); index++) {
                    JSONObject pack = packages.optJSONObject(index);
                    if (pack == null) continue;
                    JSONObject event = pack.optJSONObject("event");
                    String identifier = pack.optString("id");
                    // The label falls back to "Training" when the package has no event, and it
                    // marks packages that carry a local draft.
                    button(content, (event == null ? "Training" : event.optString("title")
                            + " · " + stamp(event.optString("start")))
                            + (pack.optBoolean("hasDraft") ? " · lokaler Entwurf" : ""),
                        () -> run(() -> {
                            // The package is read again on tap instead of reusing the listed
                            // entry, so a package deleted in the meantime is reported instead of
                            // opened.
                            JSONObject stored = OfflineTrainingStore.read(activity, identifier);
                            if (stored == null) throw new Exception("Das Training wurde inzwischen gelöscht.");
                            ui(() -> {
                                dialog[0].dismiss();
                                offlineEditor(identifier, stored);
                            });
                        }));
                }
                // Deleting everything asks for confirmation first. After clearing the store, the
                // list dialog is closed and a notice is shown.
                button(content, "Alle lokalen Trainings löschen", () -> new AlertDialog.Builder(activity)
                    .setMessage("Alle Pakete einschließlich noch nicht abgeglichener Entwürfe auf diesem Gerät löschen?")
                    .setNegativeButton("Abbrechen", null).setPositiveButton("Löschen", (clearDialog, choice) -> run(() -> {
                        OfflineTrainingStore.clear(activity);
                        ui(() -> {
                            dialog[0].dismiss();
                            error("Lokale Trainings gelöscht.");
                        });
                    })).show());
                dialog[0] = show("Gespeicherte Offline-Trainings", content);
            });
        });
    }

    /**
     * Builds the draft from the current form: the ids of the ticked players, and every row with
     * its drill id, minutes and active flag. The player checkboxes and ids are parallel lists.
     */
    private JSONObject collectDraft(List<CheckBox> players, List<String> ids,
                                           List<PerformedRow> rows) throws Exception {
        JSONArray present = new JSONArray();
        JSONArray performed = new JSONArray();
        // Only ticked players are included, in list order.
        for (int index = 0; index < players.size(); index++) if (players.get(index).isChecked()) present.put(ids.get(index));
        for (PerformedRow row : rows) {
            String value = row.minutes.getText().toString().trim();
            int minutes = 0;
            // Empty or unparseable minutes are stored as 0 rather than rejected. For example, ""
            // gives 0 and "45" gives 45. The sync handler rejects 0 only for active rows.
            try {
                minutes = Integer.parseInt(value);
            } catch (Exception ignored) { }
            performed.put(new JSONObject().put("drillId", row.id).put("minutes", minutes)
                .put("active", row.active.isChecked()));
        }
        // The draft always has both keys, even when there are no players or no rows.
        return new JSONObject().put("presentPlayerIds", present).put("rows", performed);
    }

    /**
     * The stored object holds the package, an optional draft and a revision. The form starts from
     * the draft if there is one, otherwise from a previous completion in the package, otherwise
     * from the plan's defaults.
     */
    private void offlineEditor(String identifier, JSONObject stored) {
        JSONObject pack = stored.optJSONObject("package");
        if (pack == null) {
            error("Trainingspaket ist unvollständig.");
            return;
        }
        JSONObject event = pack.optJSONObject("event");
        JSONObject plan = pack.optJSONObject("plan");
        JSONObject previous = pack.optJSONObject("previous");
        // A saved draft takes priority over the previous completion for both attendance and rows.
        JSONObject preserved = stored.optJSONObject("draft");
        if (event == null || plan == null) {
            error("Trainingspaket ist unvollständig.");
            return;
        }
        LinearLayout content = column();
        content.addView(text(plan.optString("title"), 20, true));
        note(content, event.optString("title") + " · " + stamp(event.optString("start")));
        // Whether the package has expired is decided by the store. An expired package can still be
        // opened, and its draft can still be synced online.
        note(content, "Vorbereitet: " + stamp(pack.optString("preparedAt"))
            + (OfflineTrainingStore.expired(pack) ? " · Paket abgelaufen; ein Entwurf kann noch online geprüft werden."
            : " · Verfügbar bis " + stamp(pack.optString("expiresAt"))));
        // Drill details come from the package's drill list, while the order comes from the plan's
        // drill ids.
        JSONArray drills = pack.optJSONArray("drills");
        JSONArray planDrills = plan.optJSONArray("drillIds");
        JSONObject images = pack.optJSONObject("images");
        List<Chronometer> chronometers = new ArrayList<>();
        // The numbering follows the position in the plan, so a drill that is missing from the
        // package leaves a gap. For example, if the second drill is missing, the list shows 1 and
        // then 3.
        if (planDrills != null) for (int index = 0; index < planDrills.length(); index++) {
            JSONObject drill = find(drills, planDrills.optString(index));
            if (drill == null) continue;
            content.addView(text((index + 1) + ". " + drill.optString("title") + " · "
                + drill.optInt("duration") + " Min.", 18, true));
            JSONArray diagram = drill.optJSONArray("diagram");
            // A drill with a diagram gets a 210dp preview view. Otherwise an embedded image is
            // shown; otherwise a note appears if the drill had an image URL.
            if (diagram != null && diagram.length() > 0) {
                content.addView(new DrillPreviewView(activity, drill), new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, dp(210)));
            } else if (images != null && images.has(drill.optString("id"))) {
                try {
                    String encoded = images.optString(drill.optString("id"));
                    // Only the text after the first comma is decoded, so the data URL prefix from
                    // downloadImages is skipped.
                    byte[] bytes = Base64.decode(encoded.substring(encoded.indexOf(',') + 1), Base64.DEFAULT);
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    // This first pass with inJustDecodeBounds reads only the image size and
                    // allocates no pixels.
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                    // Downsample until both sides fit into 1600 px.
                    int sample = 1;
                    while (bounds.outWidth / sample > 1600 || bounds.outHeight / sample > 1600) sample <<= 1;
                    // For example, an image of 5000 by 3000 pixels gives sample 4: at 2 the width
                    // is still 2500, at 4 it is 1250 by 750, which fits.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = sample;
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                    ImageView image = new ImageView(activity);
                    image.setAdjustViewBounds(true);
                    image.setImageBitmap(bitmap);
                    image.setContentDescription(drill.optString("title"));
                    content.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                } catch (Exception ignored) {
                    // Any decoding exception is shown as an unavailable image, and the remaining
                    // sections of the drill are still built.
                    note(content, "Grafik nicht verfügbar.");
                }
            } else if (!drill.optString("imageUrl").isEmpty()) note(content,
                "Grafik konnte nicht offline gespeichert werden.");
            // Each pair holds a heading and the drill key whose text is shown under it.
            String[][] sections = {{"Material", "equipment"}, {"Aufbau", "setup"},
                {"Ablauf", "steps"}, {"Coaching", "coaching"}};
            for (String[] section : sections) {
                content.addView(text(section[0], 14, true));
                note(content, drill.optString(section[1]));
            }
            // Video fields are not stored offline, so only a hint is shown.
            if (drill.has("mediaUrl") || drill.has("videoId")) note(content,
                "Videos benötigen eine Internetverbindung.");
            // Each drill gets its own stopwatch. Adding it to chronometers lets the dismiss
            // listener stop all of them.
            Chronometer chronometer = new Chronometer(activity);
            chronometer.setTextColor(dark ? 0xffffffff : 0xff192e39);
            chronometer.setTextSize(28);
            chronometer.setBase(SystemClock.elapsedRealtime());
            content.addView(chronometer);
            chronometers.add(chronometer);
            // These one-element arrays keep each timer's pause state for its own click handler.
            long[] paused = {0};
            boolean[] running = {false};
            Button timer = button(content, "Timer starten", () -> { });
            // When pausing, the elapsed time is stored. When resuming, the base is moved back by
            // that amount. For example, pausing after 90,000 ms and resuming later continues at
            // 1:30.
            timer.setOnClickListener(ignored -> {
                if (running[0]) {
                    paused[0] = SystemClock.elapsedRealtime() - chronometer.getBase();
                    chronometer.stop();
                    running[0] = false;
                    timer.setText("Timer fortsetzen");
                } else {
                    chronometer.setBase(SystemClock.elapsedRealtime() - paused[0]);
                    chronometer.start();
                    running[0] = true;
                    timer.setText("Timer pausieren");
                }
            });
        }
        content.addView(text("Tatsächlich anwesend", 19, true));
        JSONArray players = pack.optJSONArray("players");
        // Attendance comes from the draft's present ids, otherwise from the previous completion's
        // player ids, otherwise from nothing, in which case no one is ticked.
        JSONArray presentIds = preserved == null
            ? previous == null ? null : previous.optJSONArray("playerIds") : preserved.optJSONArray("presentPlayerIds");
        List<CheckBox> playerChecks = new ArrayList<>();
        List<String> playerIds = new ArrayList<>();
        if (players != null) for (int index = 0; index < players.length(); index++) {
            JSONObject player = players.optJSONObject(index);
            if (player == null) continue;
            CheckBox checkbox = new CheckBox(activity);
            checkbox.setText(player.optString("name"));
            // contains treats a null list as empty, so every checkbox starts unticked when there
            // is no source.
            checkbox.setChecked(contains(presentIds, player.optString("id")));
            content.addView(checkbox);
            playerChecks.add(checkbox);
            playerIds.add(player.optString("id"));
        }
        content.addView(text("Durchgeführte Übungen und Minuten", 19, true));
        List<PerformedRow> rows = new ArrayList<>();
        JSONArray savedRows = preserved == null ? null : preserved.optJSONArray("rows");
        // Without draft rows but with a previous completion, the rows are rebuilt from the
        // previous drills, using their durations as minutes and marking them active.
        if (savedRows == null && previous != null) {
            savedRows = new JSONArray();
            JSONArray previousDrills = previous.optJSONArray("drills");
            if (previousDrills != null) for (int index = 0; index < previousDrills.length(); index++) {
                JSONObject old = previousDrills.optJSONObject(index);
                if (old != null) try {
                    savedRows.put(new JSONObject().put("drillId", old.optString("id"))
                        .put("minutes", old.optInt("duration")).put("active", true));
                } catch (Exception ignored) { }
            }
        }
        // Uses the number of saved rows if there are any, otherwise the number of plan drills.
        // When savedRows is null, total is above zero only if planDrills exists, so the plan
        // lookup below has an array to read.
        int total = savedRows != null ? savedRows.length() : planDrills == null ? 0 : planDrills.length();
        for (int index = 0; index < total; index++) {
            JSONObject saved = savedRows == null ? null : savedRows.optJSONObject(index);
            String drillId = saved == null ? planDrills.optString(index) : saved.optString("drillId");
            JSONObject drill = find(drills, drillId);
            // Rows whose drill is not in the package are skipped, so rows can be fewer than total.
            if (drill == null) continue;
            PerformedRow row = new PerformedRow();
            row.id = drillId;
            row.active = new CheckBox(activity);
            row.active.setText(drill.optString("title") + " durchgeführt");
            // A row without saved data starts as performed; a saved row keeps its flag, which
            // defaults to performed.
            row.active.setChecked(saved == null || saved.optBoolean("active", true));
            content.addView(row.active);
            // The minutes start from the saved value if present, otherwise from the drill's
            // planned duration.
            row.minutes = input(content, drill.optString("title") + " · tatsächliche Minuten",
                String.valueOf(saved == null ? drill.optInt("duration") : saved.optInt("minutes")), true);
            rows.add(row);
        }
        // Syncing is refused until this box is ticked; drafts do not require it.
        CheckBox attendanceConfirmed = new CheckBox(activity);
        attendanceConfirmed.setText("Ich habe Anwesenheit und durchgeführte Übungen geprüft.");
        content.addView(attendanceConfirmed);
        note(content, "Änderungen werden beim Schließen lokal gesichert. Erst der Online-Abgleich bestätigt dieses Training.");
        // This flag is set once the package has been synced or deleted, so the dismiss listener no
        // longer saves a draft.
        boolean[] finished = {false};
        // The revision starts from the stored value, or 1 if there is none. Each saveDraft returns
        // the next revision, which is stored here and passed to the next save.
        int[] revision = {stored.optInt("revision", 1)};
        AlertDialog dialog = show("Offline-Training", content);
        // Reads the form on the UI thread and writes to the store on the executor. The toast
        // confirms the save only after the store call has returned.
        Runnable saveDraft = () -> {
            try {
                JSONObject draft = collectDraft(playerChecks, playerIds, rows);
                run(() -> {
                    revision[0] = OfflineTrainingStore.saveDraft(activity, identifier, revision[0], draft);
                    ui(() -> Toast.makeText(activity, "Entwurf lokal gespeichert.", Toast.LENGTH_SHORT).show());
                });
            } catch (Exception ignored) {
                error("Entwurf konnte nicht gespeichert werden.");
            }
        };
        // The array gives the sync handler access to the draft and sync buttons so it can disable
        // and re-enable them.
        Button[] controls = new Button[3];
        controls[0] = button(content, "Entwurf lokal speichern", saveDraft);
        // The empty action is replaced further down, because the handler needs this same button
        // through controls.
        controls[1] = button(content, "Online bestätigen und abgleichen", () -> { });
        // Deleting asks for confirmation, removes the package on the executor, sets finished and
        // then closes the editor without saving a draft.
        controls[2] = button(content, "Dieses lokale Training löschen", () -> new AlertDialog.Builder(activity)
            .setMessage("Paket einschließlich nicht abgeglichenem Entwurf löschen?")
            .setNegativeButton("Abbrechen", null).setPositiveButton("Löschen",
                (deleteDialog, choice) -> run(() -> {
                    OfflineTrainingStore.remove(activity, identifier);
                    finished[0] = true;
                    ui(dialog::dismiss);
                })).show());
        // The sync checks run in this order: the review box, the event's end, the minutes of each
        // active row, the total against the event length, and attendance. The first check that
        // fails shows its message and stops.
        controls[1].setOnClickListener(view -> {
            try {
                if (!attendanceConfirmed.isChecked()) {
                    error("Bitte Anwesenheit und Übungen prüfen und bestätigen.");
                    return;
                }
                // The event must have ended. If the end time cannot be parsed, date gives 0 and
                // this check does not block.
                if (System.currentTimeMillis() < date(event.optString("end"))) {
                    error("Das Training kann erst nach seinem Ende bestätigt werden.");
                    return;
                }
                JSONObject draft = collectDraft(playerChecks, playerIds, rows);
                JSONArray performed = new JSONArray();
                int minutes = 0;
                // Only active rows count. Each needs between 1 and 240 minutes, and they are
                // copied without the active flag into the confirmation.
                JSONArray values = draft.getJSONArray("rows");
                for (int index = 0; index < values.length(); index++) {
                    JSONObject row = values.getJSONObject(index);
                    if (!row.optBoolean("active")) continue;
                    int value = row.optInt("minutes");
                    if (value < 1 || value > 240) {
                        error("Bitte tatsächliche Übungszeiten in vollen Minuten angeben.");
                        return;
                    }
                    minutes += value;
                    performed.put(new JSONObject().put("drillId", row.optString("drillId")).put("minutes", value));
                }
                // The event length in whole minutes. For example, a start at 18:00 and an end at
                // 19:30 gives 90, so rows of 30 and 45 pass, while 30 and 70 fail the total check.
                long duration = (date(event.optString("end")) - date(event.optString("start"))) / 60000;
                if (performed.length() == 0 || minutes > duration) {
                    error("Bitte Übungen und Gesamtdauer prüfen.");
                    return;
                }
                // An empty attendance list is accepted only when the package carries a previous
                // completion.
                if (draft.getJSONArray("presentPlayerIds").length() == 0 && previous == null) {
                    error("Bitte tatsächlich anwesende Personen auswählen.");
                    return;
                }
                // The confirmation carries the user and role stored in the package, the event id,
                // the package fingerprint, the present players and the performed drills with their
                // minutes.
                JSONObject confirmation = new JSONObject().put("userId", pack.optString("userId"))
                    .put("role", pack.optString("role")).put("eventId", event.optString("id"))
                    .put("fingerprint", pack.optString("fingerprint"))
                    .put("presentPlayerIds", draft.getJSONArray("presentPlayerIds")).put("drills", performed);
                // When the package carries a previous completion, that completion's time is sent
                // along as expectedCompletedAt.
                if (previous != null) confirmation.put("expectedCompletedAt", previous.optString("completedAt"));
                // The draft and sync buttons and all player and row inputs are locked while the
                // sync is in progress; the failure path below unlocks them again.
                controls[0].setEnabled(false);
                controls[1].setEnabled(false);
                for (CheckBox value : playerChecks) value.setEnabled(false);
                for (PerformedRow row : rows) {
                    row.active.setEnabled(false);
                    row.minutes.setEnabled(false);
                }
                run(() -> {
                    try {
                        // The draft is saved before posting, so if the request fails, the latest
                        // input is still stored locally.
                        revision[0] = OfflineTrainingStore.saveDraft(activity, identifier, revision[0], draft);
                        api.call("POST", "/api/offline-training", confirmation);
                        // The package is removed only after the post has succeeded, and finished
                        // is set before the dismiss, so closing the editor does not write a new
                        // draft for the removed package.
                        OfflineTrainingStore.remove(activity, identifier);
                        finished[0] = true;
                        ui(() -> {
                            dialog.dismiss();
                            error("Training bestätigt. Anwesenheit und Skillcards sind aktualisiert.");
                        });
                    } catch (Exception error) {
                        // This inner catch handles sync failures itself: it unlocks the inputs and
                        // adds the note that the draft is kept, instead of using run()'s generic
                        // message.
                        ui(() -> {
                            controls[0].setEnabled(true);
                            controls[1].setEnabled(true);
                            for (CheckBox value : playerChecks) value.setEnabled(true);
                            for (PerformedRow row : rows) {
                                row.active.setEnabled(true);
                                row.minutes.setEnabled(true);
                            }
                            error((error.getMessage() == null
                                ? "Keine Verbindung zum Vereinsmanager." : error.getMessage())
                                + " Der lokale Entwurf bleibt erhalten.");
                        });
                    }
                });
            } catch (Exception ignored) {
                // Reached only by exceptions thrown while the confirmation JSON is being built on
                // the UI thread.
                error("Bitte die Durchführung prüfen.");
            }
        });
        // Closing the editor keeps the current input as a local draft unless it was synced or deleted.
        dialog.setOnDismissListener(dismissed -> {
            // Every way of closing the editor stops all stopwatches, including the close button,
            // the back key and the dismiss after a sync or delete.
            for (Chronometer chronometer : chronometers) chronometer.stop();
            if (!finished[0]) try {
                JSONObject draft = collectDraft(playerChecks, playerIds, rows);
                // The revision is read when the task runs on the executor, so a draft save queued
                // earlier has already updated it.
                run(() -> revision[0] = OfflineTrainingStore.saveDraft(activity, identifier, revision[0], draft));
            } catch (Exception ignored) { }
        });
    }
}
