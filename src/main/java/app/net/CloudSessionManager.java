package app.net;

import app.model.IngestedRef;

/**
 * The cloud login of this process: the user name and password that the cloud last accepted in a
 * LoginTask. Screens that start another account (registration, password reset) forget it.
 */
public class CloudSessionManager {
    private static CloudSessionManager instance;

    /**
     * Null until a LoginTask gets a 200 answer, and that write happens on the task's worker
     * thread.
     */
    public IngestedRef session;

    public static synchronized CloudSessionManager getInstance() {
        if (instance == null) {
            instance = new CloudSessionManager();
        }
        return instance;
    }
}
