package miroza.todo.toodledo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import toodledo.server.ToodledoServer;

/**
 * The app's start as a user's first run goes, against the Toodledo server replacement loaded with
 * stubs/toodledo/server/sample-data.json: launches the list activity, then each activity the app
 * starts; signs in through the stand-in page, launches the list again and lets the sync it requests
 * run; prints the screen on top and writes it to target/screen.png. Run by the README's start
 * command; not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		ToodledoServer server = ToodledoServer.start(0, "stubs/toodledo/server/sample-data.json");
		System.setProperty("toodledo.api.url", server.getBaseUrl());
		SyncManagerShadow.runSyncs(true);
		try {
			Intent home = TestData.context().getPackageManager().getLaunchIntentForPackage(TestData.context().getPackageName());
			Class<? extends Activity> list = Class.forName(home.getComponent().getClassName()).asSubclass(Activity.class);
			Activity top = Robolectric.buildActivity(list).setup().get();
			top = followStartedActivities(top);
			signIn(top);
			top = Robolectric.buildActivity(list).setup().get();
			SyncManagerShadow.waitForSyncs();
			// 3 s of the main looper's clock, in step with the background work: loads, the list's 2 s
			// reload throttle, layout
			for (int i = 0; i < 60; i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
				Thread.sleep(50);
			}
			show(top);
		} finally {
			SyncManagerShadow.runSyncs(false);
			System.clearProperty("toodledo.api.url");
			server.stop();
		}
	}

	/**
	 * The web view's part of the sign-in, which Robolectric lacks: fetches the page the activity
	 * loaded and hands its redirect to the activity's WebViewClient; waits until the activity is done.
	 */
	public static void signIn(Activity activity) throws Exception {
		WebView webView = (WebView) activity.findViewById(R.id.web_engine);
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
		page.setInstanceFollowRedirects(false);
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, page.getHeaderField("Location"));
		TestData.waitUntil(activity::isFinishing);
	}

	static Activity followStartedActivities(Activity top) throws Exception {
		for (Intent next = shadowOf(top).getNextStartedActivity(); next != null; next = shadowOf(top).getNextStartedActivity()) {
			top = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		}
		return top;
	}

	static void show(Activity top) throws Exception {
		View screen = top.getWindow().getDecorView();
		System.out.println("== Screen: " + top.getClass().getName());
		System.out.println("== Title: " + top.getTitle());
		for (String text : TestData.texts(screen)) {
			System.out.println("   " + text);
		}
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== Picture: " + png.getAbsolutePath());
	}
}
