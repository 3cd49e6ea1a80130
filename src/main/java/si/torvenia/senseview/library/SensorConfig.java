/*
 * Holds one sensor's display settings as public fields with defaults, keyed by an id that is fixed
 * at construction. The constructor also uses the id as the name and sets up a single colour band
 * in the given colour, which getColorForValue returns until thresholds are added.
 */
package si.torvenia.senseview.library;

public class SensorConfig {

	private String sensorId;

	public String name;
	public String unit = "";
	public String chartType = "Line";
	public boolean fixedRange = false;
	public double rangeMin = 0.0;
	public double rangeMax = 0.0;
	// Band i ends at thresholds[i][1]; colours per band: [point colour, stripe colour]
	public double[][] thresholds = new double[0][];
	public int[][] thresholdColors;
	public boolean markGaps = false;
	// Sample interval in ms (SenseView sensors store one row a minute)
	public long interval = 60000;
	public int gapColor = 0x00000000;
	public int maxPoints = 1000;
	public boolean displayNumber = true;
	public int decimals = 0;

	public SensorConfig(String sensorId, int defaultColor) {
		this.sensorId = sensorId;
		this.name = sensorId;
		this.thresholdColors = new int[][] { { defaultColor, defaultColor } };
	}

	public String getSensorId() {
		return sensorId;
	}

	/**
	 * Scans the bands in order and stops at the first whose end is not below the value, so a value
	 * equal to an end stays in that band. With ends 10 and 20, 15 gives band 1 and 25 gives band
	 * 2, so thresholdColors needs one row more than thresholds.
	 */
	public int getColorForValue(double value) {
		int band = 0;
		while (band < thresholds.length && value > thresholds[band][1]) {
			band++;
		}
		return thresholdColors[band][0];
	}

}
