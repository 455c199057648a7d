package io.lorlato.scm.svn;

import io.lorlato.api.ErrorCode;

/** A Subversion operation that failed (SVN_FAILED) or a client that cannot run (SVN_UNAVAILABLE). */
public final class ScmException extends Exception {
    private final ErrorCode code;

    public ScmException(ErrorCode code, String message) {
        super(message);
        this.code = code;
    }

    public ErrorCode code() {
        return code;
    }
}
