// Stand-in for ExoPlayer 2.9 (only 2.14 and later are served, with another API): keeps its
// parameters, the maximum video size.
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector {
    public static final class Parameters {
        public final int maxVideoWidth;
        public final int maxVideoHeight;

        Parameters(int maxVideoWidth, int maxVideoHeight) {
            this.maxVideoWidth = maxVideoWidth;
            this.maxVideoHeight = maxVideoHeight;
        }
    }

    public static final class ParametersBuilder {
        private int maxVideoWidth;
        private int maxVideoHeight;

        ParametersBuilder(Parameters parameters) {
            maxVideoWidth = parameters.maxVideoWidth;
            maxVideoHeight = parameters.maxVideoHeight;
        }

        public ParametersBuilder setMaxVideoSize(int maxVideoWidth, int maxVideoHeight) {
            this.maxVideoWidth = maxVideoWidth;
            this.maxVideoHeight = maxVideoHeight;
            return this;
        }

        public Parameters build() {
            return new Parameters(maxVideoWidth, maxVideoHeight);
        }
    }

    private volatile Parameters parameters = new Parameters(Integer.MAX_VALUE, Integer.MAX_VALUE);

    public Parameters getParameters() {
        return parameters;
    }

    public ParametersBuilder buildUponParameters() {
        return new ParametersBuilder(parameters);
    }

    /**
     * This only stores the new parameters; ExoPlayer's selector also starts a new track selection
     * when they differ from the old ones.
     */
    public void setParameters(ParametersBuilder parametersBuilder) {
        parameters = parametersBuilder.build();
    }
}
