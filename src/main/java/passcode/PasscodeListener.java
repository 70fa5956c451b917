package passcode;

/**
 * Told by the passcode pad when the right passcode is entered on the lock screen.
 */
public interface PasscodeListener {
    /**
     * This takes no arguments, so the listener learns only that the entry matched.
     */
    void onPasscodeAccepted();
}
