/*
 * Stand-in for the device key store, which SDK 35 does not have: it is locked until unlock() is
 * called, as the user would unlock credential storage.
 */
package android.security;

public class KeyStore {
    public static final int NO_ERROR = 1;
    public static final int LOCKED = 2;

    private static final KeyStore sInstance = new KeyStore();
    private int mState = LOCKED;

    public static KeyStore getInstance() {
        return sInstance;
    }

    public int test() {
        return mState;
    }

    public void unlock() {
        mState = NO_ERROR;
    }
}
