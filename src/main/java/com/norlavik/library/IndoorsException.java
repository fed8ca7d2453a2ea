package com.norlavik.library;

/** An error of the service, carrying its ErrorCode; its message is the code's message. */
public class IndoorsException extends Exception {
    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    public IndoorsException(ErrorCode errorCode) {
        super(errorCode.getErrorMessage());
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
