// Stand-in for com.linecorp.linesdk.LineProfile of the LINE SDK (the pre-5.0 SDK is not served):
// the signed-in LINE user.
package com.linecorp.linesdk;

import android.net.Uri;

import java.io.Serializable;

public class LineProfile implements Serializable {
    private final String userId;
    private final String displayName;
    private final String pictureUrl;

    public LineProfile(String userId, String displayName, Uri pictureUrl) {
        this.userId = userId;
        this.displayName = displayName;
        this.pictureUrl = pictureUrl == null ? null : pictureUrl.toString();
    }

    public String getUserId() {
        return userId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPictureUrl() {
        return pictureUrl == null ? null : Uri.parse(pictureUrl);
    }
}
