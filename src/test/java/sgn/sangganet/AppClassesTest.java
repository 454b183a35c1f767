/*
 * Robolectric tests for the helper classes. They check that MyGPS starts only once a permission is
 * granted and then follows newer fixes, that Badges broadcasts only to the listed home apps with
 * the right extras, and that RealPathUtil resolves file and media Uris through a fake media
 * provider. fix and addActivity are static so HybridAppTest and MainActivityTest can reuse them.
 */
package sgn.sangganet;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The rules of the app's own helper classes that MainActivity rests on. */
@RunWith(RobolectricTestRunner.class)
public class AppClassesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The time matters because MyGPS keeps a fix only if it is not older than the one it holds.
     */
    static Location fix(double latitude, double longitude, double altitude, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(altitude);
        location.setTime(time);
        return location;
    }

    @Test
    public void myGpsIsZeroWithoutPermissionThenFollowsFixes() {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // It is created before any permission is granted, so the listen() call in its constructor
        // registers nothing.
        MyGPS gps = new MyGPS(app);
        shadowOf(manager).simulateLocation(fix(37.5, 127.0, 10, 1000));
        // Without a permission the simulated fix is never seen, so the longitude reads 0.
        assertEquals(0, gps.getMapX(), 0);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Coarse permission alone is enough. This getter call registers and seeds from the last
        // known location, which still holds the earlier simulated fix, so the longitude is 127.0.
        assertEquals(127.0, gps.getMapX(), 0);
        shadowOf(manager).simulateLocation(fix(35.1, 129.0, 5, 2000));
        // The newer fix, at time 2000 against 1000, reaches the listener through the main looper,
        // so the looper is idled before the coordinates are read.
        ShadowLooper.idleMainLooper();
        assertEquals(129.0, gps.getMapX(), 0);
        assertEquals(35.1, gps.getMapY(), 0);
        assertEquals(5, gps.getMapZ(), 0);
    }

    /** Makes the phone answer the intent with the given app's activity. */
    static void addActivity(Intent intent, String packageName, String className) {
        ResolveInfo activity = new ResolveInfo();
        activity.activityInfo = new ActivityInfo();
        activity.activityInfo.packageName = packageName;
        activity.activityInfo.name = className;
        // Registering the entry on the application's package manager lets both resolveActivity and
        // the launch-intent lookup find it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, activity);
    }

    private void setHomeApp(String packageName) {
        addActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), packageName, packageName + ".Launcher");
    }

    @Test
    public void badgeIsBroadcastToSamsungOrLgHomeOnly() throws Exception {
        setHomeApp("com.sec.android.app.launcher");
        // A count of 0 is still broadcast; nothing filters it out.
        Badges.setBadge(app, 0);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", sent.get(0).getAction());
        assertEquals(0, sent.get(0).getIntExtra("badge_count", -1));
        assertEquals("sgn.sangganet", sent.get(0).getStringExtra("badge_count_package_name"));
        // The class name is that of MainActivity, because it is the activity the app's launch
        // intent opens.
        assertEquals(MainActivity.class.getName(), sent.get(0).getStringExtra("badge_count_class_name"));

        // The earlier home app is removed so that the new one is what the HOME intent resolves to.
        shadowOf(app.getPackageManager()).removeResolveInfosForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), "com.sec.android.app.launcher");
        setHomeApp("com.example.home");
        try {
            Badges.setBadge(app, 0);
            fail();
        } catch (BadgesNotSupportedException e) {
            assertTrue(e.getMessage().contains("com.example.home"));
        }
        // The count stays at one because an unsupported home app throws before anything is
        // broadcast.
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
    }

    /** A media store that knows one picture. */
    public static class MediaProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // Only id 12 has a row. Any other id gets an empty cursor, so moveToFirst fails and
            // getRealPath returns null.
            if (uri.getLastPathSegment().equals("12")) {
                cursor.addRow(new Object[]{"/storage/emulated/0/Pictures/12.jpg"});
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    @Test
    public void realPathOfFileOrMediaUriElseNull() {
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        // A file: Uri returns its path without any query.
        assertEquals("/sdcard/Pictures/a.jpg", RealPathUtil.getRealPath(app, Uri.parse("file:///sdcard/Pictures/a.jpg")));
        assertEquals("/storage/emulated/0/Pictures/12.jpg",
                RealPathUtil.getRealPath(app, Uri.parse("content://media/external/images/media/12")));
        assertNull(RealPathUtil.getRealPath(app, Uri.parse("content://media/external/images/media/13")));
    }
}
