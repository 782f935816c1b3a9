/*
 * Holds process-wide user state in one eagerly created instance: the current user, the friend list
 * and the invitation limit, all read and written through getInstance().
 */
package jp.co.dorrato.planet.common;

import java.util.ArrayList;
import java.util.List;

import jp.co.dorrato.planet.api.item.ApiItemFriend;
import jp.co.dorrato.planet.api.item.ApiItemMe;

public class SharedData {

    // シングルトン用
    private static SharedData ourInstance = new SharedData();

    // 自分
    protected ApiItemMe mMe;

    // 友達
    protected List<ApiItemFriend> mFriends = new ArrayList<>();

    // 招待数上限
    protected int mNumOfInvitationMax;


    private SharedData() {
    }

    public static SharedData getInstance() {
        return ourInstance;
    }

    public void setMe(ApiItemMe me) {
        this.mMe = me;
    }

    public ApiItemMe getMe() {
        return mMe;
    }

    public void addFriend(ApiItemFriend friend) {
        mFriends.add(friend);
    }

    public void setFriends(List<ApiItemFriend> friends) {
        // Stores the caller's list itself rather than a copy, so later addFriend calls append to
        // that same list.
        this.mFriends = friends;
    }

    /**
     * Returns the live list, so changes the caller makes show up in isFriend.
     */
    public List<ApiItemFriend> getFriends() {
        return mFriends;
    }

    /**
     * Linear scan by userId; returns false on an empty list.
     */
    public boolean isFriend(long userId) {
        for (ApiItemFriend friend : mFriends) {
            if (friend.userId == userId) {
                return true;
            }
        }

        return false;
    }

    public int getNumOfInvitationMax() {
        return mNumOfInvitationMax;
    }

    public void setNumOfInvitationMax(int numOfInvitationMax) {
        this.mNumOfInvitationMax = numOfInvitationMax;
    }
}
