// Stand-in for Google Mobile Ads (not served by any registry): a mediation adapter's status.
package com.google.android.gms.ads.initialization;

public class AdapterStatus {
    public enum State { NOT_READY, READY }

    private final State state;
    private final String description;

    public AdapterStatus(State state, String description) {
        this.state = state;
        this.description = description;
    }

    public State getInitializationState() { return state; }

    public String getDescription() { return description; }
}
