/*
 * Draws a hexagonal radar grid centred on (centerX, centerY): five nested hexagon outlines, then
 * an outer ring made of six triangles from the centre, which also draws the six spokes. It then
 * puts a coloured dot on each of the six outer corners. Every corner sits at angle k·π/3 for k
 * from 0 to 5, and y is subtracted because screen y grows downward, so k runs counterclockwise on
 * screen. The setters only store values and do not request a redraw, so changes show at the next
 * onDraw.
 */
package valrilio.horizons.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/**
 * Silences the lint warning about objects created in onDraw, since a Paint and new Paths are
 * allocated on each draw.
 */
@SuppressLint("DrawAllocation")
public class HexagonView extends View {
	/**
	 * Gap between rings, also the inner ring's radius; the default 40 puts the rings at radii 40
	 * to 240.
	 */
	int innerLength = 40;
	int centerX = 400, centerY = 400;
	int fontsize = 0;

	public HexagonView(Context context) {
		super(context);

	}

	public void setInnerLength(int length) {
		this.innerLength = length;
	}

	public void setCenterX(int centerX) {
		this.centerX = centerX;
	}

	public void setCenterY(int centerY) {
		this.centerY = centerY;
	}
	
	public void setFontsize(int dp) {
		this.fontsize = dp;
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);

		Paint p = new Paint();

		// draw grid
		for (int i = 0; i < 6; i++) {
			p.reset();
			p.setColor(Color.GRAY);
			p.setStyle(Paint.Style.STROKE);
			p.setAntiAlias(true);
			Path path = new Path();
			// Radius grows by innerLength each pass: i = 0 gives 40 and i = 5 gives 240 with the
			// default.
			int radius = innerLength + innerLength * i;
			// Passes 0 to 4 draw closed hexagons; pass 5 draws the outer ring as wedges instead.
			if (i != 5) {
				// Starts at the k = 0 corner; e.g. radius 40, k = 1 goes to (centerX + 20, centerY
				// − 34.64).
				path.moveTo(centerX + radius, centerY);
				path.lineTo(
						centerX
								+ Float.valueOf(String.valueOf(radius
										* Math.cos(Math.PI / 3))),
						centerY
								- Float.valueOf(String.valueOf(radius
										* Math.sin(Math.PI / 3))));
				path.lineTo(
						centerX
								+ Float.valueOf(String.valueOf(radius
										* Math.cos(2 * Math.PI / 3))),
						centerY
								- Float.valueOf(String.valueOf(radius
										* Math.sin(2 * Math.PI / 3))));
				path.lineTo(
						centerX
								+ Float.valueOf(String.valueOf(radius
										* Math.cos(3 * Math.PI / 3))),
						centerY
								- Float.valueOf(String.valueOf(radius
										* Math.sin(3 * Math.PI / 3))));
				path.lineTo(
						centerX
								+ Float.valueOf(String.valueOf(radius
										* Math.cos(4 * Math.PI / 3))),
						centerY
								- Float.valueOf(String.valueOf(radius
										* Math.sin(4 * Math.PI / 3))));
				path.lineTo(
						centerX
								+ Float.valueOf(String.valueOf(radius
										* Math.cos((5 * Math.PI) / 3))),
						centerY
								- Float.valueOf(String.valueOf(radius
										* Math.sin((5 * Math.PI) / 3))));

				// Closes the hexagon back to the k = 0 corner.
				path.close();
			} else {
				// Each moveTo to the centre starts a new contour, so every wedge is a
				// centre-corner-corner triangle.
				path.moveTo(centerX, centerY);
				path.lineTo(centerX + radius, centerY);

				path.lineTo(
						centerX
								+ Float.valueOf(String.valueOf(radius
										* Math.cos(Math.PI / 3))),
						centerY
								- Float.valueOf(String.valueOf(radius
										* Math.sin(Math.PI / 3))));

				path.moveTo(centerX, centerY);
				path.lineTo(
						centerX
								+ Float.valueOf(String.valueOf(radius
										* Math.cos(Math.PI / 3))),
						centerY
								- Float.valueOf(String.valueOf(radius
										* Math.sin(Math.PI / 3))));
				path.lineTo(
						centerX
								+ Float.valueOf(String.valueOf(radius
										* Math.cos(2 * Math.PI / 3))),
						centerY
								- Float.valueOf(String.valueOf(radius
										* Math.sin(2 * Math.PI / 3))));

				path.moveTo(centerX, centerY);
				path.lineTo(
						centerX
								+ Float.valueOf(String.valueOf(radius
										* Math.cos(2 * Math.PI / 3))),
						centerY
								- Float.valueOf(String.valueOf(radius
										* Math.sin(2 * Math.PI / 3))));
				path.lineTo(
						centerX
								+ Float.valueOf(String.valueOf(radius
										* Math.cos(3 * Math.PI / 3))),
						centerY
								- Float.valueOf(String.valueOf(radius
										* Math.sin(3 * Math.PI / 3))));

				path.moveTo(centerX, centerY);
				path.lineTo(
						centerX
								+ Float.valueOf(String.valueOf(radius
										* Math.cos(3 * Math.PI / 3))),
						centerY
								- Float.valueOf(String.valueOf(radius
										* Math.sin(3 * Math.PI / 3))));
				path.lineTo(
						centerX
								+ Float.valueOf(String.valueOf(radius
										* Math.cos(4 * Math.PI / 3))),
						centerY
								- Float.valueOf(String.valueOf(radius
										* Math.sin(4 * Math.PI / 3))));
				path.moveTo(centerX, centerY);
				path.lineTo(
						centerX
								+ Float.valueOf(String.valueOf(radius
										* Math.cos(4 * Math.PI / 3))),
						centerY
								- Float.valueOf(String.valueOf(radius
										* Math.sin(4 * Math.PI / 3))));

				path.lineTo(
						centerX
								+ Float.valueOf(String.valueOf(radius
										* Math.cos((5 * Math.PI) / 3))),
						centerY
								- Float.valueOf(String.valueOf(radius
										* Math.sin((5 * Math.PI) / 3))));

				path.moveTo(centerX, centerY);
				path.lineTo(
						centerX
								+ Float.valueOf(String.valueOf(radius
										* Math.cos((5 * Math.PI) / 3))),
						centerY
								- Float.valueOf(String.valueOf(radius
										* Math.sin((5 * Math.PI) / 3))));
				// The last wedge ends at the k = 0 corner, completing the sixth triangle.
				path.lineTo(centerX + radius, centerY);

				path.close();
			}

			// The stroke style draws outlines only, in grey.
			canvas.drawPath(path, p);

		}

		p.reset();
		p.setAntiAlias(true);
		p.setColor(Color.BLACK);
		p.setStyle(Paint.Style.FILL);
		p.setTextSize(fontsize);

		// Same radius as the outermost ring, 240 by default, so the dots sit on the outer corners.
		int radius = innerLength + innerLength * 5;

		// This reset restores the default fill style, so the circles below are solid;
		// anti-aliasing is off again.
		p.reset();

		// perfectionist
		p.setColor(Color.parseColor("#67a387"));
		// Dot of radius 13 at the k = 0 corner, straight right of the centre.
		canvas.drawCircle(centerX + radius, centerY, 13, p);

		// achiever
		p.reset();
		p.setColor(Color.parseColor("#e66c6b"));
		// k = 1, the upper-right corner.
		canvas.drawCircle(centerX
				+ Float.valueOf(String.valueOf(radius
						* Math.cos(Math.PI / 3))), centerY
				- Float.valueOf(String.valueOf(radius
						* Math.sin(Math.PI / 3))), 13, p);

		// explorer
		p.reset();
		p.setColor(Color.parseColor("#7cccd3"));
		canvas.drawCircle(centerX
				+ Float.valueOf(String.valueOf(radius
						* Math.cos(2 * Math.PI / 3))), centerY
				- Float.valueOf(String.valueOf(radius
						* Math.sin(2 * Math.PI / 3))), 13, p);

		// efficient
		p.reset();
		p.setColor(Color.parseColor("#9c6958"));
		canvas.drawCircle(centerX
				+ Float.valueOf(String.valueOf(radius
						* Math.cos(3 * Math.PI / 3))), centerY
				- Float.valueOf(String.valueOf(radius
						* Math.sin(3 * Math.PI / 3))), 13, p);

		// consistency
		p.reset();
		p.setColor(Color.parseColor("#f5c269"));
		canvas.drawCircle(centerX
				+ Float.valueOf(String.valueOf(radius
						* Math.cos(4 * Math.PI / 3))), centerY
				- Float.valueOf(String.valueOf(radius
						* Math.sin(4 * Math.PI / 3))), 13, p);

		// helper
		p.reset();
		p.setColor(Color.parseColor("#7d889c"));
		// k = 5, the lower-right corner, completing the six dots.
		canvas.drawCircle(centerX
				+ Float.valueOf(String.valueOf(radius
						* Math.cos((5 * Math.PI) / 3))), centerY
				- Float.valueOf(String.valueOf(radius
						* Math.sin((5 * Math.PI) / 3))), 13, p);
	}

}
