package com.pelnonix.android.ypmobile.facebook;

/**
 * An error the Facebook server answered (the "error" object of a Graph reply, or an error result
 * of the sign-in).
 */
public class FacebookError extends RuntimeException {
    private final String m_type;

    public FacebookError(String message, String type) {
        super(message);
        m_type = type;
    }

    public String getErrorType() {
        return m_type;
    }
}
