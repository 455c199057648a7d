/*
 * Loads one UTF-8 properties file of user texts per language, zh, ja or English, and formats
 * entries from it.
 */
package io.lorlato.bug2rule;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.*;

public final class Bug2RuleTexts {
    private final Properties texts = new Properties();

    /** zh, zh-CN, ja_JP ...; null or another language: English. */
    public static Bug2RuleTexts forLocale(String locale) {
        // The language is the part before the first "-" or "_": "zh-CN" gives "zh", and null
        // becomes "null", which falls back to English.
        String lang = ("" + locale).toLowerCase().replaceAll("[-_].*", "");
        var t = new Bug2RuleTexts();
        // The resource is looked up next to this class, for example texts_ja.properties.
        try (var in = Bug2RuleTexts.class.getResourceAsStream("texts_" + (lang.matches("zh|ja") ? lang : "en") + ".properties")) {
            t.texts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return t;
    }

    public String get(String key, Object... args) {
        // An unknown key is formatted as the text itself, so the key shows in place of a missing
        // translation.
        return String.format(texts.getProperty(key, key), args);
    }

    /** null when there is none. */
    public String templateTitle(String detectorId) {
        return texts.getProperty("template." + detectorId);
    }
}
