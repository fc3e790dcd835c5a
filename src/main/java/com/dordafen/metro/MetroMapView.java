/*
 * Renders a metro scheme from the JSON in MyApplication.metroData onto a canvas: a legend of line
 * colours and icon names, line segments, station rings and labels, line-end marks and map icons.
 * reload pulls the "jlines" array into lines and sizes the view, then draw walks that array in
 * several passes, each painting over the last. Zoom callbacks from the tile view record the scale
 * and switch a simplified mode below 0.30, where labels become filled rectangles and stroke caps
 * become square. When MyApplication.selectedIndex is non-negative, the whole map is drawn in faded
 * colours and the stations of the selected item's rawRoute are redrawn on top in full colour.
 */
package com.dordafen.metro;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.dordafen.metro.kyiv.R;
import com.qozix.tileview.widgets.ZoomPanLayout.ZoomPanListener;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as a ZoomPanListener; only zoom events change state, and the pan callbacks do
 * nothing.
 */
public class MetroMapView extends View implements ZoomPanListener {

    /**
     * Line objects read from the "jlines" key by reload; null until reload runs, and every map
     * pass in draw iterates it.
     */
    JSONArray lines;
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    int pad = 0;
    TextPaint textPaint = new TextPaint();
    /**
     * Fraction by which each colour channel moves toward black in night mode or toward white
     * otherwise; at 0.80 only a fifth of the original distance remains.
     */
    float dimFactor = 0.80f;
    boolean scaleActive = false;
    /**
     * Latest zoom scale reported by the zoom callbacks, compared against 0.30 in updateSimplified.
     */
    private float scale = 1;
    /**
     * True while zoomed out below 0.30; switches drawLabels to placeholder rectangles and draw to
     * square stroke caps.
     */
    private boolean simplified;
    public LinkedList stationList;
    public MyApplication app;

    /**
     * Sizes the view from the static map dimensions so the zoom-pan host lays it out at full map
     * size; lines stays null until reload is called.
     */
    public MetroMapView(Context context) {
        super(context);
        app = (MyApplication) context.getApplicationContext(); 
        setLayoutParams(new RelativeLayout.LayoutParams(MyApplication.metroWidth, MyApplication.metroHeight));
        setMeasuredDimension(MyApplication.metroWidth, MyApplication.metroHeight);

    }

    @Override
    public void onPanBegin(int x, int y, ZoomPanListener.Origination origin) {

    }

    @Override
    public void onPanUpdate(int x, int y, ZoomPanListener.Origination origin) {

    }

    /**
     * Each zoom callback stores the reported scale and re-checks the simplified threshold; the end
     * callback also clears scaleActive.
     */
    @Override
    public void onZoomEnd(float scale, ZoomPanListener.Origination origin) {
        this.scale = scale;
        scaleActive = false;
        updateSimplified();
    }

    /**
     * Flips simplified only when scale crosses 0.30, and invalidates only on that flip, so the
     * many onZoomUpdate calls during a gesture cause no redraw while scale stays on one side.
     * Example: moving from 0.5 to 0.35 changes nothing; 0.35 to 0.28 sets simplified and redraws
     * once; back to 0.31 clears it and redraws once.
     */
    private void updateSimplified() {
        if (scale < 0.30) {
            if (!simplified) {
                simplified = true;
                invalidate();
            }
        } else {
            if (simplified) {
                simplified = false;
                invalidate();
            }
        }
    }

    @Override
    public void onPanEnd(int x, int y, ZoomPanListener.Origination origin) {

    }

    @Override
    public void onZoomBegin(float scale, ZoomPanListener.Origination origin) {
        this.scale = scale;
        scaleActive = true;
        updateSimplified();
    }

    @Override
    public void onZoomUpdate(float scale, ZoomPanListener.Origination origin) {
        this.scale = scale;
        updateSimplified();
    }

    /**
     * Draws each title entry in a station's label array. Its colour is one of eight resources,
     * chosen by dim, the entry's "sub" flag and simplified; its size comes from "fs". A
     * JSONException on one entry is caught inside the loop, so only that entry is skipped and the
     * rest still draw.
     */
    void drawLabels(JSONArray stationTitles, Canvas canvas, boolean dim) {
        for (int i = 0; i < stationTitles.length(); i++) {
            try {
                JSONObject jTitle = stationTitles.getJSONObject(i);
                if (dim) {
                    if (jTitle.getBoolean("sub")) {
                        if (simplified) {
                            textPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorSecondaryTextSimplifyDimm));
                        } else {
                            textPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorSecondaryTextDimm));
                        }
                    } else {
                        if (simplified) {
                            textPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryTextSimplifyDimm));
                        } else {
                            textPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryTextDimm));
                        }
                    }
                } else {
                    if (jTitle.getBoolean("sub")) {
                        if (simplified) {
                            textPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorSecondaryTextSimplify));
                        } else {
                            textPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorSecondaryText));
                        }
                    } else {
                        if (simplified) {
                            textPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryTextSimplify));
                        } else {
                            textPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryText));
                        }
                    }
                }
                textPaint.setTextSize((float) jTitle.getDouble("fs"));
                int angle = jTitle.getInt("a");
                // A non-zero angle "a" rotates the canvas about the pivot (tx, ty), and x, y are
                // then read in that rotated, translated frame; save and restore keep the rotation
                // from reaching later draws.
                if (angle != 0) {
                    canvas.save();
                    canvas.translate(jTitle.getInt("tx"), jTitle.getInt("ty"));
                    canvas.rotate(angle);
                    if( simplified ) {
                        // In simplified mode, a filled rectangle of w by h from x, y in the label
                        // colour is drawn in place of the text.
                        canvas.drawRect(new Rect(jTitle.getInt("x"), jTitle.getInt("y"), jTitle.getInt("x") + jTitle.getInt("w"), jTitle.getInt("y") + jTitle.getInt("h")), textPaint);
                    } else {
                        canvas.drawText(jTitle.getString("t"), jTitle.getInt("x"), jTitle.getInt("y"), textPaint);
                    }
                    canvas.restore();
                } else {
                    if( simplified ) {
                        canvas.drawRect(new Rect(jTitle.getInt("x"), jTitle.getInt("y"), jTitle.getInt("x") + jTitle.getInt("w"), jTitle.getInt("y") + jTitle.getInt("h")), textPaint);
                    } else {
                        canvas.drawText(jTitle.getString("t"), jTitle.getInt("x"), jTitle.getInt("y"), textPaint);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // Indexed by the JSON "icon" value; each of these arrays holds three entries, which is why
        // icon values of 3 or more are skipped below.
        Drawable[] icons = {
                getResources().getDrawable(R.drawable.plane, null),
                getResources().getDrawable(R.drawable.railway, null),
                getResources().getDrawable(R.drawable.location, null)};
        String[] labels = {
                getResources().getString(R.string.icon_name_airport),
                getResources().getString(R.string.icon_name_railway_station),
                getResources().getString(R.string.icon_name_atraction)};

        // Width 8 is the default; the map passes later set 4 or 8 per line from line_icon.
        paint.setStrokeWidth(8);
        if( simplified ) {
            paint.setStrokeCap(Paint.Cap.SQUARE);
        } else {
            paint.setStrokeCap(Paint.Cap.ROUND);
        }
        paint.setAntiAlias(true);
        textPaint.setAntiAlias(true);
        textPaint.setSubpixelText(true);
        paint.setStyle(Paint.Style.STROKE);
        // Legend spacing is given in dp and converted to pixels; underlinePadding ends up as 1.5
        // dp and pads the line-end mark boxes. At a density of 2 that is 3 px.
        float underlinePadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        underlinePadding *= 1.5f;
        float legendLineLength = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22, getResources().getDisplayMetrics());
        float legendLineY = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics());
        float legendTextPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
        float legendColumnPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        int clr;
        // Лэйбл
        try {
            // Заголовок легенды карты
            int legend_x = MyApplication.metroData.getJSONObject("metro").getJSONArray("metro").getJSONObject(0).getInt("legend_x") + app.paddingX;
            int legend_y = MyApplication.metroData.getJSONObject("metro").getJSONArray("metro").getJSONObject(0).getInt("legend_y") + app.paddingY;
            // legend_n is the column count, held as a double so the row count division below is
            // not integer division.
            double colCount = MyApplication.metroData.getJSONObject("metro").getJSONArray("metro").getJSONObject(0).getDouble("legend_n");
            // Counts legend entries: one per line whose line_link is zero or less, plus one per
            // distinct icon kind in use, matching the filters of the two legend drawing loops
            // below.
            double labelCount = 0;
            for (int i = 0; i < lines.length(); i++) {
                JSONObject jLine = lines.getJSONObject(i);
                if (jLine.getInt("line_link") <= 0) {
                    labelCount++;
                }
            }

            if (MyApplication.metroData.getJSONObject("metro").has("icons")) {
                boolean[] iconUsed = new boolean[3];
                JSONArray jIcons = MyApplication.metroData.getJSONObject("metro").getJSONArray("icons");
                for (int i = 0; i < jIcons.length(); i++) {
                    JSONObject jIcon = jIcons.getJSONObject(i);
                    int iconX = jIcon.getInt("x");
                    int iconY = jIcon.getInt("y");
                    int icon = jIcon.getInt("icon");
                    // Same filter as the legend drawing loop: positive position and icon below 3.
                    // iconUsed stops a second icon of the same kind from adding another entry.
                    if (iconX > 0 && iconY > 0 && icon < 3) {
                        if( !iconUsed[icon] ) {
                            iconUsed[icon] = true;
                            labelCount++;
                        }
                    }
                }
            }

            // Entries per column. Example: 7 entries and legend_n of 2 give ceil(3.5) = 4, so the
            // first column takes 4 entries and the second takes 3.
            double rowCount = Math.ceil(labelCount / colCount);

            paint.setStyle(Paint.Style.FILL);
            int labelCol = 0;
            // labelRow is the y of the current entry, labelCol counts entries in the current
            // column, and colWidth tracks the widest text in that column for the shift to the next
            // one.
            int labelRow = legend_y;
            int rowHeight = 0;
            int colWidth = 0;
            for (int i = 0; i < lines.length(); i++) {
                JSONObject jLine = lines.getJSONObject(i);
                if (jLine.getInt("line_link") <= 0) {
                    // line_color is stored as a hex string without the leading hash, so one is
                    // prepended before parsing.
                    clr = Color.parseColor("#" + jLine.getString("line_color"));
                    paint.setColor(clr);
                    paint.setStyle(Paint.Style.STROKE);
                    // Legend sample: a short stroke in the line colour with a ring at its midpoint
                    // (13 px disc, 5 px background-coloured centre), matching the station markers.
                    canvas.drawLine(legend_x, labelRow, legend_x + legendLineLength, labelRow, paint);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(legend_x + legendLineLength / 2, labelRow, 13, paint);
                    paint.setColor(ContextCompat.getColor(getContext(), R.color.schemeBG));
                    canvas.drawCircle(legend_x + legendLineLength / 2, labelRow, 5, paint);

                    textPaint.setTextSize(24);
                    textPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryText));
                    Rect labelRect = new Rect();
                    String name = app.getDisplayString( jLine, "line_name" );
                    textPaint.getTextBounds(name, 0, name.length(), labelRect);
                    // Row height comes from the first label measured and is reused for every later
                    // entry, icon entries included, so rows stay evenly spaced whatever the glyph
                    // heights.
                    if (rowHeight == 0) {
                        rowHeight = labelRect.height();
                    }
                    // Text bounds are relative to the baseline with a negative top, so adding half
                    // the height moves the baseline down and roughly centres the text on labelRow.
                    canvas.drawText(name, legend_x + legendLineLength + legendTextPadding, labelRow + labelRect.height() / 2, textPaint);

                    labelRow += rowHeight + legendLineY;
                    if (colWidth < labelRect.width()) {
                        colWidth = labelRect.width();
                    }

                    labelCol++;
                    // Once a column holds rowCount entries, the next entry restarts at legend_y
                    // and legend_x shifts past the widest label plus line length and both
                    // paddings; colWidth resets for the new column.
                    if (labelCol >= rowCount) {
                        labelCol = 0;
                        labelRow = legend_y;
                        legend_x += colWidth + legendLineLength + legendTextPadding + legendColumnPadding;
                        colWidth = 0;
                    }
                }
            }

            // Иконки карты
            if (MyApplication.metroData.getJSONObject("metro").has("icons")) {
                // Icon entries continue the same column flow, starting from the labelCol, labelRow
                // and legend_x left by the line loop.
                boolean[] iconUsed = new boolean[3];
                JSONArray jIcons = MyApplication.metroData.getJSONObject("metro").getJSONArray("icons");
                for (int i = 0; i < jIcons.length(); i++) {
                    JSONObject jIcon = jIcons.getJSONObject(i);
                    int iconX = jIcon.getInt("x");
                    int iconY = jIcon.getInt("y");
                    int icon = jIcon.getInt("icon");
                    if (iconX > 0 && iconY > 0 && icon < 3) {
                        if( !iconUsed[icon] ) {
                            iconUsed[icon] = true;
                            int iconSize = 16;
                            int iconSizeX2 = iconSize * 2;

                            // The 32 px icon is centred where a legend line's midpoint would be,
                            // so icons line up with the line samples above them.
                            int realX = legend_x + (int) legendLineLength / 2 - iconSize;
                            int realY = labelRow - iconSize;
                            icons[icon].setBounds(realX, realY, realX + iconSizeX2, realY + iconSizeX2);
                            icons[icon].draw(canvas);

                            textPaint.setTextSize(24);
                            textPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryText));
                            Rect labelRect = new Rect();
                            String name = labels[icon];
                            textPaint.getTextBounds(name, 0, name.length(), labelRect);
                            if (rowHeight == 0) {
                                rowHeight = labelRect.height();
                            }
                            canvas.drawText(name, legend_x + legendLineLength + legendTextPadding, labelRow + labelRect.height() / 2, textPaint);

                            labelRow += rowHeight + legendLineY;
                            if (colWidth < labelRect.width()) {
                                colWidth = labelRect.width();
                            }

                            labelCol++;
                            if (labelCol >= rowCount) {
                                labelCol = 0;
                                labelRow = legend_y;
                                legend_x += colWidth + legendLineLength + legendTextPadding + legendColumnPadding;
                                colWidth = 0;
                            }
                        }
                    }
                }
            }

            // Отрисовка карты
            paint.setStyle(Paint.Style.STROKE);
            // First map pass: the segments of every line.
            for (int l = 0; l < lines.length(); l++) {
                JSONObject jLine = lines.getJSONObject(l);
                clr = Color.parseColor("#" + jLine.getString("line_color"));

                // Channels are normalised to 0 to 1 for blending. Day mode example: a channel of 0
                // becomes 0 + 1 × 0.80 = 0.80, which is 204. Night mode example: 255 becomes 1 −
                // 0.80 = 0.20, which is 51.
                float red = Color.red(clr) / 255f;
                float green = Color.green(clr) / 255f;
                float blue = Color.blue(clr) / 255f;
                // Ширина
                if (jLine.getInt("line_icon") == 2) {
                    paint.setStrokeWidth(4);
                } else {
                    paint.setStrokeWidth(8);
                }
                if (isNightMode()) {
                    red -= red * dimFactor;
                    green -= green * dimFactor;
                    blue -= blue * dimFactor;
                } else {
                    red += ( 1f - red ) * dimFactor;
                    green += ( 1f - green ) * dimFactor;
                    blue += ( 1f - blue ) * dimFactor;
                }
                int selClr = Color.rgb((int) (red * 255), (int) (green * 255), (int) (blue * 255));
                // With an item selected, every line is drawn faded here, and the route part is
                // redrawn in full colour by the later highlight layer.
                if (MyApplication.selectedIndex >= 0) {
                    paint.setColor(selClr);
                } else {
                    paint.setColor(clr);
                }

                // (0, 0) means there is no previous point: the first station only records its
                // position, and a station at 0, 0 breaks the chain.
                int v2x = 0;
                int v2y = 0;
                for (int s = 0; s < jLine.getJSONArray("stations").length(); s++) {
                    JSONObject jStation = jLine.getJSONArray("stations").getJSONObject(s);
                    int x_z = jStation.getInt("x_z");
                    int y_z = jStation.getInt("y_z");
                    int x_p = jStation.getInt("x_p");
                    int y_p = jStation.getInt("y_p");

                    if (!(v2x == 0 && v2y == 0)) {
                        // A non-zero c together with a control point x_z, y_z draws a quadratic
                        // curve from the previous point through that control toward the station;
                        // on a fresh Path, rMoveTo from the origin works the same as an absolute
                        // move.
                        if (jStation.getInt("c") != 0 && (x_z > 0 || y_z > 0)) {

                            Path segmentPath = new Path();
                            segmentPath.rMoveTo(v2x, v2y);
                            segmentPath.quadTo(x_z, y_z, x_p, y_p);
                            canvas.drawPath(segmentPath, paint);

                        } else {
                            // Otherwise the control point, if set, acts as a bend: a straight leg
                            // to it, then another from it to the station.
                            if (x_z > 0 || y_z > 0) {
                                canvas.drawLine(v2x, v2y, x_z, y_z, paint);
                                v2x = x_z;
                                v2y = y_z;
                            }
                            if (x_p <= 0 && y_p <= 0) {
                                // Без позиции станции продолжаем от промежуточной точки
                                continue;
                            }
                            canvas.drawLine(v2x, v2y, x_p, y_p, paint);
                        }
                    }
                    // The station becomes the start of the next segment, unless the continue above
                    // skipped this step.
                    v2x = x_p;
                    v2y = y_p;
                }
            }

            // Second map pass: station rings and labels, drawn after all segments so the rings sit
            // on top of every line.
            paint.setStyle(Paint.Style.FILL);
            for (int l = 0; l < lines.length(); l++) {
                JSONObject jLine = lines.getJSONObject(l);
                clr = Color.parseColor("#" + jLine.getString("line_color"));

                float red = Color.red(clr) / 255f;
                float green = Color.green(clr) / 255f;
                float blue = Color.blue(clr) / 255f;
                if (isNightMode()) {
                    red -= red * dimFactor;
                    green -= green * dimFactor;
                    blue -= blue * dimFactor;
                } else {
                    red += ( 1f - red ) * dimFactor;
                    green += ( 1f - green ) * dimFactor;
                    blue += ( 1f - blue ) * dimFactor;
                }
                int selClr = Color.rgb((int) (red * 255), (int) (green * 255), (int) (blue * 255));

                for (int s = 0; s < jLine.getJSONArray("stations").length(); s++) {
                    JSONObject jStation = jLine.getJSONArray("stations").getJSONObject(s);
                    // Надписи
                    int x_t = jStation.getInt("x_t");
                    int y_t = jStation.getInt("y_t");
                    // Позиция
                    int x_p = jStation.getInt("x_p");
                    int y_p = jStation.getInt("y_p");

                    // Наименование станции
                    String station_name = jStation.getString("station_name");

                    // Only stations with a positive position and a non-empty name get a ring and
                    // labels.
                    if (x_p > 0 && y_p > 0 && station_name.length() > 0) {
                        // A d value of 1 paints the ring in a fixed colour instead of the line
                        // colour.
                        if (jStation.getInt("d") == 1) {
                            paint.setColor(Color.parseColor("#888888"));
                        } else {
                            if( MyApplication.selectedIndex >= 0 ) {
                                paint.setColor(selClr);
                            } else {
                                paint.setColor(clr);
                            }
                        }

                        // A 13 px disc in the ring colour with a 5 px background-coloured centre
                        // forms the station ring.
                        canvas.drawCircle(x_p, y_p, 13, paint);
                        paint.setColor(ContextCompat.getColor(getContext(), R.color.schemeBG));
                        canvas.drawCircle(x_p, y_p, 5, paint);

                        // Тексты рисуем только если есть координаты
                        int r = jStation.getInt("r");
                        textPaint.setTextSize(12.8f);

                        // Labels are dimmed for stations whose station_id is not in the selected
                        // item's rawRouteLabels; with nothing selected, no label is dimmed.
                        boolean dim = false;
                        // Если станция в выбранном пути (Станция ли вооьбще)
                        //noinspection ConstantConditions
                        if ( MyApplication.selectedIndex >= 0 && !((Route) MyApplication.itemList.get(MyApplication.selectedIndex)).rawRouteLabels.contains(jStation.getString("station_id")) ) {
                            dim = true;
                        }
                        // The native language uses "t" and "t2". English prefers "tn" and falls
                        // back to "t".
                        if(!app.isEnglish()) {
                            if( jStation.has("t") ) {
                                drawLabels( jStation.getJSONArray("t"), canvas, dim );
                            }
                            if( jStation.has("t2") ) {
                                drawLabels( jStation.getJSONArray("t2"), canvas, dim );
                            }
                        } else {
                            if( jStation.has("tn") ) {
                                drawLabels( jStation.getJSONArray("tn"), canvas, dim );
                            } else if( jStation.has("t") ) {
                                drawLabels( jStation.getJSONArray("t"), canvas, dim );
                            }

                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Route highlight layer, drawn only when an item is selected; the selected item's rawRoute
        // decides which stations are active.
        paint.setStyle(Paint.Style.STROKE);
        //noinspection ConstantConditions
        if (MyApplication.selectedIndex >= 0) {
            try {
                for (int l = 0; l < lines.length(); l++) {
                    JSONObject jLine = lines.getJSONObject(l);
                    clr = Color.parseColor("#" + jLine.getString("line_color"));
                    // Full line colour here, unlike the faded first pass.
                    paint.setColor(clr);
                    if (jLine.getInt("line_icon") == 2) {
                        paint.setStrokeWidth(4);
                    } else {
                        paint.setStrokeWidth(8);
                    }

                    int v2x = 0;
                    int v2y = 0;
                    for (int s = 0; s < jLine.getJSONArray("stations").length(); s++) {
                        JSONObject jStation = jLine.getJSONArray("stations").getJSONObject(s);
                        //noinspection ConstantConditions
                        boolean activeStation = ((Route) MyApplication.itemList.get(MyApplication.selectedIndex)).rawRoute.contains(jStation.getString("station_id"));
                        if (activeStation) {
                            int x_z = jStation.getInt("x_z");
                            int y_z = jStation.getInt("y_z");
                            int x_p = jStation.getInt("x_p");
                            int y_p = jStation.getInt("y_p");

                            if (!(v2x == 0 && v2y == 0)) {
                                if (jStation.getInt("c") != 0 && (x_z > 0 || y_z > 0)) {

                                    Path segmentPath = new Path();
                                    segmentPath.rMoveTo(v2x, v2y);
                                    segmentPath.quadTo(x_z, y_z, x_p, y_p);
                                    canvas.drawPath(segmentPath, paint);

                                } else {
                                    if (x_z > 0 || y_z > 0) {
                                        canvas.drawLine(v2x, v2y, x_z, y_z, paint);
                                        v2x = x_z;
                                        v2y = y_z;
                                    }
                                    if (x_p <= 0 && y_p <= 0) {
                                        // Без позиции станции продолжаем от промежуточной точки
                                        continue;
                                    }
                                    canvas.drawLine(v2x, v2y, x_p, y_p, paint);
                                }
                            }
                            v2x = x_p;
                            v2y = y_p;
                        } else {
                            // A station outside rawRoute resets the previous point, so segments
                            // are drawn only between consecutive active stations and never bridge
                            // a gap.
                            v2x = 0;
                            v2y = 0;
                        }
                    }
                }

                paint.setStyle(Paint.Style.FILL);
                for (int l = 0; l < lines.length(); l++) {
                    JSONObject jLine = lines.getJSONObject(l);
                    clr = Color.parseColor("#" + jLine.getString("line_color"));

                    for (int s = 0; s < jLine.getJSONArray("stations").length(); s++) {
                        JSONObject jStation = jLine.getJSONArray("stations").getJSONObject(s);

                        //noinspection ConstantConditions
                        boolean activeStation = ((Route) MyApplication.itemList.get(MyApplication.selectedIndex)).rawRoute.contains(jStation.getString("station_id"));

                        if (activeStation) {
                            // Позиция
                            int x_p = jStation.getInt("x_p");
                            int y_p = jStation.getInt("y_p");

                            // Наименование станции
                            String station_name = jStation.getString("station_name");

                            // Rings are drawn for active stations that have a name or a loop value
                            // of 1.
                            if (x_p > 0 && y_p > 0 && (station_name.length() > 0 || jStation.getInt("loop") == 1)) {
                                paint.setColor(clr);
                                canvas.drawCircle(x_p, y_p, 13, paint);
                                paint.setColor(ContextCompat.getColor(getContext(), R.color.schemeBG));
                                canvas.drawCircle(x_p, y_p, 5, paint);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {

            // Line marks: the line_mark text in white on a rounded box in the line colour at the
            // start and end positions, offset by paddingX and paddingY, unlike the station
            // coordinates above.
            for (int l = 0; l < lines.length(); l++) {
                JSONObject jLine = lines.getJSONObject(l);
                clr = Color.parseColor("#" + jLine.getString("line_color"));

                // Метки линий в начале и в конце
                textPaint.setColor(Color.WHITE);
                textPaint.setTextSize(12.8f);
                String name = jLine.getString("line_mark");
                Rect labelRect = new Rect();
                textPaint.getTextBounds(name, 0, name.length(), labelRect);

                int x = jLine.getInt("line_start_x");
                int y = jLine.getInt("line_start_y");
                // A mark is drawn only when its coordinates are positive and the text is
                // non-empty; the start and end checks are made independently.
                if (x > 0 && y > 0 && name.length() > 0) {
                    // labelRect is relative to the baseline, so offsetting it by the same point
                    // drawText uses as its baseline puts the box over the glyphs. The negative
                    // inset grows it by twice underlinePadding on each side and once at top and
                    // bottom: with 3 px of padding, that is 6 px and 3 px.
                    RectF labelBkg = new RectF(labelRect);
                    labelBkg.offset(x + app.paddingX, y + app.paddingY + labelRect.height() / 2);
                    labelBkg.inset(-underlinePadding * 2, -underlinePadding);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(clr);
                    canvas.drawRoundRect(labelBkg, 10, 10, paint);
                    canvas.drawText(name, x + app.paddingX, y + app.paddingY + labelRect.height() / 2, textPaint);
                }

                x = jLine.getInt("line_end_x");
                y = jLine.getInt("line_end_y");
                if (x > 0 && y > 0 && name.length() > 0) {
                    RectF labelBkg = new RectF(labelRect);
                    labelBkg.offset(x + app.paddingX, y + app.paddingY + labelRect.height() / 2);
                    labelBkg.inset(-underlinePadding * 2, -underlinePadding);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(clr);
                    canvas.drawRoundRect(labelBkg, 10, 10, paint);
                    canvas.drawText(name, x + app.paddingX, y + app.paddingY + labelRect.height() / 2, textPaint);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Map icons are drawn last, on top of everything, as 32 px squares centred on x and y plus
        // the padding offset; every icon of a kind is drawn here, unlike the one entry per kind in
        // the legend.
        try {
            // Иконки
            if (MyApplication.metroData.getJSONObject("metro").has("icons")) {
                JSONArray jIcons = MyApplication.metroData.getJSONObject("metro").getJSONArray("icons");
                for (int i = 0; i < jIcons.length(); i++) {
                    JSONObject jIcon = jIcons.getJSONObject(i);
                    int iconX = jIcon.getInt("x");
                    int iconY = jIcon.getInt("y");
                    int icon = jIcon.getInt("icon");
                    if (iconX > 0 && iconY > 0 && icon < 3) {
                        int iconSize = 16;
                        int iconSizeX2 = iconSize * 2;
                        int realX = iconX + app.paddingX - iconSize;
                        int realY = iconY + app.paddingY - iconSize;

                        icons[icon].setBounds(realX, realY, realX + iconSizeX2, realY + iconSizeX2);
                        icons[icon].draw(canvas);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True when the night bits of the current configuration equal UI_MODE_NIGHT_YES; it is read
     * for every line in both map passes, so a theme change shows on the next draw.
     */
    boolean isNightMode() {
        return (getContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Refreshes lines from metroData and resizes the view to the current map size; draw can paint
     * lines only after this has run. On a JSONException, lines keeps its previous value, while the
     * resize and invalidate still happen.
     */
    public void reload() {
        try {
            lines = MyApplication.metroData.getJSONArray("jlines");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setLayoutParams(new RelativeLayout.LayoutParams(MyApplication.metroWidth, MyApplication.metroHeight));
        setMeasuredDimension(MyApplication.metroWidth, MyApplication.metroHeight);
        invalidate();
    }
}
