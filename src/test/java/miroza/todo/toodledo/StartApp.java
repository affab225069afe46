package miroza.todo.toodledo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import miroza.todo.TodoToday;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start as a user's first run goes: launches the list activity, then each activity the
 * app starts, prints the screen on top and writes it to target/screen.png. Run by the README's
 * start command; not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Activity top = Robolectric.buildActivity(TodoToday.getTaskListActivityClass(TestData.context()).asSubclass(Activity.class)).setup().get();
		top = followStartedActivities(top);
		TestData.waitUntil(() -> false);
		show(top);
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
