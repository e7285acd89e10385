/*
 * Turns a user-supplied link into an embeddable player URL for YouTube, Instagram, Vimeo or
 * TikTok, or returns null. from() accepts only https URIs that have a host and no user info or
 * explicit port. It then checks the lowercased host against fixed lists and the path against
 * per-provider patterns. The result is rebuilt from the extracted ID rather than reusing the
 * input, and any parsing exception also yields null.
 */
package de.dordelin.vereinsmanager;

import android.net.Uri;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class EmbeddedVideo {
  /**
   * provider is a display name and url is the rebuilt embed address.
   */
  final String provider;
  final String url;

  private EmbeddedVideo(String provider, String url) {
    this.provider = provider;
    this.url = url;
  }

  static EmbeddedVideo from(String value) {
    try {
      Uri uri = Uri.parse(value);
      if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null || uri.getPort() != -1) return null;
      String host = uri.getHost().toLowerCase(Locale.US);
      String path = uri.getPath() == null ? "" : uri.getPath();
      String id = null;
      if (host.equals("youtu.be") || host.equals("www.youtu.be")) {
        Matcher match = Pattern.compile("^/([A-Za-z0-9_-]{11})/?$").matcher(path);
        if (match.matches()) id = match.group(1);
      } else if (host.equals("youtube.com") || host.equals("www.youtube.com") || host.equals("m.youtube.com")
          || host.equals("youtube-nocookie.com") || host.equals("www.youtube-nocookie.com")) {
        // A watch link must carry exactly one v parameter, and its value is checked against the
        // 11-character ID pattern below.
        if (path.equals("/watch") && uri.getQueryParameters("v").size() == 1) id = uri.getQueryParameter("v");
        else {
          Matcher match = Pattern.compile("^/(?:shorts|embed|live)/([A-Za-z0-9_-]{11})/?$").matcher(path);
          if (match.matches()) id = match.group(1);
        }
      }
      // YouTube IDs are always embedded through the nocookie domain with autoplay and inline
      // playback.
      if (id != null && id.matches("[A-Za-z0-9_-]{11}")) return new EmbeddedVideo("YouTube", "https://www.youtube-nocookie.com/embed/" + id + "?autoplay=1&playsinline=1");

      if (host.equals("instagram.com") || host.equals("www.instagram.com") || host.equals("m.instagram.com")) {
        Matcher match = Pattern.compile("^/(p|reel|reels|tv)/([A-Za-z0-9_-]{5,30})/?$").matcher(path);
        if (match.matches()) {
          // "reels" paths are normalised to the "reel" embed form.
          String type = match.group(1).equals("reels") ? "reel" : match.group(1);
          return new EmbeddedVideo("Instagram", "https://www.instagram.com/" + type + "/" + match.group(2) + "/embed/");
        }
      }

      if (host.equals("vimeo.com") || host.equals("www.vimeo.com") || host.equals("player.vimeo.com")) {
        Matcher match = Pattern.compile("^/(?:video/)?(\\d{1,16})/?$").matcher(path);
        if (match.matches()) return new EmbeddedVideo("Vimeo", "https://player.vimeo.com/video/" + match.group(1) + "?autoplay=1");
      }

      if (host.equals("tiktok.com") || host.equals("www.tiktok.com") || host.equals("m.tiktok.com")) {
        Matcher match = Pattern.compile("^/(?:@[A-Za-z0-9._-]+/video|player/v1)/(\\d{10,25})/?$").matcher(path);
        if (match.matches()) return new EmbeddedVideo("TikTok", "https://www.tiktok.com/player/v1/" + match.group(1) + "?autoplay=1");
      }
    } catch (Exception ignored) {
      return null;
    }
    return null;
  }
}
