package io.lorlato.engine.project;

/**
 * Which svn to run: {@code executable} from a trusted local.yaml, else null (svn on PATH);
 * {@code ignored} is the warning when an untrusted local.yaml named one.
 */
public record SvnSetting(String executable, String ignored) {
    public static final SvnSetting NONE = new SvnSetting(null, null);

    public String notFound() {
        return "no usable Subversion client: " + (executable == null ? "'svn' is not on PATH" : executable + " does not run")
                + " (install Subversion or set svnExecutable in .lorlato/local.yaml and use --trust-project)";
    }
}
