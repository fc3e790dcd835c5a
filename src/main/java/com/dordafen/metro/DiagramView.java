/*
 * Draws a horizontal route diagram with one coloured segment per diagramColors entry, each
 * spanning its diagramCounts entry in units scaled so diagramTotal units fill the width, and each
 * capped by white-centred dots. It also draws a numbered circle holding index+1 at the left and,
 * when itemList has a following entry, one holding index+2 at the right edge, nudged by the scroll
 * offset. Both circles are skipped in right-to-left mode. Data comes from setData() or else from
 * itemList at index. Any exception while drawing is printed, and the rest of that frame is
 * skipped.
 */
package com.dordafen.metro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class DiagramView extends View {
	/**
	 * These sizes are static and therefore shared by all instances, and draw() overwrites them
	 * with dp conversions each time.
	 */
	private static float strokeWidth = 20;
	private static float outerDotSize = 56;
	private static float innerDotSize = 16;
	private int index;
	public MyApplication app;
	public boolean rightToLeft = false;

	private void initApplication(Context context) {
		this.app = (MyApplication) context.getApplicationContext();
	}

	Route data = null;
	private float scrollOffset;

	public DiagramView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		initApplication(context);
	}

	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private Route currentData() {
		if (data != null) return data;
		// Without explicit data the view reads entry index of the shared itemList, which must be a
		// Route.
		return (Route) MyApplication.itemList.get(index);
	}

	TextPaint textPaint = new TextPaint();

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
	try {
		Rect rect = new Rect();
		float width = getWidth();
		float height = getHeight();

		paint.setStyle(Paint.Style.STROKE);

		strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
		outerDotSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, getResources().getDisplayMetrics());
		innerDotSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());

		paint.setStrokeWidth(strokeWidth);

		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics());
		float buttonSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 21, getResources().getDisplayMetrics());

		// With buttonSize 42px (21dp at density 2), left-to-right gives offset 105 and xLeftStart
		// 63, and right-to-left gives offset 42 and xLeftStart 21.
		float offset = rightToLeft? buttonSize : (buttonSize * 2 + buttonSize / 2);
		float xLeftStart = rightToLeft? (buttonSize / 2) : (buttonSize + buttonSize / 2);
		float xLeft = xLeftStart + 5;
		float xRight = width - offset;
		float y = height / 2;
		// Example: width 1000 and offset 105 give xRight 895, so a diagramTotal of 10 yields
		// (895-10)/10 = 88.5px per unit.
		float xStep = (xRight - 10) / currentData().diagramTotal;
		int xPrev = 0;
		int i = 0;
		for (Object item: currentData().diagramColors) {
			// Colours are stored without '#'. A bad value, a missing diagramCounts entry or a
			// non-Integer count throws, which skips the rest of the frame.
			int color = Color.parseColor("#" + item);
			paint.setColor(color);
			int xNew = xPrev + (Integer) currentData().diagramCounts.get(i);
			canvas.drawLine(xPrev * xStep + xLeft, y, xNew * xStep + xLeft, y, paint);
			paint.setStyle(Paint.Style.FILL);
			// End dots sit 5px inside each segment end, so where two segments meet their dots are
			// 10px apart.
			canvas.drawCircle(xPrev * xStep + xLeft + 5, y, outerDotSize/2, paint);
			canvas.drawCircle(xNew * xStep + xLeft - 5, y, outerDotSize/2, paint);
			paint.setColor(Color.WHITE);
			canvas.drawCircle(xPrev * xStep + xLeft + 5, y, innerDotSize/2, paint);
			canvas.drawCircle(xNew * xStep + xLeft - 5, y, innerDotSize/2, paint);
			xPrev = xNew;
			i++;
		}

		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setAntiAlias(true);
		textPaint.setSubpixelText(true);
		textPaint.setTextSize(textSize);
		textPaint.setColor(Color.WHITE);
		// Only the rectangle's position is used afterwards through offsetTo, and the label width
		// comes from measureText on the whole string.
		textPaint.getTextBounds("" + (index + 1), 0, 1, rect);

		float textWidth = textPaint.measureText("" + (index + 1));

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.parseColor("#463af0"));

		if (! rightToLeft) {
			canvas.drawCircle(buttonSize / 2, (height - buttonSize) / 2 + (buttonSize / 2), buttonSize / 2, paint);
			// The x value centres the label in the button, and since ascent() is negative the
			// baseline falls one ascent below the button's top.
			rect.offsetTo((int) ((buttonSize - textWidth) / 2), (int) ((height - buttonSize) / 2 - textPaint.ascent()));
			canvas.drawText("" + (index + 1), rect.left, rect.top, textPaint);
		}

		// Example: with 3 items, index 1 draws a "3" circle, while index 2 draws none.
		if (! rightToLeft && MyApplication.itemList.size() > index + 1) {
			float fixOffset = Math.abs(scrollOffset);
			// The absolute value lets a scroll in either direction push the circle right, by at
			// most 50px.
			if (fixOffset > 50) fixOffset = 50;
			canvas.drawCircle((getWidth() + fixOffset) - buttonSize / 4, (height - buttonSize) / 2 + (buttonSize / 2), buttonSize / 2, paint);
			// Adding to the left label's x, (b-tw)/2, gives W+fix-b/4-tw/2, which centres the
			// label on the circle at W+fix-b/4.
			rect.offsetTo(rect.left + (int)((getWidth() + fixOffset) - buttonSize / 2 - buttonSize / 4), rect.top);
			canvas.drawText("" + (index + 2), rect.left, rect.top, textPaint);
		}

	} catch (Exception e) {
		e.printStackTrace();
	}

	}

	public void setData(Route data) {
		this.data = data;
	}


	/**
	 * The index picks the itemList entry when no data is set and also gives both circle labels.
	 */
	public void setN(int value) {
		this.index = value;
		invalidate();
	}

	public void setScrolledBy(float scrollOffset) {
		this.scrollOffset = scrollOffset;
		invalidate();
	}
}
