/*
 * A single shared instance passes layer type and alpha changes straight to the view.
 */
package dorvanix;

import android.view.View;

/**
 * View calls of newer APIs.
 */
public class ViewCompatHelper {

    private static final ViewCompatHelper INSTANCE = new ViewCompatHelper();

    public static ViewCompatHelper get() {
        return INSTANCE;
    }

    public void setLayerType(View view, int layerType) {
        // A null paint leaves the layer with its default paint.
        view.setLayerType(layerType, null);
    }

    public void setAlpha(View view, float alpha) {
        view.setAlpha(alpha);
    }
}
