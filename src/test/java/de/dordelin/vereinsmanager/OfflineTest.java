/*
 * Robolectric tests of offline trainings. They cover saving a training package to the device,
 * opening and editing it as a local draft, deleting packages singly or all at once, and confirming
 * the training online. A further test calls OfflineTrainingStore directly (prepare, saveDraft,
 * read, list, expired, remove) with a package fetched from the server's offline-training endpoint.
 * Drafts carry a revision number that must match the stored one; the store test checks this for
 * stale and for deleted packages.
 */
package de.dordelin.vereinsmanager;

import android.widget.CheckBox;
import android.widget.ImageView;

import device.Device;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class OfflineTest {
  private App app;

  @After public void close() {
    app.close();
  }

  /**
   * Saves one event's training for offline use through the picker dialog and waits for the
   * confirmation message.
   */
  private void saveOffline(String event) throws Exception {
    app.click("Training für offline speichern");
    app.item(event);
    app.click("Auf diesem Gerät speichern");
    app.await("Training offline gespeichert.");
  }

  /**
   * Opens an entry from the given list and waits for the attendance section of the opened
   * training.
   */
  private void open(String list, String event) throws Exception {
    app.click(list);
    app.click(event);
    app.await("Tatsächlich anwesend");
  }

  @Test public void savedTrainingIsListedOpenedAndKeepsItsDraftUntilDeleted() throws Exception {
    app = App.signedIn("trainer");
    saveOffline("Training Dienstag");
    // One drill graphic could not be downloaded; the package is still saved and the number of
    // failures is reported.
    assertTrue(app.shows("1 Grafik(en) konnten nicht gespeichert werden."));
    open("Gespeicherte Trainings", "Training Dienstag");
    // A graphic that was stored with the package is displayed from it.
    assertNotNull(Device.find(app.screen, ImageView.class, "1 gegen 1 auf Minitore").getDrawable());
    assertTrue(app.shows("Übungsskizze: Torschuss nach Doppelpass"));
    // The drill whose graphic is missing shows a text in place of the image.
    assertTrue(app.shows("Grafik konnte nicht offline gespeichert werden."));
    Device.find(app.screen, CheckBox.class, "Max Krause").setChecked(true);
    app.click("Entwurf lokal speichern");
    // Polled because the toast appears only after the draft has been written.
    Device.await(() -> "Entwurf lokal gespeichert.".equals(ShadowToast.getTextOfLatestToast()));
    app.click("Schließen");
    // The saved draft reappears as its own entry in the offline list.
    open("Gespeicherte Offline-Trainings", "lokaler Entwurf");
    assertTrue(Device.find(app.screen, CheckBox.class, "Max Krause").isChecked());
    app.click("Dieses lokale Training löschen");
    app.click("Löschen");
    // Waits until the delete button has left the screen after the deletion.
    Device.await(() -> !app.shows("Dieses lokale Training löschen"));
    assertEquals(0, OfflineTrainingStore.list(app.activity).length());
  }

  @Test public void deleteAllRemovesEveryPackage() throws Exception {
    app = App.signedIn("trainer");
    // Two packages are prepared directly in the store, so delete-all has more than one entry to
    // remove.
    OfflineTrainingStore.prepare(app.activity, app.call("GET", "/api/offline-training?eventId=e1", null));
    OfflineTrainingStore.prepare(app.activity, app.call("GET", "/api/offline-training?eventId=e2", null));
    app.click("Gespeicherte Offline-Trainings");
    app.click("Alle lokalen Trainings löschen");
    app.click("Löschen");
    app.await("Lokale Trainings gelöscht.");
    assertEquals(0, OfflineTrainingStore.list(app.activity).length());
  }

  @Test public void confirmOnlineStoresTheCompletionAndRefusesAChangedPlan() throws Exception {
    app = App.signedIn("trainer");
    saveOffline("Training Dienstag");
    open("Gespeicherte Trainings", "Training Dienstag");
    Device.find(app.screen, CheckBox.class, "Lena Schmidt").setChecked(true);
    app.click("Ich habe Anwesenheit");
    app.click("Online bestätigen und abgleichen");
    app.await("Training bestätigt.");
    // A successful confirmation removes the local package.
    assertEquals(0, OfflineTrainingStore.list(app.activity).length());
    // The server now reports the confirmed attendance as the previous training and has updated the
    // first skill value of the second player.
    JSONObject previous = app.call("GET", "/api/offline-training?eventId=e1", null).getJSONObject("previous");
    assertEquals("[\"p2\"]", previous.getJSONArray("playerIds").toString());
    assertEquals(65, app.call("GET", "/api/state", null).getJSONObject("state").getJSONArray("players").getJSONObject(1).getJSONArray("skills").getInt(0));
    app.click("OK");
    saveOffline("Training Dienstag");
    // Posting the plan again on the server after the download leaves the package behind the
    // server's plan.
    JSONObject plan = app.call("GET", "/api/state", null).getJSONObject("state").getJSONArray("plans").getJSONObject(0);
    app.call("POST", "/api/training-plans", new JSONObject().put("plan", plan).put("drills", new org.json.JSONArray()));
    open("Gespeicherte Trainings", "Training Dienstag");
    // The new package prefills attendance from the previously confirmed training.
    assertTrue(Device.find(app.screen, CheckBox.class, "Lena Schmidt").isChecked());
    app.click("Ich habe Anwesenheit");
    app.click("Online bestätigen und abgleichen");
    // The changed plan is refused, and the local package stays so the draft is not lost.
    app.await("Plan oder Kader wurden inzwischen geändert. Bitte das Training neu herunterladen. Der lokale Entwurf bleibt erhalten.");
    assertEquals(1, OfflineTrainingStore.list(app.activity).length());
  }

  @Test public void storeEncryptsExpiresAndRefusesStaleDrafts() throws Exception {
    app = App.signedIn("trainer");
    JSONObject pack = app.call("GET", "/api/offline-training?eventId=e1", null);
    OfflineTrainingStore.prepare(app.activity, pack);
    File file = new File(app.activity.getFilesDir(), "offline-trainings/e1");
    // Read as ISO-8859-1 so any byte sequence maps to a string; no drill title may appear in plain
    // text in the file.
    assertFalse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1).contains("Passdreieck"));
    // The first draft on a fresh package is saved against revision 1 and returns the new revision
    // 2.
    assertEquals(2, OfflineTrainingStore.saveDraft(app.activity, "e1", 1, new JSONObject()));
    try {
      // Revision 1 is stale now and must throw; saving with the current revision 2 then returns 3.
      OfflineTrainingStore.saveDraft(app.activity, "e1", 1, new JSONObject());
      fail();
    } catch (Exception stale) {
      assertEquals(3, OfflineTrainingStore.saveDraft(app.activity, "e1", 2, new JSONObject()));
    }
    // A second package under another event id with an expiry in the past is prepared to check that
    // expired packages are not kept.
    pack.getJSONObject("event").put("id", "e2");
    pack.put("expiresAt", "2020-01-01T00:00:00.000Z");
    OfflineTrainingStore.prepare(app.activity, pack);
    assertTrue(OfflineTrainingStore.expired(pack));
    assertFalse(OfflineTrainingStore.expired(OfflineTrainingStore.read(app.activity, "e1").getJSONObject("package")));
    // Only the first package is listed, and the expired one cannot be read.
    assertEquals(1, OfflineTrainingStore.list(app.activity).length());
    assertNull(OfflineTrainingStore.read(app.activity, "e2"));
    OfflineTrainingStore.remove(app.activity, "e1");
    try {
      // Saving a draft for a removed package fails with a message of its own instead of the stale
      // error.
      OfflineTrainingStore.saveDraft(app.activity, "e1", 3, new JSONObject());
      fail();
    } catch (Exception gone) {
      assertEquals("Das Training wurde inzwischen gelöscht.", gone.getMessage());
    }
  }
}
