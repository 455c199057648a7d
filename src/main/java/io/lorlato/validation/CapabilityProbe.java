/*
 * Parses each source with the project's Java settings while one shared visitor counts array
 * initializers and variable reads, then sorts four capabilities into verified and not verified. A
 * capability is verified when any file shows it. The report also grades the worst parse quality
 * and adds a note for each file whose syntax errors left no type.
 */
package io.lorlato.validation;

import io.lorlato.analysis.java.*;
import io.lorlato.engine.project.JavaConfig;
import org.eclipse.jdt.core.dom.*;

import java.util.*;

public final class CapabilityProbe {
    public record Report(String sourceLevel, String systemLibrary, boolean bindingsRequested, int files, int parsed, int failed,
                         String worstQuality, int arrayInitializers, int readIdentities, List<String> verified,
                         List<String> notVerified, List<String> notes, boolean identityWorks) {}

    /**
     * One instance visits every unit, so its counters and binding keys accumulate across all files
     * of a probe.
     */
    private static final class Scan extends ASTVisitor {
        final Set<String> keys = new HashSet<>();
        int arrays, reads;
        boolean twice;

        @Override
        public boolean visit(ArrayInitializer node) {
            arrays++;
            return true;
        }

        @Override
        public boolean visit(SimpleName n) {
            // Counts only a name that is not a declaration, is not directly an assignment's left
            // side (so x = 1 and x += 1 are skipped), and resolves to a variable; without bindings
            // resolveBinding gives null, so reads stays zero.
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
        boolean lib = false, recovered = false;
        for (SourceText s : sources) {
            CompilationUnit unit = JavaAnalyzer.parse(s, java, bindings);
            unit.accept(scan);
            lib |= unit.getAST().resolveWellKnownType("java.lang.String") != null;
            boolean errors = JavaAnalyzer.hasErrors(unit);
            recovered |= errors;
            if (errors && unit.types().isEmpty()) notes.add(s.path() + ": no type recovered from the syntax errors");
        }
        // Failed files are those noted above. Example: three files, one with errors and no type,
        // give failed 1, parsed 2, parsing verified and quality FAILED; with no files parsing is
        // not verified and quality is NONE.
        int failed = notes.size();
        (failed < sources.size() ? verified : notVerified).add("parsing at level " + java.sourceLevel());
        (lib ? verified : notVerified).add("system library (java.lang.String)");
        (scan.reads > 0 ? verified : notVerified).add(bindings ? "bindings" : "bindings (off)");
        (scan.twice ? verified : notVerified).add("symbol identity (one variable read twice)");
        return new Report(java.sourceLevel(), library, bindings, sources.size(), sources.size() - failed, failed,
                sources.isEmpty() ? "NONE" : failed > 0 ? "FAILED" : recovered ? "RECOVERED" : "CLEAN", scan.arrays, scan.reads, verified, notVerified, notes, scan.twice);
    }
}
