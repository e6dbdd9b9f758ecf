/*
 * Checks how ChannelListAdapter binds rows in its main, sort, playback and EPG modes. The rows are
 * the two channels that CiBaseActivityTest.TABLE yields when a services update runs on a fresh
 * activity. Each test gets a reset app, a new screen and a parent to inflate rows into.
 */
package com.soldalio.dtv.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ChannelListAdapterTest {
	private CiBaseActivity screen;
	private FrameLayout parent;

	@Before
	public void start() {
		Fresh.app();
		screen = Robolectric.buildActivity(CiBaseActivity.class).setup().get();
		parent = new FrameLayout(screen);
		// The channel rows come from the session's service table, as a services update builds them.
		screen.mCiplSession.foundServices(CiBaseActivityTest.TABLE);
		// The refill runs from the main looper, so the list is only filled after idling.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The adapter receives the live channel list, and where picks the binding mode.
	 */
	private ChannelListAdapter adapter(int where) {
		ChannelListAdapter adapter = new ChannelListAdapter(screen, screen.mDataContainer,
				R.layout.channel_list_item, where);
		adapter.setChannelList(screen.mDataContainer.getChannelList());
		return adapter;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static int background(View view) {
		// Robolectric's record of the drawable resource a background was created from, compared
		// here with drawable ids.
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	@Test
	public void mainRowsBindLcnNameEventCaAndFavourite() {
		FavoriteDatabase favorites = FavoriteDatabase.getInstance(screen);
		ContentValues favorite = new ContentValues();
		favorite.put(FavoriteDatabase.COLUMN_KEY, "k1");
		// "k1" is the key column of the first TABLE row, so News counts as a favourite.
		favorites.getWritableDatabase().insert(FavoriteDatabase.TABLE_FAVORITE, null, favorite);
		ChannelListAdapter adapter = adapter(ChannelListAdapter.CLA_MAIN);

		View news = adapter.getView(0, null, parent);
		// The index shows the LCN 5 followed by a dot.
		assertEquals("5.", text(news, R.id.title_index));
		assertEquals("News", text(news, R.id.title));
		// The start and end times are joined by " - ", followed by two spaces and then the event
		// name.
		assertEquals("20:00 - 21:00  Evening news", text(news, R.id.channel_info));
		ImageView ca = news.findViewById(R.id.ca_flag_icon);
		assertEquals(View.VISIBLE, ca.getVisibility());
		assertEquals(R.drawable.ic_ca_authorized, background(ca));
		ImageView favoriteIcon = news.findViewById(R.id.favorite_icon);
		assertEquals(View.VISIBLE, favoriteIcon.getVisibility());
		assertEquals(R.drawable.favorite_checked, background(favoriteIcon));

		// LCN "0" falls back to the position; a free channel hides the CA icon.
		View sports = adapter.getView(1, news, parent);
		assertEquals("2.", text(sports, R.id.title_index));
		assertEquals("", text(sports, R.id.channel_info));
		// The recycled views must be reset: a free channel hides the CA icon, and a non-favourite
		// hides its icon and switches to the unchecked drawable.
		assertEquals(View.INVISIBLE, ca.getVisibility());
		assertEquals(View.INVISIBLE, favoriteIcon.getVisibility());
		assertEquals(R.drawable.favorite_unchecked, background(favoriteIcon));

		// commit writes synchronously, so the next bind already sees debug mode, which puts the
		// frequency before the name.
		screen.getSharedPreferences("dtv_player", Activity.MODE_PRIVATE).edit().putBoolean("debug_mode", true).commit();
		assertEquals("515142857 - Sports", text(adapter.getView(1, null, parent), R.id.title));
	}

	@Test
	public void sortPlaybackAndEpgRowsMarkSelectionAndCallBack() {
		final ArrayList<Integer> called = new ArrayList<Integer>();
		ChannelListAdapter sort = adapter(ChannelListAdapter.CLA_SORT);
		sort.setChannelItemClick(new ChannelListAdapter.ChannelItemClick() {
			@Override
			public void onChannelItemClickAndUpdate(View v, int pos) {
				called.add(pos);
			}
		});
		// Selecting position 1 gives that row the pressed background, while the other rows keep
		// the normal one.
		sort.setSelectItem(1);
		assertEquals(R.drawable.channel_sort_normal, background(sort.getView(0, null, parent)));
		assertEquals(R.drawable.channel_sort_press, background(sort.getView(1, null, parent)));
		// TABLE gives two channels, so position 2 is past the list's end; the count pins the
		// callbacks over these three binds at two.
		sort.getView(2, null, parent);
		assertEquals(2, called.size());

		TextView title = adapter(ChannelListAdapter.CLA_PLAYBACK).getView(0, null, parent).findViewById(R.id.title);
		// Dividing pixels by scaledDensity turns the title size back into sp, which is 15 in
		// playback mode.
		assertEquals(15f, title.getTextSize() / screen.getResources().getDisplayMetrics().scaledDensity, 0.01f);

		ChannelListAdapter epg = adapter(ChannelListAdapter.CLA_EPG_EX);
		epg.setSelectItem(0);
		View selected = epg.getView(0, null, parent);
		assertTrue(selected.findViewById(R.id.title).isSelected());
		// In EPG mode the selected row marks its title selected and hides the channel info
		// entirely.
		assertEquals(View.GONE, selected.findViewById(R.id.channel_info).getVisibility());
		// Rebinding the recycled selected view to row 1 must clear the selection.
		assertFalse(epg.getView(1, selected, parent).findViewById(R.id.title).isSelected());
	}
}
