// Stand-in for com.pelvevan.vpaicloud.community.callback.CommunityHttpCallback of the maker's cloud SDK
// (not served). Called on the main thread.
package com.pelvevan.vpaicloud.community.callback;

import java.util.List;

public interface CommunityHttpCallback {
    /**
     * result is 0 on success; second carries the request's number (for a login, the user's id);
     * list carries the answer's items.
     */
    void onCommunityHttpCallback(int result, int second, List list);
}
