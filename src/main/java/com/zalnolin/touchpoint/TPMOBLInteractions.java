package com.zalnolin.touchpoint;

/**
 * Implemented by a host app that embeds Touchpoint as a component, to leave it or log out.
 */
public interface TPMOBLInteractions {
    void exitComponent();

    void logout();
}
