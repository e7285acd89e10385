/*
 * Robolectric tests of training workflows across roles. An author requests read confirmations and
 * sees who has responded. A plan is adapted to the players who accepted an event and saved as a
 * copy for that event. A trainer agrees a development goal that an admin later sees. app.switchTo
 * changes the signed-in account within one test.
 */
package de.dordelin.vereinsmanager;

import android.app.DatePickerDialog;
import android.content.DialogInterface;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TrainingTest {
  private App app;

  @After public void close() {
    app.close();
  }

  @Test public void authorRequestsConfirmationRecipientConfirmsAuthorSeesCounts() throws Exception {
    app = App.signedIn("trainer");
    app.click("Bestätigung anfordern");
    // Three recipients, none of whom has confirmed yet.
    app.await("0 von 3 Zugängen haben bestätigt");
    app.switchTo("spielerin");
    app.click("Zur Kenntnis genommen");
    app.await("Von dir bestätigt");
    app.switchTo("trainer");
    // After one confirmation the count reads 1 of 3, and the list shows who is still open.
    app.click("1 von 3 Zugängen haben bestätigt");
    assertTrue(app.shows("Andrea Adler · Noch offen"));
    assertFalse(app.shows("Lena Schmidt · Noch offen"));
    assertTrue(app.shows("Offene Bestätigungen erinnern"));
  }

  @Test public void adaptationPreviewsAndAppliesAPlanCopyForTheEvent() throws Exception {
    app = App.signedIn("trainer");
    app.click("An Zusagen anpassen");
    app.item("Training Donnerstag");
    // Marks equipment as missing before the suggestions are computed.
    app.click("Minitore fehlt");
    app.click("Vorschläge prüfen");
    // Suggestions are sized to three people and propose a replacement drill.
    app.await("Für 3 Personen");
    assertTrue(app.shows("Feld 1: 3 Personen"));
    assertTrue(app.shows("Stattdessen: Rondo 4 gegen 2"));
    app.click("Diese Anpassung übernehmen");
    app.click("Ausgewählte Anpassungen übernehmen");
    app.await("Dienstagstraining D-Junioren · angepasst");
    JSONObject state = app.call("GET", "/api/state", null).getJSONObject("state");
    JSONObject copy = state.getJSONArray("plans").getJSONObject(1);
    // The adaptation is stored as a new plan with its own drill list, and the event now refers to
    // that copy.
    assertEquals("[\"d1\",\"d6\",\"d5\",\"d8\"]", copy.getJSONArray("drillIds").toString());
    assertEquals(copy.getString("id"), state.getJSONArray("events").getJSONObject(1).getString("planId"));
  }

  @Test public void trainerAgreesAndEditsAGoalAdminSeesItInTheOverview() throws Exception {
    app = App.signedIn("trainer");
    app.click("Entwicklungsziele · Max Krause");
    app.click("Neues Ziel vereinbaren");
    app.click("Besprechen am · Datum wählen");
    DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
    // Sets the discussion date through the picker; months count from 0 here.
    picker.updateDate(2027, 0, 15);
    picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    app.click("Ziel speichern");
    // A date alone is refused; the goal text is required as well.
    app.await("Bitte Ziel und Prüftermin angeben.");
    app.click("OK");
    app.type("Konkretes Ziel", "Schwacher Fuß");
    app.type("Beobachtung", "Übt fleißig links.");
    // The button label counts the selected drills, 0 before any are chosen.
    app.click("Passende Übungen auswählen (0)");
    app.item("Passdreieck");
    app.click("Übernehmen");
    app.click("Ziel speichern");
    // The saved goal shows its status, its date, the chosen drill and the observation under its
    // author.
    app.await("Aktiv · Besprechen am 2027-01-15");
    assertTrue(app.shows("Übung: Passdreieck"));
    assertTrue(app.shows("Tom Berger\nÜbt fleißig links."));
    app.click("Ziel besprechen / bearbeiten");
    app.type("Konkretes Ziel", "Schwacher Fuß links");
    app.click("Ziel speichern");
    app.await("Schwacher Fuß links");
    // The admin sees the edited goal in an overview and opens the player's goals from it.
    app.switchTo("admin");
    app.click("Max Krause: Schwacher Fuß links");
    app.await("Persönliche Entwicklungsziele");
  }
}
