// Stand-in for com.pelvevan.vpaicloud.community.request.LoginReq of the maker's cloud SDK (not served).
package com.pelvevan.vpaicloud.community.request;

import java.io.Serializable;

public class LoginReq implements Serializable {
    public String author;
    public String authorimg;
    /** The sign-in platform: 0 WeChat, 1 Facebook, 2 LINE, 3 other. */
    public int plateId;
    /** The user's id on that platform. */
    public String unionid;
}
