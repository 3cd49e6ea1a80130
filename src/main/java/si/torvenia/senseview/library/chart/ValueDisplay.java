/*
 * Builds a bordered vertical card with unit, value and name text for one sensor and keeps its
 * colors and border in step with the value and the channel's recording state. setValue formats the
 * number with a fixed count of decimals and recolors all three texts from the sensor config. The
 * border uses the value color while recording and the style border color otherwise. Tapping the
 * card toggles recording through the controller, which also resizes the chart.
 */
package si.torvenia.senseview.library.chart;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import si.torvenia.senseview.library.SensorConfig;

public class ValueDisplay {

	private TextView labelView;
	private TextView unitView;
	private TextView valueView;
	private LinearLayout container;

	private SeriesController controller;
	/**
	 * True from a touch down until the finger lifts or leaves the card.
	 */
	private boolean pressed;
	private int seriesIndex;
	/**
	 * Current text and active border color: refreshStyle resets it to the style text color, and
	 * setValue sets it from the value.
	 */
	private int color;
	private boolean linked;
	private boolean drawableMode;
	private long[] keys;
	private String[] drawableNames;

	public ValueDisplay(SeriesController controller) {
		this.controller = controller;

		// Color
		this.color = getStyle().textColor;
		this.pressed = false;
		this.linked = false;
		this.drawableMode = false;

		// Initialize labels
		labelView = new TextView(getContext());
		unitView = new TextView(getContext());
		valueView = new TextView(getContext());
		container = new LinearLayout(getContext());

		// Container
		container.setLayoutParams(new LinearLayout.LayoutParams(0,
				LayoutParams.MATCH_PARENT, 1f));
		((LinearLayout.LayoutParams) container.getLayoutParams()).setMargins(1, 1, 1, 1);
		// Each child has zero height, so weights 2, 6 and 3 split the card height among unit,
		// value and label.
		container.setOrientation(LinearLayout.VERTICAL);
		// Every stroke update casts this background back to GradientDrawable, so it must stay one.
		container.setBackgroundDrawable(new GradientDrawable());
		((GradientDrawable) container.getBackground())
				.setColor(getStyle().backgroundColor);
		((GradientDrawable) container.getBackground()).setCornerRadius(3);
		((GradientDrawable) container.getBackground()).setStroke(3,
				getStyle().borderColor);

		// Unit label
		unitView.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 0, 2f));
		((LinearLayout.LayoutParams) unitView.getLayoutParams()).setMargins(1, 1, 1, 1);
		unitView.setTextColor(getStyle().textColor);
		unitView.setTextSize(7f);
		unitView.setGravity(Gravity.RIGHT | Gravity.TOP);
		unitView.setSingleLine(true);
		unitView.setText(" ");
		container.addView(unitView);

		// Value view
		valueView.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 0, 6f));
		((LinearLayout.LayoutParams) valueView.getLayoutParams()).setMargins(1, 1, 1, 1);
		valueView.setTextColor(getStyle().textColor);
		valueView.setTextSize(28f);
		valueView.setGravity(Gravity.CENTER);
		valueView.setTypeface(valueView.getTypeface(), Typeface.BOLD);
		valueView.setSingleLine(true);
		valueView.setText(" ");
		container.addView(valueView);

		// Description label
		labelView.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 0, 3f));
		((LinearLayout.LayoutParams) labelView.getLayoutParams()).setMargins(1, 1, 1, 1);
		labelView.setTextColor(getStyle().textColor);
		labelView.setTextSize(12f);
		labelView.setGravity(Gravity.BOTTOM | Gravity.CENTER);
		labelView.setSingleLine(true);
		labelView.setText(" ");
		container.addView(labelView);

		// Fill static labels
		labelView.setText(getConfig().name);
		unitView.setText(getConfig().unit + " ");
		valueView.setText("");

		// Refresh initial style
		refreshStyle();

		// Touch handler
		container.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				handleTouch(event);
				return true;
			}
		});

	}

	/**
	 * Blanks the value text and returns all colors to the style text color; the border follows the
	 * recording state.
	 */
	public void refreshStyle() {
		color = getStyle().textColor;
		valueView.setText("");
		labelView.setTextColor(color);
		unitView.setTextColor(color);
		valueView.setTextColor(color);
		updateStroke();
	}

	/**
	 * Active means the channel is recording; the border then takes the current value color.
	 */
	protected void updateStroke() {
		if (isRunning()) {
			setActiveStroke();
		} else {
			setInactiveStroke();
		}
	}

	private void setActiveStroke() {
		((GradientDrawable) container.getBackground()).setStroke(3, color);
		container.invalidate();
	}

	private void setInactiveStroke() {
		((GradientDrawable) container.getBackground()).setStroke(3,
				getStyle().borderColor);
		container.invalidate();
	}

	private void applySelection(boolean selection) {
		if (linked) {
			// Update chart channel states
			controller.getManager().getChannel(seriesIndex)
					.setRecording(selection);
		}
		// The controller's setRecording also calls back into updateStroke here.
		controller.setRecording(selection);
	}

	private boolean isRunning() {
		return controller.isRecording();
	}

	/**
	 * Does nothing unless the config's displayNumber is set.
	 */
	protected void setValue(double value) {
		if (getConfig().displayNumber) {
			if (drawableMode) {
				try {
					for (int i = 0; i < keys.length; i++) {
						if (Math.round(value) == keys[i]) {
							valueView.setText("");
							valueView
									.setBackgroundDrawable(getContext()
											.getResources().getDrawable(
													getContext()
															.getResources()
															.getIdentifier(
																	drawableNames[i],
																	"drawable",
																	getContext()
																			.getPackageName())));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// Rounds value times 10^decimals to a long and splits it into whole and fraction
				// parts, zero-padding the fraction. E.g. with 2 decimals, -3.14159 gives 314,
				// shown as -3.14, and 2.05 gives 205 with fraction 5, padded to 2.05.
				if (getConfig().decimals > 0) {
					int d = 1;
					for (int i = 0; i < getConfig().decimals; i++) {
						d *= 10;
					}
					String sign = (value < 0.0 ? "-" : "");
					long vAbs = Math.abs(Math.round(value * d));
					String dec = Long.toString(vAbs % d);
					while (dec.length() < getConfig().decimals) {
						dec = "0" + dec;
					}
					valueView.setText(sign + vAbs / d + "." + dec);
				} else {
					valueView.setText(Long.toString(Math.round(value)));
				}
			}
			// The color follows the value's threshold band, and the border is redrawn with it
			// while recording.
			color = getConfig().getColorForValue(value);
			labelView.setTextColor(color);
			unitView.setTextColor(color);
			valueView.setTextColor(color);
			updateStroke();
		}
	}

	private Context getContext() {
		return controller.getContext();
	}

	private SensorConfig getConfig() {
		return controller.getSettings();
	}

	private ViewStyle getStyle() {
		return controller.getStyle();
	}

	/**
	 * Down marks a press and shows the active border, and moving outside the card cancels the
	 * press. Up with a press still pending toggles recording. The return value is ignored because
	 * the listener always consumes the event.
	 */
	private boolean handleTouch(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			/* Handle initial touch down */
			pressed = true;
			setActiveStroke();
			return false;
		case MotionEvent.ACTION_UP:
			/* Handle touch and release */
			if (pressed) {
				pressed = false;
				// Toggles from the current recording state, so each tap turns it on or off.
				applySelection(!isRunning());
				updateStroke();
				return true;
			} else {
				if (!isRunning()) {
					setInactiveStroke();
				}
				return false;
			}
		case MotionEvent.ACTION_MOVE:
			if (event.getY() > container.getHeight() || event.getY() < 0
					|| event.getX() > container.getWidth() || event.getX() < 0) {
				pressed = false;
				if (!isRunning()) {
					setInactiveStroke();
				}
			}
			return false;
		default:
			return false;
		}
	}

}
