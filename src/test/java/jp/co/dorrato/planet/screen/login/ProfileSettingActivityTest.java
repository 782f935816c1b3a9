/*
 * Robolectric tests of the profile setting screen for user 1005, who has a saved token and a
 * Twitter session for user 9005. They cover the name filled in from Twitter, input checks, a
 * refusal by the server, and saving, which opens MainActivity. They also cover the image sources
 * and their square crop: camera, gallery and Twitter icon, plus reverting an image choice and a
 * camera photo arriving after the screen is recreated. setUp clears FileProvider's root cache,
 * installs the stub server and saves the credentials. open() launches the screen and waits for the
 * name to load; chooseImageAction, takePicture, uploadedSize and saveAndExpectMain drive and check
 * the image and save steps.
 */
package jp.co.dorrato.planet.screen.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.widget.EditText;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import javax.imageio.ImageIO;

import jp.co.dorrato.planet.Host;
import jp.co.dorrato.planet.R;
import jp.co.dorrato.planet.common.App;
import jp.co.dorrato.planet.common.Common;
import jp.co.dorrato.planet.common.Utility;
import jp.co.dorrato.planet.screen.common.AsyncLoadImageView;
import jp.co.dorrato.planet.screen.main.MainActivity;
import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileSettingActivityTest {
    private StubServer mServer;
    private ProfileSettingActivity mActivity;

    /** The device's media store: one gallery image, row id 42. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance; the test sets the path before
         * registering it.
         */
        static String sPath;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // The gallery pick uses document image%3A42, which decodes to image:42, and the app
            // passes 42 as the first selection argument; any other id, such as 43, gives an empty
            // cursor.
            if ("42".equals(args[0])) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // The DATA column returns the file path; every other requested column gets 0.
                    row[i] = MediaStore.Images.Media.DATA.equals(projection[i]) ? sPath : 0;
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        // FileProvider caches the roots it parsed in a static; each test has its own storage folder.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        mServer = Host.server();
        // The token and id name user 1005 in the stub server, whose record me() returns.
        Common.saveAuthToken("token-new");
        Common.saveUserId(1005);
        TwitterCore.getInstance().getSessionManager().setActiveSession(new TwitterSession("tw-token-9005", 9005, "newbie_tw"));
    }

    /**
     * Linear search of the stub users for id 1005; returns null if the user is absent.
     */
    private StubServer.User me() {
        for (StubServer.User u : mServer.users) {
            if (u.id == 1005) {
                return u;
            }
        }
        return null;
    }

    private EditText field(int id) {
        return mActivity.findViewById(id);
    }

    private void open() {
        mActivity = Host.launch(ProfileSettingActivity.class, new Intent());
        // A non-empty name field shows that the profile has loaded.
        assertTrue(Host.runUntil(() -> field(R.id.editTextName).length() > 0));
    }

    private static AlertDialog shownAlert() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() && !(d instanceof ProgressDialog) ? d : null;
    }

    /** Taps the image and returns the number of actions offered after choosing one. */
    private int chooseImageAction(int item) {
        mActivity.findViewById(R.id.imageViewProfile).performClick();
        Host.idle();
        // The actions are counted before an item is clicked.
        int count = shadowOf(shownAlert()).getItems().length;
        shadowOf(shownAlert()).clickOnItem(item);
        Host.idle();
        return count;
    }

    private void saveAndExpectMain() {
        mActivity.findViewById(R.id.buttonSave).performClick();
        // A one-element array lets the lambda keep the intent it takes from the queue, which a
        // second getNextStartedActivity call would no longer return.
        final Intent[] next = new Intent[1];
        assertTrue(Host.runUntil(() -> (next[0] = shadowOf(mActivity).getNextStartedActivity()) != null));
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
    }

    private void takePicture(int width, int height) throws Exception {
        takePicture(shadowOf(mActivity).getNextStartedActivity(), width, height);
    }

    /** Answers the camera the app started as the device would: writes the picture to its output Uri. */
    private void takePicture(Intent camera, int width, int height) throws Exception {
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The file is written under the Uri's last path segment in the captured-photo directory,
        // on the assumption that the FileProvider Uri points there.
        File file = new File(Utility.getCapturedPhotoDir(mActivity), output.getLastPathSegment());
        Files.write(file.toPath(), picture(width, height, "jpg"));
        // The result carries no data intent; the app has to read the picture from the file it
        // asked for.
        shadowOf(mActivity).receiveResult(camera, Activity.RESULT_OK, null);
        Host.idle();
    }

    private static byte[] picture(int width, int height, String format) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank RGB image; only its size matters to the crop assertions.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), format, out);
        return out.toByteArray();
    }

    /** Width and height of the profile image the server holds for the user. */
    private String uploadedSize() throws Exception {
        // The user's image field is the key into the server's images map.
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(mServer.images.get(me().image)));
        return img.getWidth() + "x" + img.getHeight();
    }

    @Test
    public void loadsWithTheTwitterNameValidatesAndSavesWithoutUpload() {
        open();
        assertEquals("newbie_tw", field(R.id.editTextName).getText().toString());

        // Each case must give an alert and save nothing: an empty name, a 31-character name, and a
        // 501-character message.
        String[][] mistakes = {
                {"", "hi"},
                {new String(new char[31]).replace('\0', 'a'), "hi"},
                {"Newbie", new String(new char[501]).replace('\0', 'm')},
        };
        for (String[] mistake : mistakes) {
            field(R.id.editTextName).setText(mistake[0]);
            field(R.id.editTextMessage).setText(mistake[1]);
            mActivity.findViewById(R.id.buttonSave).performClick();
            Host.idle();
            // The name is the failure message, so the failing case can be identified.
            assertNotNull(mistake[0], shownAlert());
            shownAlert().dismiss();
        }
        assertNull(shadowOf(mActivity).getNextStartedActivity());
        // The nickname is still empty, so none of the invalid saves reached the server.
        assertEquals("", me().nickname);
        assertFalse(Common.isCompletedProfileSetting());

        // The server refuses the text: an alert, and the screen stays.
        String token = me().token;
        synchronized (mServer) {
            me().token = "expired";
        }
        // 30 characters is the longest nickname allowed.
        String longest = new String(new char[30]).replace('\0', 'n');
        field(R.id.editTextName).setText(longest);
        field(R.id.editTextMessage).setText("Hello there");
        mActivity.findViewById(R.id.buttonSave).performClick();
        assertTrue(Host.runUntil(() -> shownAlert() != null));
        assertNull(shadowOf(mActivity).getNextStartedActivity());
        assertFalse(Common.isCompletedProfileSetting());
        shownAlert().dismiss();
        synchronized (mServer) {
            me().token = token;
        }
        saveAndExpectMain();
        assertEquals(longest, me().nickname);
        assertEquals("Hello there", me().message);
        // An empty image means the profile was saved without an upload.
        assertEquals("", me().image);
        assertTrue(Common.isCompletedProfileSetting());
    }

    @Test
    public void aCameraOrGalleryPictureIsCroppedAndUploadedBeforeTheProfile() throws Exception {
        open();
        // Three actions are offered at first (camera, gallery, Twitter icon); a fourth, revert,
        // appears after an image is chosen.
        assertEquals(3, chooseImageAction(0));
        takePicture(48, 32);
        saveAndExpectMain();
        assertTrue(me().image, me().image.startsWith("img/user/1005-"));
        // A 48x32 photo is cropped to a square of its shorter side, 32x32; the 30x50 gallery image
        // below becomes 30x30.
        assertEquals("32x32", uploadedSize());

        File galleryImage = new File(RuntimeEnvironment.getApplication().getFilesDir(), "gallery.png");
        Files.write(galleryImage.toPath(), picture(30, 50, "png"));
        MediaStoreProvider.sPath = galleryImage.getPath();
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);

        String cameraImage = me().image;
        // A fresh screen is opened so the gallery choice replaces the camera upload.
        open();
        chooseImageAction(1);
        Intent gallery = shadowOf(mActivity).getNextStartedActivity();
        shadowOf(mActivity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(
                Uri.parse("content://com.android.providers.media.documents/document/image%3A42")));
        saveAndExpectMain();
        assertFalse(cameraImage.equals(me().image));
        assertEquals("30x30", uploadedSize());

        // A pick that matches no media row, or that comes from another provider, changes nothing.
        String galleryUpload = me().image;
        open();
        // image%3A43 matches no media row and downloads.documents is another provider; neither
        // pick gives an image, so saving keeps the earlier upload.
        for (String doc : new String[]{"media.documents/document/image%3A43", "downloads.documents/document/42"}) {
            chooseImageAction(1);
            shadowOf(mActivity).receiveResult(shadowOf(mActivity).getNextStartedActivity(), Activity.RESULT_OK,
                    new Intent().setData(Uri.parse("content://com.android.providers." + doc)));
        }
        saveAndExpectMain();
        assertEquals(galleryUpload, me().image);
    }

    @Test
    public void theTwitterIconIsUploadedAndRevertingSkipsTheUpload() throws Exception {
        open();
        chooseImageAction(2);
        File icon = new File(RuntimeEnvironment.getApplication().getCacheDir(), "twicon");
        // The Twitter icon is downloaded to the cache file "twicon" before it is used.
        assertTrue(Host.runUntil(icon::exists));

        // The view shows a newer image when an older request for it fails.
        AsyncLoadImageView view = mActivity.findViewById(R.id.imageViewProfile);
        Bitmap shown = view.getImageBitmap();
        String missing = "http://images.example/img/none.png";
        // The failing placeholder load is started first and the icon load second, so the failure
        // is the older request.
        view.load(missing, R.drawable.icon);
        view.load("http://images.example/img/tw/9005.png", 0);
        final boolean[] failed = {false};
        // A listener on the same URL reports when that URL's failure has come back.
        App.getImageLoader().get(missing, new ImageLoader.ImageListener() {
            @Override public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) { }
            @Override public void onErrorResponse(VolleyError error) { failed[0] = true; }
        });
        assertTrue(Host.runUntil(() -> failed[0]));
        // The view keeps its bitmap after the older request fails.
        assertSame(shown, view.getImageBitmap());
        saveAndExpectMain();
        assertTrue(me().image, me().image.startsWith("img/user/1005-"));
        // The uploaded icon decodes as 64x64.
        assertEquals("64x64", uploadedSize());

        String iconImage = me().image;
        open();
        chooseImageAction(0);
        takePicture(48, 32);
        // Item 3 is revert; the save that follows keeps the earlier icon image and uploads
        // nothing.
        assertEquals(4, chooseImageAction(3));
        saveAndExpectMain();
        assertEquals(iconImage, me().image);
    }

    @Test
    public void aPhotoTakenWhileTheScreenWasRecreatedIsShownAndUploaded() throws Exception {
        // Built through a controller instead of Host.launch so the test can drive the lifecycle
        // itself.
        ActivityController<ProfileSettingActivity> controller =
                Robolectric.buildActivity(ProfileSettingActivity.class, new Intent()).setup();
        controller.windowFocusChanged(true);
        mActivity = controller.get();
        assertTrue(Host.runUntil(() -> field(R.id.editTextName).length() > 0));
        chooseImageAction(0);
        Intent camera = shadowOf(mActivity).getNextStartedActivity();

        // The system recreates the screen while the camera is open; the photo comes before focus.
        Bundle state = new Bundle();
        // The state is saved before the activity is destroyed and is then handed to the new
        // instance's create and restore steps.
        controller.pause().saveInstanceState(state).stop().destroy();
        controller = Robolectric.buildActivity(ProfileSettingActivity.class, new Intent())
                .create(state).start().restoreInstanceState(state).postCreate(state).resume();
        mActivity = controller.get();
        // The photo result reaches the new instance before it is visible or has focus.
        takePicture(camera, 48, 32);
        controller.visible().windowFocusChanged(true);
        AsyncLoadImageView view = mActivity.findViewById(R.id.imageViewProfile);
        // Until the profile has loaded the view may hold no image at all.
        ImageView inner = view.findViewById(R.id.imageView);
        // The inner ImageView can hold no drawable until the profile loads; the width of 32 is the
        // 48x32 photo cropped square.
        assertTrue(Host.runUntil(() -> inner.getDrawable() != null && view.getImageBitmap().getWidth() == 32));
        saveAndExpectMain();
        assertEquals("32x32", uploadedSize());
        // The photo is still shown after saving.
        assertEquals(32, view.getImageBitmap().getWidth());
    }
}
