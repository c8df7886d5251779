/*
 * Issues a request to a URL, reporting the response body or an exception through Listener; also
 * exposes a base URL.
 */
package net.sydalor.sdk;

public interface INativoServer {
    //Interface Methods
    void request(final String url, final Listener listener);
    String getBaseUrl();
    interface Listener {
        public void response(String response);
        public void error(Exception exception);
    }
}
