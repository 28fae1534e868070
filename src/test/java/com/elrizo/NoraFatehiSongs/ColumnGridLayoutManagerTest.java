package com.elrizo.NoraFatehiSongs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

	/** Shows a list of the given width in pixels, laid out by a grid of three base columns. */
	private static int columnsOnScreen(int listWidth) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RecyclerView list = new RecyclerView(activity);
		list.setLayoutManager(new ColumnGridLayoutManager(activity, 3));
		FrameLayout frame = new FrameLayout(activity);
		frame.addView(list, new FrameLayout.LayoutParams(listWidth, 600));
		activity.setContentView(frame);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(listWidth, list.getWidth());
		return ((ColumnGridLayoutManager) list.getLayoutManager()).getSpanCount();
	}

	@Test
	@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
	public void landscapeTakesTheCountNearestToAThirdOfTheScreen() {
		// A third of the screen is 640 px: 1800 px lists keep 3 columns of 600, 3840 px ones get 6.
		assertEquals(3, columnsOnScreen(1800));
		assertEquals(6, columnsOnScreen(3840));
	}

	@Test
	@Config(qualifiers = "w1080dp-h1920dp-port-mdpi")
	public void portraitKeepsTheBaseCount() {
		assertEquals(3, columnsOnScreen(3840));
	}
}
