package io.lorlato.engine.project;

import org.w3c.dom.*;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

/** Reads an Eclipse project's .classpath and .settings; what cannot be imported becomes a gap. */
public final class EclipseProjectImporter {
    public record Imported(List<String> sourceRoots, List<String> testSourceRoots, List<String> classpath, String sourceLevel,
                           String encoding, Map<String, String> encodings, List<String> gaps) {}

    private EclipseProjectImporter() {
    }

    public static Imported read(Path root) throws IOException {
        List<String> src = new ArrayList<>(), test = new ArrayList<>(), cp = new ArrayList<>(), gaps = new ArrayList<>();
        NodeList entries;
        try {
            var f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            f.setExpandEntityReferences(false);
            entries = f.newDocumentBuilder().parse(root.resolve(".classpath").toFile()).getElementsByTagName("classpathentry");
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(".classpath: " + e.getMessage(), e);
        }
        for (int i = 0; i < entries.getLength(); i++) {
            Element e = (Element) entries.item(i);
            String kind = e.getAttribute("kind"), path = e.getAttribute("path");
            if (kind.equals("src") && !path.startsWith("/")) {
                (isTest(e) ? test : src).add(path);
            } else if (kind.equals("lib") && Files.exists(root.resolve(path))) {
                cp.add(path);
            } else if (!kind.equals("output") && !path.startsWith("org.eclipse.jdt.launching.JRE_CONTAINER")) {
                // The JRE container is the system library: the running JDK or a trusted jdkHome.
                gaps.add(".classpath " + kind + " entry " + path + " not imported" + (kind.equals("lib") ? " (file not found)" : ""));
            }
        }
        Properties jdt = prefs(root, "org.eclipse.jdt.core.prefs"), res = prefs(root, "org.eclipse.core.resources.prefs");
        Map<String, String> encodings = new TreeMap<>();
        for (String key : res.stringPropertyNames()) {
            if (key.startsWith("encoding//")) {
                encodings.put(key.substring(10), res.getProperty(key).trim());
            }
        }
        return new Imported(List.copyOf(src), List.copyOf(test), List.copyOf(cp), jdt.getProperty("org.eclipse.jdt.core.compiler.source"),
                res.getProperty("encoding/<project>"), Map.copyOf(encodings), List.copyOf(gaps));
    }

    private static boolean isTest(Element entry) {
        NodeList attrs = entry.getElementsByTagName("attribute");
        for (int i = 0; i < attrs.getLength(); i++) {
            Element a = (Element) attrs.item(i);
            if (a.getAttribute("name").equals("test") && a.getAttribute("value").equals("true")) {
                return true;
            }
        }
        return false;
    }

    private static Properties prefs(Path root, String name) throws IOException {
        Properties p = new Properties();
        Path f = root.resolve(".settings").resolve(name);
        if (Files.isRegularFile(f)) {
            try (Reader r = Files.newBufferedReader(f, StandardCharsets.ISO_8859_1)) {
                p.load(r);
            }
        }
        return p;
    }
}
