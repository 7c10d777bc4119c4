package eu.telrivik.video.exoplayer;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

/**
 * Makes ReactExoplayerView for React Native and maps its props to the view's setters. The view
 * attaches the player of its id once props are applied, and lets go when React drops it.
 */
public class ReactExoplayerViewManager extends SimpleViewManager<ReactExoplayerView> {
    private static final String NAME = "VideoView";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    protected ReactExoplayerView createViewInstance(ThemedReactContext themedReactContext) {
        return new ReactExoplayerView(themedReactContext);
    }

    @Override
    protected void onAfterUpdateTransaction(ReactExoplayerView view) {
        super.onAfterUpdateTransaction(view);
        // Does nothing once a player is attached.
        view.initialize();
    }

    @Override
    public void onDropViewInstance(ReactExoplayerView view) {
        super.onDropViewInstance(view);
        view.cleanUpResources();
    }

    @ReactProp(name = "playerId")
    public void setPlayerId(ReactExoplayerView view, String playerId) {
        view.setPlayerId(playerId);
    }

    /** One of AspectRatioFrameLayout's resize modes, 0 (fit) to 4 (zoom). */
    @ReactProp(name = "resizeMode")
    public void setResizeMode(ReactExoplayerView view, int resizeMode) {
        view.setResizeModeModifier(resizeMode);
    }

    @ReactProp(name = "useTextureView")
    public void setUseTextureView(ReactExoplayerView view, boolean useTextureView) {
        view.setUseTextureView(useTextureView);
    }

    @ReactProp(name = "controls")
    public void setControls(ReactExoplayerView view, boolean controls) {
        view.setUseControls(controls);
    }
}
