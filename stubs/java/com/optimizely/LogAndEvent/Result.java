// Stand-in for the old Optimizely Android SDK's result holder (not served here).
package com.optimizely.LogAndEvent;

public class Result<T> {
    private T value;
    private boolean success;

    public void set(T value) {
        this.value = value;
        this.success = true;
    }

    public boolean getSuccess() {
        return success;
    }
}
