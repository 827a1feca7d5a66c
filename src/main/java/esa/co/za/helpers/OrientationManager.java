package esa.co.za.helpers;

import android.content.Context;
import android.view.OrientationEventListener;

/**
 * Reports device orientation changes to an optional listener. Like any OrientationEventListener it
 * reports nothing until enable() is called.
 */
public class OrientationManager extends OrientationEventListener {

    public interface OrientationListener {
        /**
         * orientation is in degrees (0 to 359), or ORIENTATION_UNKNOWN when the device lies flat.
         */
        void onOrientationChanged(int orientation);
    }

    private final OrientationListener listener;

    /**
     * rate is a SensorManager delay such as SENSOR_DELAY_NORMAL; listener may be null.
     */
    public OrientationManager(Context context, int rate, OrientationListener listener) {
        super(context, rate);
        this.listener = listener;
    }

    @Override
    public void onOrientationChanged(int orientation) {
        if (listener != null) {
            listener.onOrientationChanged(orientation);
        }
    }
}
