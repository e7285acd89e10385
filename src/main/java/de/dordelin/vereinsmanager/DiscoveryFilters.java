/*
 * Decides whether a listed item passes three optional filters for age group, player count and
 * training phase. Each method returns true when its filter is unset (an empty string, or a count
 * of zero or less), and otherwise matches free German text with lowercase conversion and regular
 * expressions. The methods share no state and can be called in any order.
 */
package de.dordelin.vereinsmanager;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Client-side filters for age group, player count and training phase. */
final class DiscoveryFilters {
  static boolean age(String text, String group) {
    if (group.isEmpty()) return true;

    String value = text.toLowerCase(Locale.GERMAN);

    if (group.equals("Erwachsene")) {
      return value.matches(".*(erwachsene|senior|ü20).*");
    }

    if (group.equals("G") && value.contains("bambini")) return true;
    // The group must stand as its own token, not bordered by letters a to z. For example, "F"
    // matches "F-Jugend" but not "Fußball".
    return Pattern.compile("(?:^|[^a-z])" + Pattern.quote(group) + "(?:[^a-z]|$)", Pattern.CASE_INSENSITIVE).matcher(text).find();
  }

  static boolean players(String text, int count) {
    if (count <= 0) return true;

    String value = text.trim().toLowerCase(Locale.GERMAN);

    // The forms are tried in order: minimum, maximum, range, exact. For "8-12 Spieler" and a count
    // of 10, the range form gives 8 ≤ 10 ≤ 12, which is true.
    Matcher minimum = Pattern.compile("^(?:ab|mindestens)\\s*(\\d+)").matcher(value);
    if (minimum.find()) return count >= Integer.parseInt(minimum.group(1));

    Matcher maximum = Pattern.compile("^(?:bis|maximal|höchstens)\\s*(\\d+)").matcher(value);
    if (maximum.find()) return count >= 1 && count <= Integer.parseInt(maximum.group(1));

    Matcher range = Pattern.compile("^(\\d+)\\s*(?:[–—-]|bis)\\s*(\\d+)(?:\\s*(?:spieler|personen|kinder))?$").matcher(value);
    if (range.matches()) {
      return count >= Integer.parseInt(range.group(1)) && count <= Integer.parseInt(range.group(2));
    }

    Matcher exact = Pattern.compile("^(\\d+)(?:\\s*(?:spieler|personen|kinder))?$").matcher(value);
    return exact.matches() && count == Integer.parseInt(exact.group(1));
  }

  static boolean phase(List<String> tags, String text, String phase) {
    if (phase.isEmpty()) return true;
    // Tags take precedence, so the text is consulted only when the drill has no tags.
    if (!tags.isEmpty()) return tags.contains(phase);

    String value = text.toLowerCase(Locale.GERMAN);
    String pattern;
    if (phase.equals("warmup")) {
      pattern = "aufwärm|aktivier|warm.up";
    } else if (phase.equals("finish")) {
      pattern = "abschlussspiel|schlussteil|cool.down";
    } else {
      // A phase other than warmup or finish can only match through tags.
      return false;
    }
    return Pattern.compile(pattern).matcher(value).find();
  }
}
