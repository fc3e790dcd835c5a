/*
 * Draws a round radar: a faint disc, a translucent sector for the camera's horizontal view angle
 * centred on the azimuth, and white dots for stations inside the distance chosen on the seek bar.
 * All of this is read from the MetroRadarFragment fields on each draw.
 */
package com.dordafen.metro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

class RadarView extends View {

    MetroRadarFragment radarData;
    int size = 150;
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RadarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // Width is used for both axes, so the disc fits only when the view is at least as tall as
        // it is wide.
        size = this.getWidth();

        // Circle
        paint.setColor(0x330E8C0E);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle( size/2, size/2,  size/2, paint);

        if(radarData == null) return;

        // Radar angle
        paint.setColor(0x800E8C0E);
        RectF oval = new RectF(0, 0, size, size);
        // Canvas angle 0 points right, so subtracting 90 puts azimuth 0 at the top; e.g. azimuth
        // 90 with a 60° view angle starts at -30 and sweeps 60, a sector centred pointing right.
        canvas.drawArc(oval, (float)(radarData.azimuth-90-(radarData.horizontalViewAngle/2)), radarData.horizontalViewAngle, true, paint);

        // Converts distance to pixels: the range is progress * 100, so width 300 and progress 5
        // give 150 / 500 = 0.3 px per unit.
        double coeff = ((double)size/2) / (radarData.distanceSeekBar.getProgress() * 100);

        // Stations
        paint.setColor(0xFFFFFFFF);
        for (RouteBubbleView station: (ArrayList<RouteBubbleView>) radarData.stations) {
            // anchorY is used as distance and anchorX as bearing in degrees; e.g. bearing 0,
            // distance 250 and coeff 0.3 put the dot at (150, 75), straight above the centre.
            if(station.anchorY < radarData.distanceSeekBar.getProgress() * 100) {
                double a = (float)Math.toRadians(station.anchorX-90);
                float left = (float)(size/2) + (float)((double)station.anchorY * Math.cos(a) * coeff);
                float top = (float)(size/2) + (float)((double)station.anchorY * Math.sin(a) * coeff);

                canvas.drawCircle(left, top, 2, paint);
            }
        }
    }
}
