package sgn.sangganet;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** 공통 유틸리티 */
public class utils {
    /** 네트워크(WI-FI 또는 3G 등 모바일 데이터)에 연결되어 있는지 확인 */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
