// Stand-in for ExoPlayer 2.9 (only 2.14 and later are served, with another API): this stand-in
// renders and decodes nothing.
package com.google.android.exoplayer2;

import android.content.Context;

public class DefaultRenderersFactory implements RenderersFactory {
    public DefaultRenderersFactory(Context context) {
    }
}
