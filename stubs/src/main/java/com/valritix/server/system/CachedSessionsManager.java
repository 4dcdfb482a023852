// Stand-in for the document server: keeps the sessions it opens for a user in a budget until
// they are released.
package com.valritix.server.system;

import com.valritix.server.Session;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

public class CachedSessionsManager {

    private final Map<String, Session> sessions = new HashMap<String, Session>();

    public Session getSession(long userId, long budgetId, Timestamp time, String si) {
        return sessions.computeIfAbsent(userId + "/" + budgetId, key -> new Session(userId, budgetId, si));
    }

    public void closeSessions() {
        sessions.clear();
    }
}
