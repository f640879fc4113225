/*
 * Shows a community user's picture, name and id from the UserCenterInfo passed in the intent, and
 * closes at once when none was passed.
 */
package com.privaria.community;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.pelvevan.vpai.R;
import com.pelvevan.vpaicloud.community.respond.UserCenterInfo;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * A community user's page: picture, name and community id of the UserCenterInfo in the extra
 * "lookeduser".
 */
public class UserCenterActivity extends Activity {
    public static final String EXTRA_LOOKED_USER = "lookeduser";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_center);
        setTitle(R.string.user_center_title);
        UserCenterInfo info = (UserCenterInfo) getIntent().getSerializableExtra(EXTRA_LOOKED_USER);
        // Without the extra there is nothing to show, so the screen finishes before touching any
        // view.
        if (info == null) {
            finish();
            return;
        }
        ((TextView) findViewById(R.id.user_center_name)).setText(info.lookedUserName);
        ((TextView) findViewById(R.id.user_center_id)).setText(
                getString(R.string.user_center_id, info.lookedUserId));
        CircleImageView header = (CircleImageView) findViewById(R.id.user_center_header);
        // A null or empty image address shows the default picture; otherwise Picasso loads it and
        // shows me_selected until the image arrives.
        if (!TextUtils.isEmpty(info.lookedUserHeadImg)) {
            Picasso.with(this).load(info.lookedUserHeadImg).placeholder(R.drawable.me_selected)
                    .into(header);
        } else {
            header.setImageResource(R.drawable.me_normal);
        }
    }
}
