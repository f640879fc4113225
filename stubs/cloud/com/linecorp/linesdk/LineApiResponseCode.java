// Stand-in for com.linecorp.linesdk.LineApiResponseCode of the LINE SDK (the pre-5.0 SDK is not served).
package com.linecorp.linesdk;

public enum LineApiResponseCode {
    SUCCESS,
    CANCEL,
    AUTHENTICATION_AGENT_ERROR,
    SERVER_ERROR,
    NETWORK_ERROR,
    INTERNAL_ERROR
}
