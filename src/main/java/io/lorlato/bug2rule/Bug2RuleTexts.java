package io.lorlato.bug2rule;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Properties;

/** Texts in en, zh and ja from texts_LANG.properties (%s placeholders); a text missing in zh or ja falls back to en. */
public final class Bug2RuleTexts {
    private final Properties texts = load("en");

    private Bug2RuleTexts(String lang) {
        if (!lang.equals("en")) {
            texts.putAll(load(lang));
        }
    }

    /** "zh", "zh-CN", "ja_JP" ...; null or another language gives English. */
    public static Bug2RuleTexts forLocale(String locale) {
        String lang = locale == null ? "en" : locale.toLowerCase(Locale.ROOT).split("[-_]")[0];
        return new Bug2RuleTexts(lang.matches("zh|ja") ? lang : "en");
    }

    public String get(String key, Object... args) {
        String t = texts.getProperty(key, key);
        return args.length == 0 ? t : String.format(Locale.ROOT, t, args);
    }

    /** The localized title of a built-in detector's template; null when there is none. */
    public String templateTitle(String detectorId) {
        return texts.getProperty("template." + detectorId);
    }

    private static Properties load(String lang) {
        Properties p = new Properties();
        try (var in = Bug2RuleTexts.class.getResourceAsStream("texts_" + lang + ".properties")) {
            p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return p;
    }
}
