/*
 * Builds a map callout entirely in code. It has a rounded bubble with an optional image, a title,
 * a subtitle and a distance line, a row of From and To buttons above it, an optional extra button,
 * and a small triangle below that points at the anchor. The constructor wires the hierarchy once:
 * container stacks contentLayout (buttons, then bubble) over the triangle, and the bubble's
 * iconRow holds the image, the text column and a hidden right arrow. Callers then fill it through
 * setTitle, setSubtitle, setKm and setImg, and toggle parts with showButtons, hideButtons and
 * setArrowVisible. animateIn reveals it. The public fields hold the map position, data and anchor
 * point that callers supply.
 */
package com.dordafen.metro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordafen.metro.kyiv.R;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.squareup.picasso.Picasso;

import org.json.JSONObject;
import org.mapsforge.core.model.LatLong;

public class RouteBubbleView extends RelativeLayout {

    /**
     * Shared and mutable. The triangle reads it on every draw, while setBg recolours only this
     * bubble's background, so the triangle keeps this colour. 0xeaffffff is white with alpha 0xEA,
     * about 92% opaque.
     */
    static int bubbleColor = 0xeaffffff;
    static int titleColor = 0xFF000000;
    static int subtitleColor = 0xff777777;
    /**
     * Stays -1 until a caller assigns one.
     */
    public int index = -1;

    public  LinearLayout
            contentLayout, bubble, buttonsLayout, iconRow, textColumn;
    public View arrow;
    public LatLong position;
    public JSONObject data;
    public Location location;
    public float anchorX, anchorY;
    public  TextView kmView;
    public Button fromButton, toButton, extraButton;
    public LinearLayout container;
    GradientDrawable bubbleBackground;
    FrameLayout.LayoutParams bubbleParams;
    private final ShapeableImageView icon;
    private final ImageView arrowRight;
    private final TextView titleView, subtitleView;


    public RouteBubbleView(Context context) {
        super(context);
        // Caps the width of the title, subtitle and distance text; longer text wraps.
        int textMaxWidth = dpToPx(context, 230);
        container = new LinearLayout(context);
        container.setGravity(Gravity.CENTER_HORIZONTAL);
        container.setOrientation(LinearLayout.VERTICAL);
        LayoutParams containerParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // container is vertical, so children appear top to bottom in the order added:
        // contentLayout, then the arrow.
        this.addView(container, containerParams);
        contentLayout = new LinearLayout(context);
        contentLayout.setGravity(Gravity.CENTER);

        contentLayout.setOrientation(LinearLayout.VERTICAL);
        LayoutParams contentParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        contentParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        container.addView(contentLayout, contentParams);
        bubble = new LinearLayout(context);
        bubble.setOrientation(LinearLayout.VERTICAL);

        bubbleBackground = new GradientDrawable();
        bubbleBackground.setColor(bubbleColor);
        bubbleBackground.setCornerRadius(dpToPx(context, 11));
        bubble.setBackground(bubbleBackground);
        // Fixed id from resources; every instance gives its bubble this same id.
        bubble.setId(R.id.bubleid);

        bubble.setGravity(Gravity.CENTER);

        bubble.setMinimumHeight(dpToPx(context, 45));
        LayoutParams bubbleLayoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

        arrow = new ArrowView(context);

        LayoutParams arrowParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        arrowParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        // Added after contentLayout, so the triangle sits directly under the bubble.
        container.addView(arrow, arrowParams);
        iconRow = new LinearLayout(context);
        iconRow.setGravity(Gravity.CENTER);
        iconRow.setOrientation(LinearLayout.HORIZONTAL);
        LayoutParams iconRowParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        iconRowParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        icon = new ShapeableImageView(context);
        ShapeAppearanceModel shapeAppearanceModel = icon.getShapeAppearanceModel();
        float cornerRadius = dpToPx(context, 11);
        // Rounds only the left corners, with the bubble's 11dp radius, so the image follows the
        // bubble's rounded left edge while its right side meets the text square.
        ShapeAppearanceModel roundedShape = shapeAppearanceModel.toBuilder().setTopLeftCorner(0, cornerRadius).setBottomLeftCorner(0, cornerRadius).build();
        icon.setShapeAppearanceModel(roundedShape);
        icon.setScaleType(ImageView.ScaleType.FIT_START);
        LayoutParams iconParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
        iconParams.rightMargin = dpToPx(context, 5);
        iconRow.addView(icon, iconParams);
        bubble.addView(iconRow, iconRowParams);

        textColumn = new LinearLayout(context);
        textColumn.setGravity(Gravity.CENTER);
        int vPadding = dpToPx(context, 4);
        int hPadding = dpToPx(context, 10);
        textColumn.setPadding(hPadding, vPadding, hPadding, vPadding);

        textColumn.setOrientation(LinearLayout.VERTICAL);
        LayoutParams tColumnParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        tColumnParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        iconRow.addView(textColumn, tColumnParams);

        arrowRight = new ImageView(context);
        arrowRight.setImageResource(R.drawable.arrow_right);
        // Hidden until setArrowVisible(true).
        arrowRight.setVisibility(GONE);

        iconRow.addView(arrowRight);
        titleView = new TextView(context);

        titleView.setTextColor(titleColor);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleView.setMaxWidth(textMaxWidth);
        titleView.setMinimumWidth(dpToPx(context, 160));
        titleView.setGravity(Gravity.CENTER);
        LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        textColumn.addView(titleView, titleParams);

        subtitleView = new TextView(context);
        subtitleView.setTextColor(subtitleColor);
        subtitleView.setTypeface(Typeface.SANS_SERIF);

        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        subtitleView.setMaxWidth(textMaxWidth);
        subtitleView.setGravity(Gravity.CENTER);

        // Runs after setTextColor(subtitleColor) above, so the darker_gray resource is the colour
        // that takes effect; the same holds for kmView below.
        subtitleView.setTextColor(getResources().getColor(android.R.color.darker_gray));
        LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        textColumn.addView(subtitleView, subtitleParams);

        kmView = new TextView(context);
        kmView.setTextColor(subtitleColor);
        kmView.setTypeface(Typeface.SANS_SERIF);

        kmView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        kmView.setMaxWidth(textMaxWidth);
        kmView.setGravity(Gravity.CENTER);
        kmView.setTextColor(getResources().getColor(android.R.color.darker_gray));
        LinearLayout.LayoutParams mkmParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        textColumn.addView(kmView, mkmParams);

        buttonsLayout = new LinearLayout(context);
        buttonsLayout.setOrientation(LinearLayout.VERTICAL);

        LayoutParams secondLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        secondLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        // buttonsLayout is added before the bubble, so the buttons appear above it.
        contentLayout.addView(buttonsLayout, secondLayoutParams);
        contentLayout.addView(bubble, bubbleLayoutParams);
        LinearLayout buttonsHolder = new LinearLayout(context);
        buttonsHolder.setOrientation(LinearLayout.HORIZONTAL);
        LayoutParams buttonsHolderLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        buttonsHolderLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        buttonsLayout.addView(buttonsHolder, buttonsHolderLayoutParams);

        fromButton = new Button(context);
        fromButton.setText("From");
        // Clearing the transformation method shows the label as written instead of the Button
        // default of all caps.
        fromButton.setTransformationMethod(null);
        fromButton.setTypeface(null, Typeface.NORMAL);
        fromButton.setPadding(0, 0, 0,0);

        fromButton.setBackgroundResource(R.drawable.button_semi_bg);
        fromButton.setTextColor(Color.parseColor("#FFFFFF"));
        LinearLayout.LayoutParams buttonFromParams;
        buttonFromParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                dpToPx(context, 36));
        // From gets 1dp on its right and To gets 1dp on its left, leaving a 2dp gap between them.
        buttonFromParams.setMargins(0, 0, dpToPx(context, 1), dpToPx(context, 2));
        buttonsHolder.addView(fromButton, buttonFromParams);

        toButton = new Button(context);
        toButton.setText("To");
        toButton.setTransformationMethod(null);

        toButton.setTypeface(null, Typeface.NORMAL);
        toButton.setPadding(0, 0, 0, 0);

        toButton.setBackgroundResource(R.drawable.button_semi_bg);
        toButton.setTextColor(Color.parseColor("#FFFFFF"));
        LinearLayout.LayoutParams toButtonParams;
        toButtonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                dpToPx(context, 36));
        toButtonParams.setMargins(dpToPx(context, 1), 0, 0, dpToPx(context, 2));

        buttonsHolder.addView(toButton, toButtonParams);

        // Sits under the From/To row inside buttonsLayout. It starts empty and hidden, so a caller
        // must set its text and visibility to use it.
        extraButton = new Button(context);
        extraButton.setText("");
        extraButton.setTransformationMethod(null);
        extraButton.setTypeface(null, Typeface.NORMAL);
        extraButton.setPadding(0, 0, 0, 0);
        extraButton.setVisibility(GONE);

        extraButton.setBackgroundResource(R.drawable.button_semi_bg);
        extraButton.setTextColor(Color.parseColor("#FFFFFF"));
        LinearLayout.LayoutParams eButtonParams;
        eButtonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                dpToPx(context, 36));
        eButtonParams.setMargins(0, 0, 0, dpToPx(context, 3));

        buttonsLayout.addView(extraButton, eButtonParams);
    }

    private static int dpToPx(Context context, int dp) {
        // Converts using the display density and truncates the result: at density 2.625, 11dp
        // gives 28.875 and returns 28.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context
                .getResources().getDisplayMetrics());
    }

    public void hideButtons() {
        // Hides the From/To row and the extra button together, since both live in buttonsLayout.
        buttonsLayout.setVisibility(GONE);
    }

    public void setArrowVisible(boolean visible) {
        arrowRight.setVisibility(visible ? VISIBLE : GONE);
    }

    public void showButtons() {
        buttonsLayout.setVisibility(VISIBLE);
    }

    public void animateIn() {
        // Grows from zero to full size around the bottom centre (pivot 0.5, 1.0), so the callout
        // seems to rise from the triangle's tip. The overshoot interpolator pushes it past full
        // size before it settles.
        ScaleAnimation scale = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 1.0f);
        scale.setInterpolator(new OvershootInterpolator(1.2f));
        scale.setDuration(250);

        Animation fade = new AlphaAnimation(0, 1);
        fade.setDuration(200);

        // Passing false lets the scale keep its own overshoot interpolator instead of sharing one.
        // The fade ends 50ms before the scale.
        AnimationSet animation = new AnimationSet(false);
        animation.addAnimation(scale);
        animation.addAnimation(fade);

        this.startAnimation(animation);
        // Made visible right after the animation starts, so a hidden view appears already
        // animating.
        this.setVisibility(VISIBLE);

    }

    public void setBg(int bg) {
        bubbleBackground.setColor(bg);
    }

    public void setImg(String img) {
        // An empty name leaves the icon as it is, which after setTitle means blank. Otherwise
        // Picasso loads the image asynchronously from a fixed base address plus the given name.
        if (img.length() > 0)
            Picasso.get().load("https://media.example/uploads/metro/" + img).into(icon);


    }

    public void setKm(CharSequence km) {
        kmView.setText(km);
        // Empty or null text collapses the line so that it takes no space in the text column.
        kmView.setVisibility(kmView.getText() == null || kmView.getText().length() <= 0 ? GONE : VISIBLE);
    }

    public void setSubtitle(CharSequence subtitle) {
        subtitleView.setText(subtitle);
        subtitleView.setVisibility(subtitleView.getText() == null || subtitleView.getText().length() <= 0 ? GONE : VISIBLE);
    }

    public void setTitle(CharSequence title) {
        // Clears any image from an earlier use, so setImg must come after setTitle for an image to
        // show.
        icon.setImageBitmap(null);


        titleView.setText(title);

        // Re-checks both lines so that their visibility matches their current text.
        subtitleView.setVisibility(subtitleView.getText() == null || subtitleView.getText().length() <= 0 ? GONE : VISIBLE);
        kmView.setVisibility(kmView.getText() == null || kmView.getText().length() <= 0 ? GONE : VISIBLE);
    }

    // Small downward-pointing triangle drawn under the bubble.
    private static class ArrowView extends View {
        private final Paint paint = new Paint();
        private final Path path = new Path();

        public ArrowView(Context context) {
            super(context);

            // The path starts at the origin: the top edge runs from (0,0) to (20dp,0), then down
            // to the tip at (10dp,10dp).
            path.lineTo(dpToPx(context, 20), 0);
            path.lineTo(dpToPx(context, 10), dpToPx(context, 10));
            path.close();



        }

        @Override
        public void onDraw(Canvas canvas) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(bubbleColor);
            paint.setAntiAlias(true);
            canvas.drawPath(path, paint);
            super.onDraw(canvas);


        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Ignores the parent's constraints and reports exactly the path's bounds, 20dp by
            // 10dp.
            setMeasuredDimension(dpToPx(getContext(), 20), dpToPx(getContext(), 10));
        }
    }
}
