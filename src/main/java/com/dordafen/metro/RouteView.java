/*
 * Draws one row of a route diagram: a vertical segment in the line colour down the left side, a
 * station circle, the station name, optional extra text and subtitle, and an optional walking
 * icon. lineType picks which part of the segment is drawn and whether a circle appears. Fields are
 * set by the constructor or directly before drawing, and the whole row is redrawn from them on
 * each draw.
 */
package com.dordafen.metro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.dordafen.metro.kyiv.R;

public class RouteView extends View {

    public RouteView(Context context, int type, String name, String subname, String color) {
        super(context);

        lineType = type;
        lineName = name;
        lineSubtitle = subname;
        lineColor = color;
    }

    public RouteView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 0 draws no line or circle, 2 runs from the top to the middle, 3 from the middle to the
     * bottom, 4 and 5 the full height, and 5 skips the circle; other values give a zero-length
     * line with a circle.
     */
    int lineType = 4;
    String lineName = "";
    String lineSubtitle = "";
    /**
     * Hex without the leading '#', which draw adds before Color.parseColor; a value that fails to
     * parse throws into the catch and nothing after it is drawn.
     */
    String lineColor = "AAAAAA";
    String lineExtra = "";
    /**
     * When non-empty, the segment is drawn as a vertical gradient from this colour to lineColor.
     */
    String lineColorEnd = "";
    /**
     * When set, it replaces the subtitle with five spaces plus this text, greys it, and draws the
     * walking bitmap at the subtitle's start over those spaces.
     */
    public String walkingText = null;

    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    TextPaint textPaint = new TextPaint();

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        float lineThickness = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        float circleSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        float innerCircleSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics());

        getWidth();
        float h = getHeight();

        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics());
        float subtextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13, getResources().getDisplayMetrics());

        // Rebuilt from walkingText on every draw, so the space prefix never piles up.
        if (walkingText != null) this.lineSubtitle = "     " + walkingText;

        boolean hasSubtitle = this.lineSubtitle.length() > 0;

        try {
            Rect bounds;

            bounds = new Rect();

            int lineColor = Color.parseColor("#" + this.lineColor);
            paint.setColor(lineColor);

            // Circle centre sits one radius plus padding in from the left edge.
            int x = (int) circleSize / 2 + padding;
            int y1 = (int) (h / 2);
            int y2 = (int) (h / 2);

            // E.g. h = 100: type 2 draws y 0 to 50, type 3 draws 50 to 100, and types 4 and 5 draw
            // 0 to 100.
            if(lineType == 2 || lineType == 4 || lineType == 5) y1 = 0; // continue from top
            if(lineType == 3 || lineType == 4 || lineType == 5) y2 = (int)h; // continue to bottom

            if (lineType != 0) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(lineThickness);

                if(this.lineColorEnd.length() > 0) {
                    int lineColorEnd = Color.parseColor("#" + this.lineColorEnd);
                    // Gradient runs from the end colour at the segment's top to the line colour at
                    // its bottom.
                    paint.setShader(new LinearGradient(0, y1, 0, y2,
                            lineColorEnd, lineColor, Shader.TileMode.MIRROR));
                }

                canvas.drawLine(x, y1, x, y2, paint);
                // The shader is cleared so the gradient does not carry over to the circles and
                // text.
                paint.setShader(null);

                // Reset to the middle, since y1 may have been moved to 0 for the segment.
                y1 = (int) (h / 2);

                paint.setStyle(Paint.Style.FILL);

                // Rows without a name get their circle at the exact middle; named rows get it
                // later, aligned to the text.
                if (lineType != 5 && this.lineName.length() == 0) {
                    canvas.drawCircle(x, y1, circleSize / 2, paint);

                    canvas.drawCircle(x, y1, circleSize / 2, paint);
                    paint.setColor(ContextCompat.getColor(getContext(), R.color.slideDownBG));
                    canvas.drawCircle(x, y1, innerCircleSize / 2, paint);

                    canvas.drawCircle(x, y1, innerCircleSize / 2, paint);
                }
            }

            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setAntiAlias(true);
            textPaint.setSubpixelText(true);
            textPaint.setTextSize(textSize);

            bounds = new Rect();
            textPaint.setTextSize(textSize);

            textPaint.getTextBounds(this.lineName, 0, this.lineName.length(), bounds);
            // Text height is bottom minus top, with top negative above the baseline; e.g. top -12
            // and bottom 4 give 16.
            int textHeight = -1 * bounds.top;
            textHeight += bounds.bottom;

            // Height of the whole text block, including the subtitle line
            int totalHeight = textHeight;

            if (hasSubtitle) {
                Rect subBounds = new Rect();
                textPaint.setTextSize(subtextSize);

                textPaint.getTextBounds(this.lineSubtitle, 0, this.lineSubtitle.length(), subBounds);
                int subtextHeight = -1 * subBounds.top;
                subtextHeight += subBounds.bottom;

                totalHeight += padding / 2 + subtextHeight;
            }

            int textPosX = x + (int) (padding / 2 + circleSize / 2);
            // Baseline that centres the text block on the row; e.g. h 100, name 16, padding 8,
            // subtitle 12 give total 32 and baseline 50 - 16 + 16 = 50.
            int textPosY = y1 - totalHeight / 2 + textHeight;

            textPaint.setColor(lineColor);

            if (this.lineExtra.length() > 0)
                textPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));

            textPaint.setTextSize(textSize);
            canvas.drawText(this.lineName, textPosX, textPosY, textPaint);

            paint.setStyle(Paint.Style.FILL);

            if (lineType != 5 && lineType != 0) {
                if (this.lineName.length() > 0) {
                    // Centres the circle on the name's middle: ascent is negative, so baseline +
                    // (ascent + descent) / 2 lies inside the glyphs.
                    canvas.drawCircle(x, textPosY + (textPaint.descent() + textPaint.ascent()) / 2, circleSize / 2, paint);

                    // Painting a smaller circle in the background colour leaves a ring in the line
                    // colour.
                    paint.setColor(ContextCompat.getColor(getContext(), R.color.slideDownBG));
                    canvas.drawCircle(x, textPosY + (textPaint.descent() + textPaint.ascent()) / 2, innerCircleSize / 2, paint);
                }
            }

            textPaint.setColor(lineColor);
            if (this.lineExtra.length() > 0) {
                textPaint.setColor(lineColor);
                textPaint.setTextSize(textSize);
                // Placed after the name, using the name's measured width plus a gap of one line
                // thickness.
                canvas.drawText(this.lineExtra, textPosX + bounds.width() + lineThickness, textPosY, textPaint);
            }

            if (hasSubtitle) {
                if (walkingText != null)    textPaint.setColor(Color.parseColor("#666666"));
                // The subtitle baseline steps down by half the padding plus the name's height; in
                // the example above it lands at 70.
                textPosY += padding / 2 + textHeight;
                textPaint.setTextSize(subtextSize);
                canvas.drawText(this.lineSubtitle, textPosX, textPosY, textPaint);
            }

            // Walking icon
            if(walkingText != null) {
                float topY = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
                Bitmap myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.walking);
                // The icon's top sits 2 dp below the subtitle's text top, at the same left edge as
                // the subtitle; the bitmap is decoded on every draw.
                canvas.drawBitmap(myBitmap, textPosX, textPosY - textHeight + topY, textPaint);
            }

        } catch (Exception err) {

        }
    }
}
