/*
 * Tests how HomeActivity answers the page's file requests, through both onShowFileChooser with a
 * ValueCallback<Uri[]> and the older openFileChooser with a ValueCallback<Uri>. Each test opens
 * the chooser on the webview's WebChromeClient and clicks a dialog item: in these tests, item 0
 * starts the camera and items 1 and 2 start pickers. It then plays back the result of the activity
 * that was started. answers collects everything the page receives, so a test can check both the
 * values and how many answers came. External storage is marked mounted before launch, because
 * without it the chooser shows only a toast.
 */
package com.lanravex.bossapp_yidianlamian.ui.activity;

import static com.lanravex.bossapp_yidianlamian.ui.activity.HomeActivityTest.launch;
import static com.lanravex.bossapp_yidianlamian.ui.activity.HomeActivityTest.webView;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import com.tbruyelle.rxpermissions.RxPermissions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    HomeActivity activity;
    WebChromeClient chrome;
    /**
     * Every Uri[] handed to page, in arrival order; a null element means that request was answered
     * with null.
     */
    final List<Uri[]> answers = new ArrayList<>();
    /**
     * page is a single callback shared by every request in a test, so all of their answers land in
     * the same list.
     */
    final ValueCallback<Uri[]> page = answers::add;

    /** A media store that knows the file path and type of its one item. */
    public static class MediaProvider extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {"/sdcard/DCIM/shop.jpg"});
            return cursor;
        }
        public String getType(Uri uri) { return "image/jpeg"; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void start() throws Exception {
        // Set before launch because the chooser checks the storage state; the storage test changes
        // it again after launch.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = launch().get();
        // The chrome client is read after setup, once it has been registered on the engine's
        // webview.
        chrome = shadowOf(webView(activity)).getWebChromeClient();
    }

    /** Opens the page's chooser, picks dialog item {@code item} and answers the activity started for it. */
    Intent choose(int item) {
        // Returning true tells the WebView that the app will call back later. The params argument
        // is null, so the activity must not depend on FileChooserParams.
        assertTrue(chrome.onShowFileChooser(webView(activity), page, null));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        // receiveResult later matches a result to its request by this started intent.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    @Test
    public void pickedFileAnswersThePageWithItsPath() {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        Intent picker = choose(2);
        // Item 2 starts a chooser that wraps an ACTION_GET_CONTENT intent.
        assertEquals(Intent.ACTION_GET_CONTENT, picker.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        assertArrayEquals(new Uri[] {Uri.fromFile(new File("/sdcard/DCIM/shop.jpg"))}, answers.get(0));
    }

    @Test
    public void filePickerAnswers() {
        Uri a = Uri.parse("content://docs/a"), b = Uri.parse("content://docs/b");
        // No media store knows the file: its Uri is handed on as it is.
        shadowOf(activity).receiveResult(choose(2), Activity.RESULT_OK, new Intent().setData(a));
        Intent several = new Intent();
        // Multiple files arrive as ClipData rather than as data, and every item's Uri is answered
        // in order.
        several.setClipData(new ClipData("files", new String[] {"*/*"}, new ClipData.Item(a)));
        several.getClipData().addItem(new ClipData.Item(b));
        shadowOf(activity).receiveResult(choose(2), Activity.RESULT_OK, several);
        // Cancelling still sends exactly one answer, and that answer is null rather than an empty
        // array.
        shadowOf(activity).receiveResult(choose(2), Activity.RESULT_CANCELED, null);
        shadowOf(activity).receiveResult(choose(1), Activity.RESULT_OK, new Intent().setData(b));
        shadowOf(activity).receiveResult(choose(1), Activity.RESULT_CANCELED, null);

        // Each of the five requests above added one entry, in the same order as the results.
        assertArrayEquals(new Uri[] {a}, answers.get(0));
        assertArrayEquals(new Uri[] {a, b}, answers.get(1));
        assertNull(answers.get(2));
        assertArrayEquals(new Uri[] {b}, answers.get(3));
        assertNull(answers.get(4));
    }

    @Test
    public void cameraAnswersWithAFileProviderUri() {
        // With both permissions already granted, RxPermissions emits at once and no permission
        // fragment is added.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent camera = choose(0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera writes to this content Uri from the app's FileProvider, and the same Uri is
        // what the page gets back.
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.lanravex.bossapp_yidianlamian.fileprovider", photo.getAuthority());
        // The dd_photo directory on external storage is created before the camera starts.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "dd_photo").isDirectory());

        // The camera returns no data intent, so the activity answers with the Uri it put in
        // EXTRA_OUTPUT.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[] {photo}, answers.get(0));
    }

    @Test
    public void cameraDeniedStartsNothingAndAnswersNull() {
        chrome.onShowFileChooser(webView(activity), page, null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Without granted permissions, the request goes through the headless fragment found by its
        // tag, and calling its result method plays back the user's answer.
        Fragment asker = activity.getFragmentManager().findFragmentByTag(RxPermissions.TAG);
        // One denial is enough, because the fragment emits true only when every result is granted.
        asker.onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        // Drains every started activity and checks that none of them is the camera.
        for (ShadowActivity.IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            assertNotEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        }
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
    }

    @Test
    public void cancelAndPendingRequestsAnswerNull() {
        chrome.onShowFileChooser(webView(activity), page, null);
        List<Uri[]> second = new ArrayList<>();
        // A second request while the first is still pending is answered with null at once, and the
        // first request stays open.
        chrome.onShowFileChooser(webView(activity), second::add, null);
        assertEquals(1, second.size());
        assertNull(second.get(0));

        // Dialog.cancel delivers its cancel handling through the main looper, so the looper is
        // idled before checking.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
    }

    @Test
    public void legacyChooserAnswersEveryResult() throws Exception {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        List<Uri> legacy = new ArrayList<>();
        // openFileChooser is not a public WebChromeClient method, so it is looked up by reflection
        // on the client's own class.
        Method open = chrome.getClass().getMethod("openFileChooser", ValueCallback.class);
        // Each entry is a dialog item followed by the returned Uri, or by cancel. In the expected
        // list, the png and the media Uri come back unchanged, while the gif and the cancel come
        // back as null.
        String[] picks = {"1 file:///pics/menu.png", "1 file:///pics/menu.gif", "1 content://media/external/images/media/7",
                "1 cancel", "2 content://docs/a"};
        for (String pick : picks) {
            open.invoke(chrome, (ValueCallback<Uri>) legacy::add);
            String[] itemAndUri = pick.split(" ");
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Integer.parseInt(itemAndUri[0]));
            Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
            if (itemAndUri[1].equals("cancel")) {
                shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null);
            } else {
                shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().setData(Uri.parse(itemAndUri[1])));
            }
        }
        // A second request while one is pending is answered at once.
        open.invoke(chrome, (ValueCallback<Uri>) legacy::add);
        open.invoke(chrome, (ValueCallback<Uri>) legacy::add);
        // There are six entries: one answer for each of the five picks plus the immediate null for
        // the second request. The first of the last two requests is still pending and added
        // nothing.
        assertEquals(Arrays.asList(Uri.parse("file:///pics/menu.png"), null, Uri.parse("content://media/external/images/media/7"),
                null, Uri.parse("content://docs/a"), null), legacy);
    }

    @Test
    public void withoutStorageAToastShowsAndNoDialog() {
        // Storage is removed only after launch, so the state is seen by the chooser's own check.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // Dialogs from earlier steps may still be recorded, so the test compares against the
        // latest dialog from before the call instead of expecting null.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        chrome.onShowFileChooser(webView(activity), page, null);
        assertEquals("请插入手机存储卡再使用本功能", ShadowToast.getTextOfLatestToast());
        assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());
    }
}
