/*
 * Cuts each requested Java file down to the type around the selection for use as a small
 * self-contained context. Members that overlap the selection stay whole; members they name stay
 * (used fields), lose their body (used methods) or are removed, together with the whitespace
 * before them. Because each edit changes lengths, a running shift maps the parsed offsets onto the
 * edited text and the selection offsets are moved to match. Names that look like types outside the
 * JDK get empty class stubs as support files, and each slice is cut to 150 lines.
 */
package io.lorlato.bug2rule;

import io.lorlato.analysis.java.*;
import io.lorlato.api.CancelToken;
import io.lorlato.engine.project.JavaConfig;
import org.eclipse.jdt.core.dom.*;

import java.util.*;

/** Selected members of the enclosing type, the fields they use, stubs of the methods they call; no other member. */
public final class CodeContext {
    public record Request(String id, String path, String text, List<int[]> selections) {}

    public record Slice(String typeName, String code, int selectionStart, int selectionEnd, List<String> members, List<String> fields,
                        List<String> stubbedMethods) {}

    public record SupportFile(String path, String code) {}

    public record Result(List<Slice> slices, List<SupportFile> supportFiles, List<String> stubbedTypes, boolean truncated, List<String> unresolved) {}

    public static boolean supports(String path) {
        return path.endsWith(".java");
    }

    public static Result build(JavaConfig java, List<Request> requests, CancelToken token) {
        List<Slice> slices = new ArrayList<>();
        Map<String, SupportFile> support = new TreeMap<>();
        Set<String> unresolved = new TreeSet<>();
        boolean truncated = false;
        for (Request q : requests) {
            String text = q.text();
            var u = JavaAnalyzer.parse(new SourceText(q.path(), text, SourceText.Origin.BUFFER, null, null), java, false);
            // All selections merge into one span from the lowest start to the highest end; an
            // empty selection list makes get throw.
            int[] sel = q.selections().stream().reduce((x, y) -> new int[] {Math.min(x[0], y[0]), Math.max(x[1], y[1])}).get();
            // The smallest node covering the span is walked up to its type; if none encloses it,
            // the first top-level type is used.
            ASTNode n = NodeFinder.perform(u, sel[0], sel[1] - sel[0]);
            while (n != null && !(n instanceof AbstractTypeDeclaration))
                n = n.getParent();
            var type = (AbstractTypeDeclaration) (n == null ? u.types().get(0) : n);
            List<BodyDeclaration> all = type.bodyDeclarations(), selected = new ArrayList<>();
            List<String> members = new ArrayList<>(), fields = new ArrayList<>(), stubs = new ArrayList<>();
            Set<String> names = new TreeSet<>();
            for (BodyDeclaration b : all)
                if (b.getStartPosition() <= sel[1] && sel[0] <= b.getStartPosition() + b.getLength() && selected.add(b) && members.add(name(b)))
                    b.accept(new ASTVisitor() {
                        public boolean visit(SimpleName s) {
                            // Always true, so the visitor also enters child nodes.
                            return names.add(s.getIdentifier()) || true;
                        }
                    });
            StringBuilder code = new StringBuilder(text);
            int shift = 0, at[] = {sel[0], sel[1]};
            for (BodyDeclaration b : all) {
                int from = b.getStartPosition(), to = from + b.getLength();
                String by = "", name = name(b);
                // A name matches with "()" removed, so a method is found by its bare identifier.
                boolean used = names.contains(name.replace("()", "")), stub = used && b instanceof MethodDeclaration m && m.getBody() != null;
                // Selected members and used members that are not stubbed stay; fields.add runs
                // only for used fields, so fields lists exactly the kept ones.
                if (selected.contains(b) || used && !stub && (!(b instanceof FieldDeclaration) || fields.add(name)))
                    continue;
                // A stub keeps the signature and replaces only the body.
                if (stub && stubs.add(name)) {
                    from = ((MethodDeclaration) b).getBody().getStartPosition();
                    by = "{ throw new UnsupportedOperationException(); }";
                } else
                    while (from > 0 && text.charAt(from - 1) <= ' ')
                        from--;
                // Offsets come from the unedited text, so shift adds the net length change of all
                // earlier edits: after removing a 40-character member, shift is -40.
                code.replace(from + shift, to + shift, by);
                shift += by.length() - to + from;
                // A selection end moves only for edits that end at or before it.
                for (int k = 0; k < 2; k++)
                    at[k] += sel[k] >= to ? by.length() - to + from : 0;
            }
            // Single-type imports map simple names to qualified ones; on-demand packages are
            // collected, starting with java.lang.
            Map<String, String> imports = new HashMap<>();
            List<String> onDemand = new ArrayList<>(List.of("java.lang"));
            for (ImportDeclaration d : (List<ImportDeclaration>) u.imports()) {
                String qn = d.getName().getFullyQualifiedName();
                if (!d.isOnDemand() || !onDemand.add(qn))
                    imports.put(qn.substring(qn.lastIndexOf('.') + 1), qn);
            }
            // Type-like names (Helper, not MAX or T) outside the JDK; not imported by name: in the file's package, unresolved.
            for (String s : names) {
                String qn = imports.getOrDefault(s, u.getPackage() == null ? s : u.getPackage().getName() + "." + s);
                // Skipped: names not shaped like a type (MAX, T), types declared in this text,
                // java or javax names, and classes found on the system class path in an on-demand
                // package.
                if (!s.matches("[A-Z]\\w*[a-z]\\w*") || text.matches("(?s).*\\b(class|interface|enum|record)\\s+" + s + "\\b.*")
                        || qn.matches("javax?\\..*") || onDemand.stream().anyMatch(p -> ClassLoader.getSystemResource(p.replace('.', '/') + "/" + s + ".class")
                        != null))
                    continue;
                // A name not imported by name is assumed to be in the file's package and is also
                // reported as unresolved.
                if (!imports.containsKey(s))
                    unresolved.add(s);
                // Each name becomes an empty public class in a path from its qualified name; the
                // sorted map keeps one stub per name.
                support.put(qn, new SupportFile(qn.replace('.', '/') + ".java", (qn.equals(s) ? "" : "package " + qn.replaceAll("\\.\\w+$", "") + ";\n")
                        + "public class " + s + " {\n}\n"));
            }
            String[] lines = code.toString().split("\n", -1);
            // Text beyond 150 lines is dropped, and the selection offsets are clamped to the
            // shortened text.
            String out = lines.length <= 150 ? code.toString() : String.join("\n", Arrays.copyOf(lines, 150)) + "\n";
            truncated |= lines.length > 150;
            slices.add(new Slice(type.getName().getIdentifier(), out, Math.min(at[0], out.length()), Math.min(at[1], out.length()), members, fields, stubs));
        }
        return new Result(slices, List.copyOf(support.values()), List.copyOf(support.keySet()), truncated, List.copyOf(unresolved));
    }

    /**
     * Methods are named with "()", fields by their first declared variable, nested types by their
     * name, and anything else as {initializer}.
     */
    private static String name(BodyDeclaration b) {
        return b instanceof MethodDeclaration m ? m.getName() + "()" : b instanceof FieldDeclaration f
                ? ((VariableDeclarationFragment) f.fragments().get(0)).getName().toString()
                : b instanceof AbstractTypeDeclaration t ? t.getName().toString() : "{initializer}";
    }
}
