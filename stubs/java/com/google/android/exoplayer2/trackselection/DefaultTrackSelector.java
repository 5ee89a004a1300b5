// Stand-in for ExoPlayer's DefaultTrackSelector: holds the selection parameters the app sets and reads back.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroupArray;

import java.util.HashMap;
import java.util.Map;

public class DefaultTrackSelector extends MappingTrackSelector {

    private Parameters parameters = new ParametersBuilder().build();

    public DefaultTrackSelector(TrackSelection.Factory adaptiveTrackSelectionFactory) {
    }

    /**
     * Storing parameters triggers no reselection here, while ExoPlayer's selector reselects tracks
     * when they change.
     */
    public void setParameters(Parameters parameters) {
        this.parameters = parameters;
    }

    public void setParameters(ParametersBuilder parametersBuilder) {
        setParameters(parametersBuilder.build());
    }

    public Parameters getParameters() {
        return parameters;
    }

    public ParametersBuilder buildUponParameters() {
        return new ParametersBuilder(parameters);
    }

    // Immutable: the preferred audio language and a selection override per renderer index.
    public static final class Parameters {

        final String preferredAudioLanguage;
        final Map<Integer, SelectionOverride> selectionOverrides;

        Parameters(String preferredAudioLanguage, Map<Integer, SelectionOverride> selectionOverrides) {
            this.preferredAudioLanguage = preferredAudioLanguage;
            this.selectionOverrides = selectionOverrides;
        }
    }

    public static final class ParametersBuilder {

        private String preferredAudioLanguage;
        private final Map<Integer, SelectionOverride> selectionOverrides = new HashMap<>();

        public ParametersBuilder() {
        }

        ParametersBuilder(Parameters parameters) {
            preferredAudioLanguage = parameters.preferredAudioLanguage;
            selectionOverrides.putAll(parameters.selectionOverrides);
        }

        public ParametersBuilder setPreferredAudioLanguage(String preferredAudioLanguage) {
            this.preferredAudioLanguage = preferredAudioLanguage;
            return this;
        }

        /**
         * The groups are ignored, so an override holds for the renderer whatever tracks it later
         * gets; ExoPlayer keys overrides by renderer and track groups.
         */
        public ParametersBuilder setSelectionOverride(int rendererIndex, TrackGroupArray groups, SelectionOverride override) {
            selectionOverrides.put(rendererIndex, override);
            return this;
        }

        public Parameters build() {
            return new Parameters(preferredAudioLanguage, new HashMap<>(selectionOverrides));
        }
    }

    // Picks the given tracks of the group at groupIndex.
    public static final class SelectionOverride {

        public final int groupIndex;
        public final int[] tracks;

        public SelectionOverride(int groupIndex, int... tracks) {
            this.groupIndex = groupIndex;
            this.tracks = tracks;
        }
    }
}
