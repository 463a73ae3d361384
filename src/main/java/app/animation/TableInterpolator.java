/*
 * Turns an animation fraction into a value by linear interpolation across evenly spaced samples,
 * clamping inputs outside 0 to 1.
 */
package app.animation;

import android.view.animation.Interpolator;

abstract class TableInterpolator implements Interpolator {
    private final float[] values;
    private final float step;

    protected TableInterpolator( float[] values) {
        this.values = values;
        // Needs at least two samples.
        step = 1.0f / (values.length - 1);
    }

    @Override
    public float getInterpolation( float t ) {
        if ( t >= 1.0f ) return 1.0f;
        else if ( t <= 0.0f ) return 0.0f;
        else {
            int location = (int)(t*(values.length - 1));
            location = Math.min(location,values.length - 2);
            // With five samples and t 0.6, location is 2 and the weight is 0.4.
            return values[location] + (( t-location*step ) / step)*(values[location+1] - values[location]);
        }
    }
}
