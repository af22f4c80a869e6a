/*
 * Bundles an error's domain, integer code, message, optional detail map and optional causing
 * exception into one mutable object. The two shorter constructors both delegate to the
 * five-argument one, so all field assignment happens in one place, and each field can later be
 * replaced through its setter.
 */
package com.rallerex.android.base;

import java.util.Dictionary;

public class ESError
{
    private String domain;
    private int errorCode;
    private String errorMessage;
    private Exception exception;
    private Dictionary<String, Object> userInfo;
    
    /**
     * Leaves the exception null, for errors not caused by a thrown exception.
     */
    public ESError(final String domain, final int errorCode, final String errorMessage, final Dictionary<String, Object> userInfo) {
        this(domain, errorCode, errorMessage, userInfo, null);
    }
    
    public ESError(final String domain, final int errorCode, final String errorMessage, final Dictionary<String, Object> userInfo, final Exception exception) {
        this.domain = domain;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.userInfo = userInfo;
        this.exception = exception;
    }
    
    /**
     * Wraps a caught exception with code 0 and a null detail map, so callers reading getUserInfo
     * must handle null.
     */
    public ESError(final String domain, final String errorMessage, final Exception exception) {
        this(domain, 0, errorMessage, null, exception);
    }
    
    public String getDomain() {
        return this.domain;
    }
    
    public int getErrorCode() {
        return this.errorCode;
    }
    
    public String getErrorMessage() {
        return this.errorMessage;
    }
    
    public Exception getException() {
        return this.exception;
    }
    
    /**
     * Returns the stored dictionary reference itself, so changes made through it are seen by this
     * error.
     */
    public Dictionary<String, Object> getUserInfo() {
        return this.userInfo;
    }
    
    public void setDomain(final String domain) {
        this.domain = domain;
    }
    
    public void setErrorCode(final int errorCode) {
        this.errorCode = errorCode;
    }
    
    public void setErrorMessage(final String errorMessage) {
        this.errorMessage = errorMessage;
    }
    
    public void setException(final Exception exception) {
        this.exception = exception;
    }
    
    public void setUserInfo(final Dictionary<String, Object> userInfo) {
        this.userInfo = userInfo;
    }
}
