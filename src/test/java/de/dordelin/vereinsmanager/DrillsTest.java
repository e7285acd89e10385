/*
 * Robolectric UI tests of the drill screens for a signed-in trainer. They cover filtering drills
 * by age group, player count and phase, loading video thumbnails and opening embedded videos, and
 * swapping a drill inside a training plan before saving it. Each test assigns its own App and
 * drives it through Device, which finds views by their visible label or description. Results are
 * checked on screen or by calling the server's API, and the @After method closes the App.
 */
package de.dordelin.vereinsmanager;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Spinner;

import device.Device;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DrillsTest {
  private App app;

  @After public void close() {
    app.close();
  }

  @Test public void filterKeepsTheDrillsOfAgeGroupPlayerCountAndPhase() throws Exception {
    app = App.signedIn("trainer");
    app.type("Altersklasse", "D");
    // Eleven digits exceed the int range (at most 2147483647); the test expects this count to be
    // refused with a message instead of being filtered.
    app.type("Spielerzahl", "99999999999");
    app.click("Übungen filtern");
    app.await("Bitte eine gültige Spielerzahl eingeben.");
    // Dismisses the message dialog so the form can be edited again.
    app.click("OK");
    app.type("Spielerzahl", "5");
    // With an empty text, find returns the first shown Spinner, because every label contains the
    // empty string; index 2 selects its third entry.
    Device.find(app.screen, Spinner.class, "").setSelection(2);
    app.click("Übungen filtern");
    // Only drills that meet all three criteria stay visible; the two absent sketches fail at least
    // one of them.
    assertTrue(app.shows("Übungsskizze: Torschuss nach Doppelpass"));
    assertTrue(app.shows("Übungsskizze: Dribbelparcours"));
    assertFalse(app.shows("Übungsskizze: 1 gegen 1 auf Minitore"));
    assertFalse(app.shows("Übungsskizze: Passdreieck"));
    // Filtering again with new values replaces the earlier result.
    app.type("Altersklasse", "C");
    app.type("Spielerzahl", "3");
    app.click("Übungen filtern");
    assertFalse(app.shows("Übungsskizze: Kopfballpendel"));
  }

  @Test public void videoShowsItsThumbnailAndPlaysEmbeddedOrSaysWhyNot() throws Exception {
    app = App.signedIn("trainer");
    // Waits until the screen's own thumbnail loading has put an image on this view before the test
    // loads into the same view.
    Device.await(() -> Device.find(app.screen, ImageView.class, "Video abspielen: Sommerfest").getDrawable() != null);
    ImageView sommerfest = Device.find(app.screen, ImageView.class, "Video abspielen: Sommerfest");
    VideoThumbnails thumbnails = new VideoThumbnails();
    String url = app.server.url() + "/files/thumbnail.png";
    // A network load followed by an inline data URL on the same view: the later request must win,
    // so the slower network image may not replace it.
    thumbnails.loadUrl(url, sommerfest);
    thumbnails.loadUrl("data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC", sommerfest);
    Drawable inline = sommerfest.getDrawable();
    ImageView probe = new ImageView(app.activity);
    // A separate view requests the same URL on every poll until it shows an image, which shows
    // that the network fetch completes.
    Device.await(() -> { thumbnails.loadUrl(url, probe); return probe.getDrawable() != null; });
    // Gives a late result for the first network load time to be posted, then idles the UI thread
    // once so it would be applied.
    Thread.sleep(200);
    Device.await(() -> true);
    // The very same inline drawable is still set, so the earlier network result was dropped.
    assertSame(inline, sommerfest.getDrawable());
    thumbnails.close();
    app.click("Video abspielen: Torschusstechnik");
    // Clicking a YouTube video opens a WebView; its URL is the normalised embed form that
    // RulesTest also checks.
    Device.await(() -> Device.find(app.screen, WebView.class, "") != null);
    assertEquals("https://www.youtube-nocookie.com/embed/Zk3xQm9LpT2?autoplay=1&playsinline=1",
        shadowOf(Device.find(app.screen, WebView.class, "")).getLastLoadedUrl());
    app.click("Schließen");
    app.click("Video abspielen: Sommerfest");
    // This video cannot be embedded, so a toast explains why instead of opening a player.
    assertEquals("Dieses Video kann nicht eingebettet werden.", ShadowToast.getTextOfLatestToast());
  }

  @Test public void swappedDrillKeepsTheSlotsMinutesAndThePlanIsSaved() throws Exception {
    app = App.signedIn("trainer");
    app.click("1 gegen 1 auf Minitore · 20 Min. · tauschen");
    app.item("Passstafette");
    // The slot still reads 20 minutes after the swap.
    app.await("Passstafette · 20 Min. · tauschen");
    // The phase total and the merged material list are recomputed from the new drill set.
    assertTrue(app.shows("Hauptteil · 40 Min."));
    assertTrue(app.shows("Material: 6 Hütchen, 3 Bälle, 2 Minitore, 2 Tore, 8 Leibchen"));
    // Held before the click so the test can wait for the save button to leave the window, which
    // marks the save as finished.
    View save = Device.find(app.screen, View.class, "Plan speichern");
    app.click("Plan speichern");
    Device.await(() -> !save.isAttachedToWindow());
    JSONObject plan = app.call("GET", "/api/state", null).getJSONObject("state").getJSONArray("plans").getJSONObject(0);
    // Saving stored the plan as revision 2.
    assertEquals(2, plan.getInt("revision"));
    // The second drill of the second phase is the swapped slot; its id points at a copy of the
    // chosen drill.
    String copy = plan.getJSONArray("phases").getJSONObject(1).getJSONArray("drillIds").getString(1);
    JSONObject drill = NativeGeneratorDraft.find(app.call("GET", "/api/club?section=drills", null).getJSONArray("items"), copy);
    // The copy records its source drill and carries the slot's 20 minutes.
    assertEquals("d7", drill.getString("generatorSourceId"));
    assertEquals(20, drill.getInt("duration"));
  }
}
