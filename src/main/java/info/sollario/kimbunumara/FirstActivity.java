/*
 * Single screen that looks up a phone number through DownloadService and shows the answer. On
 * creation it asks the service for a captcha. The button then posts the typed number and code,
 * showing a progress bar and hiding the captcha until a reply comes. The receiver gets the service
 * broadcasts only between onResume and onPause; it shows the captcha, or sets the reply text and a
 * background color chosen from that text, and requests a fresh captcha after each post reply. The
 * screen also keeps lazily created analytics trackers and loads a banner ad.
 */
package info.sollario.kimbunumara;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class FirstActivity extends ActionBarActivity {

    /**
     * Passed to the service as the URL extra of each captcha request.
     */
    public static final String CAPTCHA_URL = "http://www.turktuccar.com/security.php";
    /**
     * Property id used only when the GLOBAL_TRACKER tracker is created.
     */
    private static final String PROPERTY_ID = "UA-00000000-0";
    private static final String TAG = "MyApp";
    LinearLayout mainLayout;
    public static int GENERAL_TRACKER = 0;
    /**
     * Trackers created so far, keyed by name and filled lazily by getTracker.
     */
    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
    Button btnPost;
    AdView adView;
    TextView txtName;
    EditText etNumber, etCode;
    LinearLayout secondLayout, thirdLayout;
    ImageView ivCaptcha;
    ProgressBar pbGettingNumber;
    AdRequest adRequest;
    private boolean isAdLoaded;
    private boolean canBeShown;
    private Animation slide_in_right;
    private Animation slide_out_left;

    // The broadcast receiver runs in the UI thread and can update the UI
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Broadcasts without extras are ignored.
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // getInt yields 0 when the key is absent, and RESULT_CANCELED is 0, so a missing
                // result is handled as a failure; RESULT_OK is -1.
                int resultCode = bundle.getInt(DownloadService.RESULT);
                String method = bundle.getString(DownloadService.METHOD);
                switch (resultCode) {
                    case Activity.RESULT_OK:

                        // Empty or missing bytes show an error text and background. The break
                        // leaves the switch before the captcha is made visible again.
                        if (method.equalsIgnoreCase("get")) {
                            pbGettingNumber.setVisibility(View.GONE);
                            Log.i("GET", "GET Received.");
                            byte[] byteArray = bundle.getByteArray(DownloadService.CAPTCHA_ARRAY);
                            if (byteArray == null || byteArray.length == 0) {
                                mainLayout.setBackgroundColor(getResources().getColor(R.color.bg_error));
                                txtName.setText("sunucuda sorun oluştu\n güncellemeyi bekleyin");
                                break;
                            }
                            // May be null when the bytes are not an image, which clears the image
                            // view.
                            Bitmap captcha = byteArrayToBitmap(byteArray);
                            ivCaptcha.setImageBitmap(captcha);

                        } else if (method.equalsIgnoreCase("post")) {
                            pbGettingNumber.setVisibility(View.GONE);
                            Log.i("POST", "POST Received.");

                            // The number field is refilled with the service's normalized form and
                            // the code field is cleared for the next captcha.
                            String number = bundle.getString(DownloadService.NUMBER);
                            String name = bundle.getString(DownloadService.NAME);
                            txtName.setText(name);
                            etCode.setText("");
                            etNumber.setText(number);
                            // The background is chosen from substrings of the reply: wrong code,
                            // number not found or invalid number give the error color, and any
                            // other reply gives the third color.
                            if (name.contains("Güvenlik Kodu Yanlış")) {
                                mainLayout.setBackgroundColor(getResources().getColor(R.color.bg_error));
                            } else {
                                mainLayout.setBackgroundColor(getResources().getColor(R.color.bg_second));
                                if (name.contains("Numara Bulunamadı")) {
                                    mainLayout.setBackgroundColor(getResources().getColor(R.color.bg_error));
                                } else if (name.contains("Hatalı Numara")) {
                                    mainLayout.setBackgroundColor(getResources().getColor(R.color.bg_error));
                                } else {
                                    mainLayout.setBackgroundColor(getResources().getColor(R.color.bg_third));
                                }
                            }
                            // A new captcha is requested after every successful post reply,
                            // whatever the reply says.
                            intentGetCaptcha();
                        }
                        // Reached for a post reply and for a get with non-empty bytes.
                        ivCaptcha.setVisibility(View.VISIBLE);

                        break;
                    // On failure the code field is cleared. Only a failed post requests a new
                    // captcha and focuses the code field; a failed get just shows the old captcha
                    // again.
                    case Activity.RESULT_CANCELED:
                        Toast.makeText(FirstActivity.this, "Internet bağlantınız zaman aşımına uğradı. Lütfen Yeniden Deneyin.", Toast.LENGTH_SHORT).show();
                        pbGettingNumber.setVisibility(View.GONE);
                        ivCaptcha.setVisibility(View.VISIBLE);
                        etCode.setText("");
                        if (method.equalsIgnoreCase("post")) {
                            intentGetCaptcha();
                            requestFocusAndShowKeyboard(etCode);
                        }
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Enum used to identify the tracker that needs to be used for tracking.
     */
    public enum TrackerName {
        APP_TRACKER, // Tracker used only in this app.
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }

    /**
     * Creates each tracker at most once and reuses it. APP_TRACKER and ECOMMERCE_TRACKER both use
     * the XML configuration, while GLOBAL_TRACKER uses the property id. The method is synchronized
     * because it checks and then fills the shared map.
     */
    synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker tracker = trackerId == TrackerName.APP_TRACKER ? analytics.newTracker(R.xml.app_tracker)
                    : trackerId == TrackerName.GLOBAL_TRACKER ? analytics.newTracker(PROPERTY_ID)
                    : analytics.newTracker(R.xml.app_tracker);
            mTrackers.put(trackerId, tracker);

        }
        return mTrackers.get(trackerId);
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Reports start and stop to analytics, paired with onStop below.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first);
        initialize();
        setListeners();
        // Asks for the first captcha as soon as the views and listeners are ready.
        intentGetCaptcha();
        getTracker(TrackerName.APP_TRACKER);
    }

    private void initialize() {

        mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
        etNumber = (EditText) findViewById(R.id.etNumber);
        ivCaptcha = (ImageView) findViewById(R.id.ivCaptcha);
        pbGettingNumber = (ProgressBar) findViewById(R.id.pbGettingNumber);
        etCode = (EditText) findViewById(R.id.etCode);
        txtName = (TextView) findViewById(R.id.txtInfo);
        btnPost = (Button) findViewById(R.id.btnPost);
        adView = (AdView) findViewById(R.id.adMob);

        // The emulator is marked as a test device for the ad request.
        adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
        adView.loadAd(adRequest);
    }

    private void setListeners() {
        btnPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows the progress bar in place of the captcha and clears the old reply before
                // posting.
                hideKeyboard();
                pbGettingNumber.setVisibility(View.VISIBLE);
                ivCaptcha.setVisibility(View.GONE);
                txtName.setText("");
                adView.setVisibility(View.VISIBLE);
                intentNumberPost();
            }
        });
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // Records that the banner finished loading.
                isAdLoaded = true;
            }
        });
    }

    /**
     * Focuses the view first so the implicit request to show the keyboard has a target.
     */
    private void requestFocusAndShowKeyboard(View v) {
        v.requestFocus();
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Starts a captcha download only when a network is connected. Otherwise it shows a toast and
     * hides the ad and the progress bar.
     */
    private void intentGetCaptcha() {
        if (isNetworkAvailable()) {
            final Intent newCaptcha = new Intent(FirstActivity.this, DownloadService.class);
            newCaptcha.putExtra(DownloadService.METHOD, "get");
            newCaptcha.putExtra(DownloadService.URL, CAPTCHA_URL);
            startService(newCaptcha);
        } else {
            Toast.makeText(this, "Internet bağlantısı yok.", Toast.LENGTH_SHORT).show();
            // Without a network no request is sent, and the ad and the progress bar are hidden.
            adView.setVisibility(View.GONE);
            pbGettingNumber.setVisibility(View.GONE);
        }
    }

    /**
     * Sends the number exactly as typed, since the service normalizes it, along with the code the
     * user read from the captcha.
     */
    private void intentNumberPost() {
        if (isNetworkAvailable()) {
            final Intent intent = new Intent(FirstActivity.this, DownloadService.class);
            intent.putExtra(DownloadService.METHOD, "post");
            String number = etNumber.getText().toString();
            intent.putExtra(DownloadService.NUMBER, number);
            String code = etCode.getText().toString();
            intent.putExtra(DownloadService.CODE, code);
            intent.putExtra(DownloadService.URL, CAPTCHA_URL);
            startService(intent);
        } else {
            Toast.makeText(this, "Internet bağlantısı yok.", Toast.LENGTH_SHORT).show();
            adView.setVisibility(View.GONE);
            pbGettingNumber.setVisibility(View.GONE);
            // Without a network the captcha is shown again, since the click handler hid it.
            ivCaptcha.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only if an active network exists and reports itself connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private Bitmap byteArrayToBitmap(byte[] byteArray) {
        Bitmap bmp = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
        // Bytes that are no image decode to null, which leaves the captcha empty.
        if (bmp == null) {
            return null;
        }
        // Rounds the corners with a 5-pixel radius.
        return getRoundedCornerBitmap(bmp, 5);
    }

    /**
     * Draws an opaque rounded rectangle as a mask, then draws the bitmap with SRC_IN so only
     * pixels inside the mask keep color. The ARGB_8888 output keeps the transparent corners.
     */
    private Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
        Bitmap output = Bitmap.createBitmap(bitmap
                .getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap
                .getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = pixels;

        paint.setAntiAlias(true);
        // Clears the new canvas to fully transparent so the corners stay empty.
        canvas.drawARGB(0, 0, 0, 0);
        // Under SRC_IN only the mask's alpha matters, so this gray never shows in the result.
        paint.setColor(0xff424242);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard using the code field's window token.
        imm.hideSoftInputFromWindow(etCode.getWindowToken(), 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listen for results broadcast by DownloadService
        IntentFilter statusIntentFilter = new IntentFilter(
                DownloadService.NOTIFICATION);
        // Registering here and unregistering in onPause means replies that arrive while the screen
        // is paused are not received.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, statusIntentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    /**
     * Opens the app's page in the store app, and falls back to the store's web page when no
     * activity handles the market scheme.
     */
    private void openOnGooglePlay() {
        final String appPackageName = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_first, menu);
        // Returning true shows the inflated menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch (item.getItemId()) {

            case R.id.action_play_store:
                // Opens the store page for this package.
                openOnGooglePlay();
                break;

            default:
                break;
        }

        // The base class handles the item after the switch, including the store item.
        return super.onOptionsItemSelected(item);
    }
}
