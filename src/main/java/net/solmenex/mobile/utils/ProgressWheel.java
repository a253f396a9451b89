/*
 * The constructor reads the styled attributes once into sizes, timing and three paints. spin()
 * posts a runnable that adds spinSpeed degrees to progress and redraws every delayMillis. onDraw
 * paints the rim, then the bar arc from progress, then the centred text, and detaching stops the
 * loop.
 */
package net.solmenex.mobile.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.taldemex.R;

/**
 * The wait dialog's wheel: a rim circle with a bar that turns once spin() is called. Colours,
 * widths, speed and the centre text come from the ProgressWheel attributes.
 */
public class ProgressWheel extends View {

	private float barWidth;
	private float rimWidth;
	private int barLength;
	private int spinSpeed;
	private int delayMillis;
	private String text;

	private Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int progress = 0;
	private boolean spinning = false;

	private Runnable spinner = new Runnable() {
		@Override
		public void run() {
			if (spinning) {
				// The angle wraps at 360, so with the default step of 10 it goes 350, then 0.
				progress = (progress + spinSpeed) % 360;
				invalidate();
				// The runnable reposts itself, so it keeps running only while spinning stays true.
				postDelayed(this, delayMillis);
			}
		}
	};

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProgressWheel);
		barWidth = a.getDimension(R.styleable.ProgressWheel_barWidth, 8);
		rimWidth = a.getDimension(R.styleable.ProgressWheel_rimWidth, 8);
		barLength = (int) a.getDimension(R.styleable.ProgressWheel_barLength, 60);
		spinSpeed = (int) a.getDimension(R.styleable.ProgressWheel_spinSpeed, 10);
		delayMillis = a.getInteger(R.styleable.ProgressWheel_delayMillis, 20);
		text = a.getString(R.styleable.ProgressWheel_text);
		barPaint.setColor(a.getColor(R.styleable.ProgressWheel_barColor, Color.WHITE));
		barPaint.setStyle(Paint.Style.STROKE);
		barPaint.setStrokeWidth(barWidth);
		rimPaint.setColor(a.getColor(R.styleable.ProgressWheel_rimColor, Color.GRAY));
		rimPaint.setStyle(Paint.Style.STROKE);
		rimPaint.setStrokeWidth(rimWidth);
		textPaint.setColor(a.getColor(R.styleable.ProgressWheel_textColor, Color.WHITE));
		textPaint.setTextSize(a.getDimension(R.styleable.ProgressWheel_textSize, 20));
		textPaint.setTextAlign(Paint.Align.CENTER);
		a.recycle();
	}

	/**
	 * Starts turning the bar; it turns until the view leaves its window.
	 */
	public void spin() {
		spinning = true;
		// Removing first keeps repeated spin() calls from starting a second loop that would double
		// the speed.
		removeCallbacks(spinner);
		post(spinner);
	}

	@Override
	protected void onDetachedFromWindow() {
		spinning = false;
		removeCallbacks(spinner);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Strokes are centred on the oval edge, so insetting by the wider one keeps both strokes
		// inside the view.
		float inset = Math.max(barWidth, rimWidth);
		RectF bounds = new RectF(inset, inset, getWidth() - inset, getHeight() - inset);
		canvas.drawArc(bounds, 360, 360, false, rimPaint);
		// Angle 0 is at three o'clock, so subtracting 90 starts the bar at twelve when progress is
		// 0.
		canvas.drawArc(bounds, progress - 90, barLength, false, barPaint);
		// The baseline is lowered by half the ascent and descent sum so the text is centred
		// vertically.
		if (text != null)
			canvas.drawText(text, getWidth() / 2, getHeight() / 2 - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
	}
}
