// Stand-in for com.pelvevan.vpaicloud.community.respond.UserCenterInfo of the maker's cloud SDK (not served):
// the community user whose page is shown.
package com.pelvevan.vpaicloud.community.respond;

import java.io.Serializable;

public class UserCenterInfo implements Serializable {
    public int lookedUserId;
    public String lookedUserHeadImg;
    public String lookedUserName;
}
