package com.evvirel.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.GridLayout;

/**
 * Dialog offering a grid of colours; tapping one reports it to the listener and closes the
 * dialog. The initial colour is offered first.
 */
public class EvvirelColorPickerDialog extends Dialog {

	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	private static final int[] COLORS = { Color.BLACK, Color.DKGRAY, Color.WHITE, Color.RED,
			0xFFFF8800, Color.YELLOW, Color.GREEN, 0xFF008800, Color.BLUE, 0xFF000088,
			Color.MAGENTA, 0xFF880088 };

	private OnColorChangedListener listener;
	private int initialColor;

	public EvvirelColorPickerDialog(Context context, OnColorChangedListener listener, int initialColor) {
		super(context);
		this.listener = listener;
		this.initialColor = initialColor;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Pick a colour");
		int size = (int) (48 * getContext().getResources().getDisplayMetrics().density);
		GridLayout grid = new GridLayout(getContext());
		grid.setColumnCount(4);
		addSwatch(grid, initialColor, size);
		for (int color : COLORS) {
			addSwatch(grid, color, size);
		}
		setContentView(grid);
	}

	private void addSwatch(GridLayout grid, final int color, int size) {
		View swatch = new View(getContext());
		swatch.setBackgroundColor(color);
		GridLayout.LayoutParams params = new GridLayout.LayoutParams();
		params.width = size;
		params.height = size;
		params.setMargins(size / 8, size / 8, size / 8, size / 8);
		grid.addView(swatch, params);
		swatch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.colorChanged(color);
				dismiss();
			}
		});
	}
}
