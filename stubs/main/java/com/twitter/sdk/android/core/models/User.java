// Stand-in for Twitter Kit's models.User: the fields of a users/show.json answer that the app reads.
package com.twitter.sdk.android.core.models;

import com.google.gson.annotations.SerializedName;

public class User {
    @SerializedName("profile_image_url")
    public String profileImageUrl;
}
