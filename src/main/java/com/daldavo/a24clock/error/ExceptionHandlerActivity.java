package com.daldavo.a24clock.error;

import android.app.Activity;
import android.os.Bundle;

import dorvanix.DisplayUtils;

/**
 * Base activity that holds a {@link DisplayUtils} exception handler until it gets stopped.
 */
public abstract class ExceptionHandlerActivity extends Activity {

    /**
     * Non-null from onCreate or onStart until onStop, so do not keep a reference past onStop.
     */
    public DisplayUtils exceptionHandler;

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // this can be early so prepare the handler now
        exceptionHandler = new DisplayUtils(this);

        super.onCreate(savedInstanceState);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onStart()
     */
    @Override
    public void onStart() {
        // The handler is released in onStop, so create it again if needed.
        if (exceptionHandler == null) {
            exceptionHandler = new DisplayUtils(this);
        }
        super.onStart();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onStop()
     */
    @Override
    public void onStop() {
        // Released after super.onStop, so the handler still exists while the superclass stops.
        super.onStop();
        // This helps making sure we remove the handler.
        if (exceptionHandler != null) {
            exceptionHandler.release();
            exceptionHandler = null;
        }
    }

}
