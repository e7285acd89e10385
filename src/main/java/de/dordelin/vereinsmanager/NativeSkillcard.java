package de.dordelin.vereinsmanager;

import org.json.JSONArray;
import org.json.JSONObject;

/** The values of a player's skillcard: TEM, SCH, PAS, DRI, DEF, ATH and the overall value. */
final class NativeSkillcard {
  static final class Result {
    int overall;
    int[] values;
  }

  /** Each value is the player's skill rounded into 0 to 99, a missing one 0; overall is their mean. */
  static Result compute(JSONObject player) {
    JSONArray skills = player.optJSONArray("skills");
    Result result = new Result();
    result.values = new int[6];
    int total = 0;
    for (int index = 0; index < 6; index++) {
      double skill = skills == null ? 0 : skills.optDouble(index, 0);
      result.values[index] = (int) Math.max(0, Math.min(99, Math.round(skill)));
      total += result.values[index];
    }
    result.overall = Math.round(total / 6f);
    return result;
  }
}
