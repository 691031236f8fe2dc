package com.mivorio.dev530485.app487404;

/**
 * Stand-in for the ad service's settings: only the placements that the screens name.
 */
public final class AdConfig {
    private AdConfig() {
    }

    public enum Placement {
        CONTENT
    }
}
