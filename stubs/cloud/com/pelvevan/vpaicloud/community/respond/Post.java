// Stand-in for com.pelvevan.vpaicloud.community.respond.Post of the maker's cloud SDK (not served):
// a community post and its attached files.
package com.pelvevan.vpaicloud.community.respond;

import java.io.Serializable;

public class Post implements Serializable {
    public Attachment[] atts;
    /** Creation time in seconds since the epoch. */
    public long createtime;

    public static class Attachment implements Serializable {
        public String url;
        public long size;
    }
}
