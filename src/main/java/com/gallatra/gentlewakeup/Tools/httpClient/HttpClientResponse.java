package com.gallatra.gentlewakeup.Tools.httpClient;

public interface HttpClientResponse {
    /**
     * The body of the response, or null when the request failed.
     */
    void onHttpResponse(String response);
}
