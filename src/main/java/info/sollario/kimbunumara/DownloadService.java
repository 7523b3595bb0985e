/*
 * Runs the network requests of a phone-number lookup on an IntentService worker thread and reports
 * each outcome back by local broadcast. The METHOD extra picks the job: "get" downloads a captcha
 * image and "post" submits a number together with the typed captcha code. One session cookie is
 * kept in the static `cookies` field. It is fetched once before the first captcha download and
 * then sent with every later captcha and post request, so a post carries the session only after a
 * get has stored it. Each broadcast uses the NOTIFICATION action and carries METHOD, a RESULT that
 * is RESULT_OK only for an HTTP 200 reply, and the payload, which is null on failure.
 */
package info.sollario.kimbunumara;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * IntentService handles queued intents one at a time on a single worker thread, so a get and a
 * later post never run at the same time.
 */
public class DownloadService extends IntentService {

    private int result = Activity.RESULT_CANCELED;

    /**
     * Extra keys shared by the request intents from FirstActivity and the result broadcasts it
     * reads back.
     */
    public static final String URL = "url";
    public static final String COOKIES = "cookies";
    public static final String NUMBER = "number";
    public static final String NAME = "name";
    public static final String CODE = "code";
    public static final String METHOD = "method";

    public static final String RESULT = "result";
    /**
     * Action of every result broadcast; FirstActivity registers its receiver with a filter on this
     * string.
     */
    public static final String NOTIFICATION = "info.sollario.kimbunumara";
    public static final String CAPTCHA_ARRAY = "captcha_array";
    /**
     * Static, so the session cookie outlives each handled intent while the process lives; an empty
     * value means no session has been fetched yet.
     */
    public static String cookies = "";

    /**
     * Socket read timeout of 30000 ms, so a silent server fails the request after 30 seconds.
     */
    private static final int TIMEOUT_SOCKET = 30000;
    private static final int TIMEOUT_CONNECTION = 0;

    public DownloadService() {
        super("DownloadService");
    }

    // will be called asynchronously by Android
    @Override
    protected void onHandleIntent(Intent intent) {
        // Matching is case-insensitive; any value other than get or post is ignored and no
        // broadcast is sent.
        String method = intent.getStringExtra(METHOD);
        if (method.equalsIgnoreCase("get")) {
            get(intent);
        } else if (method.equalsIgnoreCase("post")) {
            String number = intent.getStringExtra(NUMBER);
            String code = intent.getStringExtra(CODE);
            post(number, code);
        }
    }

    /**
     * Downloads the captcha from the URL extra and broadcasts its bytes. If the reply is 200 but
     * reading the body throws, bitmapArray stays null while the result is still RESULT_OK, and the
     * receiver handles that case.
     */
    private void get(Intent intent) {

        String captchaURL = intent.getStringExtra(URL);
        HttpResponse response = downloadCaptcha(captchaURL);
        int result = Activity.RESULT_CANCELED;
        if (isResponseValid(response)) {
            result = Activity.RESULT_OK;
        }
        byte[] bitmapArray = null;
        if (isResponseValid(response)) {
            bitmapArray = getBitmapArrayFromResponse(response);
            publishGetResults(bitmapArray, result);
        } else {
            publishGetResults(null, result);
        }

    }

    private void post(String number, String code) {

        // Strips spaces and swaps the country prefix for a leading zero, e.g. "+90 555 123 45 67"
        // becomes "+905551234567" and then "05551234567".
        String modifiedNumber = number.replace(" ", "").trim().replace("+90", "0");
        HttpResponse response = postNumber(modifiedNumber, code);
        int result = Activity.RESULT_CANCELED;
        if (isResponseValid(response)) {
            result = Activity.RESULT_OK;
        }

        String responseText;
        if (isResponseValid(response)) {
            // The raw reply body is sent back as the name, together with the normalized number
            // rather than the text the user typed.
            responseText = getNameFromResponse(response);
            publishPostResults(modifiedNumber, responseText, result);
        } else {
            publishPostResults(null, null, result);
        }

    }

    /**
     * Also sends the current cookie value, so the receiver sees which session the captcha belongs
     * to.
     */
    private void publishGetResults(byte[] bmpArray, int result) {
        Intent intent = new Intent(NOTIFICATION);
        intent.putExtra(CAPTCHA_ARRAY, bmpArray);
        intent.putExtra(COOKIES, cookies);
        intent.putExtra(METHOD, "get");
        intent.putExtra(RESULT, result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        log("Published GET", "cookies:" + cookies + "result: " + result);
    }

    private void publishPostResults(String number, String responseText, int result) {
        Intent intent = new Intent(NOTIFICATION);
        intent.putExtra(NUMBER, number);
        intent.putExtra(NAME, responseText);
        intent.putExtra(METHOD, "post");
        intent.putExtra(RESULT, result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        log("Published POST", "Number: " + number + " name:" + responseText + "result: " + result);
    }

    /**
     * Returns the value of the first header whose name matches case-insensitively. It returns ""
     * when the response is null, not 200, or has no such header.
     */
    private String getCookies(HttpResponse response, String headerName) {
        String cookies = "";
        if (!isResponseValid(response)) {
            return cookies;
        }
        Header[] headers = response.getAllHeaders();
        for (int i = 0; i < headers.length; i++) {
            Header h = headers[i];
            if (h.getName().equalsIgnoreCase(headerName)) {
                log("Getting Cookies...", h.getValue());
                cookies = h.getValue();
                break;
            }
        }
        return cookies;
    }

    /**
     * Only status 200 counts; a null response, as returned after any request exception, is
     * invalid, and any other code is logged.
     */
    private boolean isResponseValid(HttpResponse response) {

        if (response == null) {
            return false;
        }
        StatusLine statusLine = response.getStatusLine();
        int statusCode = statusLine.getStatusCode();
        if (statusCode == HttpStatus.SC_OK) {
            return true;
        } else {
            log("Response Status Code: ", String.valueOf(statusCode));
            return false;
        }
    }

    /**
     * Reads the whole entity into memory, which consumes it. Returns null if reading fails.
     */
    private byte[] getBitmapArrayFromResponse(HttpResponse response) {

        byte[] bArray = null;
        try {
            HttpEntity entity = response.getEntity();
            bArray = EntityUtils.toByteArray(entity);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bArray;
    }

    /**
     * Fetches a session cookie first if none is stored yet, then requests the captcha image from the given url.
     *
     * @param url
     * @return the response of the captcha request, or null on failure
     */
    private HttpResponse downloadCaptcha(String url) {
        HttpResponse response = null;
        HttpParams httpParameters = setConnectionTimeout(TIMEOUT_CONNECTION, TIMEOUT_SOCKET);

        HttpClient client = new DefaultHttpClient(httpParameters);

        // The cookie page is fetched only while no cookie is stored. A failed fetch leaves the
        // value empty, so the next get tries again.
        if (cookies == "") {
            String COOKIE_URL = "http://www.turktuccar.com/numara-sorgula/";
            HttpGet httpGet = new HttpGet(COOKIE_URL);

            try {

                response = client.execute(httpGet);
                cookies = getCookies(response, "Set-Cookie");
                // Keeps only the part before the first ';', e.g. "id=abc; path=/" becomes
                // "id=abc"; an empty value stays empty.
                cookies = cookies.split(";")[0];

                // Close the cookie page's connection and create a new client for the captcha request
                client.getConnectionManager().shutdown();
                client = new DefaultHttpClient(httpParameters);

            } catch (ConnectTimeoutException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The captcha request carries browser-like headers, the stored cookie and the form page as
        // Referer.
        HttpGet httpGet = new HttpGet(url);
        httpGet.setHeader("User-Agent",
                "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/39.0.2171.95 Safari/537.36");

        httpGet.addHeader("Cookie", cookies);
        httpGet.addHeader("Accept", "image/webp,*/*;q=0.8");
        // The image is read as it comes, so no compression is asked for.
        httpGet.setHeader("Accept-Encoding", "identity");
        httpGet.setHeader("Accept-Language",
                "en-US,en;q=0.8,az;q=0.6,bg;q=0.4,pt;q=0.2,ru;q=0.2,tr;q=0.2");
        httpGet.addHeader("Referer", "http://www.turktuccar.com/numara-sorgula/");

        try {
            response = client.execute(httpGet);
            return response;
        } catch (ConnectTimeoutException cte) {
            cte.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Every caught exception ends here, and callers treat the null as a failed request.
        return null;

    }

    /**
     * Posts the lookup form with five fields: two fixed text values, the normalized number, the
     * captcha code and the action. It returns the response, or null if the request throws.
     */
    private HttpResponse postNumber(String number, String code) {

        HttpResponse response = null;
        HttpParams httpParameters = setConnectionTimeout(TIMEOUT_CONNECTION, TIMEOUT_SOCKET);

        HttpClient client = new DefaultHttpClient(httpParameters);

        HttpPost httpPost = new HttpPost("http://www.turktuccar.com/ara2.php");
        Log.i("Kim Bu Numara", "POST data: " + number + " - " + code);

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
        nameValuePairs.add(new BasicNameValuePair("qfirma", "Lütfen Firma Adı / Anahtar Kelime / Kategori / Marka Belirtin"));
        nameValuePairs.add(new BasicNameValuePair("qyer", "Nerede"));
        nameValuePairs.add(new BasicNameValuePair("no", number));
        nameValuePairs.add(new BasicNameValuePair("security", code));
        nameValuePairs.add(new BasicNameValuePair("islem", "sorgula"));

        try {
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        httpPost.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/39.0.2171.95 Safari/537.36");
        // Sends the cookie stored by the last captcha download; if none was fetched, the header
        // value is empty.
        httpPost.addHeader("Cookie", cookies);
        httpPost.addHeader("Origin", "http://www.turktuccar.com");
        httpPost.addHeader("Referer", "http://www.turktuccar.com/numara-sorgula/");
        httpPost.addHeader("X-Requested-With", "XMLHttpRequest");

        try {
            response = client.execute(httpPost);
            return response;
        } catch (ConnectTimeoutException cte) {
            cte.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;

    }

    /**
     * Builds fresh parameters on each call; a connect timeout of 0 leaves that setting untouched,
     * while the socket timeout is always set.
     */
    private HttpParams setConnectionTimeout(int timeoutConnection, int timeoutSocket) {

        HttpParams httpParameters = new BasicHttpParams();
        // Set the timeout in milliseconds until a connection is established.
        // The default value is zero, that means the timeout is not used.
        // With 0 the library's default connect timeout applies.
        if (timeoutConnection != 0) {
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        }
        // Set the default socket timeout (SO_TIMEOUT)
        // in milliseconds which is the timeout for waiting for data.
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        return httpParameters;
    }

    /**
     * Returns the whole body as text. It returns "" for an invalid response or when reading fails.
     */
    private String getNameFromResponse(HttpResponse response) {
        String result = "";
        if (!isResponseValid(response)) {
            return result;
        }
        try {

            HttpEntity e = response.getEntity();
            result = EntityUtils.toString(e);
            Log.i("Kim Bu Numara", "Response TEXT: " + result);

        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Logs at info level with the given tag.
     */
    private void log(String tag, String text) {
        Log.i(tag, text);
    }

}
