/*
 * Shows a friend's or a group's profile (picture, name and message) as an overlay that is added to
 * a parent view and removed again, with an optional 300 ms fade. setMode picks which of four
 * button layouts is visible. setMode also stores the mode that setFriendData reads when it labels
 * the display-status button, so the mode should be set before the data. setFriendData and
 * setGroupData each clear the other field, so at most one is held at a time. Close, display-status
 * and add-friend taps are passed to the delegate, and the talk buttons broadcast a local chat
 * intent and hide the view. addFriendWithConfirm asks for confirmation, runs a friend-add API and
 * hands an OK parsed response to an Observer.
 */
package jp.co.dorrato.planet.screen.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import java.lang.reflect.InvocationTargetException;
import java.util.Observer;

import jp.co.dorrato.planet.R;
import jp.co.dorrato.planet.api.PlanetApiBase;
import jp.co.dorrato.planet.api.PlanetApiParamBase;
import jp.co.dorrato.planet.api.PlanetApiResponseBase;
import jp.co.dorrato.planet.api.item.ApiItemFriend;
import jp.co.dorrato.planet.api.item.ApiItemGroup;
import jp.co.dorrato.planet.api.modules.friend.ApiFriendAdd;
import jp.co.dorrato.planet.api.modules.friend.ApiFriendQrAdd;
import jp.co.dorrato.planet.common.AlertUtil;
import jp.co.dorrato.planet.common.ApiConsts;
import jp.co.dorrato.planet.common.App;
import jp.co.dorrato.zzlib.api.core.ZzApiBase;
import jp.co.dorrato.zzlib.util.ViewUtils;

public class ProfileView extends RelativeLayout {
    /**
     * These are the values for setMode; Normal and WaittingApproval share the normal layout and
     * differ only in the label that setFriendData chooses.
     */
    final static public int ProfileViewModeNormal = 1;
    final static public int ProfileViewModeFriendAddPreview = 2;
    final static public int ProfileViewModeFriendAddPreviewAlreadyFriend = 3;
    final static public int ProfileViewModeWaittingApproval = 4;
    final static public int ProfileViewModeGroup = 10;

    /**
     * setMode checks none of its layouts against this value, so show-only mode hides all four
     * button layouts.
     */
    final static public int ProfileViewModeShowOnly = 99;


    @ViewUtils.Outlet(R.id.imageViewProfile)
    protected AsyncLoadImageView mImageViewProfile;
    @ViewUtils.Outlet(R.id.textViewNickname)
    protected TextView mTextViewNickname;
    @ViewUtils.Outlet(R.id.textViewMessage)
    protected TextView mTextViewMessage;
    @ViewUtils.Outlet(R.id.buttonChangeDispStatus)
    protected Button mButtonChangeDispStatus;

    @ViewUtils.Outlet(R.id.buttonTalk)
    protected Button mButtonTalk;

    @ViewUtils.Outlet(R.id.layoutNormal)
    protected ViewGroup mLayoutNormal;
    @ViewUtils.Outlet(R.id.layoutAddFriend)
    protected ViewGroup mLayoutAddFriend;
    @ViewUtils.Outlet(R.id.layoutAlreadyFriend)
    protected ViewGroup mLayoutAlreadyFriend;
    @ViewUtils.Outlet(R.id.layoutGroup)
    protected ViewGroup mLayoutGroup;

    /**
     * Where an Object is passed, it is the friend if one is set, otherwise the group; it is null
     * if neither is set.
     */
    public interface ProfileViewDelegate {
        public void onClose();

        public void onAddFriend(Object myFriendOrGroup);

        public void onChangeDisplayStatusButton(Object myFriendOrGroup);
    }

    protected ProfileViewDelegate mDelegate;
    /**
     * This default does not change any layout visibility; only a call to setMode applies it to the
     * views.
     */
    protected int mMode = ProfileViewModeNormal;
    protected ApiItemFriend mFriendData;
    protected ApiItemGroup mGroupData;

    /**
     * This constructor and the three-argument one do not inflate view_profile, so the outlet
     * fields stay null and the setters would fail on them.
     */
    public ProfileView(Context context) {
        super(context);
    }

    public ProfileView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with this view as the root attaches the layout's children directly to this
        // view, and assignOutlets fills the annotated fields from them.
        RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.view_profile, this);
        ViewUtils.assignOutlets(this, view);
        mImageViewProfile.setCircleMode(true);

        // Click binding is skipped in the layout editor's preview, where isInEditMode is true.
        if (!isInEditMode()) {
            ViewUtils.setupOnClicks(this, view);
        }
    }


    public ProfileView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDelegate(ProfileViewDelegate delegate) {
        this.mDelegate = delegate;
    }

    public void setMode(int mode) {
        mMode = mode;
        mLayoutNormal.setVisibility((mode == ProfileViewModeNormal || mode == ProfileViewModeWaittingApproval) ? View.VISIBLE : View.GONE);
        mLayoutAddFriend.setVisibility((mode == ProfileViewModeFriendAddPreview) ? View.VISIBLE : View.GONE);
        mLayoutAlreadyFriend.setVisibility((mode == ProfileViewModeFriendAddPreviewAlreadyFriend) ? View.VISIBLE : View.GONE);
        mLayoutGroup.setVisibility((mode == ProfileViewModeGroup) ? View.VISIBLE : View.GONE);

    }

    /**
     * Showing a view that already has a parent does nothing, so repeated calls never add it twice;
     * the view is sized to the parent's current width and height.
     */
    public void show(ViewGroup parentView, boolean animated) {
        if (getParent() != null) {
            return;
        }

        parentView.addView(this, parentView.getWidth(), parentView.getHeight());
        if (animated) {
            AlphaAnimation alphaAnime = new AlphaAnimation(0, 1);
            alphaAnime.setDuration(300);
            // Fill-after keeps the final alpha of 1 once the fade-in ends.
            alphaAnime.setFillAfter(true);
            setAnimation(alphaAnime);
        }
    }

    /**
     * The no-argument form always fades out.
     */
    public void hide() {
        this.hide(true);
    }

    public void hide(boolean animated) {
        if (getParent() == null) {
            return;
        }

        // Any fade-in still running is stopped first so that it does not fight the fade-out.
        clearAnimation();

        if (animated) {
            AlphaAnimation alphaAnime = new AlphaAnimation(1, 0);
            alphaAnime.setDuration(300);
            alphaAnime.setFillAfter(true);
            alphaAnime.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Removal waits for the fade to end, and the parent is checked again because
                    // the view may have been removed during the fade.
                    if (getParent() != null) {
                        ((ViewGroup) getParent()).removeView(ProfileView.this);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            setAnimation(alphaAnime);
        } else {
            ((ViewGroup) getParent()).removeView(this);
        }


    }


    @ViewUtils.OnClick(R.id.buttonClose)
    protected void onTappedCloseButton(View view) {
        if (mDelegate != null) {
            mDelegate.onClose();
        }
    }

    @ViewUtils.OnClick(R.id.buttonChangeDispStatus)
    protected void onTappedChangeDisplayButton(View view) {
        if (mDelegate != null) {
            mDelegate.onChangeDisplayStatusButton(mFriendData != null ? mFriendData : mGroupData);
        }

    }


    @ViewUtils.OnClick(R.id.buttonTalkGroup)
    protected void onTappedTalkGroupButton(View view) {
        // The group's talk button shares the friend handler, which chooses the broadcast from
        // whichever data is set.
        onTappedTalkButton(view);
    }

    @ViewUtils.OnClick(R.id.buttonTalk)
    protected void onTappedTalkButton(View view) {
        // The broadcast goes through the application-wide LocalBroadcastManager, so receivers
        // elsewhere in the app open the chat; the view hides even when no data is set and nothing
        // was sent.
        Intent i;
        if (mFriendData != null) {
            i = new Intent("NOTIFICATION_NAME_CHAT_WITH_FRIEND");
            i.putExtra("friend", mFriendData);
            LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(i);
        } else if (mGroupData != null) {
            i = new Intent("NOTIFICATION_NAME_CHAT_WITH_GROUP");
            i.putExtra("group", mGroupData);
            LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(i);
        }

        hide();
    }

    @ViewUtils.OnClick(R.id.buttonAddFriend)
    protected void onTappedAddFriendButton(View view) {
        if (mDelegate != null) {
            // In group mode mFriendData is null, so the delegate receives null.
            mDelegate.onAddFriend(mFriendData);
        }

    }

    /**
     * friendData must be non-null, because its fields are read right away.
     */
    public void setFriendData(ApiItemFriend friendData) {
        mFriendData = friendData;
        mGroupData = null;

        mImageViewProfile.load(ApiConsts.getInstance().getApiBaseUrl() + mFriendData.imagePath, 0);
        mTextViewNickname.setText(mFriendData.name);
        mTextViewMessage.setText(mFriendData.message);

        // A status of 1 labels the button 非表示; any other status gives 承認 in waiting-approval mode
        // and 表示 otherwise. For example, status 0 with mMode 4 gives 承認.
        if (mFriendData.displayStatus == 1) {
            mButtonChangeDispStatus.setText("非表示");
        } else {
            if (mMode == ProfileViewModeWaittingApproval) {
                mButtonChangeDispStatus.setText("承認");
            } else {
                mButtonChangeDispStatus.setText("表示");
            }
        }
    }

    public ApiItemFriend getFriendData() {
        return mFriendData;
    }

    public void setGroupData(ApiItemGroup groupData) {
        mGroupData = groupData;
        mFriendData = null;

        // The group load passes the noimage drawable where setFriendData passes 0.
        mImageViewProfile.load(ApiConsts.getInstance().getApiBaseUrl() + groupData.imagePath, R.drawable.noimage);
        mTextViewMessage.setText(mGroupData.message);
        mTextViewNickname.setText(mGroupData.name);

    }

    public ApiItemGroup getGroupData() {
        return mGroupData;
    }

    /**
     * The API and response classes are chosen from the runtime type of param; any other type
     * returns without showing the dialog.
     */
    public void addFriendWithConfirm(final Activity activity, final Object param, final Observer observer) {
        Class apiClass, responseClass;

        if (param instanceof ApiFriendAdd.Param) {
            apiClass = ApiFriendAdd.class;
            responseClass = ApiFriendAdd.Response.class;
        } else if (param instanceof ApiFriendQrAdd.Param) {
            apiClass = ApiFriendQrAdd.class;
            responseClass = ApiFriendQrAdd.Response.class;
        } else {
            return;
        }

        PlanetApiBase api;

        try {
            // Reflection needs a public no-argument constructor; if creating the API fails, the
            // method returns silently and shows no dialog.
            api = (PlanetApiBase) apiClass.newInstance();
        } catch (InstantiationException e) {
            return;
        } catch (IllegalAccessException e) {
            return;
        }

        AlertUtil.showAlert(activity, "このユーザーと友達になります。\nよろしいですか？", new AlertUtil.ShowAlertDelegate() {

            @Override
            public void onTappedPositiveButton() {
                // The request is sent only after the positive button is tapped; the negative
                // button does nothing.
                api.execute(null, (PlanetApiParamBase) param, new ZzApiBase.CompleteHandler() {

                    @Override
                    public void onSucceeded(NetworkResponse response, final String data) {
                        PlanetApiResponseBase res = null;

                        try {
                            // The response class needs a public constructor that takes the raw
                            // String body; any reflective failure leaves res null, which leads to
                            // the Error alert below.
                            res = (PlanetApiResponseBase) responseClass.getConstructor(String.class).newInstance(data);
                        } catch (InstantiationException e) {
                        } catch (IllegalAccessException e) {
                        } catch (NoSuchMethodException e) {
                        } catch (InvocationTargetException e) {
                        }
                        
                        if (res != null) {
                            // A parsed response that is not OK reaches neither the observer nor an
                            // alert; an OK one goes to update with a null Observable.
                            if (res.responseIsOK()) {
                                observer.update(null, res);
                            }
                        } else {
                            AlertUtil.showAlert(activity, "Error");
                        }
                    }

                    @Override
                    public void onFailed(NetworkResponse networkResponse, VolleyError error) {
                        AlertUtil.showAlert(activity, "Error");
                    }
                });

            }

            @Override
            public void onTappedNegativeButton() {
            }

            @Override
            public String getPositiveButtonTitle() {
                return "はい";
            }

            @Override
            public String getNegativeButtonTitle() {
                return "いいえ";
            }
        });
    }

}
