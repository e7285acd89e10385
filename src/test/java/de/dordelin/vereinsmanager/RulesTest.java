/*
 * Robolectric unit tests of the app's rule helpers. They cover age-group, player-count and phase
 * matching for drill discovery, turning video links into embed URLs, choosing thumbnails, swapping
 * drills in a plan draft and merging equipment lists. Each assertion pins one accepted or refused
 * input form.
 */
package de.dordelin.vereinsmanager;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
  @Test public void ageGroupsMatchSynonymsAndStandaloneTokens() {
    // A senior label such as Ü20 counts as the adult group; a youth label does not.
    assertTrue(DiscoveryFilters.age("Ü20 Herren", "Erwachsene"));
    assertFalse(DiscoveryFilters.age("E-Jugend", "Erwachsene"));
    assertTrue(DiscoveryFilters.age("Bambini", "G"));
    // In a comma-separated label, one matching age group is enough.
    assertTrue(DiscoveryFilters.age("E-Jugend, D-Jugend", "D"));
    assertFalse(DiscoveryFilters.age("Senioren", "E"));
    // An empty filter accepts this label.
    assertTrue(DiscoveryFilters.age("Senioren", ""));
  }

  @Test public void playerCountsMatchMinimumMaximumRangeAndExactForms() {
    // ab and mindestens are minimums, bis is a maximum, 4 bis 6 or 4-6 is an inclusive range and a
    // bare number is an exact count; for example, bis 8 accepts 8 but not 9.
    assertTrue(DiscoveryFilters.players("ab 6 Spieler", 6));
    assertFalse(DiscoveryFilters.players("mindestens 6", 5));
    assertTrue(DiscoveryFilters.players("bis 8", 8));
    assertFalse(DiscoveryFilters.players("bis 8", 9));
    assertTrue(DiscoveryFilters.players("4 bis 6", 4));
    assertFalse(DiscoveryFilters.players("4-6 Spieler", 7));
    assertTrue(DiscoveryFilters.players("8 Kinder", 8));
    // Text without a number fails for 5 players but passes with a count of 0.
    assertFalse(DiscoveryFilters.players("viele", 5));
    assertTrue(DiscoveryFilters.players("viele", 0));
  }

  @Test public void phaseIsDecidedByTagsElseByText() {
    // A tag decides even against the text: a drill tagged main is not a warm-up although its title
    // says Aufwärmen.
    assertFalse(DiscoveryFilters.phase(List.of("main"), "Aufwärmen", "warmup"));
    // Without tags, the wording of the title decides the phase.
    assertTrue(DiscoveryFilters.phase(List.of(), "Lockeres Warm-up", "warmup"));
    assertTrue(DiscoveryFilters.phase(List.of(), "Freies Abschlussspiel", "finish"));
    assertFalse(DiscoveryFilters.phase(List.of(), "Abschlussspiel", "main"));
  }

  @Test public void embeddedVideoNormalisesEachProviderAndRefusesUnsafeLinks() {
    String youtube = "https://www.youtube-nocookie.com/embed/Zk3xQm9LpT2?autoplay=1&playsinline=1";
    // Short links, shorts and reels are rewritten to each provider's embed form, with the autoplay
    // parameters shown.
    assertEquals(youtube, EmbeddedVideo.from("https://youtu.be/Zk3xQm9LpT2").url);
    assertEquals(youtube, EmbeddedVideo.from("https://m.youtube.com/shorts/Zk3xQm9LpT2").url);
    assertEquals("https://www.instagram.com/reel/ABCDE12/embed/", EmbeddedVideo.from("https://www.instagram.com/reels/ABCDE12/").url);
    assertEquals("https://player.vimeo.com/video/123456?autoplay=1", EmbeddedVideo.from("https://vimeo.com/123456").url);
    assertEquals("TikTok", EmbeddedVideo.from("https://www.tiktok.com/@verein/video/1234567890123").provider);
    // Refused inputs: a repeated v parameter, plain http, an explicit port, user info and a
    // lookalike host.
    assertNull(EmbeddedVideo.from("https://www.youtube.com/watch?v=Zk3xQm9LpT2&v=abcdefghijk"));
    assertNull(EmbeddedVideo.from("http://youtu.be/Zk3xQm9LpT2"));
    assertNull(EmbeddedVideo.from("https://youtu.be:443/Zk3xQm9LpT2"));
    assertNull(EmbeddedVideo.from("https://gast@youtu.be/Zk3xQm9LpT2"));
    assertNull(EmbeddedVideo.from("https://youtube.example/watch?v=Zk3xQm9LpT2"));
  }

  @Test public void thumbnailPrefersAnHttpsLinkElseTheYouTubeImage() throws Exception {
    // An https thumbnailUrl is used as is; an http one is passed over for the YouTube preview
    // image; with no usable source the result is an empty string.
    assertEquals("https://bilder.test/t.png", VideoThumbnails.thumbnail(new JSONObject("{thumbnailUrl:'https://bilder.test/t.png',url:'https://youtu.be/Zk3xQm9LpT2'}")));
    assertEquals("https://i.ytimg.com/vi/Zk3xQm9LpT2/hqdefault.jpg", VideoThumbnails.thumbnail(new JSONObject("{thumbnailUrl:'http://bilder.test/t.png',url:'https://youtu.be/Zk3xQm9LpT2'}")));
    assertEquals("", VideoThumbnails.thumbnail(new JSONObject("{url:'https://vimeo.com/1'}")));
  }

  private static JSONObject session() throws Exception {
    // A minimal session: one phase holding two drills of 20 and 15 minutes.
    return new JSONObject("{plan:{phases:[{id:'main',drillIds:['a','b']}]},drills:[{id:'a',duration:20},{id:'b',duration:15}]}");
  }

  @Test public void replaceRefusesInvalidSwapsAndCopiesADrillOfAnotherDuration() throws Exception {
    JSONObject session = session();
    // An archived drill, an out-of-range slot and a drill whose source is already in the plan are
    // all refused and leave the session unchanged.
    NativeGeneratorDraft.replace(session, "main", 0, new JSONObject("{id:'c',duration:20,archived:true}"));
    NativeGeneratorDraft.replace(session, "main", 2, new JSONObject("{id:'c',duration:20}"));
    NativeGeneratorDraft.replace(session, "main", 0, new JSONObject("{id:'c',duration:20,generatorSourceId:'b'}"));
    assertEquals(session().toString(), session.toString());
    // With equal durations, the new drill's id replaces the slot's entry directly.
    NativeGeneratorDraft.replace(session, "main", 1, new JSONObject("{id:'d',duration:15}"));
    assertEquals("[\"a\",\"d\"]", session.getJSONObject("plan").getJSONArray("drillIds").toString());
    // With a different duration, a copy with a generated- id, a link to its source and the slot's
    // 20 minutes is added; drills still holds two entries, the copy first.
    NativeGeneratorDraft.replace(session, "main", 0, new JSONObject("{id:'c',duration:10}"));
    JSONObject copy = session.getJSONArray("drills").getJSONObject(0);
    assertTrue(copy.getString("id").startsWith("generated-"));
    assertEquals("c", copy.getString("generatorSourceId"));
    assertEquals(20, copy.getInt("duration"));
    assertEquals(2, session.getJSONArray("drills").length());
  }

  @Test public void materialsMergeByTheLargestQuantityAndMarkMissingEquipment() throws Exception {
    // Items are split at commas, semicolons and und, yet the decimal comma in 1,5 stays. Hütchen
    // entries merge regardless of case and keep the larger 2-6 over 4. Ball, 3 Bälle and Bälle
    // merge into 3 Bälle. The drill with no equipment adds the warning, which appears as two
    // entries.
    JSONArray drills = new JSONArray("[{equipment:'4 Hütchen, 1 Ball'},{equipment:'2-6 hütchen; 3 Bälle und 2 Tore'},{equipment:'1,5 Liter Wasser, Bälle'},{}]");
    assertEquals(List.of("2-6 hütchen", "3 Bälle", "2 Tore", "1,5 Liter Wasser", "Material nicht eindeutig angegeben", "bitte prüfen."),
        NativeGeneratorDraft.materials(drills));
  }
}
