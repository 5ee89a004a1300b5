/*
 * Shows the settings screen and writes each change straight back to the app's shared preferences.
 * onCreateView reads autoplay, stream quality, aspect ratio and maximDebugMode from that file,
 * sets the switch and both spinners from them, and sends every row and button click to onClick.
 * The spinner listeners also copy each new choice onto fields of MainActivity so the running
 * activity sees it at once. A ping code handed to setPingCode is kept in hasPingCode and pingCode,
 * so a later onCreateView shows it again on the disabled identify button and getPingCode no longer
 * asks the network.
 */
package sk.quavebex.smartiptv.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import sk.quavebex.smartiptv.MainActivity;
import sk.quavebex.smartiptv.R;
import sk.quavebex.smartiptv.adapters.SettingsSpinnerAdapter;
import sk.quavebex.smartiptv.data.Constants;
import sk.quavebex.smartiptv.networking.Networking;

public class SettingsFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	private Switch autoPlaySwitch;
	private Button pingButton;
	private String pingCode;

	/**
	 * Lives on the fragment rather than the view, so it survives onCreateView being run again and
	 * lets the button be restored.
	 */
	private boolean hasPingCode = false;

	public SettingsFragment() {
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_settings, container, false);
		// Fallbacks used only when no context is attached. The stream quality fallback here is the
		// literal 5, while the preference read below falls back to
		// Constants.DEFAULT_STREAM_QUALITY.
		boolean autoPlayEnabled = true;
		int defaultStreamQuality = 5;
		int defaultAspectRatio = Constants.ASPECT_RATIO_ORIGINAL;
		boolean maximDebugMode = false;

		if (getContext() != null) {
			// The same preferences file name and keys are used by the listeners below and by
			// SignInFragment, so a key renamed in one place must be renamed in all of them.
			final SharedPreferences preferences = getContext().getSharedPreferences("sk.quavebex.antikgo.preferences", Context.MODE_PRIVATE);

			maximDebugMode = preferences.getBoolean("maximDebugMode", false);

			autoPlayEnabled = preferences.getBoolean("autoplay", true);

			defaultStreamQuality = preferences.getInt("DefaultStreamQuality", Constants.DEFAULT_STREAM_QUALITY);

			defaultAspectRatio = preferences.getInt("DefaultAspectRatio", Constants.ASPECT_RATIO_ORIGINAL);
		}

		RelativeLayout autoPlayLayout = view.findViewById(R.id.autoplay_layout);
		RelativeLayout getPingCodeLayout = view.findViewById(R.id.identify_layout);
		RelativeLayout ipAddressLayout = view.findViewById(R.id.ip_address_layout);
		RelativeLayout reloadSourcesLayout = view.findViewById(R.id.reload_sources_layout);
		RelativeLayout deleteCacheLayout = view.findViewById(R.id.delete_cache_layout);

		// The IP address row is left out here; it gets a listener only in maximDebugMode, further
		// down.
		autoPlayLayout.setOnClickListener(this);
		getPingCodeLayout.setOnClickListener(this);
		reloadSourcesLayout.setOnClickListener(this);
		deleteCacheLayout.setOnClickListener(this);

		Button reloadResourcesButton = view.findViewById(R.id.reload_sources_button);
		Button deleteCacheButton = view.findViewById(R.id.delete_cache_button);

		reloadResourcesButton.setOnClickListener(this);
		deleteCacheButton.setOnClickListener(this);

		autoPlaySwitch = view.findViewById(R.id.auto_play_switch);
		// The state is set before the listener is attached, so restoring the saved value does not
		// trigger onCheckedChanged and write it back.
		autoPlaySwitch.setChecked(autoPlayEnabled);
		autoPlaySwitch.setOnCheckedChangeListener(this);

		Spinner qualitySpinner = view.findViewById(R.id.quality_spinner);
		if (getContext() != null) {
			String[] streamQualityItems = getResources().getStringArray(R.array.stream_quality_array);

			List<String> items = Arrays.asList(streamQualityItems);

			SettingsSpinnerAdapter streamQualityAdapter = new SettingsSpinnerAdapter(getContext(), items);
			qualitySpinner.setAdapter(streamQualityAdapter);
			// The stored value is the spinner position itself, so it must be a valid index into
			// stream_quality_array. For example, a stored 2 selects the third entry.
			qualitySpinner.setSelection(defaultStreamQuality);
			setQualitySpinnerOnItemSelectedListener(qualitySpinner);
		}

		Spinner formatSpinner = view.findViewById(R.id.format_spinner);
		if (getContext() != null) {
			String[] aspectRatioItems = getResources().getStringArray(R.array.aspect_ratio_array);

			List<String> items = Arrays.asList(aspectRatioItems);

			SettingsSpinnerAdapter aspectRatioAdapter = new SettingsSpinnerAdapter(getContext(), items);
			formatSpinner.setAdapter(aspectRatioAdapter);
			// Constants.ASPECT_RATIO_ORIGINAL is used as a position here, so the order of
			// aspect_ratio_array has to match the aspect ratio constants.
			formatSpinner.setSelection(defaultAspectRatio);
			setAspectRationSpinnerOnItemSelectedListener(formatSpinner);
		}

		pingButton = view.findViewById(R.id.identify_button);
		pingButton.setOnClickListener(this);

		// Restores a ping code received while an earlier view of this fragment existed.
		if (hasPingCode) {
			setPingCodeToButton();
		}

		// In maximDebugMode the IP address row and its divider are shown and made clickable.
		// Otherwise both are removed from the layout and the row gets no listener.
		if (maximDebugMode) {
			ipAddressLayout.setVisibility(View.VISIBLE);
			View view1 = view.findViewById(R.id.ip_divider);
			view1.setVisibility(View.VISIBLE);

			ipAddressLayout.setOnClickListener(this);
		} else {
			ipAddressLayout.setVisibility(View.GONE);
			View view1 = view.findViewById(R.id.ip_divider);
			view1.setVisibility(View.GONE);
		}

		return view;
	}

	/**
	 * Needs the view to exist, because setPingCodeToButton uses pingButton from onCreateView. A
	 * null code is treated as a failed server request and only shows a toast, leaving hasPingCode
	 * false so the user can try again.
	 */
	public void setPingCode(String pingCode) {
		this.pingCode = pingCode;
		if (pingCode != null) {
			setPingCodeToButton();
			hasPingCode = true;
		} else {
			Toast.makeText(getContext(), R.string.fail_to_connect_to_server, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onClick(View v) {
		// Clicks are ignored while the fragment is not attached to an activity. Each row and its
		// own button lead to the same action.
		if (getActivity() != null) {
			switch (v.getId()) {
				case R.id.autoplay_layout:
					// Toggling goes through onCheckedChanged, which saves the new value.
					autoPlaySwitch.toggle();
					break;
				case R.id.identify_layout:
					getPingCode();
					break;
				case R.id.identify_button:
					getPingCode();
					break;
				case R.id.reload_sources_layout:
					reloadSources();
					break;
				case R.id.reload_sources_button:
					reloadSources();
					break;
				case R.id.delete_cache_layout:
					deleteCache(getContext());
					break;
				case R.id.delete_cache_button:
					deleteCache(getContext());
					break;
				case R.id.ip_address_layout:
					((MainActivity) getActivity()).showIpAddress();
					break;
			}
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
		// Only the autoplay switch registers this listener. It saves the new state under the same
		// "autoplay" key that onCreateView reads.
		switch (compoundButton.getId()) {
			case R.id.auto_play_switch:
				if (getContext() != null) {
					SharedPreferences.Editor preferences = getContext().getSharedPreferences("sk.quavebex.antikgo.preferences", Context.MODE_PRIVATE).edit();
					preferences.putBoolean("autoplay", b).apply();
				}
				break;
		}
	}

	/**
	 * Saves the chosen position under "DefaultStreamQuality" and copies it to
	 * MainActivity.defaultStreamQuality. If either the context or the activity is missing, that
	 * step is skipped.
	 */
	public void setQualitySpinnerOnItemSelectedListener(Spinner spinner) {
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (getContext() != null) {
					SharedPreferences.Editor preferences = getContext().getSharedPreferences("sk.quavebex.antikgo.preferences", Context.MODE_PRIVATE).edit();
					preferences.putInt("DefaultStreamQuality", position).apply();
				}
				if (getActivity() != null) {
					((MainActivity) getActivity()).defaultStreamQuality = position;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
	}

	/**
	 * Same pattern as the quality spinner, using the "DefaultAspectRatio" key and
	 * MainActivity.defaultAspectRatio.
	 */
	public void setAspectRationSpinnerOnItemSelectedListener(Spinner spinner) {
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (getContext() != null) {
					SharedPreferences.Editor preferences = getContext().getSharedPreferences("sk.quavebex.antikgo.preferences", Context.MODE_PRIVATE).edit();
					preferences.putInt("DefaultAspectRatio", position).apply();
				}
				if (getActivity() != null) {
					((MainActivity) getActivity()).defaultAspectRatio = position;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * Makes at most one request for a code once it is known. After a non-null code has reached
	 * setPingCode, further presses only show a toast.
	 */
	public void getPingCode() {
		if (!hasPingCode) {
			Networking.getPingDevice(this);
		} else {
			Toast.makeText(getContext(), R.string.has_ping_code, Toast.LENGTH_LONG).show();
		}
	}

	public void setPingCodeToButton() {
		// Disabling the button stops further requests from it. The code text is then shown in the
		// primary color.
		pingButton.setEnabled(false);
		if (getContext() != null) {
			pingButton.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
		}
		pingButton.setText(pingCode);
	}

	public void reloadSources() {
		// The toast is shown before the reload is asked for, and it still appears when no activity
		// is attached.
		Toast.makeText(getContext(), R.string.reload_sources, Toast.LENGTH_SHORT).show();
		if (getActivity() != null) {
			((MainActivity) getActivity()).reloadSources(false);
		}
	}

	/**
	 * Deletes the app's whole cache directory, including the directory itself. The confirmation
	 * toast does not depend on the boolean result of deleteDir.
	 */
	public static void deleteCache(Context context) {
		try {
			File dir = context.getCacheDir();
			deleteDir(dir);
			Toast.makeText(context, R.string.toast_delete_cache, Toast.LENGTH_LONG).show();
		} catch (Exception e) {
		}
	}

	/**
	 * Works depth first, because a directory can be deleted only once it is empty, and it stops at
	 * the first entry that fails. For example, cache/a/b.txt is deleted as b.txt, then a, then
	 * cache. A null path, or one that is neither a file nor a directory, returns false.
	 */
	public static boolean deleteDir(File dir) {
		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			for (String aChildren : children) {
				boolean success = deleteDir(new File(dir, aChildren));
				if (!success)
					return false;
			}
			return dir.delete();
		} else return dir != null && dir.isFile() && dir.delete();
	}
}
