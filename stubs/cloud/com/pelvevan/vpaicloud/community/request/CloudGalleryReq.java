// Stand-in for com.pelvevan.vpaicloud.community.request.CloudGalleryReq of the maker's cloud SDK (not served):
// one file of a user's cloud gallery, as listed and as named in a delete request.
package com.pelvevan.vpaicloud.community.request;

import java.io.Serializable;

public class CloudGalleryReq implements Serializable {
    /** The file's key in the cloud: "<user id>/<file name>". */
    public String filePath;
    /** Where the file is read from (an https address under the cloud server). */
    public String url;
    public long size;
    /** The file's thumbnail, or null when it has none. */
    public String thumbUrl;
}
