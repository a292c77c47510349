/*
 * Receives a query's events: connect before the request, then done or error. clear resets the
 * display.
 */
package org.fenvara.telnerio.client;

public interface Screen {

    void clear();

    void connect(String query, String host);

    void done(long time, ClientResult result);

    void error(String error);
}
