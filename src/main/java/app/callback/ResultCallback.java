/*
 * Callback interface that delivers a single ServerMessage to its implementer.
 */
package app.callback;

import app.model.ServerMessage;

public interface ResultCallback {
    void onResponse(ServerMessage msg);
}
