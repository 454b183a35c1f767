/*
 * Drives the "HybridApp" JavaScript bridge of a launched MainActivity by reflection, as page
 * script would, and checks what each call does. The bridge saves sign-in info and reloads the
 * page, writes location to localStorage, keeps settings across a relaunch, and starts SMS,
 * calendar and browser activities. It uses launch and webView from MainActivityTest and fix from
 * AppClassesTest.
 */
package sgn.sangganet;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.CalendarContract;
import android.webkit.WebView;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static sgn.sangganet.AppClassesTest.fix;
import static sgn.sangganet.MainActivityTest.launch;
import static sgn.sangganet.MainActivityTest.webView;

/** The calls the page makes on the HybridApp bridge of a launched MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class HybridAppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the same token the activity appends to its URLs and to the getInfo answer.
     */
    private final String token = FirebaseInstanceId.getInstance().getToken();

    /**
     * Matches by name only, taking the first declared method with that name whatever its
     * parameters, so the args must fit that method's parameter types exactly.
     */
    private static Object call(MainActivity activity, String name, Object... args) {
        Object bridge = shadowOf(webView(activity)).getJavascriptInterface("HybridApp");
        try {
            for (Method method : bridge.getClass().getDeclaredMethods()) {
                if (method.getName().equals(name)) {
                    method.setAccessible(true);
                    return method.invoke(bridge, args);
                }
            }
        } catch (ReflectiveOperationException e) {
            // InvocationTargetException is a ReflectiveOperationException, so an exception thrown
            // inside a bridge method also fails the test here.
            throw new AssertionError(e);
        }
        throw new AssertionError("HybridApp has no " + name);
    }

    @Test
    public void signInInfoIsSavedKeptAndReloadsThePage() {
        MainActivity activity = launch("https://portal.example/notice.php").get();
        WebView webView = webView(activity);
        // getInfo joins id, password, email and token with commas. With nothing saved, the first
        // three are empty, which gives ",,," + token.
        assertEquals(",,," + token, call(activity, "getInfo"));
        webView.loadUrl("https://portal.example/board.php");
        call(activity, "setInfo", "kim", "pw1", "kim@example.org");
        call(activity, "setInfo", "lee", "pw2", "lee@example.org");
        // The reload is posted, so 50 ms of the main looper run before the check. The page returns
        // to the launch link, not to the board page loaded in between.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        assertEquals("https://portal.example/notice.php", shadowOf(webView).getLastLoadedUrl());

        MainActivity relaunched = launch(null).get();
        // The database outlives the activity. Of the two saves, the later row is the one returned.
        assertEquals("lee,pw2,lee@example.org," + token, call(relaunched, "getInfo"));
        call(relaunched, "setInfo", "lee", "pw3", "lee@example.org");
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        // With no launch link, the reload after setInfo goes to the mypage address with the token.
        assertEquals("https://portal.example/mypage.php?fcm_token=" + token, shadowOf(webView(relaunched)).getLastLoadedUrl());
        assertEquals("lee,pw3,lee@example.org," + token, call(relaunched, "getInfo"));
    }

    @Test
    public void getInfoWritesLocationGrantedAfterLaunch() {
        MainActivity activity = launch(null).get();
        // The permission and fix come after launch, so this getInfo call is the one that picks up
        // the location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(fix(37.5665, 126.978, 38, System.currentTimeMillis()));

        call(activity, "getInfo");
        ShadowLooper.idleMainLooper();
        assertEquals(126.978, activity.mapX, 0);
        assertEquals(37.5665, activity.mapY, 0);
        assertEquals(38, activity.mapZ, 0);
        // The altitude is written as Java's double text, so 38 becomes '38.0'.
        assertEquals("localStorage.setItem('bw_GPS_mapZ', '38.0');", shadowOf(webView(activity)).getLastEvaluatedJavascript());
    }

    @Test
    public void settingsHaveDefaultsAndAreKeptAcrossRelaunch() {
        MainActivity activity = launch(null).get();
        // These are the values a fresh install reports before any setter runs.
        assertEquals("1", call(activity, "getAlarm"));
        assertEquals("[1]", call(activity, "getGroup"));
        assertEquals("1", call(activity, "getBiv"));
        assertEquals("", call(activity, "getArea"));
        call(activity, "setAlarm", "0");
        call(activity, "setGroup", "[1,3]");
        call(activity, "setBiv", "2");
        call(activity, "setArea", "서울");

        // A new activity instance still sees the values set above, so they are stored outside the
        // activity.
        MainActivity relaunched = launch(null).get();
        assertEquals("0", call(relaunched, "getAlarm"));
        assertEquals("[1,3]", call(relaunched, "getGroup"));
        assertEquals("2", call(relaunched, "getBiv"));
        assertEquals("서울", call(relaunched, "getArea"));
    }

    @Test
    public void smsCalendarAndBrowserOpenTheirApps() {
        MainActivity activity = launch(null).get();
        call(activity, "sendSms", "모임 안내");
        // The activity start is posted to the main looper, so the looper is idled before the
        // started intent is read.
        ShadowLooper.idleMainLooper();
        Intent sms = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals("모임 안내", sms.getStringExtra("sms_body"));

        // The millisecond strings are parsed into long begin and end extras.
        call(activity, "viewCalendar", "1700000000000", "1700003600000");
        ShadowLooper.idleMainLooper();
        Intent event = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, event.getAction());
        assertEquals(1700000000000L, event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(1700003600000L, event.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));

        // Empty strings fall back to a fixed default begin date, which is checked by year, month
        // and day below.
        call(activity, "viewCalendar", "", "");
        ShadowLooper.idleMainLooper();
        event = shadowOf(app).getNextStartedActivity();
        Calendar begin = Calendar.getInstance();
        begin.setTimeInMillis(event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(2014, begin.get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, begin.get(Calendar.MONTH));
        assertEquals(1, begin.get(Calendar.DAY_OF_MONTH));

        // No idling is needed here because toBrowser starts its activity right away.
        call(activity, "toBrowser", "https://example.org/guide");
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/guide", browser.getDataString());
    }
}
