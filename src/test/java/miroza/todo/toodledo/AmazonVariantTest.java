package miroza.todo.toodledo;

import static miroza.todo.toodledo.TestData.addAccount;
import static miroza.todo.toodledo.TestData.context;
import static miroza.todo.toodledo.TestData.insert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.adsdk.sdk.banner.AdView;

import miroza.todo.toodledo.activity.ToodledoTaskListActivity_Amazon;
import miroza.todo.toodledo.activity.tasks.ToodledoTaskDetailsActivity;
import miroza.todo.toodledo.activity.tasks.ToodledoTaskViewFragment_Amazon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The ad-supported variant. */
@RunWith(RobolectricTestRunner.class)
public class AmazonVariantTest {

	@Test
	public void adSupportedScreensTryAmazonThenMobFoxAndShowNoAd() {
		// The home screen starts the build's list activity: the plain one, or _Amazon with -Pamazon.
		assertEquals(context().getString(R.string.TASK_LIST_ACTIVITY),
				context().getPackageManager().getLaunchIntentForPackage(context().getPackageName()).getComponent().getClassName());
		addAccount("me@example.com");
		String id = insert("tasks", "account_name", "me@example.com", "task_id", 1, "task_title", "Buy milk").getLastPathSegment();
		assertNoAd(Robolectric.buildActivity(ToodledoTaskListActivity_Amazon.class).setup().get());

		// The ad-supported build names this fragment in TASK_VIEW_FRAGMENT; the test puts it on the
		// details screen in whichever build it runs.
		ToodledoTaskDetailsActivity details = Robolectric.buildActivity(ToodledoTaskDetailsActivity.class,
				new Intent(context(), ToodledoTaskDetailsActivity.class).putExtra("_id", id)).setup().get();
		Fragment fragment = new ToodledoTaskViewFragment_Amazon();
		fragment.setArguments(details.getIntent().getExtras());
		details.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
		shadowOf(Looper.getMainLooper()).idle();
		TestData.waitUntil(() -> TestData.texts(fragment.getView()).contains("Buy milk"));
		assertTrue(TestData.texts(fragment.getView()).contains("Buy milk"));
		assertNoAd(details);
	}

	/** The MobFox view sits beside the Amazon view, and after both said "no ad" neither shows. */
	private static void assertNoAd(Activity activity) {
		View amazon = activity.findViewById(R.id.ad_view);
		ViewGroup slot = (ViewGroup) amazon.getParent();
		assertEquals(2, slot.getChildCount());
		assertTrue(slot.getChildAt(0) instanceof AdView);
		assertEquals(View.GONE, amazon.getVisibility());
		assertEquals(View.GONE, slot.getChildAt(0).getVisibility());
	}
}
