/*
 * Groups the colours, line weight and text scaling for drawing a chart into one mutable value
 * object. The constructor stores each argument in the field of the same name, and any holder may
 * change the public fields afterwards.
 */
package si.torvenia.senseview.library.chart;

public class ViewStyle {

	public int textColor;
	public int axisColor;
	public int axisTextColor;
	public int chartBackgroundColor;
	public int seriesColor;
	public int borderColor;
	public int backgroundColor;
	public boolean thickLines;
	public float textScale;
	public boolean scaleWithDensity;

	/**
	 * Seven int colour arguments come first in a fixed order, so swapped colours compile without
	 * error and callers must follow the field order.
	 */
	public ViewStyle(int textColor, int axisColor, int axisTextColor,
			int chartBackgroundColor, int seriesColor, int borderColor,
			int backgroundColor, boolean thickLines, float textScale,
			boolean scaleWithDensity) {
		this.textColor = textColor;
		this.axisColor = axisColor;
		this.axisTextColor = axisTextColor;
		this.chartBackgroundColor = chartBackgroundColor;
		this.seriesColor = seriesColor;
		this.borderColor = borderColor;
		this.backgroundColor = backgroundColor;
		this.thickLines = thickLines;
		this.textScale = textScale;
		this.scaleWithDensity = scaleWithDensity;
	}

}
