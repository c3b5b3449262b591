/*
 * Splits its area between a top and a bottom view, with a round divider between them that can be
 * dragged up and down. Each draw applies topHeight and bottomHeight to the two views' layout
 * params, then recomputes the divider rect used for both painting and hit testing. A touch inside
 * that rect starts a drag, and events are intercepted until release. Heights can be loaded from a
 * preference key with setSliderPos and are written back under that key on detach. Swapping a view
 * goes through ViewSwapAction and schedules a TaskRunnable 25 ms later.
 */
package com.ralmerel.fieldmate.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;

import app.ui.AppManager;

import com.ralmerel.fieldmate.R;

import app.dispatch.TaskRunnable;

import app.map.dialog.Action;
import app.map.dialog.ViewSwapAction;

public class SplitterView
	extends ViewGroup
{
	/**
	 * Both children get weight 1; the constructor adds a margin of one divider height below the
	 * top view and above the bottom view.
	 */
	public final TableLayout.LayoutParams topLayoutParams = new TableLayout.LayoutParams(
		ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
	public final TableLayout.LayoutParams bottomLayoutParams = new TableLayout.LayoutParams(
		ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
	public final View handleView;

	public final Paint dividerPaint;

	/**
	 * Recomputed on every draw; onInterceptTouchEvent tests touches against it.
	 */
	public final RectF dividerRect = new RectF();
	public boolean dragging;
	public String sliderKey = "";
	/**
	 * Set in onMeasure to 10% of the smaller side.
	 */
	public float dividerRadius = 0.0f;
	public int topHeight = 0;
	public int bottomHeight = 0;
	/**
	 * -1 means unset. setView records the children's edges here before a swap, and draws then
	 * place the divider from these values.
	 */
	public int topEdge = -1;
	public int bottomEdge = -1;
	public View topView;
	public View bottomView;

	public SplitterView(final Context context, final AttributeSet attributeSet)
	{
		super(context, attributeSet);

		int divider = context.getResources().getDimensionPixelSize(R.dimen.grid_strip_vpadding);

		topLayoutParams.setMargins(0, 0, 0, divider);
		bottomLayoutParams.setMargins(0, divider, 0, 0);

		dividerPaint = new Paint();
		dividerPaint.setStyle(Paint.Style.FILL);
		dividerPaint.setColor(Color.BLACK);
		dividerPaint.setAlpha(120);
		dividerPaint.setAntiAlias(true);

		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		handleView = inflater.inflate(R.layout.splitter_view, null);
		handleView.setBackgroundColor(Color.BLACK);

		addView(handleView);
	}

	/**
	 * Requires topView and bottomView to be set before the first draw, since both are dereferenced
	 * unconditionally.
	 */
	@Override
	public final void dispatchDraw(Canvas canvas)
	{
		super.dispatchDraw(canvas);

		// Layout params are reapplied on every draw, so a changed height takes effect through the
		// next layout pass.
		topLayoutParams.height = topHeight;
		topView.setLayoutParams(topLayoutParams);

		bottomLayoutParams.height = bottomHeight;
		bottomView.setLayoutParams(bottomLayoutParams);

		if (topEdge >= 0 && bottomEdge >= 0)
		{
			// Example: width 400, dividerRadius 40, topEdge 300, bottomEdge 320 gives a rect from
			// 180 to 220 horizontally and 280 to 340 vertically. The circle below is then centred
			// at (200, 310) with radius 20, half of dividerRadius.
			dividerRect.set(
				getWidth() * 0.5f - dividerRadius * 0.5f,
				topEdge - dividerRadius * 0.5f,
				getWidth() * 0.5f + dividerRadius * 0.5f,
				bottomEdge + dividerRadius * 0.5f);
		}
		else
		{
			dividerRect.set(
				getWidth() * 0.5f - dividerRadius * 0.5f,
				topView.getBottom() - dividerRadius * 0.5f,
				getWidth() * 0.5f + dividerRadius * 0.5f,
				bottomView.getTop() + dividerRadius * 0.5f);
		}

		canvas.save();
		canvas.drawCircle(dividerRect.centerX(), dividerRect.centerY(), dividerRect.width() * 0.5f, dividerPaint);
		canvas.restore();
	}

	public View getBottomView()
	{
		return bottomView;
	}

	public View getTopView()
	{
		return topView;
	}

	/**
	 * Stores the current top and bottom heights under the slider key.
	 */
	@Override
	public final void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();

		// sliderKey starts empty, so heights are stored only after setSliderPos has given it a
		// key.
		if (!sliderKey.isEmpty())
		{
			final AppManager appManager = AppManager.instance;
			appManager.savePreferenceIntPair(topHeight, bottomHeight, sliderKey);
		}
	}

	@Override
	public final boolean onInterceptTouchEvent(final MotionEvent motionEvent)
	{
		// Once a drag starts, every event is intercepted until ACTION_UP or ACTION_CANCEL clears
		// the flag. A drag starts only from a touch inside the divider rect.
		if (dragging)
		{
			return true;
		}

		if (dividerRect.contains(motionEvent.getX(), motionEvent.getY()))
		{
			dragging = true;
		}

		return dragging;
	}

	@Override
	public final void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		// Only the handle is positioned here, at the top-left with its full measured size.
		handleView.layout(0, 0, handleView.getMeasuredWidth(), handleView.getMeasuredHeight());
		postInvalidate();
	}

	@Override
	public final void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
	{
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int height = MeasureSpec.getSize(heightMeasureSpec);
		final int widthMeasureSpec1 = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		final int heightMeasureSpec1 = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		// The handle is measured to exactly the full size given to this view, whatever the
		// incoming mode.
		handleView.measure(widthMeasureSpec1, heightMeasureSpec1);
		// Example: 1080 by 600 gives 60.
		dividerRadius = Math.min(width, height) * 0.1f;
		setMeasuredDimension(width, height);
	}

	@Override
	public final boolean onTouchEvent(final MotionEvent event)
	{
		switch (event.getAction())
		{
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_DOWN:
			{
				if (dragging)
				{
					final float y = event.getY();
					// A y outside the view is ignored, but the event is still consumed. For
					// example, with height 1000 a y of 400 gives top 400 and bottom 600.
					if (y >= 0.0f && y <= getHeight())
					{
						topHeight = (int) y;
						bottomHeight = getHeight() - topHeight;
						postInvalidate();
					}
					return true;
				}
				return super.onTouchEvent(event);
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			{
				// Ends the drag so that onInterceptTouchEvent stops taking events.
				dragging = false;
				return true;
			}
			default:
			{
				return super.onTouchEvent(event);
			}
		}
	}

	public void setBottomView(final View view)
	{
		setView(new ViewSwapAction(this, view, 1));
	}

	public void setSliderPos(final String key)
	{
		this.sliderKey = key;
		final AppManager appManager = AppManager.instance;
		// The value must be two comma-separated integers; the default "0,0" gives zero heights.
		// Anything else makes the parse or the index below throw.
		final String weights = appManager.prefs.getString(key, "0,0");
		final String[] split = weights.split(",");

		topHeight = Integer.parseInt(split[0]);
		bottomHeight = Integer.parseInt(split[1]);
	}

	public void setTopView(final View view)
	{
		setView(new ViewSwapAction(this, view, 0));
	}

	private void setView(final Action action)
	{
		// Freezes the divider at the current edges before the action swaps a view.
		if (topView != null && bottomView != null)
		{
			topEdge = topView.getBottom();
			bottomEdge = bottomView.getTop();
			postInvalidate();
		}

		action.execute();

		postDelayed(new TaskRunnable(this, 9), 25);
	}
}
