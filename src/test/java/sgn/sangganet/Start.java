package sgn.sangganet;

import android.app.AlertDialog;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;
import static sgn.sangganet.MainActivityTest.launch;
import static sgn.sangganet.MainActivityTest.webView;

/**
 * Starts the app in its host, Robolectric, as the launcher does (with -Dlink=URL: a LINK extra, as a
 * notification does), and prints what the screen holds. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        WebView webView = webView(launch(System.getProperty("link")).get());
        System.out.println("loaded: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("localStorage: " + shadowOf(webView).getLastEvaluatedJavascript());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) {
            System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
        }
    }
}
