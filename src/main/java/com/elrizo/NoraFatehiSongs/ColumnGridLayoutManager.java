/*
 * Adjusts a GridLayoutManager's column count to the RecyclerView's width in landscape, keeping
 * columns near the width the base count gives across the full screen. The count is recomputed on
 * each attach to a window; before the list has a width, a one-shot global layout listener
 * recomputes it after layout.
 */
package com.elrizo.NoraFatehiSongs;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

	/**
	 * Weak, so the manager does not keep a detached list alive; it is empty outside attachment.
	 */
	protected WeakReference<RecyclerView> recyclerView = new WeakReference<RecyclerView>(null);
	/**
	 * Mirrors the last value given to setSpanCount and is the base for each recomputation, so a
	 * landscape result becomes the next base.
	 */
	protected int spanCount;

	public ColumnGridLayoutManager(Context context, int baseColumnCount) {
		super(context, baseColumnCount);
	}

	/**
	 * baseColumnCount must be positive because it is a divisor. It is returned unchanged in
	 * portrait, before layout and while the list is detached.
	 */
	protected final int computeSpanCount(int baseColumnCount) {
		RecyclerView rv = recyclerView.get();
		if (rv == null)
			return baseColumnCount;

		// Width 0 means no layout yet.
		if (rv.getWidth() == 0) {
			rv.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(rv));
			return baseColumnCount;
		}

		Context context = rv.getContext();
		if (DisplayUtils.isLandscape(context)) {
			int listWidth = rv.getWidth();
			int preferredColumnWidth = DisplayUtils.getScreenWidth(context) / baseColumnCount;
			int i;
			int n;
			int guessColumnWidth;
			int guessDiff;
			int minGuessDiff = Integer.MAX_VALUE;
			int lastGuessDiff = Integer.MAX_VALUE;
			int minErrorIndex = baseColumnCount;
			// try up to 9 column counts and keep the one whose column width is closest to the preferred width
			for (n = 0; n < 9; n++) {
				i = baseColumnCount + n;
				guessColumnWidth = listWidth /i;
				// Example: screen width 1200 and base 2 give preferred 600; a 2000-wide list gives
				// widths 1000, 666, 500 for 2, 3, 4 columns, diffs 400, 66, 100, so the loop stops
				// at 4 and returns 3.
				guessDiff = Math.abs(guessColumnWidth - preferredColumnWidth);
				if (guessDiff < minGuessDiff) {
					minGuessDiff = guessDiff;
					minErrorIndex = i;
				}
				else {
					if (guessDiff > lastGuessDiff) {
						break; // the difference is growing again
					}
				}
				lastGuessDiff = guessDiff;
			}
			return minErrorIndex;
		}

		return baseColumnCount;
	}

	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		recyclerView = new WeakReference<RecyclerView>(view);
		setSpanCount(computeSpanCount(spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		recyclerView = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}

	protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {

		private RecyclerView recyclerView;

		public SpanUpdateListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@SuppressWarnings("deprecation")
		@Override
		public final void onGlobalLayout() {
			final RecyclerView recyclerView = this.recyclerView;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				// Removing itself first makes the listener run once; below API 16 only the older
				// method name exists.
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}

			// If the width is still 0, computeSpanCount registers a fresh listener.
			int spanCount = computeSpanCount(ColumnGridLayoutManager.this.spanCount);
			((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(spanCount);
		}
	}
}
