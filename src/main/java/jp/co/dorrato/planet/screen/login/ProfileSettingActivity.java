/*
 * Lets the user set nickname, message and profile image. onFixedLayout fetches the current profile
 * and fills the form, using the Twitter session's user name when the nickname is empty. Picking an
 * image by camera, gallery or Twitter icon sets mProfileImagePath and mChangedImage; the revert
 * item, showCurrentImage and the upload step all read or reset this shared state. A camera or
 * gallery result that arrives before the layout is ready is parked in mPendingResult and replayed
 * after the fetch. Each API helper reports to an Observer with a response, null or a Boolean, and
 * saveProfile chains the image upload into the text update.
 */
package jp.co.dorrato.planet.screen.login;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.models.User;

import java.io.File;
import java.io.IOException;
import java.util.Observable;
import java.util.Observer;

import jp.co.dorrato.planet.R;
import jp.co.dorrato.planet.api.modules.fileupload.ApiImageUpload;
import jp.co.dorrato.planet.api.modules.profile.ApiProfileGet;
import jp.co.dorrato.planet.api.modules.profile.ApiProfileImagePost;
import jp.co.dorrato.planet.api.modules.profile.ApiProfilePut;
import jp.co.dorrato.planet.common.AlertUtil;
import jp.co.dorrato.planet.common.ApiConsts;
import jp.co.dorrato.planet.common.App;
import jp.co.dorrato.planet.common.Common;
import jp.co.dorrato.planet.common.Utility;
import jp.co.dorrato.planet.screen.common.AsyncLoadImageView;
import jp.co.dorrato.planet.screen.common.PlanetBaseActivity;
import jp.co.dorrato.planet.screen.main.MainActivity;
import jp.co.dorrato.zzlib.ZzApp;
import jp.co.dorrato.zzlib.api.core.ZzApiBase;
import jp.co.dorrato.zzlib.util.BitmapUtil;
import jp.co.dorrato.zzlib.util.ViewUtils;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Edits nickname, message and profile image. Saving uploads the image first, and only if it
 * changed. It then sends the text and, once that is saved, replaces the task with MainActivity.
 */
public class ProfileSettingActivity extends PlanetBaseActivity {

    @ViewUtils.Outlet(R.id.editTextName)
    protected EditText mEditTextName;
    @ViewUtils.Outlet(R.id.editTextMessage)
    protected EditText mEditTextMessage;
    @ViewUtils.Outlet(R.id.imageViewProfile)
    protected AsyncLoadImageView mImageViewProfile;


    // データ
    private ApiProfileGet.Response mProfileData;

    /**
     * プロフィール画像パス
     */
    private String mProfileImagePath;

    /**
     * プロフィール画像を変更フラグ
     */
    private boolean mChangedImage;

    /**
     * カメラで撮影した画像ファイル
     */
    private File mCapturedImageFile;

    /**
     * 画面の準備前に届いた撮影・選択結果
     */
    private Runnable mPendingResult;


    // **********************************************************************************************
    // ライフサイクル
    // **********************************************************************************************
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_profile_setting);
        // Restores the camera output path written by onSaveInstanceState, so a camera result
        // delivered to a recreated instance still finds its file.
        if (savedInstanceState != null && savedInstanceState.getString("capturedImageFile") != null) {
            mCapturedImageFile = new File(savedInstanceState.getString("capturedImageFile"));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera app may outlive this instance.
        if (mCapturedImageFile != null) {
            outState.putString("capturedImageFile", mCapturedImageFile.getPath());
        }
    }

    @Override
    protected void onFixedLayout() {
        mViewHeader.setTitle(this.getString(R.string.header_title_profile_setting));
        mImageViewProfile.setCircleMode(true);

        // プロフィール情報取得
        this.updateProfile();
    }


    // **********************************************************************************************
    // タップイベント
    // **********************************************************************************************
    /**
     * 保存ボタン押下
     *
     * @param v
     */
    @ViewUtils.OnClick(R.id.buttonSave)
    protected void onTappedSaveButton(View v) {
        // 入力チェック

        if (mEditTextName.getText().toString().length() <= 0) {
            // 名前未設定
            AlertUtil.showAlert(this, "ニックネームを入力してください");
        } else if (mEditTextName.getText().toString().length() > 30) {
            // 文字数が多い
            AlertUtil.showAlert(this, "ニックネームは30文字以内で入力してください");
        } else if (mEditTextMessage.getText().toString().length() > 500) {
            // 文字数が多い
            AlertUtil.showAlert(this, "メッセージは500文字以内で入力してください");
        } else {
            // プロフィール保存
            this.saveProfile();
        }
    }

    /**
     * プロフィールイメージボタン押下
     *
     * @param v
     */
    @ViewUtils.OnClick(R.id.imageViewProfile)
    protected void onTappedProfileImage(View v) {
        this.showChangeImageActionDialog();
    }


    // **********************************************************************************************
    // 画像変更
    // **********************************************************************************************
    /**
     * プロフィール画像選択アクションダイアログ表示
     */
    protected void showChangeImageActionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        CharSequence[] items = new CharSequence[] {
                "カメラで撮影",
                "ギャラリーから選択",
                "Twitterアイコンを利用",
                "元に戻す",
        };
        CharSequence[] itemsWithoutRevert = new CharSequence[] {
                "カメラで撮影",
                "ギャラリーから選択",
                "Twitterアイコンを利用",
        };
        // The revert item is offered only while a newly picked, unsaved image is shown. With
        // mChangedImage false only three items appear, so the revert branch below cannot be
        // reached.
        if (mChangedImage == false) {
            items = itemsWithoutRevert;
        }

        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The camera helper returns the file it will write to, and it is kept in
                // mCapturedImageFile because the 20480 result intent is never read for a path. The
                // gallery uses request code 20481; both codes are matched in onActivityResult.
                if (i == 0) {
                    // カメラで撮影
                    mCapturedImageFile = Utility.takePicture(ProfileSettingActivity.this, 20480);

                } else if (i == 1) {
                    // ギャラリーから選択
                    Utility.selectPictureFromGallery(ProfileSettingActivity.this, 20481);

                } else if (i == 2) {
                    // Twitterアイコンを利用
                    ProfileSettingActivity.this.showTwitterIcon();

                } else {
                    // 元に戻す
                    ProfileSettingActivity.this.showCurrentImage();
                }
            }
        });

        builder.setNegativeButton("キャンセル", null);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * 他のアプリ/カメラで選択した画像を取得
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // A recreated screen gets the result before its layout is set up; it is handled once the
        // profile has been shown.
        if (!mFixedLayout) {
            // The replay calls this same method with the original arguments, so it goes through
            // the mFixedLayout check again.
            mPendingResult = new Runnable() {
                @Override
                public void run() {
                    onActivityResult(requestCode, resultCode, data);
                }
            };
            // Only one result is parked: a second early result replaces the first.
            return;
        }
        int maxWidth = mImageViewProfile.getWidth();
        int maxHeight = mImageViewProfile.getHeight();

        // Both branches require RESULT_OK. A cancelled camera or gallery leaves the shown image
        // and mChangedImage unchanged.
        if (requestCode == 20480 && resultCode == RESULT_OK) {
            // Uses the file chosen when the camera was launched, kept across a recreation.
            mProfileImagePath = mCapturedImageFile.getPath();
            mChangedImage = true;

            // 撮影した画像を取得して表示
            Bitmap bmp = BitmapUtil.load(mProfileImagePath);
            if (bmp != null) {
                // Rotation is read from the captured file path, while the gallery branch asks
                // through the content URI.
                int rotateDegree = BitmapUtil.getRotateDegree(mCapturedImageFile.getPath());
                this.saveAndShowUploadImage(bmp, rotateDegree);
            }
        } else if (requestCode == 20481 && resultCode == RESULT_OK) {
            // A gallery result without data, or whose image has no file path, is ignored.
            String galleryImagePath = data == null ? null : Utility.getFilePathFromGalleryImage(App.getInstance(), data.getData());
            if (galleryImagePath != null) {
                Uri imageUri = data.getData();
                // This source path is temporary: saveAndShowUploadImage replaces it with the
                // cropped cache file once that file is written.
                mProfileImagePath = galleryImagePath;
                mChangedImage = true;

                // ギャラリーで選択した画像を取得して表示
                Bitmap bmp = BitmapUtil.load(mProfileImagePath);
                if (bmp != null) {
                    int rotateDegree = Utility.getRotateDegreeFromGalleryImage(App.getInstance(), imageUri);
                    this.saveAndShowUploadImage(bmp, rotateDegree);
                }
            }
        }
    }

    /**
     * Crops to a square and writes it to the single cache file profile-upload.jpg. Each new pick
     * overwrites it. The path is switched to this file once it is written.
     */
    protected void saveAndShowUploadImage(Bitmap bmp, float rotateDegrees) {
        // The same cropped bitmap is both written and displayed, so the file that is uploaded
        // matches what the user sees.
        Bitmap trimmedBmp = this.trimmedImage(bmp, rotateDegrees);
        try {
            String path = ZzApp.getInstance().getCacheDir().getAbsolutePath() + "/profile-upload.jpg";
            BitmapUtil.save(trimmedBmp, path);
            mProfileImagePath = path;
            mImageViewProfile.setImageBitmap(trimmedBmp);
        } catch (IOException e) {
        }
    }

    /**
     * Gives BitmapUtil.trimming a square to work on. A portrait image is first cut to its centred
     * w×w middle: for 600×1000 the cut starts at y=(1000−600)/2=200 and keeps rows 200 to 799. A
     * landscape or square image is passed whole with an h×h target, so 1000×600 gets a 600×600
     * target.
     */
    protected Bitmap trimmedImage(Bitmap srcBmp, float rotateDegrees) {
        int w = srcBmp.getWidth();
        int h = srcBmp.getHeight();
        if (w >= h) {
            return BitmapUtil.trimming(srcBmp, h, h, rotateDegrees);
        } else {
            return BitmapUtil.trimming(Bitmap.createBitmap(srcBmp, 0, (h - w) / 2, w, w), w, w, rotateDegrees);
        }
    }

    /**
     * twitterアイコン利用
     */
    protected void showTwitterIcon() {
        // Calls users/show with the active session's user id through the client defined below. The
        // call is asynchronous and reports back through the Twitter SDK Callback.
        TwitterSession twitterSession = TwitterCore.getInstance().getSessionManager().getActiveSession();

        GetTwitterUserApiClient client = new GetTwitterUserApiClient(twitterSession);
        Call<User> call = client.getTwitterUserService().show(twitterSession.getUserId());
        call.enqueue(new Callback<User>() {
            @Override
            public void success(Result<User> result) {
                final User user = result.data;
                // Loads the profile image URL into the view with no default image. Only after it
                // has loaded is the bitmap written as PNG to the cache file "twicon" and
                // mProfileImagePath pointed at it.
                mImageViewProfile.load(user.profileImageUrl, 0,
                        new AsyncLoadImageView.AsyncLoadImageViewDelegate() {
                            @Override
                            public void onLoadedImage(AsyncLoadImageView view) {
                                Bitmap bmp = view.getImageBitmap();
                                if (bmp != null) {
                                    mProfileImagePath = App.getInstance().getCacheDir() + "/" + "twicon";
                                    try {
                                        BitmapUtil.save(bmp, Bitmap.CompressFormat.PNG, mProfileImagePath);
                                    } catch (IOException e) {
                                    }
                                }
                            }
                        });

                // Set as soon as the user data arrives, which enables the revert item and makes
                // saveProfile upload mProfileImagePath.
                mChangedImage = true;
            }

            @Override
            public void failure(TwitterException e) {
                AlertUtil.showAlert(ProfileSettingActivity.this, "画像の取得に失敗しました");
            }
        });
    }


    // **********************************************************************************************
    // プロフィール
    // **********************************************************************************************
    /**
     * プロフィール表示
     */
    protected void updateProfile() {
        // The indicator shown here is hidden in the observer whatever the outcome.
        Common.showIndicator(this);

        // プロフィール取得から表示
        this.execGetProfileApi(new Observer() {
            @Override
            public void update(Observable o, Object resObj) {
                Common.hideIndicator();

                // A failed fetch delivers null, so the form is not filled and mProfileData stays
                // null.
                if (resObj instanceof ApiProfileGet.Response) {
                    mProfileData = (ApiProfileGet.Response)resObj;
                    ProfileSettingActivity.this.showProfile();
                }
                // The parked result runs after showProfile because showProfile calls
                // showCurrentImage, which clears mChangedImage and reloads the server image.
                // Replaying it earlier would lose the picked image. The replay also runs when the
                // fetch failed.
                if (mPendingResult != null) {
                    mPendingResult.run();
                    mPendingResult = null;
                }
            }
        });
    }

    /**
     * プロフィール表示
     */
    protected void showProfile() {
        // The session is read only for the nickname fallback. An empty server message leaves the
        // message field as it is.
        TwitterSession twSession = TwitterCore.getInstance().getSessionManager().getActiveSession();
        String name = mProfileData.nickname;
        String message = mProfileData.msg;

        if (!TextUtils.isEmpty(name)) {
            mEditTextName.setText(name);
        } else {
            mEditTextName.setText(twSession.getUserName());
        }

        if (!TextUtils.isEmpty(message)) {
            mEditTextMessage.setText(message);
        }

        this.showCurrentImage();
    }

    /**
     * プロフィール画像表示
     */
    protected void showCurrentImage() {
        // Clearing the flag means revert throws away a picked image: the next save skips the
        // upload and sends only the text.
        mChangedImage = false;

        // The server-relative image path is appended to the API base URL, with R.drawable.icon
        // passed as the default. Without profile data only the default is shown.
        String imagePath = mProfileData == null ? "" : ApiConsts.getInstance().getApiBaseUrl() + mProfileData.imagePath;
        mImageViewProfile.load(imagePath, R.drawable.icon);
    }

    /**
     * プロフィール保存
     */
    protected void saveProfile() {
        // The indicator stays up across both requests and is hidden once on each final path:
        // upload failure, or the text update's result.
        Common.showIndicator(this);
        this.execUpdateProfileImage(new Observer() {
            @Override
            public void update(Observable o, Object resObj) {
                // execUpdateProfileImage always passes a Boolean here. It is true when no image
                // changed or the upload succeeded, and false otherwise.
                Boolean isSuccess = (Boolean)resObj;
                if (isSuccess.booleanValue()) {
                    ProfileSettingActivity.this.execUpdateProfileApi(new Observer() {
                        @Override
                        public void update(Observable o, Object resObj) {
                            Common.hideIndicator();
                            // resObj is null when the text update failed.
                            if (resObj == null) {
                                AlertUtil.showAlert(ProfileSettingActivity.this, "プロフィール情報の保存に失敗しました");
                                return;
                            }
                            // Marks profile setup complete through Common before leaving this
                            // screen.
                            Common.saveCompleteProfileSetting(true);

                            Intent i = new Intent(getApplicationContext(), MainActivity.class);
                            // These flags clear the whole back stack, so MainActivity becomes the
                            // only screen and back cannot return here.
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            ProfileSettingActivity.this.startActivity(i);
                            ProfileSettingActivity.this.finish();
                        }
                    });
                } else {
                    Common.hideIndicator();
                    AlertUtil.showAlert(ProfileSettingActivity.this, "プロフィール情報の保存に失敗しました");
                }
            }
        });
    }


    // **********************************************************************************************
    // API
    // **********************************************************************************************
    /**
     * プロフィール情報取得
     *
     * @param observer
     */
    protected void execGetProfileApi(final Observer observer) {
        // The observer gets the parsed Response when responseIsOK, and null for a non-OK response
        // or a network failure, so callers need only an instanceof or null check.
        ApiProfileGet api_profile_get = new ApiProfileGet();

        api_profile_get.execute(null, null, new ZzApiBase.CompleteHandler() {
            @Override
            public void onSucceeded(NetworkResponse response, String resultObj) {
                ApiProfileGet.Response res = new ApiProfileGet.Response(resultObj);

                if (res.responseIsOK()) {
                    observer.update(null, res);
                } else {
                    observer.update(null, null);
                }
            }

            @Override
            public void onFailed(NetworkResponse response, VolleyError error) {
                // 失敗した場合
                observer.update(null, null);
            }
        });
    }

    /**
     * プロフィール画像設定
     *
     * @param observer
     */
    protected void execUpdateProfileImage(final Observer observer) {
        // 画像の更新がない場合
        if (mChangedImage == false) {
            // Without a new image no request is made and success is reported at once, so saving
            // goes straight to the text update.
            observer.update(null, new Boolean(true));
            return;
        }

        // 画像の更新がある場合
        ApiImageUpload.Param image_upload_param = new ApiImageUpload.Param();
        // The upload is sent with a 640×640 size and exactly one file, the current
        // mProfileImagePath; clearing the list first guarantees that single entry.
        image_upload_param.width = 640;
        image_upload_param.height = 640;
        image_upload_param.files.clear();
        image_upload_param.files.add(mProfileImagePath);

        ApiProfileImagePost api_image_upload = new ApiProfileImagePost();
        api_image_upload.execute(null, image_upload_param, new ZzApiBase.CompleteHandler() {
            @Override
            public void onSucceeded(NetworkResponse response, String resultObj) {
                ApiProfileImagePost.Response res = new ApiProfileImagePost.Response(resultObj);

                // 画像保存完了後
                if (res.responseIsOK()) {
                    // Clearing the flag after a successful upload means that if the following text
                    // update fails, a retry does not upload the same image again.
                    mChangedImage = false;
                    observer.update(null, new Boolean(true));
                } else {
                    observer.update(null, new Boolean(false));
                }
            }

            @Override
            public void onFailed(NetworkResponse response, VolleyError error) {
                // 失敗した場合
                observer.update(null, new Boolean(false));
            }
        });
    }

    /**
     * プロフィール更新
     *
     * @param observer
     */
    protected void execUpdateProfileApi(final Observer observer) {
        // プロフィール保存
        ApiProfilePut.Param profile_param = new ApiProfilePut.Param();
        // Both fields are sent as typed. The length limits were checked in onTappedSaveButton, the
        // only shown caller of saveProfile.
        profile_param.nickname = mEditTextName.getText().toString();
        profile_param.message = mEditTextMessage.getText().toString();

        ApiProfilePut api_put = new ApiProfilePut();
        api_put.execute(null, profile_param, new ZzApiBase.CompleteHandler() {
            @Override
            public void onSucceeded(NetworkResponse response, String resultObj) {
                ApiProfilePut.Response res = new ApiProfilePut.Response(resultObj);

                // Same contract as execGetProfileApi: the Response on success and null otherwise,
                // which saveProfile treats as failure.
                if (res.responseIsOK()) {
                    observer.update(null, res);
                } else {
                    observer.update(null, null);
                }
            }

            @Override
            public void onFailed(NetworkResponse response, VolleyError error) {
                // 失敗した場合
                observer.update(null, null);
            }
        });
    }


    // **********************************************************************************************
    // twitter API
    // **********************************************************************************************
    interface GetTwitterUserService {
        /**
         * Retrofit description of the users/show endpoint, queried by numeric user_id and parsed
         * into the Twitter SDK User model.
         */
        @GET("/1.1/users/show.json")
        Call<User> show(@Query("user_id") long userId);
    }

    /**
     * Client bound to the given session, so calls through its services are made as that user.
     * getService builds the Retrofit implementation of GetTwitterUserService.
     */
    class GetTwitterUserApiClient extends TwitterApiClient {
        public GetTwitterUserApiClient(TwitterSession session) {
            super(session);
        }

        public GetTwitterUserService getTwitterUserService() {
            return getService(GetTwitterUserService.class);
        }
    }
}
