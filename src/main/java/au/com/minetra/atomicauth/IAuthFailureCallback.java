package au.com.minetra.atomicauth;

/**
 * Allows registering a handler to listen to responses regarding authentication failure. In case this is a part of the
 * normal flow where altering the behaviour is necessary, or logging it to a crash analytics system.
 */
public interface IAuthFailureCallback {
    /**
     * Will be called on failure to authenticate.
     *
     * @param failureReason Error message describing why authentication cannot proceed.
     */
    void onAuthFailure(String failureReason);
}
