/*
 * Hosts one WebView that shows a web portal and connects it to device data. onCreate checks
 * permissions, configures the WebView and picks a start page from the LINK intent extra, which is
 * kept only if it has the portal prefix. It also writes the Firebase token and GPS coordinates
 * into the page's localStorage, and onPageFinished and the bridge's getInfo repeat that write.
 * Page script reaches the activity through AndroidBridge under the name HybridApp; the bridge
 * stores a user record and settings and opens SMS, calendar and browser screens. File chooser
 * callbacks are held in fields until onActivityResult delivers the picked or captured image URI,
 * and badge counts are reset in onCreate and onResume.
 */
package sgn.sangganet;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class MainActivity extends Activity {
    public static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Request code that imageChooser passes to startActivityForResult; onActivityResult treats any
     * other code, or any result other than RESULT_OK, as a cancelled pick.
     */
    private static final int INPUT_FILE_REQUEST_CODE = 1;
    /**
     * Request code sent with requestPermissions in onCreate and matched again in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 100;

    /**
     * Double-press window for the back key, in milliseconds. Example: a press recorded at 10000
     * followed by a press down at 11500 gives 1500 < 2000, so the exit dialog opens; a press down
     * at 12500 gives 2500, so the WebView goes back instead.
     */
    private static final int PERIOD = 2000;
    /** 웹뷰를 보여줄 activity */
    private Activity act = null;
    /** 웹뷰 */
    private WebView webView;
    /** 알림, 그룹 등의 설정 값을 저장하기 위한 객체 */
    private SharedPreferences pref = null;
    /** 요청할 권한 목록 */
    String[] REQUIRED_PERMISSIONS  = {Manifest.permission.READ_PHONE_STATE,
                                        Manifest.permission.READ_CONTACTS,
                                        Manifest.permission.GET_ACCOUNTS,
                                        Manifest.permission.READ_EXTERNAL_STORAGE,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        Manifest.permission.ACCESS_COARSE_LOCATION,
                                        Manifest.permission.ACCESS_FINE_LOCATION
                                    };

    /**
     * Page to open after setInfo. onCreate sets it from the LINK extra after the prefix check, so
     * it is either null or a portal address; loadPageRunnable falls back to mypage.php when it is
     * null or empty.
     */
    public String url_string2= "";
    /** 핸들러 */
    private final Handler handler = new Handler();
    /** GPS 데이터 클래스 */
    MyGPS MyGPSobj;
    /**
     * Built during construction, before onCreate runs. Callers read getResult as a list and use
     * its first three entries as id, password and email.
     */
    DBHelper DBhelper = new DBHelper(this, "data.sqlite", null, 1);
    /**
     * Last coordinates read from MyGPSobj. They are re-read before each localStorage write so that
     * the page receives current values.
     */
    double mapX, mapY, mapZ;
    /**
     * Filled only from the first three entries of DBhelper.getResult, in loadPageRunnable and
     * getInfo.
     */
    String userIdVar = "";
    String userPassVar = "";
    String userEmailVar = "";
    String phoneNumber = "";
    String FCMtoken = "";
    /**
     * Used only to run loadPageRunnable 50 ms after setInfo. Like handler, it is created while the
     * activity is constructed, so it posts to the main looper, where WebView calls are allowed.
     */
    Handler mHandler = new Handler();
    /**
     * Runs after setInfo has stored a record. It re-reads the coordinates and the stored record,
     * rewrites the four localStorage keys and then loads either url_string2 or mypage.php with the
     * token as a query. Any exception is logged, and the page load is skipped.
     */
    Runnable loadPageRunnable = new Runnable() {
        public void run() {
            Log.d("webview_link", "연결 주소2 : " + url_string2);
            try {
                // GPS 좌표 데이터를 갱신하기 위한 메소드
                mapX = MyGPSobj.getMapX();
                mapY = MyGPSobj.getMapY();
                mapZ = MyGPSobj.getMapZ();
                // Only size() > 0 is checked before indices 0 to 2 are read. A list with one or
                // two entries throws IndexOutOfBoundsException, which the catch below logs, and no
                // page is loaded.
                ArrayList retVal = DBhelper.getResult();
                if (retVal.size() > 0) {
                    userIdVar = retVal.get(0).toString();
                    userPassVar = retVal.get(1).toString();
                    userEmailVar = retVal.get(2).toString();
                }

                // If getToken returns null, string concatenation writes the text null into
                // localStorage and the URL.
                FCMtoken = FirebaseInstanceId.getInstance().getToken();
                // evaluateJavascript exists from API 19 (KITKAT) on. Older versions run the same
                // statement as a javascript: URL.
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript("localStorage.setItem('bw_app_token', '"+FCMtoken+"');", null);
                    webView.evaluateJavascript("localStorage.setItem('bw_GPS_mapX', '" + mapX + "');", null);
                    webView.evaluateJavascript("localStorage.setItem('bw_GPS_mapY', '" + mapY + "');", null);
                    webView.evaluateJavascript("localStorage.setItem('bw_GPS_mapZ', '" + mapZ + "');", null);
                } else {
                    webView.loadUrl("javascript:localStorage.setItem('bw_app_token', '"+FCMtoken+"');");
                    webView.loadUrl("javascript:localStorage.setItem('bw_GPS_mapX', '" + mapX + "');");
                    webView.loadUrl("javascript:localStorage.setItem('bw_GPS_mapY', '" + mapY + "');");
                    webView.loadUrl("javascript:localStorage.setItem('bw_GPS_mapZ', '" + mapZ + "');");
                }
                //웹뷰 하단 메뉴바 클릭에 따른 로직 (WEB -> APP)
                if (url_string2 != null && !url_string2.equals("")) {
                    webView.loadUrl(url_string2);
                } else {
                    webView.loadUrl("https://portal.example/mypage.php?fcm_token="+FCMtoken);
                }
            } catch(Exception ex) {
                Log.e("hanjawrite", ex.toString());
            }
        }
    };
    /**
     * Updated in onPageFinished with each finished URL.
     */
    String currUrl = "";
    /**
     * Event time of the last back press that did not open the exit dialog; it starts at 0.
     */
    private long lastPressedTime;

    /**
     * Pre-Lollipop callback set by openFileChooser. onActivityResult calls it once and then sets
     * it to null.
     */
    private ValueCallback<Uri> mUploadMessage;		// (사진첩 및 파일 업로드 하는 것을 위한 변수) Web에서 값을 받아 올 콜백
    /**
     * Lollipop-and-later callback set by onShowFileChooser. It is released with null before a new
     * one replaces it.
     */
    private ValueCallback<Uri[]> mFilePathCallback;	// (사진첩 및 파일 업로드 하는 것을 위한 변수) Web에서 값을 받아 올 콜백
    private String mCameraPhotoPath;				// (사진첩 및 카메라 사용을 위한 변수) Web에서 제어 값을 전달 받아 File의 임시 저장 주소를 저장하기 위한 변수

    /**
     * Replaces the intent that getIntent returns. LINK is read only in onCreate, so a new intent
     * that arrives while the activity is running does not load its link here.
     */
    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        pref = getSharedPreferences("pref", Activity.MODE_PRIVATE);
        // A LINK that does not begin with the portal prefix becomes null. Example: an outside http
        // address falls through to the root page with the token query.
        String link = getIntent().getStringExtra("LINK");
        if (link != null && !link.startsWith("https://portal.example/")) {
            link = null; // 포털 밖의 주소는 열지 않고 시작 페이지를 연다
        }
        url_string2 = link;

        // These default to 0, the value of PERMISSION_GRANTED. Below API 23 (M) they stay 0, so
        // the check below passes and no request is made.
        int permissionResCall = 0;
        int permissionResCont = 0;
        int permissionResGet = 0;
        int permissionResRead = 0;
        int permissionResWrite = 0;
        int permissionResAccCoarse = 0;
        int permissionResAccFine = 0;

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //마쉬멜로 (안드로이드 6.0) 이상 권한 강제 요청
                permissionResCall = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
                permissionResCont = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
                permissionResGet = ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS);
                permissionResRead = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
                permissionResWrite = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                permissionResAccCoarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
                permissionResAccFine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
            }
            // If any one of the seven permissions is missing, all entries of REQUIRED_PERMISSIONS
            // are requested again, including those already granted.
            if (permissionResCall != PackageManager.PERMISSION_GRANTED || permissionResCont != PackageManager.PERMISSION_GRANTED
                    || permissionResGet != PackageManager.PERMISSION_GRANTED
                    || permissionResRead != PackageManager.PERMISSION_GRANTED
                    || permissionResWrite != PackageManager.PERMISSION_GRANTED
                    || permissionResAccCoarse != PackageManager.PERMISSION_GRANTED
                    || permissionResAccFine != PackageManager.PERMISSION_GRANTED) { //허용되지 않은 권한이 있을 경우 권한 요청
                // requestPermissions returns without waiting for the user's answer, so the code
                // below, including the MyGPS setup, runs before the result arrives.
                ActivityCompat.requestPermissions(this, REQUIRED_PERMISSIONS, PERMISSIONS_REQUEST_CODE);
            }
        } catch (Exception ex) {
            Log.d(TAG, ex.getMessage());
        }

        // GPS 좌표 정보를 가져오는 객체를 GPS 좌표 변수에 삽입
        MyGPSobj = new MyGPS(this);
        mapX = MyGPSobj.getMapX();
        mapY = MyGPSobj.getMapY();
        mapZ = MyGPSobj.getMapZ();

        // The cache directory becomes the application cache path set below.
        File dir = this.getCacheDir();
        if(!dir.exists()){
            dir.mkdirs();
        }
        act = this;
        webView = findViewById(R.id.webView1);
        WebSettings mWebSettings = webView.getSettings(); // Webview  Setting Class

        // Database and DOM storage must be enabled for the localStorage writes to succeed.
        mWebSettings.setDatabaseEnabled(true);
        mWebSettings.setDomStorageEnabled(true);
        mWebSettings.setAppCachePath(dir.getPath());
        mWebSettings.setAppCacheEnabled(true);

        mWebSettings.setJavaScriptEnabled(true);
        // LOAD_NO_CACHE makes each load go to the network and ignore the HTTP cache.
        mWebSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // HelloWebViewClient decides where each navigation goes and pushes data after each load.
        // ProxyWebChromeClient turns alerts into toasts, grows the storage quota and runs the file
        // chooser.
        webView.setWebViewClient(new HelloWebViewClient());
        webView.setWebChromeClient(new ProxyWebChromeClient());

        // 64 * 1024 * 1024 = 67,108,864 bytes.
        webView.getSettings().setAppCacheMaxSize(64 * 1024 * 1024); // MAX 크기 : 64M

        mWebSettings.setJavaScriptCanOpenWindowsAutomatically(true); // javascript가 window.open()을 사용할 수 있도록 설정

        mWebSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);

        mWebSettings.setSupportZoom(false); // 확대, 축소 기능 사용 여부 설정
        mWebSettings.setBuiltInZoomControls(false); // 내장 확대/축소 컨트롤 사용 여부 설정

        mWebSettings.setAllowFileAccess(true); // 파일 액세스 사용 가능 여부 설정
        mWebSettings.setAllowFileAccessFromFileURLs(false); // 웹뷰가 읽어들인 file:// 접두사 URL에 다른 file:// 접두사 URL에 있는 컨텐츠를 읽는 액세스 허용 여부 설정
        mWebSettings.setAllowUniversalAccessFromFileURLs(false); // file:// URL의 자바스크립트가 다른 출처의 컨텐츠에 접근할 수 있도록 할지 설정

        mWebSettings.setLoadsImagesAutomatically(true); // 웹뷰 이미지 리소스 자동 읽기 설정

        mWebSettings.setUseWideViewPort(true); // HTML의 viewport 메타 태그가 지원되도록 설정

        mWebSettings.setLoadWithOverviewMode(true);  //컨텐츠를 화면 폭에 맞게 축소하여 보여주도록 설정

        // Replaces the whole default user agent, so the server sees only this fixed string.
        mWebSettings.setUserAgentString("Sangganet 1.0");
        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT) {
            // The explicit database path is set only below KITKAT.
            mWebSettings.setDatabasePath("/data/data/" + webView.getContext().getPackageName() + "/databases/");
        }

        // Methods marked @JavascriptInterface on AndroidBridge become callable from page script as
        // HybridApp.name(...).
        webView.addJavascriptInterface(new AndroidBridge(this), "HybridApp");

        phoneNumber = "";

        CookieManager.getInstance().setAcceptCookie(true);

        // When offline, no page is loaded, and the dialog's OK button finishes the activity.
        if(utils.isNetworkConnected(this)){
            Log.d("webview_link", "연결 주소1 : "+link);

            // An empty userIdVar opens the portal root; otherwise mypage.php opens. In both cases
            // the token is passed as fcm_token.
            if ("".equals(userIdVar)) {

                FCMtoken = FirebaseInstanceId.getInstance().getToken();
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
                    // These writes target the document currently in the WebView, before the page
                    // below has loaded. onPageFinished writes the same keys again once the portal
                    // page is in place.
                    webView.evaluateJavascript("localStorage.setItem('bw_app_token', '" + FCMtoken + "');", null);
                    webView.evaluateJavascript("localStorage.setItem('bw_GPS_mapX', '" + mapX + "');", null);
                    webView.evaluateJavascript("localStorage.setItem('bw_GPS_mapY', '" + mapY + "');", null);
                    webView.evaluateJavascript("localStorage.setItem('bw_GPS_mapZ', '" + mapZ + "');", null);
                } else {
                    webView.loadUrl("javascript:localStorage.setItem('bw_app_token', '" + FCMtoken + "');");
                    webView.loadUrl("javascript:localStorage.setItem('bw_GPS_mapX', '" + mapX + "');");
                    webView.loadUrl("javascript:localStorage.setItem('bw_GPS_mapY', '" + mapY + "');");
                    webView.loadUrl("javascript:localStorage.setItem('bw_GPS_mapZ', '"+mapZ+"');");
                }

                if (link != null && !link.equals("")) {
                    webView.loadUrl(link);
                } else {
                    webView.loadUrl("https://portal.example/?fcm_token="+FCMtoken);
                }
            } else { //이미 가입자였을 경우

                FCMtoken = FirebaseInstanceId.getInstance().getToken();
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript("localStorage.setItem('bw_app_token', '" + FCMtoken + "');", null);
                    webView.evaluateJavascript("localStorage.setItem('bw_GPS_mapX', '" + mapX + "');", null);
                    webView.evaluateJavascript("localStorage.setItem('bw_GPS_mapY', '" + mapY + "');", null);
                    webView.evaluateJavascript("localStorage.setItem('bw_GPS_mapZ', '" + mapZ + "');", null);
                } else {
                    webView.loadUrl("javascript:localStorage.setItem('bw_app_token', '" + FCMtoken + "');");
                    webView.loadUrl("javascript:localStorage.setItem('bw_GPS_mapX', '" + mapX + "');");
                    webView.loadUrl("javascript:localStorage.setItem('bw_GPS_mapY', '" + mapY + "');");
                    webView.loadUrl("javascript:localStorage.setItem('bw_GPS_mapZ', '" + mapZ + "');");
                }
                if (link != null && !link.equals("")) {
                    webView.loadUrl(link);
                } else {
                    webView.loadUrl("https://portal.example/mypage.php?fcm_token="+FCMtoken);
                }
            }
        } else {
            showDialog("알림", "인터넷접속이 원활하지 않습니다. WI-FI/3G 등의 네트워크 상태를 확인 후 이용 부탁드립니다!");
        }

        // Subscribes this install to the sangganet topic; the token call after it discards its
        // result.
        FirebaseMessaging.getInstance().subscribeToTopic("sangganet");
        FirebaseInstanceId.getInstance().getToken();

        //==========뱃지 초기화===========
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                SharedPreferences prefBadge = getSharedPreferences("badgeNum", Activity.MODE_PRIVATE);
                int badgeSize = prefBadge.getInt("badgeNum", 0);

                if (badgeSize > 0) {
                    NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    NotificationChannel mChannel = new NotificationChannel("sangganet", "sangganet", NotificationManager.IMPORTANCE_DEFAULT);
                    mNotificationManager.createNotificationChannel(mChannel);
                    mNotificationManager.cancelAll();
                }

                SharedPreferences.Editor editor = prefBadge.edit();
                editor.putInt("badgeNum", 0);
                editor.commit();
            } catch (Exception ex) {
                Log.d(TAG, ex.getMessage());
            }
        } else {
            // Below O, the launcher badge is set to 0 first. If Badges throws
            // BadgesNotSupportedException, the commit is skipped, and the stored count keeps its
            // old value.
            try {
                int count = 0;
                Badges.setBadge(this, count);

                SharedPreferences prefBadge = getSharedPreferences("badgeNum", Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefBadge.edit();

                editor.putInt("badgeNum", count);
                editor.commit();
            } catch (BadgesNotSupportedException badgesNotSupportedException) {
                Log.d(TAG, badgesNotSupportedException.getMessage());
            }
        }
        //============================
    }

    /******************************************************************************
     * 알림창을 띄우는 함수
     ******************************************************************************/
    private void showDialog(String title, String msg) {
        // Used for the offline notice. Its only button dismisses the dialog and finishes the
        // activity, so the app closes after the user reads it.
        AlertDialog.Builder ad = new AlertDialog.Builder(this);

        ad.setTitle(title);
        ad.setMessage(msg);
        ad.setPositiveButton("확인",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        finish();
                    }
                });
        ad.create();
        ad.show();
    }

    // app 종료 확인 dialog
    private void DialogExit() {

        // setCancelable(false) keeps the dialog open until the user picks a button. Yes finishes
        // the activity, and No only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage("프로그램을 종료하시겠습니까?").setCancelable(false)
                .setPositiveButton("예", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }

                }).setNegativeButton("아니오", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // 아니오를 선택했을경우
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.setTitle("종료");
        alert.setIcon(R.drawable.icon);
        alert.show();
    }

    /******************************************************************************
     * Back 키 정의
     ******************************************************************************/
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // BACK KEY 처리
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Only ACTION_DOWN of back is handled and returns true. A down within PERIOD of the
            // last recorded press opens the exit dialog; otherwise the WebView goes back if it
            // can, and the time is recorded. Back ACTION_UP returns false. Other keys go to super,
            // but false is returned whatever super returns.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                long currentTime = event.getDownTime();
                if (currentTime - lastPressedTime < PERIOD) {
                    DialogExit();
                } else {
                    if (webView.canGoBack()) {
                        webView.goBack();
                    }
                    lastPressedTime = event.getEventTime();
                }
                return true;
            }
        } else {
            super.onKeyDown(keyCode, event);

        }
        return false;
    }

    /**
     * Below LOLLIPOP, cookie syncing stops while the activity is paused and restarts in onResume.
     * Later versions persist cookies through CookieManager.flush in onPageFinished instead.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.i("onPause", "resumeTimers  ");
        Log.i("onPause", "isFinishing  ");

        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.getInstance().stopSync();
        }
    }

    /**
     * Resets the badge count in the same way as onCreate, so returning to the app also clears
     * notifications and the count.
     */
    @Override
    public void onResume() {
        super.onResume();

        //==========뱃지 초기화===========
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                SharedPreferences prefBadge = getSharedPreferences("badgeNum", Activity.MODE_PRIVATE);
                int badgeSize = prefBadge.getInt("badgeNum", 0);

                if (badgeSize > 0) {
                    NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    NotificationChannel mChannel = new NotificationChannel("sangganet", "sangganet", NotificationManager.IMPORTANCE_DEFAULT);
                    mNotificationManager.createNotificationChannel(mChannel);
                    mNotificationManager.cancelAll();
                }

                SharedPreferences.Editor editor = prefBadge.edit();
                editor.putInt("badgeNum", 0);
                editor.commit();
            } catch (Exception ex) {
                Log.d(TAG, ex.getMessage());
            }
        } else {
            try {
                int count = 0;
                Badges.setBadge(this, count);

                SharedPreferences prefBadge = getSharedPreferences("badgeNum", Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefBadge.edit();

                editor.putInt("badgeNum", count);
                editor.commit();
            } catch (BadgesNotSupportedException badgesNotSupportedException) {
                Log.d(TAG, badgesNotSupportedException.getMessage());
            }
        }
        //============================

        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.getInstance().startSync();
        }
    }

    /*******************************************************************************
     * 웹뷰의 메소드를 이름으로 찾아 호출하는 함수
     ******************************************************************************/
    private void callHiddenWebViewMethod(String name) {
        // Looks up a public, no-argument WebView method by name through reflection and invokes it
        // on webView. A missing method, blocked access or an exception thrown inside the method is
        // only logged.
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
                Log.i("", "No such method: " + name + e);
            } catch (IllegalAccessException e) {
                Log.i("", "Illegal Access: " + name + e);
            } catch (InvocationTargetException e) {
                Log.i("", "Invocation Target Exception: " + name + e);
            }
        }
    }

    /*******************************************************************************
     * 화면 권한 등에 대한 체크 함수
     ******************************************************************************/
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Acts only when the reply carries PERMISSIONS_REQUEST_CODE and one result for each
        // requested permission. The loop stops at the first denied entry and stores nothing.
        try {
            if (requestCode == PERMISSIONS_REQUEST_CODE && grantResults.length == REQUIRED_PERMISSIONS.length) {
                // 요청 코드가 PERMISSIONS_REQUEST_CODE 이고, 요청한 퍼미션 개수만큼 수신되었다면
                // 모든 퍼미션을 허용했는지 체크합니다.
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            Log.i("", "Permission Set Exception: "+ex.getMessage());
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Builds a name of the form JPEG_yyyyMMdd_HHmmss_. createTempFile adds random characters and
     * .jpg, and places the file in the public Pictures directory. A failure throws IOException,
     * which imageChooser catches to leave the camera out.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    /**
     * A cancelled pick or a foreign request code hands null to every pending callback and clears
     * both, so that the page's chooser does not stay waiting. A matching result goes to the
     * callback type that fits the API level.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != INPUT_FILE_REQUEST_CODE || resultCode != RESULT_OK) {
            if (mFilePathCallback != null) mFilePathCallback.onReceiveValue(null);
            if (mUploadMessage != null) mUploadMessage.onReceiveValue(null);
            mFilePathCallback = null;
            mUploadMessage = null;

            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mFilePathCallback == null) {
                super.onActivityResult(requestCode, resultCode, data);
                return;
            }

            // The array always has one element. That element is null when the result has no data
            // and no camera path has been recorded.
            Uri[] results = {getResultUri(data)};

            mFilePathCallback.onReceiveValue(results);
            mFilePathCallback = null;
        } else {
            if (mUploadMessage == null) {
                super.onActivityResult(requestCode, resultCode, data);
                return;
            }

            Uri result = getResultUri(data);

            Log.d(getClass().getName(), "openFileChooser : " + result);
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        }
    }

    /**
     * Empty result data means the camera wrote to the file prepared in imageChooser, so
     * mCameraPhotoPath is returned. From Lollipop on, the data string is used as is. Older
     * versions get "file:" plus the path that RealPathUtil resolves.
     */
    private Uri getResultUri(Intent data) {
        Uri result = null;
        if (data == null || TextUtils.isEmpty(data.getDataString())) {
            // If there is not data, then we may have taken a photo
            if (mCameraPhotoPath != null) {
                result = Uri.parse(mCameraPhotoPath);
            }
        } else {
            String filePath="";
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
                filePath = data.getDataString();
            } else {
                filePath = "file:" + RealPathUtil.getRealPath(this, data.getData());
            }
            result = Uri.parse(filePath);
        }

        return result;
    }

    //웹뷰에서 떠시시하는 Alert창같은 변경 설정을 위한 ProxyWebChromeClient 클래스
    private class ProxyWebChromeClient extends WebChromeClient {

        //자바스크립트의 alert창을 없애고, 토스트 메시지로 변경하여 보여주는 메소드 부분
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // Shows the alert text as a long toast, with no dialog. confirm() lets the script
            // continue, and returning true stops WebView from showing its own alert.
            Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
            result.confirm();
            return true;
        }

        /**
         * Grants twice the estimated size. Example: an estimate of 5 MB gives a 10 MB quota.
         */
        @Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		/**
		 * Lollipop-and-later entry point. A callback that is still pending gets null first, so
		 * only one chooser result is outstanding at any time.
		 */
		@Override
		public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            System.out.println("WebViewActivity A>5, OS Version : " + Build.VERSION.SDK_INT + "\t onSFC(WV,VCUB,FCP), n=3");

			// Double check that we don't have any existing callbacks
			if (mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(null);
			}

			mFilePathCallback = filePathCallback;

            imageChooser();

			return true;
		}

		//For Android 4.1+
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture)	{
            // Has no @Override. Pre-Lollipop WebView calls it by this signature. It replaces
            // mUploadMessage without releasing the previous callback.
            Log.d(getClass().getName(), "openFileChooser : "+acceptType+"/"+capture);
			mUploadMessage = uploadMsg;

			imageChooser();
		}

        /**
         * MIME filter for the file picker, so only images are offered.
         */
        private static final String TYPE_IMAGE = "image/*";
		/**
		 * Builds a chooser whose main intent is the image picker. Camera capture is added as an
		 * extra option only when a camera app resolves and a temporary file could be created. The
		 * camera writes to that file, and its "file:" path is kept for getResultUri.
		 */
		private void imageChooser() {
			// Create camera capture image intent
			Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			if (intentCamera.resolveActivity(getPackageManager()) != null) {
				// Create the File where the photo should go
                File imageFile = null;
                try {
                    imageFile = createImageFile();
                    intentCamera.putExtra("PhotoPath", mCameraPhotoPath);
                } catch (IOException ex) {
                    // Error occurred while creating the File
                    Log.e(getClass().getName(), "Unable to create Image File", ex);
                }

				// Continue only if the File was successfully created
				if (imageFile != null) {
					// The "file:" form matches what getResultUri parses when the camera returns no
					// data.
					mCameraPhotoPath = "file:" + imageFile.getAbsolutePath();
					intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
				} else {
                    // When no file could be created, the camera option is dropped, and pickIntents
                    // becomes an empty array.
                    intentCamera = null;
				}
			}

			// File browser
			Intent intentFileSelect = new Intent(Intent.ACTION_GET_CONTENT);
			intentFileSelect.addCategory(Intent.CATEGORY_OPENABLE);
			intentFileSelect.setType(TYPE_IMAGE);

			// Chooser
			Intent[] pickIntents = intentCamera!=null?new Intent[]{intentCamera}: new Intent[0];
            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
			chooserIntent.putExtra(Intent.EXTRA_INTENT, intentFileSelect);
			chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, pickIntents);

			Log.d("imageChooser", "파일 업로드 띄우기");
			startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);
		}

	}

    //웹뷰의 Client 클래스를 상속받는 HelloWebViewClient 클래스
    public class HelloWebViewClient extends WebViewClient {
        /**
         * Once a page has loaded, its history is cleared if the URL contains main.php, input.php
         * or ghfgfg.php, so back cannot return past those pages. Cookies are then persisted in the
         * way that fits the API level, and the token and coordinates are written into this page's
         * localStorage.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            if (url.indexOf("main.php")>=0 || url.indexOf("input.php")>=0 || url.indexOf("ghfgfg.php")>=0) {
                view.clearHistory();
            }
            currUrl = url;

            if (Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP) {
                CookieSyncManager.getInstance().sync();
            } else {
                CookieManager.getInstance().flush();
            }

            mapX = MyGPSobj.getMapX();
            mapY = MyGPSobj.getMapY();
            mapZ = MyGPSobj.getMapZ();
            FCMtoken = FirebaseInstanceId.getInstance().getToken();
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
                webView.evaluateJavascript("localStorage.setItem('bw_app_token', '" + FCMtoken + "');", null);
                webView.evaluateJavascript("localStorage.setItem('bw_GPS_mapX', '" + mapX + "');", null);
                webView.evaluateJavascript("localStorage.setItem('bw_GPS_mapY', '" + mapY + "');", null);
                webView.evaluateJavascript("localStorage.setItem('bw_GPS_mapZ', '" + mapZ + "');", null);
            } else {
                webView.loadUrl("javascript:localStorage.setItem('bw_app_token', '" + FCMtoken + "');");
                webView.loadUrl("javascript:localStorage.setItem('bw_GPS_mapX', '" + mapX + "');");
                webView.loadUrl("javascript:localStorage.setItem('bw_GPS_mapY', '" + mapY + "');");
                webView.loadUrl("javascript:localStorage.setItem('bw_GPS_mapZ', '" + mapZ + "');");
            }
        }

        //메소드 오버라이딩을 통해 웹뷰에서 변경되는 URL이 발생될때
        // 인위적 (사용자가 직접입력한 URL뿐만아니라, 버튼 onclick등의 이벤트를 통한 클릭으로 변경된 URL 포함)
        //그 즉시 URL 주소를 읽을 수 있는 부분
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("tel:")) { //변경되는 URL주소가 인텐트를 통해 전화걸기인 tel: 일 경우, 전화 걸 수 있는 안드로이드 화면 (다이얼)로 넘어가게끔.
                Intent tel = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                startActivity(tel);
            } else if (url.startsWith("mailto:")) { //변경되는 URL주소가 인텐트를 통해 이메일주소 입력되는 mailto: 일 경우, 이메일 작성 가능한 안드로이드 화면으로 넘어가게끔
                String sTo = url.replace("mailto:", "");
                Intent it = new Intent(Intent.ACTION_SEND);
                it.setType("plain/text");
                it.putExtra(Intent.EXTRA_EMAIL, new String[] {sTo});
                it.putExtra(Intent.EXTRA_SUBJECT, "제목");
                it.putExtra(Intent.EXTRA_TEXT, "내용");
                startActivity(Intent.createChooser(it, "이메일 전송"));
            }  else if (url.startsWith("blankurl:")) { //변경되는 URL주소가 blankurl: 일 경우, 뒤의 주소를 크롬 브라우저로 열도록
                String sTo = url.replace("blankurl:", "");
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sTo));
                intent.setPackage("com.android.chrome");
                startActivity(intent);
            } else if (url.startsWith("https://portal.example/")) {
                // 포털 주소는 웹뷰 안에서 직접 로딩
                view.loadUrl(url);
            } else if (url.startsWith("http:") || url.startsWith("https:")) {
                // 다른 http, https 주소는 HybridApp 연결이 없는 브라우저로 연다
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }

            //true를 리턴하여 웹뷰가 기본 방식으로 URL을 처리하지 않게 한다.
            return true;
        }

        //기타 에러가 났을때의 Log를 받고싶으면 아래 메소드 오버라이딩을 해주면 된다.
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Uses the pre-API 23 error callback and only logs the code and URL.
            super.onReceivedError(view, errorCode, description, failingUrl);
            Log.d(getClass().getName(), "Code:"+errorCode+" URL : "+failingUrl);
        }
    }

    // AndroidBridge 클래스는 웹페이지의 Javascript에서 호출하기 위해 사용하는 class이다.
    private class AndroidBridge {
        /**
         * Stored but not read by the methods shown; they use the outer activity directly.
         */
        Context mContext;

        /**
         * Instantiate the interface and set the context
         */
        AndroidBridge(Context context) {
            mContext = context;

        }

        /**
         * Refreshes the coordinates and token and posts the localStorage write to the main thread.
         * It returns before that write runs. The result is id, password, email and token joined
         * with commas, so for id u1, password p, email e and token T it is "u1,p,e,T". With no
         * stored record, it is ",,,T".
         */
        @JavascriptInterface
        public String getInfo() {
            mapX = MyGPSobj.getMapX();
            mapY = MyGPSobj.getMapY();
            mapZ = MyGPSobj.getMapZ();
            FCMtoken = FirebaseInstanceId.getInstance().getToken();
            // 웹뷰는 Main쓰레드에서만 조작할 수 있으므로 handler를 통해 실행
            handler.post(new Runnable(){
                @Override
                public void run() {
                    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
                        webView.evaluateJavascript("localStorage.setItem('bw_app_token', '"+FCMtoken+"');", null);
                        webView.evaluateJavascript("localStorage.setItem('bw_GPS_mapX', '"+mapX+"');", null);
                        webView.evaluateJavascript("localStorage.setItem('bw_GPS_mapY', '"+mapY+"');", null);
                        webView.evaluateJavascript("localStorage.setItem('bw_GPS_mapZ', '"+mapZ+"');", null);
                    } else {
                        webView.loadUrl("javascript:localStorage.setItem('bw_app_token', '"+FCMtoken+"');");
                        webView.loadUrl("javascript:localStorage.setItem('bw_GPS_mapX', '"+mapX+"');");
                        webView.loadUrl("javascript:localStorage.setItem('bw_GPS_mapY', '"+mapY+"');");
                        webView.loadUrl("javascript:localStorage.setItem('bw_GPS_mapZ', '"+mapZ+"');");

                    }
                }
            });

            ArrayList retVal = DBhelper.getResult();
            if (retVal.size()>0) {
                userIdVar = retVal.get(0).toString();
                userPassVar = retVal.get(1).toString();
                userEmailVar = retVal.get(2).toString();
            }

            return userIdVar+","+userPassVar+","+userEmailVar+","+FCMtoken;
        }

        /**
         * The parameters shadow the activity fields of the same names, so the fields are not
         * changed here. loadPageRunnable reads the stored record back from DBhelper 50 ms later,
         * on the main thread.
         */
        @JavascriptInterface
        public void setInfo(String userIdVar, String userPassVar, String userEmailVar) {
            DBhelper.insert(userIdVar, userPassVar, userEmailVar);
            mHandler.postDelayed(loadPageRunnable, 50);
        }

        /**
         * commit() writes synchronously to the pref file before returning. The same pattern
         * applies to group, biv and area.
         */
        @JavascriptInterface
        public void setAlarm(String alarm) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("alarm", alarm);
            editor.commit();
        }

        /**
         * Returns "1" until setAlarm has stored a value.
         */
        @JavascriptInterface
        public String getAlarm() {
            return pref.getString("alarm", "1");	// 초기 default값: 1
        }

        @JavascriptInterface
        public void setGroup(String group) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("group", group);
            editor.commit();
        }

        /**
         * Returns "[1]" until setGroup has stored a value.
         */
        @JavascriptInterface
        public String getGroup() {
            return pref.getString("group", "[1]");
        }

        @JavascriptInterface
        public void setBiv(String biv) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("biv", biv);
            editor.commit();
        }

        /**
         * Returns "1" until setBiv has stored a value.
         */
        @JavascriptInterface
        public String getBiv() {
            return pref.getString("biv", "1");
        }

        @JavascriptInterface
        public void setArea(String area) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("area", area);
            editor.commit();
        }

        /**
         * Returns an empty string until setArea has stored a value.
         */
        @JavascriptInterface
        public String getArea() {
            return pref.getString("area","");
        }
    /**
     * Opens the messaging screen with only the body filled in; no recipient is set.
     */
    @JavascriptInterface
    public void sendSms(final String message) {
        //JS 인터페이스의 메소드는 Main쓰레드가 아닌 곳에서 실행되므로
        //Runnable 객체를 handler에 넘겨 안드로이드 UI와 관련된 내용을 처리해줌
        handler.post(new Runnable(){
            @Override
            public void run() {
                Intent mms = new Intent(Intent.ACTION_VIEW);
                mms.putExtra("sms_body", message);
                mms.setType("vnd.android-dir/mms-sms");
                startActivity(mms);
            }
        });
    }
        /**
         * An empty start or end selects a fixed built-in instant. Otherwise the value must be
         * decimal epoch milliseconds for Long.parseLong. The event is marked all-day. Because the
         * intent starts from the base context rather than an activity, it needs
         * FLAG_ACTIVITY_NEW_TASK. Any failure to start the calendar is ignored.
         */
        @JavascriptInterface
    public void viewCalendar(final String startDate, final String endDate){
        final Context cont = getBaseContext();
        handler.post(new Runnable(){
            @Override
            public void run() {
                long startTime=0, endTime=0;


                if("".equals(startDate)){
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(2014, Calendar.MARCH, 1, 7, 30);
                    startTime = calendar.getTimeInMillis();
                } else
                    startTime = Long.parseLong(startDate);


                if("".equals(endDate)){
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(2014, Calendar.MARCH, 28, 8, 30);
                    endTime = calendar.getTimeInMillis();
                } else
                    endTime = Long.parseLong(endDate);

                Intent intent = new Intent(Intent.ACTION_EDIT);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setType("vnd.android.cursor.item/event");
                intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startTime);
                intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime);
                intent.putExtra(CalendarContract.Events.TITLE, "일정");
                intent.putExtra(CalendarContract.Events.DESCRIPTION, "설명");
                intent.putExtra(CalendarContract.Events.EVENT_LOCATION, "");
                intent.putExtra(CalendarContract.Events.ALL_DAY, true);
                try {
                    cont.startActivity(intent);
                } catch (Exception excp) {

                }
            }
        });
    }

  /**
   * Opens the given URL in an external viewer with no prefix check, on the thread that calls the
   * bridge.
   */
  @JavascriptInterface
    public void toBrowser(String url) {
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    startActivity(intent);
  }

}
}
