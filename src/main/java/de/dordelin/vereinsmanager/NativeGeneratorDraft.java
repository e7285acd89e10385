/*
 * Edits a generated training session JSON and summarises its equipment. A session holds a "drills"
 * array and a "plan" with "phases", each of which lists "drillIds". replace() swaps one phase slot
 * for a candidate drill, then rebuilds the plan's flat "drillIds" and the "drills" array from the
 * phases in order. find, source and used identify drills by "id", or by "generatorSourceId" when
 * it is set, so a copy and its original count as the same drill. materials() splits each drill's
 * equipment text into items and keeps one label per normalised material.
 */
package de.dordelin.vereinsmanager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Helpers for generator drill replacement and equipment counting. */
final class NativeGeneratorDraft {
  /**
   * This is a linear scan that returns the first object with a matching id, or null. The id
   * argument must not be null.
   */
  static JSONObject find(JSONArray records, String id) {
    if (records == null) return null;
    for (int i = 0; i < records.length(); i++) {
      JSONObject item = records.optJSONObject(i);
      if (item != null && id.equals(item.optString("id"))) return item;
    }
    return null;
  }

  /**
   * Copies report their origin's id, so duplicates of the same drill can be detected.
   */
  static String source(JSONObject item) {
    String value = item.optString("generatorSourceId");
    return value.isEmpty() ? item.optString("id") : value;
  }

  static boolean used(JSONArray drills, JSONObject candidate) {
    if (drills == null) return false;
    for (int i = 0; i < drills.length(); i++) {
      JSONObject item = drills.optJSONObject(i);
      if (item != null && source(item).equals(source(candidate))) return true;
    }
    return false;
  }

  /**
   * Sums the durations of the listed ids. Unknown ids add 0, and repeated ids are counted each
   * time.
   */
  static int minutes(JSONArray drills, JSONArray ids) {
    if (ids == null) return 0;
    int total = 0;
    for (int i = 0; i < ids.length(); i++) {
      JSONObject item = find(drills, ids.optString(i));
      if (item != null) total += item.optInt("duration");
    }
    return total;
  }

  static void replace(JSONObject session, String phaseId, int slot, JSONObject candidate) throws Exception {
    JSONArray phases = session.getJSONObject("plan").getJSONArray("phases");
    JSONArray drills = session.getJSONArray("drills");
    JSONObject phase = null;
    for (int i = 0; i < phases.length(); i++) {
      if (phaseId.equals(phases.getJSONObject(i).optString("id"))) phase = phases.getJSONObject(i);
    }
    // The method returns without changes when the phase is missing, the slot is out of range, the
    // candidate is archived, the current drill is not found, or another drill already uses the
    // candidate's source.
    if (phase == null || slot < 0 || slot >= phase.getJSONArray("drillIds").length() || candidate.optBoolean("archived")) return;
    JSONObject current = find(drills, phase.getJSONArray("drillIds").getString(slot));
    if (current == null) return;
    for (int i = 0; i < drills.length(); i++) {
      JSONObject other = drills.getJSONObject(i);
      // The drill being replaced is excluded from this check, so a slot can be refilled from its
      // own source.
      if (!current.optString("id").equals(other.optString("id")) && source(other).equals(source(candidate))) return;
    }

    // Copying through toString leaves the caller's candidate untouched.
    JSONObject clone = new JSONObject(candidate.toString());
    int duration = current.getInt("duration");
    // When durations differ, the clone gets a fresh id, records its source and takes the slot's
    // duration. For example, a 15-minute candidate placed in a 10-minute slot becomes a 10-minute
    // copy. When durations are equal, the clone keeps the candidate's id.
    if (clone.getInt("duration") != duration) {
      clone.put("id", "generated-" + UUID.randomUUID()).put("generatorSourceId", source(candidate)).put("duration", duration);
    }
    phase.getJSONArray("drillIds").put(slot, clone.getString("id"));
    JSONArray flatIds = new JSONArray();
    JSONArray flat = new JSONArray();
    Map<String, JSONObject> library = new LinkedHashMap<>();
    for (int i = 0; i < drills.length(); i++) library.put(drills.getJSONObject(i).getString("id"), drills.getJSONObject(i));
    // The clone is added last so it overrides any library entry with the same id.
    library.put(clone.getString("id"), clone);
    // The rebuilt drill list keeps the first occurrence of each referenced id. This drops drills
    // no longer in any phase, such as the one just replaced.
    Map<String, Boolean> unique = new LinkedHashMap<>();
    for (int p = 0; p < phases.length(); p++) {
      JSONArray ids = phases.getJSONObject(p).getJSONArray("drillIds");
      for (int i = 0; i < ids.length(); i++) {
        String id = ids.getString(i);
        flatIds.put(id);
        if (!unique.containsKey(id)) {
          unique.put(id, true);
          flat.put(library.get(id));
        }
      }
    }
    session.getJSONObject("plan").put("drillIds", flatIds);
    session.put("drills", flat);
  }

  /**
   * Maps singular, plural and spelling variants to one key, so "huetchen" and "hütchen" both count
   * as "hütchen".
   */
  private static String materialKey(String text) {
    switch (text) {
      case "stange":
      case "stangen":
        return "stangen";
      case "huetchen":
      case "hütchen":
        return "hütchen";
      case "ball":
      case "bälle":
        return "bälle";
      case "tor":
      case "tore":
        return "tore";
      case "minitor":
      case "minitore":
        return "minitore";
      default:
        return text;
    }
  }

  static List<String> materials(JSONArray drills) {
    Map<String, String> directLabels = new LinkedHashMap<>();
    Map<String, Double> directCounts = new LinkedHashMap<>();
    // Matches a count or range followed by a name. For example, "4-6 Hütchen" gives the groups 4,
    // 6 and "Hütchen".
    Pattern pattern = Pattern.compile("^(\\d+(?:[.,]\\d+)?)(?:\\s*[-–]\\s*(\\d+(?:[.,]\\d+)?))?\\s+(.+)$");
    for (int i = 0; drills != null && i < drills.length(); i++) {
      JSONObject drill = drills.optJSONObject(i);
      if (drill == null) continue;
      String declared = drill.optString("equipment").trim();
      // An empty equipment field contributes a fixed reminder line instead.
      String source = declared.isEmpty() ? "Material nicht eindeutig angegeben; bitte prüfen." : declared;
      // Items are split at semicolons, newlines, commas not followed by a digit (so "1,5" stays
      // whole), and "und" before a number.
      String[] parts = source.split("[;\\n]+|,(?!\\d)|(?i)\\s+und\\s+(?=\\d)");
      for (String part : parts) {
        String item = part.replaceAll("\\s+", " ").trim();
        if (item.isEmpty()) continue;
        Matcher quantified = pattern.matcher(item);
        boolean hasQuantity = quantified.matches();
        String label = hasQuantity ? quantified.group(3) : item;
        String key = materialKey(label.toLowerCase(Locale.GERMAN));
        // For a range the upper bound is used, and a decimal comma becomes a point.
        Double quantity = hasQuantity ? Double.valueOf((quantified.group(2) == null ? quantified.group(1) : quantified.group(2)).replace(',', '.')) : null;
        Double known = directCounts.get(key);
        // The first item seen for a key is kept unless a later one has a larger quantity. For
        // example, "2 Tore" followed by "4 Tore" keeps "4 Tore", while a later unquantified item
        // never replaces an earlier one.
        if (!directLabels.containsKey(key) || (quantity != null && (known == null || quantity > known))) {
          directLabels.put(key, item);
          directCounts.put(key, quantity);
        }
      }
    }
    // Labels come back in the order each key first appeared.
    return new ArrayList<>(directLabels.values());
  }
}
