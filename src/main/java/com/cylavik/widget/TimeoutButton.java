/*
 * A round countdown button view that draws an outline ring, a gauge arc showing the fraction of
 * time left, optional tick markers and up to three text labels, each formatted with the current
 * value. The styled constructor reads XML attributes, derives remainingUnits and then builds the
 * paints from those fields. onSizeChanged computes the rectangles that onDraw paints and that
 * onTouchEvent uses for a circular hit test, which fires the click listener. start() posts a
 * CountdownTask on the view's handler; that task writes value, remainingUnits and warning directly
 * and invalidates, and stop() removes it so a later start() resumes from the remaining units.
 */
package com.cylavik.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.ridehail.driver.R;
import com.cylavik.util.Logger;

public class TimeoutButton extends View {
	static final int defaultTopLabelTextSize = 16;
	static final int defaultMainLabelTextSize = 50;
	static final int defaultBottomLabelTextSize = 16;
	static final int defaultOutlineWidth = 16;
	static final int defaultGaugeWidth = 10;
	static final int defaultGaugeOffset = 10;
    static final int defaultLabelOffset = 4;

	protected Paint outlinePaint;
	protected Paint gaugePaint;
    protected Paint markerPaint;
    protected Paint gaugeBackgroundPaint;
    protected Paint pressedPaint;

    protected Paint topLabelPaint;
    protected Paint mainLabelPaint;
	protected Paint bottomLabelPaint;

	/**
	 * Shadows View's own clickable state; onTouchEvent reads this flag for its hit test.
	 */
	protected Boolean clickable = true; 
    protected Boolean drawMarkers = false;
    protected Typeface typeface = Typeface.DEFAULT;

    protected RectF bounds = new RectF();
	protected RectF outlineRect = new RectF();
	protected RectF gaugeRect = new RectF();
	protected RectF pressedRect = new RectF();
		
	/**
	 * Set and cleared by onTouchEvent; onDraw uses it to draw the pressed fill and the pressed
	 * text colours.
	 */
	Boolean pressed = false;
	Boolean tapPending = false;

    protected OnClickListener onClickListener = null;

    /**
     * A no-argument Handler binds to the looper of the thread that builds the view, normally the
     * UI thread, so countdown ticks run there and may touch view state and call invalidate
     * directly.
     */
    protected Handler handler = new Handler();

    // Timer stuff
    protected int tickCount = 0;
    protected int warnInterval = 8;	// ticks between warning color toggles
    /**
     * Toggled by CountdownTask inside the warning window; onDraw picks the warning gauge colours
     * while it is true.
     */
    protected Boolean warning = false;

    /**
     * Set when onWarning has fired; setValue clears it so the warning can fire again after a
     * reset.
     */
    protected Boolean timeoutNotified = false;
    /**
     * One shared instance, so stop() can remove exactly the callbacks that start() and the task
     * itself posted.
     */
    protected Runnable tickRunnable = new CountdownTask(this);

    protected TimeoutListener timeoutListener = null;

	protected String topLabelText;
	protected float topLabelTextSize;
    protected float topLabelYOffset;
	protected int topLabelTextColor;
	protected int topLabelTextColorPressed;

	protected String mainLabelText;
	protected float mainLabelTextSize;
	protected int mainLabelTextColor;
	protected int mainLabelTextColorPressed;

	protected String bottomLabelText;
	protected float bottomLabelTextSize;
    protected float bottomLabelYOffset;
	protected int bottomLabelTextColor;
	protected int bottomLabelTextColorPressed;

	protected int outlineColor;
	protected float outlineWidth;
    protected int gaugeColor;
    protected float gaugeWidth;
    protected float gaugeSpacing;
    protected int gaugeBackgroundColor;
    protected int gaugeMarkerColor;
    protected int gaugeWarnColor;
    protected int gaugeWarnBackgroundColor;

	protected int pressedBackgroundColor;

    /**
     * Ticks per value unit: the task runs every 1000/divider ms, so value drops once per second.
     * It is used as a divisor and modulus, so it must be non-zero.
     */
    protected int divider;
    protected int maxValue;
    protected int value;
    protected int warnThreshold;
    /**
     * Always reset to value * divider; the gauge reads it so the arc shrinks on every tick, not
     * only when value changes.
     */
    protected int remainingUnits;


    /**
     * Reads no attributes, so colours, sizes and counters stay at their Java zero or null defaults
     * and drawMarkers stays false.
     */
    public TimeoutButton(Context context) {
		super(context);
		initPaints();
	}
	
	public TimeoutButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Default sizes are in dp and are multiplied by density to get pixels, e.g. a 16 dp top
		// label becomes 32 px at density 2.0.
		DisplayMetrics metrics = getResources().getDisplayMetrics();

        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.TimeoutButton);

		clickable = attributes.getBoolean(R.styleable.TimeoutButton_clickable, true);

		topLabelText = attributes.getString(R.styleable.TimeoutButton_topLabelText);
		topLabelTextSize = attributes.getDimension(R.styleable.TimeoutButton_topLabelTextSize, defaultTopLabelTextSize * metrics.density);
		topLabelYOffset = attributes.getDimension(R.styleable.TimeoutButton_topLabelYOffset, defaultLabelOffset * metrics.density);
		topLabelTextColor = attributes.getColor(R.styleable.TimeoutButton_topLabelTextColor, 0xFFB5B1AE);
		topLabelTextColorPressed = attributes.getColor(R.styleable.TimeoutButton_topLabelTextColorPressed, 0xFFECECEA);

		mainLabelText = attributes.getString(R.styleable.TimeoutButton_mainLabelText);
		mainLabelTextSize = attributes.getDimension(R.styleable.TimeoutButton_mainLabelTextSize, defaultMainLabelTextSize * metrics.density);
		mainLabelTextColor = attributes.getColor(R.styleable.TimeoutButton_mainLabelTextColor, 0xFF99CC00);
		mainLabelTextColorPressed = attributes.getColor(R.styleable.TimeoutButton_mainLabelTextColorPressed, 0xFFECECEA);
		
		bottomLabelText = attributes.getString(R.styleable.TimeoutButton_bottomLabelText);
		bottomLabelTextSize = attributes.getDimension(R.styleable.TimeoutButton_bottomLabelTextSize, defaultBottomLabelTextSize * metrics.density);
		bottomLabelYOffset = attributes.getDimension(R.styleable.TimeoutButton_bottomLabelYOffset, defaultLabelOffset * metrics.density);
		bottomLabelTextColor = attributes.getColor(R.styleable.TimeoutButton_bottomLabelTextColor, 0xFFB5B1AE);
		bottomLabelTextColorPressed = attributes.getColor(R.styleable.TimeoutButton_bottomLabelTextColorPressed, 0xFFECECEA);

		outlineColor = attributes.getColor(R.styleable.TimeoutButton_outlineColor, 0xFFB5B1AE);
		outlineWidth = attributes.getDimension(R.styleable.TimeoutButton_outlineWidth, defaultOutlineWidth * metrics.density);

		gaugeColor = attributes.getColor(R.styleable.TimeoutButton_gaugeColor, 0xFF808081);
		gaugeWidth = attributes.getDimension(R.styleable.TimeoutButton_gaugeWidth, defaultGaugeWidth * metrics.density);
		gaugeSpacing = attributes.getDimension(R.styleable.TimeoutButton_gaugeSpacing, defaultGaugeOffset * metrics.density);
        gaugeBackgroundColor = attributes.getColor(R.styleable.TimeoutButton_gaugeBackgroundColor, 0xFF4D4D4D);
        gaugeMarkerColor = attributes.getColor(R.styleable.TimeoutButton_gaugeMarkerColor, 0xFF4D4D4D);
        gaugeWarnColor = attributes.getColor(R.styleable.TimeoutButton_gaugeWarnColor, 0xFFC64E4E);
        gaugeWarnBackgroundColor = attributes.getColor(R.styleable.TimeoutButton_gaugeWarnBackgroundColor, 0xFF8E0000);
        // From XML the default is true, unlike the field initializer used by the context-only
        // constructor.
        drawMarkers = attributes.getBoolean(R.styleable.TimeoutButton_drawMarkers, true);

		pressedBackgroundColor = attributes.getColor(R.styleable.TimeoutButton_pressedBackgroundColor, 0xFF99CC00);

        // Defaults give a 100-unit countdown at one tick per second; warnThreshold 0 turns the
        // warning logic off.
        divider = attributes.getInt(R.styleable.TimeoutButton_divider, 1);
        maxValue = attributes.getInt(R.styleable.TimeoutButton_maxValue, 100);
        value = attributes.getInt(R.styleable.TimeoutButton_value, 100);
        warnThreshold = attributes.getInt(R.styleable.TimeoutButton_warnThreshold, 0);

        // Recycle only after every attribute read, since the TypedArray must not be used
        // afterwards.
        attributes.recycle();

        // Value 100 with divider 1 gives 100 units; with divider 4 it would give 400.
        remainingUnits = value * divider;

        // Must run after the fields above are set, because each paint copies a colour and size at
        // creation.
        initPaints();
	}
	
	/**
	 * Gauge and gauge-background colours are left unset here because onDraw assigns them on every
	 * frame from the warning flag.
	 */
	protected void initPaints() {
		outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		outlinePaint.setColor(outlineColor);
		outlinePaint.setStyle(Paint.Style.STROKE);
		outlinePaint.setStrokeWidth(outlineWidth);

        gaugePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	gaugePaint.setStyle(Paint.Style.STROKE);
    	gaugePaint.setStrokeWidth(gaugeWidth);

        gaugeBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gaugeBackgroundPaint.setStyle(Paint.Style.STROKE);
        gaugeBackgroundPaint.setStrokeWidth(gaugeWidth);

        markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setColor(gaugeMarkerColor);
        markerPaint.setStrokeWidth(gaugeWidth);

        mainLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mainLabelPaint.setColor(mainLabelTextColor);
		mainLabelPaint.setTextSize(mainLabelTextSize);
		mainLabelPaint.setTextAlign(Paint.Align.CENTER);
        // typeface is Typeface.DEFAULT unless setTypeface stored something else.
        if(typeface != null) {
        	mainLabelPaint.setTypeface(typeface);
        }

        topLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		topLabelPaint.setColor(topLabelTextColor);
		topLabelPaint.setTextSize(topLabelTextSize);
		topLabelPaint.setTextAlign(Paint.Align.CENTER);
        if(typeface != null) {
        	topLabelPaint.setTypeface(typeface);
        }

        bottomLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bottomLabelPaint.setColor(bottomLabelTextColor);
        bottomLabelPaint.setTextSize(bottomLabelTextSize);
        bottomLabelPaint.setTextAlign(Paint.Align.CENTER);
        if(typeface != null) {
        	bottomLabelPaint.setTypeface(typeface);
        }
		
		pressedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		pressedPaint.setColor(pressedBackgroundColor);
		pressedPaint.setStyle(Paint.Style.FILL);
	}

	public String getTopLabelText() {
		return topLabelText;
	}

	public float getTopLabelTextSize() {
		return topLabelTextSize;
	}

    public float getTopLabelYOffset() {
        return topLabelYOffset;
    }

	public int getTopLabelTextColor() {
		return topLabelTextColor;
	}

	public int getTopLabelTextColorPressed() {
		return topLabelTextColorPressed;
	}

	public String getMainLabelText() {
		return mainLabelText;
	}

	public float getMainLabelTextSize() {
		return mainLabelTextSize;
	}

	public int getMainLabelTextColor() {
		return mainLabelTextColor;
	}

	public int getMainLabelTextColorPressed() {
		return mainLabelTextColorPressed;
	}

	public String getBottomLabelText() {
		return bottomLabelText;
	}

	public float getBottomLabelTextSize() {
		return bottomLabelTextSize;
	}

    public float getBottomLabelYOffset() {
        return bottomLabelYOffset;
    }

	public int getBottomLabelTextColor() {
		return bottomLabelTextColor;
	}

	public int getBottomLabelTextColorPressed() {
		return bottomLabelTextColorPressed;
	}

	public int getOutlineColor() {
		return outlineColor;
	}

	public float getOutlineWidth() {
		return outlineWidth;
	}

	public int getGaugeColor() {
		return gaugeColor;
	}

    public int getGaugeBackgroundColor() {
        return gaugeBackgroundColor;
    }

    public int getGaugeMarkerColor() {
        return gaugeMarkerColor;
    }

    public int getGaugeWarnColor() {
        return gaugeWarnColor;
    }

    public int getGaugeWarnBackgroundColor() {
        return gaugeWarnBackgroundColor;
    }

    public float getGaugeWidth() {
		return gaugeWidth;
	}

	public float getGaugeSpacing() {
		return gaugeSpacing;
	}

    public Boolean getGaugeDrawMarkers() {
		return drawMarkers;
	}

	public int getPressedBackgroundColor() {
		return pressedBackgroundColor;
	}

    /**
     * Sets the current value, capped at maxValue
     */
    public TimeoutButton setValue(int value) {
        // Ensures we don't go over maxValue
        this.value = Math.min(value, maxValue);

        // Reset the timeout notification
        timeoutNotified = false;

        // Update state
        remainingUnits = this.value * divider;
        invalidate();

        // Notify listeners
        if(this.timeoutListener != null) {
            // Listeners get the capped value: with maxValue 100, setValue(150) reports 100. The
            // timer is not started or stopped here, so a running countdown continues from the new
            // value.
            this.timeoutListener.onValueChanged(this.value);
        }

        return this;
    }

    public int getValue() {
        return this.value;
    }

    public TimeoutButton setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        // Only lowers value; raising the maximum leaves value alone. Going through setValue also
        // resets remainingUnits, clears timeoutNotified and fires onValueChanged even when value
        // did not change.
        this.setValue(Math.min(maxValue, this.value));
        this.invalidate();
        return this;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public int getWarnThreshold() {
        return warnThreshold;
    }

    public int getDivider() {
        return divider;
    }

	/**
	 * Relies on initPaints having already created the three label paints in the constructor.
	 */
	public void setTypeface(Typeface typeface) {
		this.typeface = typeface;

		mainLabelPaint.setTypeface(typeface);
		topLabelPaint.setTypeface(this.typeface);
		bottomLabelPaint.setTypeface(this.typeface);

		invalidate();
	}

	public Typeface getTypeface() {
		return this.typeface;
	}

	/**
	 * Stores only this view's flag; touches are still consumed, but a false flag makes every hit
	 * test fail so no press or click happens.
	 */
	@Override
	public void setClickable(boolean clickable) {
		this.clickable = clickable;
		invalidate();
	}
	
	@Override
	public boolean isClickable() {
		return this.clickable;
	}

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(canvas == null) {
            Logger.logError("canvas == null");
            return;
        }

        // Drawn first so the gauge, markers and labels paint over the outline.
        canvas.drawOval(outlineRect, outlinePaint);

        if(!warning) {
            gaugePaint.setColor(gaugeColor);
            gaugeBackgroundPaint.setColor(gaugeBackgroundColor);
        } else {
            gaugePaint.setColor(gaugeWarnColor);
            gaugeBackgroundPaint.setColor(gaugeWarnBackgroundColor);
        }

        // 100.0F forces float division; with maxValue 100, divider 4 and remainingUnits 300 this
        // gives 75 %, i.e. a 270° arc.
        float currentPercent = 100.0F * remainingUnits / (maxValue * divider);
        float angle = currentPercent * 360 / 100;

        // The background sweeps a full circle beneath the gauge, so it shows wherever the gauge
        // arc does not cover.
        canvas.drawArc(gaugeRect, 360 - angle, 360, false, gaugeBackgroundPaint);

        if(angle > 0) {
            // Android measures 0° at three o'clock with positive sweeps clockwise, so the arc
            // grows clockwise from there.
            canvas.drawArc(gaugeRect, 0, angle, false, gaugePaint);
        }

        if(drawMarkers) {
            // Twenty-four 1° ticks, one every 15°, drawn after the gauge so they stay visible on
            // top of it.
            for(int i = 0; i < 360; i+=15) {
                canvas.drawArc(gaugeRect, i, 1, false, markerPaint);
            }
        }

        float dy = 0;

        // The fill goes down before the text so the labels stay readable; label colours are reset
        // each frame because the paints are shared between states.
        if(pressed) {
            canvas.drawOval(pressedRect, pressedPaint);

            this.mainLabelPaint.setColor(mainLabelTextColorPressed);
            topLabelPaint.setColor(topLabelTextColorPressed);
            bottomLabelPaint.setColor(bottomLabelTextColorPressed);
        } else {
            this.mainLabelPaint.setColor(mainLabelTextColor);
            topLabelPaint.setColor(topLabelTextColor);
            bottomLabelPaint.setColor(bottomLabelTextColor);
        }

        // Each label text is a format string fed this value, e.g. "%s" renders "42"; a text
        // without a specifier is drawn as is because extra format arguments are ignored.
        String valueStr = String.valueOf(value);

        int cWidth = canvas.getWidth();
        int cHeight = canvas.getHeight();

        if(mainLabelText != null) {
            String mainLabel = String.format(mainLabelText, valueStr);
            // ascent is negative, so this centres the text vertically: ascent -40 and descent 10
            // give (-30)/2 = -15, placing the baseline 15 px below centre.
            float yPos = (cHeight / 2) - ((mainLabelPaint.descent() + mainLabelPaint.ascent()) / 2);
            canvas.drawText(mainLabel, cWidth / 2, yPos, mainLabelPaint);
            // Keeps that negative half-height (e.g. -15) to push the top label up and the bottom
            // label down; it stays 0 when there is no main label.
            dy = (mainLabelPaint.descent() + mainLabelPaint.ascent()) / 2;
        }

        if(topLabelText != null) {
            String topLabel = String.format(topLabelText, valueStr);
            // dy is applied here and again in the draw call: centre 200, dy -15 and offset 8 give
            // yPos 177 and a baseline of 162.
            float yPos = (cHeight / 2) + dy - topLabelYOffset;
            canvas.drawText(topLabel, cWidth / 2, (int)(yPos + dy), topLabelPaint);
        }

        if(bottomLabelText != null) {
            String bottomLabel = String.format(bottomLabelText, valueStr);

            Rect bottomLabelSize = new Rect();
            bottomLabelPaint.getTextBounds(bottomLabel, 0, bottomLabel.length(), bottomLabelSize);

            // Centre 200, text height 12, dy -15 and offset 8 give 12 - (-30 - 8) + 200 = 250 for
            // the baseline.
            float yPos = bottomLabelSize.height() - (dy * 2 - bottomLabelYOffset) + (cHeight / 2);
            canvas.drawText(bottomLabel, cWidth / 2, (int)(yPos), bottomLabelPaint);
        }
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Minimum size
		int minw = getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth();
	    // Takes the spec size whatever the spec mode is, never less than the padding plus the
	    // suggested minimum.
	    int w = Math.max(minw, MeasureSpec.getSize(widthMeasureSpec));
	    // Square it
	    int h = getPaddingBottom() + w + getPaddingTop();

	    // Compose measured dimension
	    setMeasuredDimension(w, Math.min(MeasureSpec.getSize(heightMeasureSpec), h));
	}

	/**
	 * Left empty because the view has no children to place.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
	    super.onSizeChanged(w, h, oldw, oldh);

	    // The circle uses the smaller content side, so in a non-square view it sits at the
	    // top-left padding corner.
	    float dimensionWidth = w - ( getPaddingLeft() + getPaddingRight() );
	    float dimensionHeight = h - ( getPaddingTop() + getPaddingBottom() );
	    float dimensionDiameter = Math.min(dimensionWidth, dimensionHeight);

	    // Kept for the touch hit test, which takes its centre and radius from this square.
	    bounds = new RectF(0f,0f,dimensionDiameter-1,dimensionDiameter-1);
    	bounds.offsetTo(getPaddingLeft(), getPaddingTop());
	    
	    // This is the outer oval
	    outlineRect = new RectF(0f+outlineWidth/2,0f+outlineWidth/2, dimensionDiameter-1 - outlineWidth / 2, dimensionDiameter-1 - outlineWidth / 2);
	    // Strokes are centred on the path, so insetting by half the stroke keeps the ring inside
	    // the square: diameter 300 and a 32 px outline give 16 to 283.
	    outlineRect.offsetTo(getPaddingLeft() + outlineWidth / 2, getPaddingTop() + outlineWidth/2);

	    // This is the progress indicator
	    gaugeRect = new RectF(0f + gaugeSpacing + outlineWidth / 2, 0f + gaugeSpacing + outlineWidth / 2, dimensionDiameter-1 - gaugeSpacing - outlineWidth / 2, dimensionDiameter-1 - gaugeSpacing - outlineWidth / 2);
	    // The gauge sits gaugeSpacing inside the outline's centre line.
	    gaugeRect.offsetTo(getPaddingLeft() + gaugeSpacing + outlineWidth / 2, getPaddingTop() + gaugeSpacing + outlineWidth / 2);

	    // This is the background for when we're clicking
	    pressedRect = new RectF(0f + gaugeSpacing + gaugeWidth, 0f + gaugeSpacing + gaugeWidth, dimensionDiameter-1 - (gaugeSpacing + gaugeWidth), dimensionDiameter-1 - (gaugeSpacing + gaugeWidth));
	    // Inset by gaugeSpacing plus the full gauge width, so the pressed fill stays inside the
	    // gauge ring.
	    pressedRect.offsetTo(getPaddingLeft() + gaugeSpacing + gaugeWidth, getPaddingTop() + gaugeSpacing + gaugeWidth);
	}

	@Override
    public boolean onTouchEvent(MotionEvent event) {
    	double centerX = bounds.centerX();
    	double centerY = bounds.centerY();
    	// Half the square's side, so a touch counts only inside the inscribed circle, not in the
    	// square's corners.
    	double dimensionRadius = Math.min(bounds.width(), bounds.height()) / 2;
    	
    	double dy = (event.getY() - centerY);
    	double dx = (event.getX() - centerX);
    	double distance = Math.sqrt( Math.pow(dx, 2) + Math.pow(dy, 2) );
    	
    	boolean contains;
    	
    	if(clickable) {
    		contains = distance <= dimensionRadius;
    	} else {
    		contains = false;
    	}
    	
    	boolean needsInvalidate = false;

    	switch (event.getAction()) {
    	// A press starts only when the finger goes down inside the circle.
    	case MotionEvent.ACTION_DOWN:
    	    if (contains && !pressed) {
    	    	needsInvalidate = true;
    	        pressed = true;
    	    }
    	    break;
    	case MotionEvent.ACTION_MOVE:
    	    // Sliding out cancels the press for the rest of the gesture; moving back inside does
    	    // not press it again.
    	    if (pressed && !contains) {
    	    	pressed = false;
    	    	needsInvalidate = true;
    	    }
    	    break;
    	// Any other action, including ACTION_UP: the click fires only if the press survived and
    	// the final point is still inside the circle.
    	default:
    		if(pressed) {
    			needsInvalidate = true;

    			// Fire the listener
    			if(contains && this.onClickListener != null) {
    				this.onClickListener.onClick(this);
    			}
    		}
    		pressed = false;
    	}
    	
    	if(needsInvalidate) {
    		invalidate();
    	}
    	
        // Returning true for every event keeps the rest of the gesture coming to this view.
        return true;
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
    	this.onClickListener = l;
    }

    /**
     * Stopping first prevents two task chains running at once; post runs the first tick right
     * away, which already consumes one unit.
     */
    public void start() {
        stop();
        this.handler.post(tickRunnable);
    }

    /**
     * Only removes pending ticks; value and remainingUnits keep their values, so start() continues
     * from where the countdown stopped.
     */
    public void stop() {
        this.handler.removeCallbacks(tickRunnable);
    }

    /**
     * A null listener silences every callback; CountdownTask checks for null before each call.
     */
    public TimeoutButton setOnTimeoutListener(TimeoutListener listener) {
        this.timeoutListener = listener;
        return this;
    }

    public TimeoutListener getOnTimeoutListener() {
        return this.timeoutListener;
    }
}
