/*
 * Captures and redraws a handwritten signature as a list of paths plus a compact text encoding
 * kept in data. Touch input goes through moveTo, lineTo and finishStroke, which extend the drawn
 * Path and append encoded points to data. load replays a stored string through the same methods
 * with appending turned off, so the string is not duplicated. In read-only mode touches scroll the
 * drawing vertically instead of drawing.
 */
package app.io;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.meltanix.dupdate2.R;

import java.util.ArrayList;

@SuppressLint("ViewConstructor")
public class SignaturePad extends View
{
	public String title;
	/**
	 * Stored coordinates are pixels divided by this factor. The constructor replaces the default
	 * with twice the screen density, so on a density-1.5 screen a 300-pixel x is stored as 100.
	 */
	public float scale = 2.0f;
	public Paint strokePaint;
	public Paint textPaint;
	/**
	 * Translation applied when drawing; touch points have it subtracted so stored coordinates stay
	 * relative to the content, not the screen.
	 */
	public Point offset = new Point();
	public Point lastTouch = new Point();
	/**
	 * Each stroke is serialized as '|' followed by four-character x and y codes for each point; at
	 * scale 2 the single point (300, 300) is "|JGAAJGAA".
	 */
	public String data;
	public int lastX;
	public int lastY;
	public Path path;
	public ArrayList<Path> paths;
	public boolean dragging;
	public boolean readOnly;
	/**
	 * Set when the user starts a stroke; clear, and therefore load, resets it.
	 */
	public boolean dirty;

	// -------------------------------------------------------------------------
	public SignaturePad(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		scale = 2.0f * metrics.density;

		int dpi = metrics.densityDpi;

		path = new Path();

		strokePaint = new Paint();
		strokePaint.setAntiAlias(true);
		strokePaint.setDither(true);
		strokePaint.setColor(getResources().getColor(R.color.colorRed));
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeJoin(Paint.Join.ROUND);
		strokePaint.setStrokeCap(Paint.Cap.ROUND);
		// The stroke width here and the text size below are density-independent units converted
		// with dpi/160.
		strokePaint.setStrokeWidth(3.0f * dpi / 160.0f);

		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setColor(getResources().getColor(R.color.colorText));
		textPaint.setTextSize(15 * dpi / 160.0f);

		data = new String();
		paths = new ArrayList<>();
		dragging = false;
		readOnly = false;
		dirty = false;
	}

	// -------------------------------------------------------------------------
	public void clear()
	{
		dirty = false;
		data = "";
		path = new Path();
		paths.clear();
		invalidate();
	}

	// -------------------------------------------------------------------------
	public void load(String dataString)
	{
		// Starts from a cleared state, so a loaded signature replaces the current one and is not
		// marked dirty.
		clear();
		if (dataString == null || dataString.isEmpty())
			return;
		// Anything before the first '|' is skipped, and a string with no '|' loads nothing.
		int pi = dataString.indexOf('|');
		if (pi < 0)
			return;

		int x;
		int y;
		boolean first = true;

		for (pi++; pi < dataString.length();)
			if (dataString.charAt(pi) == '|')
			{
				// Each '|' ends the previous stroke; a '|' right after another adds no empty
				// stroke.
				if (!first)
					finishStroke();
				first = true;
				pi++;
				continue;
			}
			else
			{
				x = decodeCoord(dataString, pi);
				pi += 4;
				y = decodeCoord(dataString, pi);
				pi += 4;
				// A trailing fragment shorter than a full pair pushes pi past the length, so it is
				// dropped instead of being drawn as (0, 0).
				if (pi > dataString.length())
					break;

				// The first point of a stroke starts a new Path; later ones pass point=true so the
				// 4-pixel filter in lineTo keeps every stored point.
				if (first)
				{
					moveTo(x, y, false);
					first = false;
				}
				else
					lineTo(x, y, true, false);
			}

		if (!first)
			finishStroke();

		// Set only after replay, because moveTo and lineTo ran with add=false and clear emptied
		// data.
		data = dataString;
	}

	// -------------------------------------------------------------------------
	public final int decodeCoord(String dataString, int pi)
	{
		// Reads four letters, each offset from 'A', as nibbles for bits 4-7, 0-3, 12-15 and 8-11,
		// then scales back to pixels: "JGAA" gives (9<<4)+6 = 150, times scale 2 = 300. Fewer than
		// four remaining characters decode as 0.
		if (dataString.length() < pi + 4)
			return 0;
		int res = 0;
		res += (dataString.charAt(pi++) - 'A') << 4;
		res += dataString.charAt(pi++) - 'A';
		res += (dataString.charAt(pi++) - 'A') << 12;
		res += (dataString.charAt(pi++) - 'A') << 8;
		return (int) (res * scale);
	}

	public final void lineTo(int x, int y, boolean point, boolean add)
	{
		if (x < 0)
			x = 0;
		if (y < 0)
			y = 0;
		// While drawing live, moves under 4 pixels on both axes are dropped to limit stored
		// points; loaded points bypass this.
		if (!point && Math.abs(x - lastX) < 4 && Math.abs(y - lastY) < 4)
			return;
		// The previous point is the control point and the midpoint is the end, which smooths the
		// line; the visible stroke stops halfway to the last point, so from lastX 10 to x 20 it
		// reaches 15.
		path.quadTo(lastX, lastY, (lastX + x) / 2, (lastY + y) / 2);
		lastX = x;
		lastY = y;
		if (add)
		{
			data += encodeCoord(x);
			data += encodeCoord(y);
		}
	}

	// -------------------------------------------------------------------------
	public final void moveTo(int x, int y, boolean add)
	{
		// Negative positions, possible after subtracting the offset, are clamped to 0 because the
		// encoding has no sign.
		if (x < 0)
			x = 0;
		if (y < 0)
			y = 0;
		path = new Path();
		path.moveTo(x, y);
		lastX = x;
		lastY = y;
		if (add)
		{
			data += '|';
			data += encodeCoord(x);
			data += encodeCoord(y);
		}
	}

	// -------------------------------------------------------------------------
	public final void finishStroke()
	{
		// The current Path is kept even when it holds only a moveTo.
		paths.add(path);
		path = new Path();
	}

	// -------------------------------------------------------------------------
	public final String encodeCoord(int z)
	{
		String res = new String();
		// Inverse of decodeCoord; only the low 16 bits of the scaled value are kept, so values
		// above 65535 wrap.
		z = (int) (z / scale);

		res += (char) (((z & 0x000000f0) >> 4) + 'A');
		res += (char) ((z & 0x0000000f) + 'A');
		res += (char) (((z & 0x0000f000) >> 12) + 'A');
		res += (char) (((z & 0x00000f00) >> 8) + 'A');
		return res;
	}

	// -------------------------------------------------------------------------
	@Override
	public void onDraw(Canvas canvas)
	{
		canvas.drawColor(getResources().getColor(readOnly ? R.color.colorBG2 : R.color.colorBG));

		// The title is drawn after this translation, so it scrolls together with the strokes.
		canvas.translate(offset.x, offset.y);

		// Finished strokes are drawn first, then the one still in progress.
		for (int i = 0; i < paths.size(); i++)
			canvas.drawPath(paths.get(i), strokePaint);

		canvas.drawPath(path, strokePaint);

		if (title != null)
			canvas.drawText(title, 5, textPaint.getTextSize() + 5, textPaint);
	}

	// -------------------------------------------------------------------------
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int x = (int) event.getX();
		int y = (int) event.getY();

		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			// In read-only mode a touch only starts a scroll drag.
			if (readOnly)
			{
				dragging = true;
				lastTouch.x = x;
				lastTouch.y = y;
			}
			else
			{
				moveTo(x - offset.x, y - offset.y, true);
				invalidate();
				dirty = true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (dragging)
			{
				offset.y += y - lastTouch.y;
				// The offset is clamped at 0, so the drawing can move up but never below its top;
				// x is tracked but the horizontal offset never changes.
				if (offset.y > 0)
					offset.y = 0;
				lastTouch.x = x;
				lastTouch.y = y;
			}
			else
				lineTo(x - offset.x, y - offset.y, false, true);
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			if (readOnly)
			{
				dragging = false;
				return true;
			}
			// Moves the stroke begun on ACTION_DOWN into paths.
			finishStroke();
			invalidate();
			break;
		}
		return true; // indicate event was handled
	}

	// -------------------------------------------------------------------------
	public void setReadOnly(boolean b)
	{
		readOnly = b;
		// Every mode change resets the scroll position, so drawing resumes with screen and content
		// coordinates aligned.
		offset.x = offset.y = 0;
		invalidate();
	}

	// -------------------------------------------------------------------------
	public void setTitle(String t)
	{
		title = t;
	}
}
