/*
 * Plain holder for an index, an integer level and a text label, each set and read through its own
 * accessor.
 */
package cn.fenvaro.tools.soundmeter.models;

public class SettingItem {
	private int index;
	private int level;
	private String label;

	public int getLevel() {
		return this.level;
	}

	public String getLabel() {
		return this.label;
	}

	public int getIndex() {
		return this.index;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setIndex(int index) {
		this.index = index;
	}
}
