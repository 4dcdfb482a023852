// Stand-in for the document server: a user's session, working in one budget (0 for none).
package com.valritix.server;

public class Session {

    public long user_id;
    public long budget_id;
    public Security security;
    /** Where the session comes from. */
    public String SI;

    public Session(long userId, long budgetId, String si) {
        user_id = userId;
        budget_id = budgetId;
        SI = si;
        security = new Security(userId);
    }
}
