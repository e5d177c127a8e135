/*
 * Stand-in for Google Maps v1 (com.google.android.maps), a map service and renderer that can't be
 * had. No tiles: a plain background, the overlays drawn over it in order, and children placed at
 * their points. One pixel is 360000000 / (256 * 2^zoom) microdegrees on both axes.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	private static final int MIN_ZOOM = 1;
	/**
	 * This top zoom is fixed, unlike Google Maps, whose maximum zoom depends on the area shown.
	 */
	private static final int MAX_ZOOM = 21;

	private final MapController controller = new MapController(this);
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int touchSlop;
	private GeoPoint center = new GeoPoint(0, 0);
	private int zoom = MIN_ZOOM;
	private boolean zoomControls;
	private float downX, downY, lastX, lastY;
	private boolean moved;

	/**
	 * The API key is ignored and no tiles are fetched, unlike Google Maps, which needs a valid key
	 * to show the map.
	 */
	public MapView(Context context, String apiKey) {
		super(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setWillNotDraw(false);
	}

	public void setBuiltInZoomControls(boolean on) {
		zoomControls = on;
		invalidate();
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoom;
	}

	/**
	 * Latitude is scaled linearly here, unlike the Mercator projection of Google Maps, where a
	 * pixel covers fewer degrees of latitude away from the equator.
	 */
	public int getLatitudeSpan() {
		return (int) (getHeight() * microdegreesPerPixel());
	}

	public int getLongitudeSpan() {
		return (int) (getWidth() * microdegreesPerPixel());
	}

	void moveTo(GeoPoint point, int zoomLevel) {
		center = point;
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
		requestLayout();
		invalidate();
	}

	private double microdegreesPerPixel() {
		return 360000000.0 / (256 * Math.pow(2, zoom));
	}

	Point toPixels(GeoPoint p) {
		double perPixel = microdegreesPerPixel();
		return new Point((int) Math.round(getWidth() / 2.0 + (p.getLongitudeE6() - center.getLongitudeE6()) / perPixel),
				(int) Math.round(getHeight() / 2.0 - (p.getLatitudeE6() - center.getLatitudeE6()) / perPixel));
	}

	private GeoPoint fromPixels(float x, float y) {
		double perPixel = microdegreesPerPixel();
		return new GeoPoint((int) (center.getLatitudeE6() - (y - getHeight() / 2.0) * perPixel),
				(int) (center.getLongitudeE6() + (x - getWidth() / 2.0) * perPixel));
	}

	/** Button 0 is +, button 1 is -, stacked at the bottom right. */
	private Rect zoomButton(int i) {
		int size = (int) (40 * getResources().getDisplayMetrics().density);
		int right = getWidth() - size / 4;
		int bottom = getHeight() - size / 4 - (1 - i) * (size + size / 4);
		return new Rect(right - size, bottom - size, right, bottom);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			Point p = toPixels(lp.point);
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			int left = p.x + lp.x;
			int top = p.y + lp.y;
			if ((lp.alignment & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL) {
				left -= w / 2;
			}
			if ((lp.alignment & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
				top -= h;
			}
			child.layout(left, top, left + w, top + h);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.drawColor(0xFFE8E4D8);
		for (Overlay overlay : overlays) {
			// Each overlay is drawn once, with shadow false, unlike Google Maps, which calls draw
			// twice per frame, first with shadow true.
			overlay.draw(canvas, this, false);
		}
		super.dispatchDraw(canvas);
		if (zoomControls) {
			for (int i = 0; i < 2; i++) {
				Rect r = zoomButton(i);
				paint.setColor(0xFF505050);
				canvas.drawRect(r, paint);
				paint.setColor(Color.WHITE);
				paint.setTextSize(r.height() * 0.8f);
				paint.setTextAlign(Paint.Align.CENTER);
				canvas.drawText(i == 0 ? "+" : "-", r.centerX(), r.bottom - r.height() * 0.25f, paint);
			}
		}
	}

	/** A move pans the center; a tap goes to the zoom buttons, else to the overlays, topmost first. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = event.getX();
			downY = lastY = event.getY();
			moved = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			moved |= Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop;
			if (moved) {
				double perPixel = microdegreesPerPixel();
				moveTo(new GeoPoint((int) (center.getLatitudeE6() + (event.getY() - lastY) * perPixel),
						(int) (center.getLongitudeE6() - (event.getX() - lastX) * perPixel)), zoom);
				lastX = event.getX();
				lastY = event.getY();
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (!moved) {
				tap(event.getX(), event.getY());
			}
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}

	private void tap(float x, float y) {
		for (int i = 0; zoomControls && i < 2; i++) {
			if (zoomButton(i).contains((int) x, (int) y)) {
				moveTo(center, zoom + (i == 0 ? 1 : -1));
				return;
			}
		}
		GeoPoint p = fromPixels(x, y);
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (overlays.get(i).onTap(p, this)) {
				return;
			}
		}
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {
		public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

		final GeoPoint point;
		final int x;
		final int y;
		final int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int x, int y, int alignment) {
			super(width, height);
			this.point = point;
			this.x = x;
			this.y = y;
			this.alignment = alignment;
		}
	}
}
