package com.teldanex.mysymptoms;

import app.db.DatabaseUpgrader;
import app.db.dao.UserStore;
import app.model.IngestedRef;
import app.model.UserSettings;

/**
 * Holds the signed-in user for the whole process, and the user name and password of the cloud
 * account while they are in use.
 */
public class SessionManager {
    private static SessionManager instance;
    private UserSettings session;
    private String primaryToken;
    private String secondaryToken;

    /**
     * Synchronized, so callers on different threads get the same instance.
     */
    public static synchronized SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    /**
     * The signed-in user as the DAOs take it; an empty one before anyone signs in.
     */
    public static IngestedRef createSessionStore() {
        // A new wrapper on each call, holding the session as it is at that moment.
        return new IngestedRef(getInstance().getSession());
    }

    public UserSettings getSession() {
        return session;
    }

    public void setSession(UserSettings user) {
        session = user;
    }

    /**
     * Stores the changed user and makes it the session.
     */
    public void saveSession(UserSettings user) {
        // Saved with the given user's own ref, not the current session's.
        new UserStore(DatabaseUpgrader.database, new IngestedRef(user)).saveUser(user);
        session = user;
    }

    /**
     * Reads the signed-in user again from the database.
     */
    public void refreshSession() {
        if (session != null) {
            // The result replaces the session as it is, whatever getUser returns.
            session = new UserStore(DatabaseUpgrader.database, createSessionStore()).getUser(session.id);
        }
    }

    public void clearSession() {
        // Signing out also drops the cloud account details kept here.
        session = null;
        primaryToken = null;
        secondaryToken = null;
    }

    public String getPrimaryToken() {
        return primaryToken;
    }

    public void setPrimaryToken(String username) {
        // The cloud user name, held only in memory until clearSession.
        primaryToken = username;
    }

    public String getSecondaryToken() {
        return secondaryToken;
    }

    public void setSecondaryToken(String password) {
        secondaryToken = password;
    }
}
