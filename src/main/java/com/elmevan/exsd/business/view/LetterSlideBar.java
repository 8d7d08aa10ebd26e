/*
 * Draws the letters in equal cells down its height and maps the vertical position of a touch to
 * the letter in that cell, reporting it while the finger is down or moving.
 */
package com.elmevan.exsd.business.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * A vertical bar of letters; touching a letter reports it to the listener.
 */
public class LetterSlideBar extends View {

	private String[] letters = new String[0];
	private OnLetterSelectListener listener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public LetterSlideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.parseColor("#2eadff"));
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
	}

	public void setLetters(String[] letters) {
		this.letters = letters;
		invalidate();
	}

	public void setOnSelectChangedListener(OnLetterSelectListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (letters.length == 0) {
			return;
		}
		float cell = getHeight() * 1f / letters.length;
		for (int i = 0; i < letters.length; i++) {
			// Puts the baseline at the cell's middle plus a third of the text size, which roughly
			// centres the glyph.
			canvas.drawText(letters[i], getWidth() / 2f, cell * i + cell / 2 + paint.getTextSize() / 3, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (letters.length == 0 || getHeight() == 0) {
			return false;
		}
		// Maps the touch to a cell by proportion: height 520 with 26 letters and y = 250 gives
		// 12.5, so index 12; the clamp keeps drags past either end on the first or last letter.
		int index = (int) (event.getY() / getHeight() * letters.length);
		index = Math.max(0, Math.min(letters.length - 1, index));
		if (listener != null && event.getAction() != MotionEvent.ACTION_UP) {
			listener.onLetterSelected(letters[index]);
		}
		// Consumes the whole gesture, so move events keep arriving after the down.
		return true;
	}

	public interface OnLetterSelectListener {
		void onLetterSelected(String letter);
	}
}
