/*
 * Loads, for each trap type, a TrapEntry with icon, label, stored count and last update time, and
 * reloads when the trap database reports a change. onStartLoading hands back any cached list,
 * registers this loader as the database's change listener and loads when there is no cache or a
 * change is pending; onReset stops loading, drops the cache and removes the listener. Changes
 * arrive through onChanged and are moved to the main thread, where onContentChanged starts a
 * reload or, while stopped, marks the change for the next start.
 */
package com.zenrotro.speedtrappro;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.zenrotro.speedtrappro.global.PoiDatabase;
import com.zenrotro.speedtrappro.global.SpeedTrapPro;

import java.util.ArrayList;
import java.util.List;

public class TrapListLoader extends AsyncTaskLoader<List<TrapEntry>>
	implements PoiDatabase.ChangeListener {

	private List<TrapEntry> entries;
	/**
	 * Bound to the main looper so change callbacks reach the loader on the main thread.
	 */
	private Handler mainHandler;

	public TrapListLoader(Context context) {
		super(context);
		mainHandler = new Handler(Looper.getMainLooper());
	}

	@Override
	public void onChanged() {
		// onChanged runs on whatever thread the database calls it from; posting moves
		// onContentChanged onto the main thread, where loader methods belong.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				onContentChanged();
			}
		});
	}

	@Override
	public List<TrapEntry> loadInBackground() {
		SQLiteDatabase db = null;
		PoiDatabase pd = null;
		List<TrapEntry> result;

		// Any exception here propagates out of the load; the finally block still closes the
		// database if it was opened.
		try {
			final SpeedTrapPro app = SpeedTrapPro.fromContext(getContext().getApplicationContext());
			pd = app.getPoiDatabase();
			db = pd.getReadableDatabase();
			// The rows are added in TrapType order, and the adapter shows them in this order. The
			// list is built here alone; deliverResult caches it on the main thread.
			result = new ArrayList<TrapEntry>();

			TrapEntry item1 = new TrapEntry();
			item1.setType(TrapType.AUTOVELOX_FIXED);
			item1.setIconRes(R.drawable.sign130);
			item1.setLabel(getContext().getString(R.string.category_fixed_autovelox));
			item1.setCount(pd.countEntries(db, TrapType.AUTOVELOX_FIXED));
			item1.setDate(pd.getLastUpdate(db, TrapType.AUTOVELOX_FIXED));
			result.add(item1);

			TrapEntry item2 = new TrapEntry();
			item2.setType(TrapType.AUTOVELOX_MOBILE);
			item2.setIconRes(R.drawable.sign110);
			item2.setLabel(getContext().getString(R.string.category_mobile_autovelox));
			item2.setCount(pd.countEntries(db, TrapType.AUTOVELOX_MOBILE));
			item2.setDate(pd.getLastUpdate(db, TrapType.AUTOVELOX_MOBILE));
			result.add(item2);

			TrapEntry item3 = new TrapEntry();
			item3.setType(TrapType.BOX);
			item3.setIconRes(R.drawable.box);
			item3.setLabel(getContext().getString(R.string.category_box));
			item3.setCount(pd.countEntries(db, TrapType.BOX));
			item3.setDate(pd.getLastUpdate(db, TrapType.BOX));
			result.add(item3);

			TrapEntry item4 = new TrapEntry();
			item4.setType(TrapType.OVERTAKING);
			item4.setIconRes(R.drawable.overtaking);
			item4.setLabel(getContext().getString(R.string.category_overtaking));
			item4.setCount(pd.countEntries(db, TrapType.OVERTAKING));
			item4.setDate(pd.getLastUpdate(db, TrapType.OVERTAKING));
			result.add(item4);

			TrapEntry item5 = new TrapEntry();
			item5.setType(TrapType.TUTOR);
			item5.setIconRes(R.drawable.tutor);
			item5.setLabel(getContext().getString(R.string.category_tutor));
			item5.setCount(pd.countEntries(db, TrapType.TUTOR));
			item5.setDate(pd.getLastUpdate(db, TrapType.TUTOR));
			result.add(item5);

			TrapEntry item6 = new TrapEntry();
			item6.setType(TrapType.TRAFFIC_LIGHT);
			item6.setIconRes(R.drawable.trafficlight);
			item6.setLabel(getContext().getString(R.string.category_traffic_light));
			item6.setCount(pd.countEntries(db, TrapType.TRAFFIC_LIGHT));
			item6.setDate(pd.getLastUpdate(db, TrapType.TRAFFIC_LIGHT));
			result.add(item6);

			TrapEntry item7 = new TrapEntry();
			item7.setType(TrapType.ZTL);
			item7.setIconRes(R.drawable.generic_sign);
			item7.setLabel(getContext().getString(R.string.category_ztl));
			item7.setCount(pd.countEntries(db, TrapType.ZTL));
			item7.setDate(pd.getLastUpdate(db, TrapType.ZTL));
			result.add(item7);
		} finally {
			// db stays null when getReadableDatabase fails, so only an opened database is closed.
			if (pd != null && db != null) {
				pd.closeDatabase(db);
			}
		}

		return result;
	}

	@Override
	public void deliverResult(List<TrapEntry> data) {
		// Caching the list lets onStartLoading deliver it at once on restart without touching the
		// database.
		entries = data;
		super.deliverResult(data);
	}

	@Override
	protected void onReset() {
		onStopLoading();

		if (entries != null) {
			entries = null;
		}

		final SpeedTrapPro app = SpeedTrapPro.fromContext(getContext().getApplicationContext());
		PoiDatabase pd = app.getPoiDatabase();
		// Removing the listener stops changes from reaching a reset loader.
		pd.clearListener();
	}

	@Override
	protected void onStartLoading() {
		if (entries != null) {
			deliverResult(entries);
		}

		final SpeedTrapPro app = SpeedTrapPro.fromContext(getContext().getApplicationContext());
		PoiDatabase pd = app.getPoiDatabase();
		pd.setListener(this);

		// takeContentChanged also clears the pending-change flag, so a change noted while stopped
		// triggers exactly one reload.
		if (takeContentChanged() || entries == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}
}
