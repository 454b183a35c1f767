/*
 * Robolectric tests that launch MainActivity through its launcher intent and check what the screen
 * does. They cover startup (WebView settings, start URL with the FCM token, permission request,
 * topic subscription), the offline alert, notification links, clearing of notifications and the
 * badge, the back key, URL routing in the WebViewClient, page-finished handling, the JavaScript
 * alert shown as a toast, and the image upload chooser. launch and webView are static so
 * HybridAppTest and Start can use them.
 */
package sgn.sangganet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the screen and its WebView do, through MainActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final String token = FirebaseInstanceId.getInstance().getToken();

    /**
     * Builds the MAIN/LAUNCHER intent, adding a LINK extra only when link is non-null, as a
     * notification would. setup() then runs the activity through create, start and resume so it is
     * visible.
     */
    static ActivityController<MainActivity> launch(String link) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (link != null) {
            intent.putExtra("LINK", link);
        }
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webView1);
    }

    @Test
    public void opensOnlineWithTokenPermissionsAndTopic() throws Exception {
        MainActivity activity = launch(null).get();
        WebView webView = webView(activity);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric's default active network is mobile, so the online path runs with no extra
        // setup.
        assertEquals(ConnectivityManager.TYPE_MOBILE, connectivity.getActiveNetworkInfo().getType());

        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertEquals("Sangganet 1.0", webView.getSettings().getUserAgentString());
        assertTrue(shadowOf(webView).getJavascriptInterface("HybridApp") != null);
        // With no link, the start page is the portal root with the token as fcm_token.
        assertEquals("https://portal.example/?fcm_token=" + token, shadowOf(webView).getLastLoadedUrl());
        // There is no location yet, so the first localStorage write has an altitude of 0.0.
        assertEquals("localStorage.setItem('bw_GPS_mapZ', '0.0');", shadowOf(webView).getLastEvaluatedJavascript());
        // The request must list exactly REQUIRED_PERMISSIONS, in the same order.
        assertArrayEquals(activity.REQUIRED_PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Subscription is checked by reading FirebaseMessaging's private topics set.
        Field topics = FirebaseMessaging.class.getDeclaredField("topics");
        topics.setAccessible(true);
        assertTrue(((Set<?>) topics.get(FirebaseMessaging.getInstance())).contains("sangganet"));
    }

    @Test
    public void opensOfflineWithAlertThatClosesTheApp() {
        // A null active network is what makes the app take the offline path.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity activity = launch(null).get();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("알림", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("인터넷접속이 원활하지 않습니다."));
        assertNull(shadowOf(webView(activity)).getLastLoadedUrl());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button's handler runs through the main looper, which is idled before isFinishing is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void opensNotificationLink() {
        // A link on the portal host loads as given. An empty link or a link to another host falls
        // back to the start page with the token.
        assertEquals("https://portal.example/notice.php?no=7",
                shadowOf(webView(launch("https://portal.example/notice.php?no=7").get())).getLastLoadedUrl());
        assertEquals("https://portal.example/?fcm_token=" + token, shadowOf(webView(launch("").get())).getLastLoadedUrl());
        assertEquals("https://portal.example/?fcm_token=" + token,
                shadowOf(webView(launch("https://example.org/x").get())).getLastLoadedUrl());

        ActivityController<MainActivity> controller = launch(null);
        Intent newest = new Intent().putExtra("LINK", "https://portal.example/event.php");
        // A new intent replaces the activity's intent, so later reads see the newest link.
        controller.newIntent(newest);
        assertEquals(newest, controller.get().getIntent());
    }

    @Test
    public void clearsNotificationsWhileBadgeIsSet() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification.Builder(app, "sangganet").setContentTitle("새 글").build();
        manager.notify(1, notification);
        // The badge count is stored in the "badgeNum" preferences before launch.
        setBadge(3);
        ActivityController<MainActivity> controller = launch(null);
        // Launching with a nonzero stored badge cancels all notifications and resets the count to
        // 0.
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        assertEquals(0, app.getSharedPreferences("badgeNum", Context.MODE_PRIVATE).getInt("badgeNum", -1));

        manager.notify(2, notification);
        controller.pause().resume();
        // With the badge already at 0, a resume leaves the new notification alone. Clearing only
        // happens once the badge is set to 3 again.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        setBadge(3);
        controller.pause().resume();
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        assertEquals(0, app.getSharedPreferences("badgeNum", Context.MODE_PRIVATE).getInt("badgeNum", -1));
    }

    private void setBadge(int count) {
        app.getSharedPreferences("badgeNum", Context.MODE_PRIVATE).edit().putInt("badgeNum", count).commit();
    }

    @Test
    public void backKeyGoesBackThenAsksToQuit() {
        MainActivity activity = launch(null).get();
        WebView webView = webView(activity);
        shadowOf(webView).pushEntryToHistory("https://portal.example/main.php");
        shadowOf(webView).pushEntryToHistory("https://portal.example/board.php");

        // With history available, the first press goes back once, returns true and shows no
        // dialog.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(10_000, 10_000, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0)));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The second press, 1500 ms later, asks to quit instead of going back.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(11_500, 11_500, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("프로그램을 종료하시겠습니까?", shadowOf(dialog).getMessage().toString());
        // The negative button keeps the activity; only the positive button finishes it.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void linksGoToDialerMailChromeOrWebView() {
        MainActivity activity = launch(null).get();
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The first started activity is the permission request, so it is drained before the link
        // intents are read.
        shadowOf(activity).getNextStartedActivity(); // the permission request of the start

        // A tel: link opens the dialer with the same number and is reported as handled.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:0212345678"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0212345678", dial.getDataString());

        client.shouldOverrideUrlLoading(webView, "mailto:help@example.org");
        // A mailto: link is wrapped in a chooser, and the inner intent carries the address in
        // EXTRA_EMAIL.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"help@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // The "blankurl:" prefix is stripped, and the rest is opened in the fixed browser package
        // named below.
        client.shouldOverrideUrlLoading(webView, "blankurl:https://example.org/map");
        Intent chrome = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.chrome", chrome.getPackage());
        assertEquals("https://example.org/map", chrome.getDataString());

        // Portal URLs load in the WebView, other web hosts open in an outside activity without
        // changing the WebView, and any other scheme such as ftp is consumed with nothing started.
        client.shouldOverrideUrlLoading(webView, "https://portal.example/notice.php");
        assertEquals("https://portal.example/notice.php", shadowOf(webView).getLastLoadedUrl());
        client.shouldOverrideUrlLoading(webView, "https://example.org/news");
        assertEquals("https://example.org/news", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals("https://portal.example/notice.php", shadowOf(webView).getLastLoadedUrl());
        assertTrue(client.shouldOverrideUrlLoading(webView, "ftp://example.org/a.zip"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("https://portal.example/notice.php", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void pageFinishedClearsHistoryOnlyOnStartPages() {
        MainActivity activity = launch(null).get();
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // A page other than a start page keeps history, but it is still recorded in currUrl.
        client.onPageFinished(webView, "https://portal.example/board.php");
        assertFalse(shadowOf(webView).wasClearHistoryCalled());
        assertEquals("https://portal.example/board.php", activity.currUrl);
        // Overwriting the last evaluated script with "" proves that the localStorage line checked
        // below is written again by onPageFinished.
        webView.evaluateJavascript("", null);
        // main.php counts as a start page, so finishing it clears the history.
        client.onPageFinished(webView, "https://portal.example/main.php");
        assertTrue(shadowOf(webView).wasClearHistoryCalled());
        assertEquals("localStorage.setItem('bw_GPS_mapZ', '0.0');", shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void alertBecomesToastAndIsConfirmed() {
        WebView webView = webView(launch(null).get());
        List<JsResult> done = new ArrayList<>();
        JsResult result = new JsResult(done::add);

        // The alert is handled by returning true: its text is shown as a toast, and the JsResult
        // is confirmed exactly once.
        assertTrue(shadowOf(webView).getWebChromeClient().onJsAlert(webView, "https://portal.example/", "저장되었습니다", result));
        assertEquals("저장되었습니다", ShadowToast.getTextOfLatestToast());
        assertTrue(result.getResult());
        assertEquals(1, done.size());
    }

    @Test
    public void uploadHandsBackPickedImagePhotoOrNull() {
        MainActivity activity = launch(null).get();
        WebView webView = webView(activity);
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        List<Uri[]> handedBack = new ArrayList<>();

        chrome.onShowFileChooser(webView, handedBack::add, null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        Uri picked = Uri.parse("content://media/external/images/media/12");
        // A picked image comes back as a one-element Uri array.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, handedBack.get(0));

        chrome.onShowFileChooser(webView, handedBack::add, null);
        // A cancel hands null back to the page callback.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertNull(handedBack.get(1));

        // Once a capture activity resolves and the Pictures directory exists, the chooser also
        // offers a capture intent with an output Uri.
        AppClassesTest.addActivity(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), "com.example.camera", "com.example.camera.Capture");
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        chrome.onShowFileChooser(webView, handedBack::add, null);
        chooser = shadowOf(activity).getNextStartedActivity();
        Intent capture = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // RESULT_OK with no data means a photo was taken, so the callback gets the file: Uri of
        // the EXTRA_OUTPUT path.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals("file:" + photo.getPath(), handedBack.get(2)[0].toString());
    }
}
