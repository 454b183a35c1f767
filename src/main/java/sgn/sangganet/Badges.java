/*
 * Sends the app icon's badge count as a BADGE_COUNT_UPDATE broadcast, but only when the current
 * home app's package is in the listed launchers; any other home app, or none, gets a
 * BadgesNotSupportedException naming that package. The broadcast names this app's package and the
 * class its launch intent opens.
 */
package sgn.sangganet;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.Arrays;
import java.util.List;

/** 홈 앱(런처)의 앱 아이콘 뱃지 숫자를 설정하는 클래스 */
public class Badges {
    /** BADGE_COUNT_UPDATE 방송을 받는 런처 (삼성, LG) */
    private static final List<String> BROADCAST_LAUNCHERS = Arrays.asList(
            "com.sec.android.app.launcher", "com.lge.launcher2", "com.lge.launcher3");

    public static void setBadge(Context context, int count) throws BadgesNotSupportedException {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        // With no activity resolving the HOME intent this is null, so the package is null, the
        // contains check fails and the message ends in "null".
        ResolveInfo launcher = context.getPackageManager().resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
        String launcherPackage = launcher == null ? null : launcher.activityInfo.packageName;
        if (!BROADCAST_LAUNCHERS.contains(launcherPackage)) {
            throw new BadgesNotSupportedException("Badges are not supported by the home app " + launcherPackage);
        }

        // The launcher shows the icon of the activity this launch intent opens, so its class name
        // is what the badge extras must carry.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", launch.getComponent().getClassName());
        context.sendBroadcast(intent);
    }
}
