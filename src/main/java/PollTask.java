import java.util.TimerTask;

/**
 * Timed task that polls each gateway while there is no outgoing traffic.
 */
class PollTask extends TimerTask {
    /**
     * The session's flags and per-gateway arrays are read on every tick; this task never writes
     * them, so their consistency is up to the session.
     */
    private MSNPhttp session;
    private String response;

    public PollTask(MSNPhttp session) {
        this.session = session;
    }

    public void run() {
        // if no outgoing traffic,
        if (!(session.sending != 0)) {

            // start a poll on each gateway.
            for (int i = 0; i <= session.gatewayHosts.length - 1; i++) {

                // if the conversation state is set and no request or opening is underway,
                if ((session.conversationState[session.findConversationIndex(i)] != 0) && !(session.requestInProgress != 0) && !(session.opening != 0)) {

                    // post the HTTP request and parse the response.
                    response = session.postRequest(i, "http://" + session.gatewayHosts[i] + "/gateway/gateway.dll?Action=poll&SessionID=" + session.sessionIds[i], "");
                    // Compared by reference, so only the identical empty String instance skips
                    // processing; any other response, even an empty one, is passed on.
                    if (response != "") {
                        session.processResponse(i, response);
                    }
                }
            }
        }
    }
}
