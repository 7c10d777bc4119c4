// Stand-in for ExoPlayer 2.9 (only 2.14 and later are served, with another API): a plain frame
// layout that keeps what it is given; it draws no video and no controls.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;

public class PlayerView extends FrameLayout {
    public interface VisibilityListener {
        void onVisibilityChange(int visibility);
    }

    private Player player;
    private int resizeMode;
    private int surfaceType = 1;
    private boolean useController = true;
    private VisibilityListener controllerVisibilityListener;

    public PlayerView(Context context) {
        super(context);
    }

    public void setPlayer(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }

    public void setResizeMode(int resizeMode) {
        this.resizeMode = resizeMode;
    }

    public int getResizeMode() {
        return resizeMode;
    }

    public void setSurfaceType(int surfaceType) {
        this.surfaceType = surfaceType;
    }

    public int getSurfaceType() {
        return surfaceType;
    }

    public void setUseController(boolean useController) {
        this.useController = useController;
    }

    public boolean getUseController() {
        return useController;
    }

    public void setControllerVisibilityListener(VisibilityListener listener) {
        this.controllerVisibilityListener = listener;
    }
}
