/*
 * Turns an Eclipse project's .classpath into source roots, test source roots and library paths,
 * and reads the source level and file encodings from the .settings property files. Each
 * classpathentry lands in one list, becomes a readable gap, or is dropped when it is an output
 * folder or the JRE container; every list keeps document order.
 */
package io.lorlato.engine.project;

import org.w3c.dom.*;

import org.xml.sax.InputSource;

import javax.xml.xpath.*;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.stream.Collectors;

/** Reads an Eclipse project's .classpath and .settings; what cannot be imported becomes a gap. */
public final class EclipseProjectImporter {
    public record Imported(List<String> sourceRoots, List<String> testSourceRoots, List<String> classpath, String sourceLevel,
                           String encoding, Map<String, String> encodings, List<String> gaps) {}

    public static Imported read(Path root) throws Exception {
        List<String> src = new ArrayList<>(), test = new ArrayList<>(), cp = new ArrayList<>(), gaps = new ArrayList<>();
        var xpath = XPathFactory.newInstance().newXPath();
        var entries = (NodeList) xpath.evaluate("//classpathentry", new InputSource(root.resolve(".classpath").toUri().toString()), XPathConstants.NODESET);
        for (int i = 0; i < entries.getLength(); i++) {
            Element e = (Element) entries.item(i);
            String kind = e.getAttribute("kind"), path = e.getAttribute("path");
            // A src path with a leading slash is not taken as a root; it falls through to the last
            // branch and is reported as a gap.
            if (kind.equals("src") && !path.startsWith("/")) {
                (xpath.evaluate("attributes/attribute[@name='test']/@value", e).equals("true") ? test : src).add(path);
            } else if (kind.equals("lib") && Files.exists(root.resolve(path))) {
                // Reached only for a lib entry whose path exists (an absolute path is kept as is
                // by resolve); a missing jar falls through to the gap branch.
                cp.add(path);
            } else if (!kind.equals("output") && !path.startsWith("org.eclipse.jdt.launching.JRE_CONTAINER")) {
                // The JRE container is the system library (running JDK or jdkHome).
                gaps.add(".classpath " + kind + " entry " + path + " not imported");
            }
        }
        // An absent prefs file leaves an empty Properties, so the source level and project
        // encoding come back null and the encodings map empty.
        Properties jdt = prefs(root, "org.eclipse.jdt.core.prefs"), res = prefs(root, "org.eclipse.core.resources.prefs");
        // Per-path keys lose their 10-character "encoding//" prefix, e.g.
        // encoding//src/Main.java=UTF-8 maps src/Main.java to UTF-8.
        return new Imported(src, test, cp, jdt.getProperty("org.eclipse.jdt.core.compiler.source"), res.getProperty("encoding/<project>"),
                res.stringPropertyNames().stream().filter(k -> k.startsWith("encoding//"))
                        .collect(Collectors.toMap(k -> k.substring(10), k -> res.getProperty(k).trim())), gaps);
    }

    private static Properties prefs(Path root, String name) throws IOException {
        Properties p = new Properties();
        Path f = root.resolve(".settings/" + name);
        if (Files.isRegularFile(f)) p.load(new ByteArrayInputStream(Files.readAllBytes(f)));
        return p;
    }
}
