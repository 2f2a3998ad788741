package com.dalmevik.pasnl.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;

import com.dalmevik.pasnl.Config;
import com.dalmevik.pasnl.PasNL;
import com.dalmevik.pasnl.Prefs_;
import com.dalmevik.pasnl.R;
import com.dalmevik.pasnl.api.AccountConnectRequest;
import com.dalmevik.pasnl.api.ApiClient_;
import com.dalmevik.pasnl.api.RegisterRequest;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.StubServer;

/**
 * The help and info pages and the my-account site, opened as the app opens them; the WebView's page load is played
 * by fetching its URL from the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(sdk = 35)
public class InfoPagesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop();
        System.clearProperty("pasnl.server");
    }

    /** The scan screen's info button shows the scan help, and Up closes it. */
    @Test
    public void scanHelpFromTheScanScreen() {
        ScanActivity_ scan = Robolectric.buildActivity(ScanActivity_.class).create().get();
        scan.findViewById(R.id.bt_info).performClick();
        Intent intent = shadowOf(scan).getNextStartedActivity();

        HelpDetailActivity_ help = Robolectric.buildActivity(HelpDetailActivity_.class, intent).setup().get();
        assertEquals(Config.HELP_SCANNING_URL, shadowOf(webView(help)).getLastLoadedUrl());
        help.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(help.isFinishing());
        assertNull(shadowOf(help).getNextStartedActivity());
    }

    /** A page of the help list is fetched from the server, titled by its name; Up goes back to the list. */
    @Test
    public void helpPageFromTheList() throws Exception {
        startServer();
        Intent intent = new Intent(app, HelpDetailActivity_.class).putExtra("title", "Je account")
                .putExtra("url", String.format("https://api.service.example/api/v2/page/helpdetail/?id=%s", 42));
        HelpDetailActivity_ help = Robolectric.buildActivity(HelpDetailActivity_.class, intent).setup().get();
        assertEquals("Je account", help.getTitle().toString());
        assertTrue(page(help).contains("Met een account staan je kaarten veilig in de cloud."));
        help.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(MainActivity_.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());
    }

    /** Disclaimer, about and terms are the server's pages. */
    @Test
    public void infoPagesComeFromTheServer() throws Exception {
        startServer();
        assertTrue(page(Robolectric.buildActivity(DisclaimerActivity_.class).setup().get()).contains("<h1>Disclaimer</h1>"));
        assertTrue(page(Robolectric.buildActivity(AboutActivity_.class).setup().get()).contains("<h1>Over</h1>"));
        assertTrue(page(Robolectric.buildActivity(TermsAndConditionsActivity_.class).setup().get()).contains("<h1>Voorwaarden</h1>"));
    }

    /** Offline, a failed page shows the app's offline bar; its refresh loads the page again. */
    @Test
    public void offlinePageShowsTheOfflineBar() {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        DisclaimerActivity_ page = Robolectric.buildActivity(DisclaimerActivity_.class).setup().get();
        WebView webView = webView(page);
        String url = shadowOf(webView).getLastLoadedUrl();
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "net::ERR_INTERNET_DISCONNECTED", url);
        assertEquals(View.VISIBLE, page.findViewById(R.id.vg_offline).getVisibility());
        assertEquals(View.GONE, webView.getVisibility());

        webView.loadUrl("about:blank");
        page.findViewById(R.id.bt_refresh).performClick();
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        assertEquals(View.GONE, page.findViewById(R.id.vg_offline).getVisibility());
    }

    /** With an account, the drawer opens the my-account site in the browser; offline it says so instead. */
    @Test
    public void myAccountSiteOpensInTheBrowser() throws Exception {
        startServer();
        // The demo account connected on this device, which the start checks with the server.
        ApiClient_ api = new ApiClient_(app);
        api.registerDevice(new RegisterRequest("test-device", 1));
        String account = api.connectAccount(new AccountConnectRequest("test-device", "demo@example.com", PasNL.md5("demo1234"))).accountId;
        // A device creates the content provider before the first screen; Robolectric on first use.
        app.getContentResolver().query(Config.USER_CARDS_URI, null, null, null, null).close();
        new Prefs_(app).edit().firstStartup().put(false).showInstructions().put(false).accountid().put(account).apply();
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(main).getNextStartedActivity() != null) ;

        MainActivityTest.clickDrawer(main, R.id.drawer_my_pasnl);
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Config.localUrl(Config.MYPASNL_URL), browser.getDataString());

        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        MainActivityTest.clickDrawer(main, R.id.drawer_my_pasnl);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(app.getString(R.string.dialog_not_connected), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }


    private void startServer() throws Exception {
        server = new StubServer();
        System.setProperty("pasnl.server", server.start(0));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
    }

    private static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webview);
    }

    /** What the page's WebView gets from the address it loads. */
    private static String page(Activity activity) throws Exception {
        try (InputStream in = new URL(shadowOf(webView(activity)).getLastLoadedUrl()).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
