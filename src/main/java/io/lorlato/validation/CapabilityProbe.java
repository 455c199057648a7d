package io.lorlato.validation;

import io.lorlato.analysis.java.*;
import io.lorlato.engine.project.JavaConfig;
import org.eclipse.jdt.core.dom.*;

import java.util.*;

/** Checks on the project's sources what the Java analysis can do: parsing, the system library, symbol identity. */
public final class CapabilityProbe {
    private static final String[] QUALITY = {"CLEAN", "RECOVERED", "FAILED"};
    private static final String PROBE = "class LorlaToProbe { String s; int n() { return s.length() + s.length(); } }";

    public record Report(String sourceLevel, String systemLibrary, boolean bindingsRequested, int files, int parsed, int failed,
                         String worstQuality, int arrayInitializers, int readIdentities, List<String> verified,
                         List<String> notVerified, List<String> notes, boolean identityWorks) {}

    /** Counts array initializers and variable reads with a resolved binding; twice: one binding key read twice. */
    private static final class Scan extends ASTVisitor {
        final Set<String> keys = new HashSet<>();
        int arrays, reads, flags;
        boolean twice;

        @Override
        public void preVisit(ASTNode node) {
            flags |= node.getFlags() & (ASTNode.MALFORMED | ASTNode.RECOVERED);
        }

        @Override
        public boolean visit(ArrayInitializer node) {
            arrays++;
            return true;
        }

        @Override
        public boolean visit(SimpleName n) {
            if (!n.isDeclaration() && !(n.getParent() instanceof Assignment a && a.getLeftHandSide() == n)
                    && n.resolveBinding() instanceof IVariableBinding v) {
                reads++;
                twice |= !keys.add(v.getKey());
            }
            return true;
        }
    }

    public Report probe(JavaConfig java, List<SourceText> sources) {
        boolean bindings = java.resolveBindings();
        String library = java.jdkHome() != null ? java.jdkHome().toString() : System.getProperty("java.home");
        List<String> verified = new ArrayList<>(), notVerified = new ArrayList<>(), notes = new ArrayList<>();
        Scan scan = new Scan();
        int parsed = 0, worst = 0;
        for (SourceText s : sources) {
            try {
                CompilationUnit unit = JavaAnalyzer.parse(s, java, bindings);
                scan.flags = 0;
                unit.accept(scan);
                boolean errors = JavaAnalyzer.hasErrors(unit);
                if (errors && unit.types().isEmpty()) {
                    throw new IllegalStateException("no type recovered from the syntax errors");
                }
                parsed++;
                worst = Math.max(worst, errors || scan.flags != 0 ? 1 : 0);
            } catch (RuntimeException e) {
                worst = 2;
                notes.add(s.path() + ": " + e.getMessage());
            }
        }
        (parsed > 0 ? verified : notVerified).add("JDT parsing at level " + java.sourceLevel());
        boolean identity = false;
        if (!bindings) {
            notVerified.add("bindings and symbol identity: bindings are off (resolveBindings: false or --no-bindings)");
        } else {
            // A probe unit in the project's environment checks the system library, and identity where no source reads a variable twice.
            CompilationUnit unit = JavaAnalyzer.parse(new SourceText("LorlaToProbe.java", PROBE, SourceText.Origin.BUFFER,
                    SourceText.sha256(PROBE.getBytes()), null), java, true);
            var type = ((FieldDeclaration) ((TypeDeclaration) unit.types().get(0)).bodyDeclarations().get(0)).getType().resolveBinding();
            boolean lib = type != null && !type.isRecovered() && type.getQualifiedName().equals("java.lang.String");
            (lib ? verified : notVerified).add("system library " + library + " resolves java.lang.String");
            Scan probe = new Scan();
            unit.accept(probe);
            (scan.reads > 0 ? verified : notVerified).add("variable reads in the sources resolve to bindings");
            (scan.twice ? verified : notVerified).add("two reads of one variable in the sources share one identity");
            (probe.twice ? verified : notVerified).add("two reads of one field in a probe unit share one identity");
            identity = scan.twice || probe.twice;
        }
        return new Report(java.sourceLevel(), library, bindings, sources.size(), parsed, sources.size() - parsed,
                sources.isEmpty() ? "NONE" : QUALITY[worst], scan.arrays, scan.reads, verified, notVerified, notes, identity);
    }
}
