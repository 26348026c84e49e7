/*
 * Maps a locale to a date-time format pattern stored in a JSON resource found next to this class,
 * keyed by the locale's string form. Answers are memoized in a static map shared by all instances,
 * so the resource is parsed again only on each locale's first request. Locales absent from the
 * resource get the default pattern.
 */
package com.amazon.sct.util.date;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;

public class DateTimePatternProvider {

  private static final String RESOURCE_FILE = "localeToDateTimePattern.json";

  // default fallback
  private static final String DEFAULT_PATTERN = "MMM d, yyyy h:mm:ss a";

  private static final Map<Locale, String> PATTERNS_CACHE = new ConcurrentHashMap<>();

  public String getPattern(Locale locale) {
    // ConcurrentHashMap rejects null keys, so a null locale throws.
    return PATTERNS_CACHE.computeIfAbsent(locale, this::findInResources);
  }

  private String findInResources(Locale locale) {
    final JsonObject root = extractData();
    // Keys follow Locale.toString(), so Locale.US looks up "en_US".
    final JsonElement element = root.get(locale.toString());

    return element == null ? DEFAULT_PATTERN : element.getAsString();
  }

  private JsonObject extractData() {
    return new JsonParser().parse(readTemplate()).getAsJsonObject();
  }

  private String readTemplate() {
    try (InputStream is = DateTimePatternProvider.class.getResourceAsStream(RESOURCE_FILE)) {
      return IOUtils.toString(is, StandardCharsets.UTF_8);
    } catch (IOException ignored) {
      // resource could not be read; fall back to an empty mapping
      return "{}";
    }
  }
}
