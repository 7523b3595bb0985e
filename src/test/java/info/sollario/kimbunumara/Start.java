package info.sollario.kimbunumara;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import site.LookupSite;

/**
 * The start (not a test): does the host's part for the app under Robolectric, against the lookup
 * site's stand-in. It launches FirstActivity, runs each DownloadService intent that the activity
 * starts, as Android runs a started IntentService, and idles the main looper so the local
 * broadcasts arrive. Each screen goes to target/screen.png, with its texts printed. Then it reads
 * lines: "NUMBER CODE" looks the number up, "menu" selects the Play Store item.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Runs the next DownloadService intent that the app started, if any, and delivers its broadcast. */
    static Intent serveNext() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (intent != null) {
            Robolectric.buildIntentService(DownloadService.class, intent).create().handleIntent().destroy();
            shadowMainLooper().idle();
        }
        return intent;
    }

    /** Runs the DownloadService intents that the app starts until none is waiting. */
    static void serveAll() {
        while (serveNext() != null) {
        }
    }

    @Test
    public void start() throws IOException {
        LookupSite site = new LookupSite();
        try {
            FirstActivity activity = Robolectric.buildActivity(FirstActivity.class).setup().get();
            show(activity);
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                int split = line.lastIndexOf(' ');
                if (line.equals("menu")) {
                    shadowOf(activity).clickMenuItem(R.id.action_play_store);
                    Intent started = shadowOf(activity).getNextStartedActivity();
                    System.out.println("started: " + started.getAction() + " " + started.getData());
                } else if (split > 0) {
                    activity.etNumber.setText(line.substring(0, split));
                    activity.etCode.setText(line.substring(split + 1));
                    activity.btnPost.performClick();
                    show(activity);
                }
            }
        } finally {
            site.stop();
        }
    }

    private static void show(FirstActivity activity) throws IOException {
        serveAll();
        View window = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("etNumber: " + activity.etNumber.getText() + "\ntxtInfo: " + activity.txtName.getText()
                + "\nlast toast: " + ShadowToast.getTextOfLatestToast() + "\nscreen: target/screen.png");
    }
}
