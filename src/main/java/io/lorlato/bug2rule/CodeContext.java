package io.lorlato.bug2rule;

import io.lorlato.analysis.java.JavaAnalyzer;
import io.lorlato.analysis.java.SourceText;
import io.lorlato.api.CancelToken;
import io.lorlato.engine.project.JavaConfig;
import org.eclipse.jdt.core.dom.*;

import java.util.*;

/** The selection's slice of a Java file: its members in the enclosing type, the fields they read, stubs of the methods they call, stubs of project types. */
public final class CodeContext {
    public record Request(String id, String path, String text, List<int[]> selections) {}

    public record Slice(String typeName, String code, int selectionStart, int selectionEnd, List<String> members,
                        List<String> fields, List<String> stubbedMethods) {}

    public record SupportFile(String path, String code) {}

    public record Result(List<Slice> slices, List<SupportFile> supportFiles, List<String> stubbedTypes, boolean truncated,
                         List<String> unresolved) {}

    private CodeContext() {
    }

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
            boolean bindings = java != null && java.resolveBindings();
            CompilationUnit u = JavaAnalyzer.parse(new SourceText(q.path(), text, SourceText.Origin.BUFFER,
                    SourceText.sha256(text.getBytes()), null), java, bindings);
            int start = q.selections().stream().mapToInt(s -> s[0]).min().orElse(0);
            int end = q.selections().stream().mapToInt(s -> s[1]).max().orElse(text.length());
            ASTNode n = NodeFinder.perform(u, start, end - start);
            while (n != null && !(n instanceof AbstractTypeDeclaration)) {
                n = n.getParent();
            }
            if (n == null || token.isCancelled()) {
                slices.add(new Slice(null, text, start, end, List.of(), List.of(), List.of()));
                continue;
            }
            AbstractTypeDeclaration type = (AbstractTypeDeclaration) n;
            TreeMap<Integer, String> parts = new TreeMap<>();
            List<String> members = new ArrayList<>(), fields = new ArrayList<>(), stubs = new ArrayList<>();
            Set<String> names = new HashSet<>();
            Set<Integer> selected = new HashSet<>();
            for (Object o : type.bodyDeclarations()) {
                BodyDeclaration b = (BodyDeclaration) o;
                if (b.getStartPosition() <= end && start <= b.getStartPosition() + b.getLength()) {
                    parts.put(b.getStartPosition(), source(text, b));
                    selected.add(b.getStartPosition());
                    members.add(name(b));
                    b.accept(new ASTVisitor() {
                        public boolean visit(SimpleName s) {
                            names.add(s.getIdentifier());
                            return true;
                        }

                        public boolean visit(SimpleType t) {
                            String s = t.getName().getFullyQualifiedName();
                            ITypeBinding tb = t.resolveBinding() == null || t.resolveBinding().isRecovered() ? null : t.resolveBinding();
                            if (tb != null && (!tb.isFromSource() || u.findDeclaringNode(tb) != null)
                                    || text.matches("(?s).*\\b(class|interface|enum|record)\\s+" + s + "\\b.*")) {
                                return true;
                            }
                            if (bindings && tb == null) {
                                unresolved.add(s);
                            }
                            String pkg = tb != null ? tb.getPackage().getName() : packageOf(u, s), p = pkg.isEmpty() ? "" : pkg + ".";
                            if (!pkg.matches("javax?\\..*")) {
                                support.put(p + s, new SupportFile((p + s).replace('.', '/') + ".java", (p.isEmpty() ? ""
                                        : "package " + pkg + ";\n") + "public class " + s + " {\n}\n"));
                            }
                            return true;
                        }
                    });
                }
            }
            for (Object o : type.bodyDeclarations()) {
                if (o instanceof FieldDeclaration f && !parts.containsKey(f.getStartPosition()) && names.contains(name(f))) {
                    parts.put(f.getStartPosition(), source(text, f));
                    fields.add(name(f));
                } else if (o instanceof MethodDeclaration m && !parts.containsKey(m.getStartPosition()) && names.contains(m.getName().getIdentifier())) {
                    String s = source(text, m);
                    parts.put(m.getStartPosition(), m.getBody() == null ? s : s.substring(0, m.getBody().getStartPosition()
                            - m.getStartPosition()) + "{ throw new UnsupportedOperationException(); }");
                    stubs.add(name(m));
                }
            }
            StringBuilder code = new StringBuilder(text.substring(0, type.getStartPosition()).strip()).append("\n\n")
                    .append(text, type.getStartPosition(), text.indexOf('{', type.getName().getStartPosition()) + 1);
            int selStart = -1, selEnd = 0;
            for (var e : parts.entrySet()) {
                int shift = code.append("\n    ").length() - e.getKey(), stop = e.getKey() + e.getValue().length();
                if (selected.contains(e.getKey())) {
                    selStart = selStart < 0 ? shift + Math.max(start, e.getKey()) : selStart;
                    selEnd = shift + Math.min(end, stop);
                }
                code.append(e.getValue()).append('\n');
            }
            String[] lines = code.append("}\n").toString().split("\n", -1);
            // At most 150 lines.
            String out = lines.length <= 150 ? code.toString() : String.join("\n", Arrays.copyOf(lines, 150)) + "\n";
            truncated |= lines.length > 150;
            slices.add(new Slice(type.getName().getIdentifier(), out, Math.min(Math.max(selStart, 0), out.length()),
                    Math.min(selEnd, out.length()), members, fields, stubs));
        }
        return new Result(slices, List.copyOf(support.values()), List.copyOf(support.keySet()), truncated, List.copyOf(unresolved));
    }

    /** Without a binding: the package of the type's import, else the file's own; "java.lang" for java.lang types. */
    private static String packageOf(CompilationUnit u, String simple) {
        String pkg = u.getPackage() == null ? "" : u.getPackage().getName().getFullyQualifiedName();
        for (Object o : u.imports()) {
            String n = ((ImportDeclaration) o).getName().getFullyQualifiedName();
            pkg = n.endsWith("." + simple) ? n.substring(0, n.length() - simple.length() - 1) : pkg;
        }
        try {
            Class.forName("java.lang." + simple);
            return "java.lang";
        } catch (ClassNotFoundException e) {
            return pkg;
        }
    }

    private static String name(BodyDeclaration b) {
        return b instanceof MethodDeclaration m ? m.getName() + "()" : b instanceof FieldDeclaration f
                ? ((VariableDeclarationFragment) f.fragments().get(0)).getName().toString()
                : b instanceof AbstractTypeDeclaration t ? t.getName().toString() : "{initializer}";
    }

    private static String source(String text, ASTNode n) {
        return text.substring(n.getStartPosition(), n.getStartPosition() + n.getLength());
    }
}
