/*
 * Robolectric tests that drive FirstActivity against a local LookupSite HTTP server and check what
 * the screen shows after each exchange. Each test calls launch first, which fills activity and
 * controller for the helpers and assertions. A click or launch only queues DownloadService
 * intents, so Start.serveAll or Start.serveNext must run them before the results can be checked.
 * The static DownloadService.cookies carries the session between the service and the tests, so
 * code(DownloadService.cookies) reads the captcha the app was last shown. setUp and tearDown open
 * and close one server per test.
 */
package info.sollario.kimbunumara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;

import com.google.android.gms.analytics.GoogleAnalytics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import site.LookupSite;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FirstActivityTest {
    /**
     * Toast text the tests expect whenever a request fails, whether the server is stopped or a
     * page answers with a status other than 200.
     */
    private static final String TIMEOUT = "Internet bağlantınız zaman aşımına uğradı. Lütfen Yeniden Deneyin.";
    /**
     * Used to inspect the services and activities that were started and to reach the package
     * manager and the connectivity manager.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private LookupSite site;
    /**
     * Kept so a test can drive the lifecycle further, as the tracker test does with pause and
     * stop; null until launch runs.
     */
    private ActivityController<FirstActivity> controller;
    private FirstActivity activity;

    @Before
    public void setUp() throws Exception {
        // The cookie string is static and outlives each test, so it is emptied to keep one test's
        // session out of the next.
        DownloadService.cookies = "";
        site = new LookupSite();
    }

    @After
    public void tearDown() {
        site.stop();
    }

    private void launch() {
        // setup() creates, starts and resumes the activity; the first "get" request it starts
        // stays queued until a test serves it.
        controller = Robolectric.buildActivity(FirstActivity.class).setup();
        activity = controller.get();
    }

    private void lookUp(String number, String code) {
        activity.etNumber.setText(number);
        activity.etCode.setText(code);
        // The click only queues the post, and serveAll then runs it together with any captcha
        // request that follows, so the answer can be read as soon as this returns.
        activity.btnPost.performClick();
        Start.serveAll();
    }

    private int background() {
        // This cast fails if the layout background is anything but a plain color.
        return ((ColorDrawable) activity.mainLayout.getBackground()).getColor();
    }

    private int color(int id) {
        return activity.getResources().getColor(id);
    }

    @Test
    public void launchShowsTheCaptchaOfTheSession() {
        launch();
        assertNotNull(activity.getSupportActionBar());
        assertNotNull(activity.findViewById(R.id.adMob));
        // At this point the service has only been started, not run, and the first request in the
        // queue is a "get".
        assertEquals("get", shadowOf(app).peekNextStartedService().getStringExtra(DownloadService.METHOD));
        Start.serveAll();
        // The stand-in drew a code for the session whose cookie the first page gave.
        assertNotNull(site.code(DownloadService.cookies));
        Bitmap captcha = ((BitmapDrawable) activity.ivCaptcha.getDrawable()).getBitmap();
        // The shown bitmap keeps the server's width: an 8 px margin plus 22 px per digit, so 118
        // for a five-digit code.
        assertEquals(8 + 22 * 5, captcha.getWidth());
        // Rounded corners: a corner is cleared, the middle is kept.
        assertEquals(0, Color.alpha(captcha.getPixel(0, 0)));
        // The point is half of the width (59) and halfway down the 40-pixel height.
        assertEquals(255, Color.alpha(captcha.getPixel(captcha.getWidth() / 2, 20)));
        assertEquals(View.GONE, activity.pbGettingNumber.getVisibility());
    }

    @Test
    public void lookupShowsTheListedNameOnBgThirdAndAsksForANewCaptcha() {
        launch();
        Start.serveAll();
        // Reads the code that the server stored for the session named in the cookie the app kept.
        String code = site.code(DownloadService.cookies);
        activity.etNumber.setText("+90 505 987 65 43");
        activity.etCode.setText(code);
        activity.btnPost.performClick();
        // With the post queued but not yet served, the progress bar is shown and the captcha is
        // hidden.
        assertEquals(View.VISIBLE, activity.pbGettingNumber.getVisibility());
        assertEquals(View.GONE, activity.ivCaptcha.getVisibility());
        Start.serveAll();
        assertEquals("Mehmet Kaya", activity.txtName.getText().toString());
        // The number field is rewritten to eleven digits, with +90 and the spaces replaced by a
        // leading 0, which is the form the server accepts.
        assertEquals("05059876543", activity.etNumber.getText().toString());
        // The server removes a code once it answers a lookup, so the old code is of no further use
        // and the field is emptied.
        assertEquals("", activity.etCode.getText().toString());
        assertEquals(color(R.color.bg_third), background());
        assertEquals(View.VISIBLE, activity.ivCaptcha.getVisibility());
        // Not null only because a fresh captcha was fetched after the answer; the lookup itself
        // removed the previous code.
        assertNotNull("a new captcha", site.code(DownloadService.cookies));
    }

    @Test
    public void wrongCodeUnlistedAndInvalidNumbersShowOnBgError() {
        launch();
        Start.serveAll();
        // The wrong code also removes the session's code, and serveAll fetches the new captcha
        // that the next lookUp reads.
        lookUp("0532 123 45 67", "wrong");
        assertEquals("Güvenlik Kodu Yanlış", activity.txtName.getText().toString());
        assertEquals(color(R.color.bg_error), background());
        // Normalizes to eleven digits starting with 0, so it passes the format check but has no
        // name.
        lookUp("0532 000 00 00", site.code(DownloadService.cookies));
        assertEquals("Numara Bulunamadı", activity.txtName.getText().toString());
        assertEquals(color(R.color.bg_error), background());
        // "532" cannot form eleven digits starting with 0; the server checks the code before the
        // format, so a valid code is passed to reach this answer.
        lookUp("532", site.code(DownloadService.cookies));
        assertEquals("Hatalı Numara", activity.txtName.getText().toString());
        assertEquals(color(R.color.bg_error), background());
    }

    @Test
    public void failedRequestsToastAndAFailedPostAsksForANewCaptcha() {
        // The server is stopped before launch, so every request fails, including the first captcha
        // "get".
        site.stop();
        launch();
        Start.serveAll();
        assertEquals(TIMEOUT, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // The number is left empty, and the test shows that the post is sent anyway.
        activity.etCode.setText("12345");
        activity.btnPost.performClick();
        // serveNext runs a single intent, so the order can be checked: first the failed post, then
        // the captcha request it causes.
        assertEquals("post", Start.serveNext().getStringExtra(DownloadService.METHOD));
        assertEquals(TIMEOUT, ShadowToast.getTextOfLatestToast());
        assertEquals("", activity.etCode.getText().toString());
        assertTrue(activity.etCode.hasFocus());
        assertEquals("get", Start.serveNext().getStringExtra(DownloadService.METHOD));
    }

    @Test
    public void aStatusOtherThan200IsCanceledAndAnEmptyCaptchaIsAServerProblem() throws Exception {
        launch();
        Start.serveAll();
        ShadowToast.reset();
        // No context matches this path, so the server answers 404.
        startGet("http://www.turktuccar.com/yok.php");
        assertEquals(TIMEOUT, ShadowToast.getTextOfLatestToast());
        // The first page answers 200 with no body.
        startGet("http://www.turktuccar.com/numara-sorgula/");
        assertEquals(color(R.color.bg_error), background());
        assertEquals("sunucuda sorun oluştu\n güncellemeyi bekleyin", activity.txtName.getText().toString());
        // A body that is no image, here the lookup's text answer, leaves no captcha.
        startGet("http://www.turktuccar.com/ara2.php");
        assertNull(((BitmapDrawable) activity.ivCaptcha.getDrawable()).getBitmap());
    }

    /**
     * Starts the service directly with any URL, bypassing the UI, then serves it and any requests
     * that follow.
     */
    private void startGet(String url) {
        activity.startService(new Intent(activity, DownloadService.class)
                .putExtra(DownloadService.METHOD, "get").putExtra(DownloadService.URL, url));
        Start.serveAll();
    }

    @Test
    public void withoutNetworkNoRequestIsSentAndTheAdIsHidden() {
        // With no active network, the app treats the device as offline.
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        launch();
        assertEquals("Internet bağlantısı yok.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.adView.getVisibility());
        assertEquals(View.GONE, activity.pbGettingNumber.getVisibility());
        activity.btnPost.performClick();
        // The click sends nothing, so no service intent is queued.
        assertNull(shadowOf(app).getNextStartedService());
        // One toast appears at launch and one at the click.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(View.GONE, activity.pbGettingNumber.getVisibility());
        assertEquals(View.VISIBLE, activity.ivCaptcha.getVisibility());
    }

    @Test
    public void playStoreItemOpensTheMarketOrElseTheStorePage() {
        launch();
        // By default Robolectric records any started intent, so the market link counts as opened.
        shadowOf(activity).clickMenuItem(R.id.action_play_store);
        assertEquals(Uri.parse("market://details?id=info.sollario.kimbunumara"),
                shadowOf(activity).getNextStartedActivity().getData());
        Uri web = Uri.parse("http://play.google.com/store/apps/details?id=info.sollario.kimbunumara");
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Registers a browser only for the web page, so the market intent now has no handler.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
        // From here on, an intent with no handler throws ActivityNotFoundException, and the app
        // then falls back to the web address.
        shadowOf(app).checkActivities(true);
        shadowOf(activity).clickMenuItem(R.id.action_play_store);
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void oneTrackerPerNameIsMadeLazilyAndStartAndStopAreReported() {
        launch();
        // GLOBAL is only made on demand; the next assertion shows APP_TRACKER was already made at
        // launch.
        assertFalse(activity.mTrackers.containsKey(FirstActivity.TrackerName.GLOBAL_TRACKER));
        assertSame(activity.mTrackers.get(FirstActivity.TrackerName.APP_TRACKER),
                activity.getTracker(FirstActivity.TrackerName.APP_TRACKER));
        assertSame(activity.getTracker(FirstActivity.TrackerName.GLOBAL_TRACKER),
                activity.getTracker(FirstActivity.TrackerName.GLOBAL_TRACKER));
        assertNotSame(activity.getTracker(FirstActivity.TrackerName.GLOBAL_TRACKER),
                activity.getTracker(FirstActivity.TrackerName.ECOMMERCE_TRACKER));
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(activity);
        // Read after launch, so the count already includes the start that launch reported.
        int started = ReflectionHelpers.getField(analytics, "startedActivities");
        // Stopping the activity reports the stop, which lowers the count by one.
        controller.pause().stop();
        assertEquals(started - 1, (int) ReflectionHelpers.getField(analytics, "startedActivities"));
    }

    @Test
    public void theBannerGetsTheRequestAndShowsAgainOnALookup() {
        launch();
        // The stub view keeps the exact request passed to loadAd.
        assertSame(activity.adRequest, ReflectionHelpers.getField(activity.adView, "request"));
        // The banner is hidden by hand; a lookup click must show it again.
        activity.adView.setVisibility(View.GONE);
        activity.btnPost.performClick();
        assertEquals(View.VISIBLE, activity.adView.getVisibility());
    }
}
