/*
 * Immutable pair of a timestamp and a level value; only the value can be read back.
 */
package cn.fenvaro.tools.soundmeter.models;

public class Sample {
	private long timestamp;
	private float value;

	public Sample(long timestamp, float value) {
		super();
		this.timestamp = timestamp;
		this.value = value;
	}

	public float getValue() {
		return value;
	}
}
