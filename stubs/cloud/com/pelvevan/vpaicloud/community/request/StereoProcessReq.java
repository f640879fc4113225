// Stand-in for com.pelvevan.vpaicloud.community.request.StereoProcessReq of the maker's cloud SDK (not served).
package com.pelvevan.vpaicloud.community.request;

import java.io.Serializable;

public class StereoProcessReq implements Serializable {
    public String uuid;
    public String videoUrl;
    public String thumbUrl;
}
