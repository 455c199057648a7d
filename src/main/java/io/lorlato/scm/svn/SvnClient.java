package io.lorlato.scm.svn;

import io.lorlato.api.CancelToken;
import io.lorlato.api.ErrorCode;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.TimeUnit;

/** The real svn command-line client: a process per call, never prompting. */
public final class SvnClient {
    private final String executable;

    private SvnClient(String executable) {
        this.executable = executable;
    }

    /** The client the setting names, or SVN_UNAVAILABLE with the setting's not-found message. */
    public static SvnClient require(io.lorlato.engine.project.SvnSetting svn) throws ScmException {
        return detect(svn.executable()).orElseThrow(() -> new ScmException(ErrorCode.SVN_UNAVAILABLE, svn.notFound()));
    }

    /** The client when {@code executable} (null: svn on PATH) runs {@code --version --quiet}, else empty. */
    public static Optional<SvnClient> detect(String executable) {
        SvnClient c = new SvnClient(executable == null ? "svn" : executable);
        try {
            c.run(CancelToken.none(), "--version", "--quiet");
            return Optional.of(c);
        } catch (ScmException e) {
            return Optional.empty();
        }
    }

    /** Standard output; a non-zero exit is SVN_FAILED with svn's error text, a cancelled token ends the process. */
    public byte[] run(CancelToken token, String... args) throws ScmException {
        List<String> cmd = new ArrayList<>(List.of(executable, "--non-interactive"));
        cmd.addAll(List.of(args));
        File out = null, err = null;
        Process p = null;
        try {
            out = File.createTempFile("lorlato-svn", null);
            err = File.createTempFile("lorlato-svn", null);
            ProcessBuilder pb = new ProcessBuilder(cmd).redirectOutput(out).redirectError(err);
            // Without any locale svn cannot convert non-ASCII file names.
            pb.environment().putIfAbsent("LC_CTYPE", "C.UTF-8");
            p = pb.start();
            p.getOutputStream().close();
            while (!p.waitFor(50, TimeUnit.MILLISECONDS)) {
                if (token.isCancelled()) throw new ScmException(ErrorCode.SVN_FAILED, "svn " + args[0] + " cancelled");
            }
            if (p.exitValue() != 0) throw new ScmException(ErrorCode.SVN_FAILED, new String(Files.readAllBytes(err.toPath())).strip());
            return Files.readAllBytes(out.toPath());
        } catch (IOException | InterruptedException e) {
            throw new ScmException(p == null ? ErrorCode.SVN_UNAVAILABLE : ErrorCode.SVN_FAILED, executable + ": " + e);
        } finally {
            if (p != null) p.destroyForcibly();
            for (File f : new File[] {out, err}) {
                if (f != null) f.delete();
            }
        }
    }

    /** Runs a command with --xml output and returns its elements named {@code tag}, in document order. */
    public List<Element> xml(CancelToken token, String tag, String... args) throws ScmException {
        byte[] bytes = run(token, args);
        try {
            NodeList n = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(bytes)).getElementsByTagName(tag);
            List<Element> list = new ArrayList<>();
            for (int i = 0; i < n.getLength(); i++) list.add((Element) n.item(i));
            return list;
        } catch (Exception e) {
            throw new ScmException(ErrorCode.SVN_FAILED, "unreadable output of svn " + args[0] + ": " + e.getMessage());
        }
    }

    /** Attribute {@code name} of the first element {@code tag} inside {@code e}; "" when there is none. */
    public static String attr(Element e, String tag, String name) {
        NodeList n = e.getElementsByTagName(tag);
        return n.getLength() == 0 ? "" : ((Element) n.item(0)).getAttribute(name);
    }
}
