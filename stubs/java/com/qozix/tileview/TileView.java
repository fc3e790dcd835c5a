// Working replacement for the TileView library (not served here): a zoom/pan layout drawing detail-level tiles, markers and callouts.
package com.qozix.tileview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.qozix.tileview.detail.DetailLevel;
import com.qozix.tileview.graphics.BitmapProvider;
import com.qozix.tileview.graphics.BitmapProviderAssets;
import com.qozix.tileview.markers.MarkerLayout;
import com.qozix.tileview.tiles.Tile;
import com.qozix.tileview.widgets.ZoomPanLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Tiles of the detail level with the smallest scale not below the current one (else the largest)
 * are asked of the BitmapProvider on a background thread and drawn once they arrive. Map
 * coordinates (markers, scrolling) are pixels at scale 1.
 */
public class TileView extends ZoomPanLayout {

    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "TileView");
        thread.setDaemon(true);
        return thread;
    });

    private final ArrayList<DetailLevel> mDetailLevels = new ArrayList<>();
    private final ConcurrentHashMap<String, Tile> mTiles = new ConcurrentHashMap<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final TileCanvasView mTileCanvasView;
    private final MarkerLayout mMarkerLayout;
    private final MarkerLayout mCalloutLayout;
    private BitmapProvider mBitmapProvider = new BitmapProviderAssets();
    private DetailLevel mDetailLevel;
    private boolean mShouldRenderWhilePanning;

    public TileView(Context context) {
        super(context);
        mTileCanvasView = new TileCanvasView(context);
        addView(mTileCanvasView);
        mMarkerLayout = new MarkerLayout(context);
        addView(mMarkerLayout);
        mCalloutLayout = new MarkerLayout(context);
        addView(mCalloutLayout);
    }

    public void addDetailLevel(float scale, Object data) {
        int i = 0;
        while (i < mDetailLevels.size() && mDetailLevels.get(i).getScale() < scale) {
            i++;
        }
        mDetailLevels.add(i, new DetailLevel(scale, data));
        onViewportChanged();
    }

    public void setBitmapProvider(BitmapProvider bitmapProvider) {
        mBitmapProvider = bitmapProvider;
    }

    public void setShouldRenderWhilePanning(boolean shouldRender) {
        mShouldRenderWhilePanning = shouldRender;
    }

    public MarkerLayout getMarkerLayout() {
        return mMarkerLayout;
    }

    public void setMarkerAnchorPoints(float anchorX, float anchorY) {
        mMarkerLayout.setAnchors(anchorX, anchorY);
    }

    public View addMarker(View view, double x, double y, Float anchorX, Float anchorY) {
        return mMarkerLayout.addMarker(view, x, y, anchorX, anchorY);
    }

    public View addCallout(View view, double x, double y, float anchorX, float anchorY) {
        return mCalloutLayout.addMarker(view, x, y, anchorX, anchorY);
    }

    public void scrollToAndCenter(double x, double y) {
        scrollToAndCenter((int) (x * getScale()), (int) (y * getScale()));
    }

    public void slideToAndCenter(double x, double y) {
        slideToAndCenter((int) (x * getScale()), (int) (y * getScale()));
    }

    @Override
    protected void onScaleChanged(float scale, float previousScale) {
        mMarkerLayout.setScale(scale);
        mCalloutLayout.setScale(scale);
    }

    /** A tap clears the callouts, then goes to the marker under it. */
    @Override
    protected void onTap(int x, int y) {
        mCalloutLayout.removeAllViews();
        mMarkerLayout.processHit(x, y);
    }

    @Override
    protected void onViewportChanged() {
        float scale = getScale();
        if ((!mShouldRenderWhilePanning && mPanOrigination != null)
                || mDetailLevels.isEmpty() || scale <= 0 || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // Levels are kept in rising scale order.
        DetailLevel level = mDetailLevels.get(mDetailLevels.size() - 1);
        for (DetailLevel candidate : mDetailLevels) {
            if (candidate.getScale() >= scale) {
                level = candidate;
                break;
            }
        }
        // On a level change every tile of the old level is dropped at once, so that area stays
        // blank until the new tiles arrive, whereas the TileView library keeps drawing the
        // previous level's tiles meanwhile.
        if (level != mDetailLevel) {
            mDetailLevel = level;
            mTiles.clear();
        }
        // The visible part of the map, in pixels of the detail level.
        float factor = level.getScale() / scale;
        int left = (int) (Math.max(0, getScrollX()) * factor);
        int top = (int) (Math.max(0, getScrollY()) * factor);
        int right = (int) (Math.min(getScrollX() + getWidth(), mBaseWidth * scale) * factor);
        int bottom = (int) (Math.min(getScrollY() + getHeight(), mBaseHeight * scale) * factor);
        HashSet<String> visible = new HashSet<>();
        for (int row = top / Tile.SIZE; row * Tile.SIZE < bottom; row++) {
            for (int column = left / Tile.SIZE; column * Tile.SIZE < right; column++) {
                String key = column + "_" + row;
                visible.add(key);
                if (!mTiles.containsKey(key)) {
                    Tile tile = new Tile(column, row, level);
                    mTiles.put(key, tile);
                    requestTile(key, tile);
                }
            }
        }
        mTiles.keySet().retainAll(visible);
        mTileCanvasView.invalidate();
    }

    private void requestTile(final String key, final Tile tile) {
        final BitmapProvider provider = mBitmapProvider;
        final Context context = getContext();
        EXECUTOR.execute(() -> {
            if (mTiles.get(key) != tile) {
                return;
            }
            final Bitmap bitmap = provider.getBitmap(tile, context);
            mHandler.post(() -> {
                tile.setBitmap(bitmap);
                if (mTiles.get(key) == tile) {
                    mTileCanvasView.invalidate();
                }
            });
        });
    }

    /** Drawn at map size and scaled by ZoomPanLayout, so a tile pixel of level scale s covers 1 / s map pixels. */
    private class TileCanvasView extends View {

        private final Rect mRect = new Rect();

        TileCanvasView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            for (Tile tile : mTiles.values()) {
                if (tile.getBitmap() == null) {
                    continue;
                }
                // Edge tiles may be smaller than 256 pixels.
                float s = tile.getDetailLevel().getScale();
                int left = (int) (tile.getColumn() * Tile.SIZE / s);
                int top = (int) (tile.getRow() * Tile.SIZE / s);
                mRect.set(left, top, left + (int) (tile.getBitmap().getWidth() / s),
                        top + (int) (tile.getBitmap().getHeight() / s));
                // Each tile is drawn fully opaque as soon as its bitmap is set, without the
                // fade-in transition the TileView library applies by default.
                canvas.drawBitmap(tile.getBitmap(), null, mRect, null);
            }
        }
    }
}
