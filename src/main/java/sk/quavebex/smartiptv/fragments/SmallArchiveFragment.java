/*
 * Shows the programme list of one channel for a single day. Before the view is created, the caller
 * sets channelID, minusDays, actual and mListener, and optionally archive. An archive that is
 * already loaded is shown directly. Otherwise EPGAsyncTask requests "ArchiveChannelEpg" from
 * midnight of that day to the next midnight through MainActivity's request handler, parses the
 * reply with ProgrammeFactory, fills the list and scrolls to the actual programme. Item clicks
 * pass the position and minusDays to mListener.
 */
package sk.quavebex.smartiptv.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import sk.quavebex.smartiptv.MainActivity;
import sk.quavebex.smartiptv.R;
import sk.quavebex.smartiptv.adapters.ProgrammeAdapter;
import sk.quavebex.smartiptv.data.Programme;
import sk.quavebex.smartiptv.data.ProgrammeFactory;

public class SmallArchiveFragment extends Fragment {

	/**
	 * Day offset added to today by createRequestDate; for example, -1 requests yesterday.
	 */
	public int minusDays;
	public String channelID;
	public ListViewOnClickListener mListener;
	public List<Programme> archive = null;
	public Programme actual;
	public Date date;
	private ListView programmeList;
	private ProgressBar progressBar;
	private EPGAsyncTask epgAsyncTask;

	public SmallArchiveFragment() {
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_small_epg, container, false);
		programmeList = view.findViewById(R.id.channel_epg_listView);
		progressBar = view.findViewById(R.id.progressBar);

		// An archive kept from an earlier view is reused without a new request.
		if (archive != null) {
			ProgrammeAdapter programmeAdapter = new ProgrammeAdapter(getActivity(), archive);
			programmeList.setAdapter(programmeAdapter);
			scrollList();
		} else {
			epgAsyncTask = new EPGAsyncTask(SmallArchiveFragment.this);
			epgAsyncTask.execute();
		}

		programmeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				mListener.onClick(i, minusDays);
			}
		});

		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// isRunning is cleared only after a list was built, so a task whose request failed is
		// still marked as running here.
		if (epgAsyncTask != null && epgAsyncTask.isRunning) {
			epgAsyncTask.cancel(true);
		}
	}

	public interface ListViewOnClickListener {
		void onClick(int position, int minus);
	}

	/**
	 * Goes to local midnight today, then adds day days, and formats the result with its zone
	 * offset. For example, day -1 gives yesterday's date with time 00:00:00 and an offset such as
	 * +0100.
	 */
	public String createRequestDate(int day) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.add(Calendar.DATE, day);

		Date date = calendar.getTime();
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
		return dateFormat.format(date);
	}

	public void scrollList() {
		// Selects the entry whose start time equals that of actual. If several match, the last one
		// wins; if none match or actual is null, nothing is selected.
		for (int i = 0; i < archive.size(); i++) {
			Programme programme = archive.get(i);
			if (actual != null && programme.start.getTime() == actual.start.getTime()) {
				programmeList.setSelection(i);
			}
		}
	}

	/**
	 * Holds the activity through a WeakReference but keeps a direct reference to the fragment,
	 * whose fields it reads and writes.
	 */
	public static class EPGAsyncTask extends AsyncTask<Void, Void, JSONObject> {

		private WeakReference<MainActivity> activityReference;
		private SmallArchiveFragment fragment;
		boolean isRunning = false;

		EPGAsyncTask(SmallArchiveFragment fragment) {
			super();

			activityReference = new WeakReference<>((MainActivity) fragment.getActivity());
			this.fragment = fragment;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			fragment.progressBar.setVisibility(View.VISIBLE);
			isRunning = true;
		}

		@Override
		protected JSONObject doInBackground(Void... arg0) {
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("function", "ArchiveChannelEpg");
				jsonObject.put("channel_id", fragment.channelID);
				jsonObject.put("from", fragment.createRequestDate(fragment.minusDays));
				jsonObject.put("to", fragment.createRequestDate(fragment.minusDays + 1));
				return activityReference.get().getRequestHandler().handleRequest(jsonObject);
			} catch (JSONException | IOException e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			fragment.progressBar.setVisibility(View.GONE);
			if (result != null) {
				fragment.archive = ProgrammeFactory.fromJSON(result);
				if (fragment.archive != null) {
					ProgrammeAdapter programmeAdapter = new ProgrammeAdapter(activityReference.get(), fragment.archive);
					fragment.programmeList.setAdapter(programmeAdapter);
					fragment.scrollList();
					isRunning = false;
				}
			}
			// A failed request or an answer without programmes shows that no data is available.
			if (fragment.archive == null) {
				fragment.getView().findViewById(R.id.no_data_textView).setVisibility(View.VISIBLE);
			}
		}

	}
}
