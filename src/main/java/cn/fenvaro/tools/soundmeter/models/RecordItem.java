/*
 * Gson-mapped summary of one recording session, built by RecorderService.saveRecord and stored as
 * JSON inside a HistoryRecord. It carries the session's start time, duration, min, average and max
 * levels, the level label from the average, and an optional mark. Path and storage volume are
 * filled only when an audio file was kept, so they stay null for statistics-only sessions.
 */
package cn.fenvaro.tools.soundmeter.models;

import com.google.gson.annotations.SerializedName;

public class RecordItem {
	@SerializedName("title")
	String title;
	@SerializedName("path")
	String path;
	@SerializedName("storageVolume")
	private String storageVolume;
	@SerializedName("mark")
	private String mark;
	@SerializedName("remark")
	private String remark;
	@SerializedName("id")
	int id;
	@SerializedName("duration")
	long duration;
	@SerializedName("startTime")
	public long startTime;
	/**
	 * Serialized under the key "statu", so stored JSON must keep that spelling for older rows to
	 * load.
	 */
	@SerializedName("statu")
	String status;
	@SerializedName("minValue")
	float minValue;
	@SerializedName("avgValue")
	float avgValue;
	@SerializedName("maxValue")
	float maxValue;

	public float getAvgValue() {
		return this.avgValue;
	}

	public long getDuration() {
		return this.duration;
	}

	public int getId() {
		return this.id;
	}

	public String getMark() {
		return this.mark;
	}

	public float getMaxValue() {
		return this.maxValue;
	}

	public float getMinValue() {
		return this.minValue;
	}

	public String getPath() {
		return this.path;
	}

	public String getRemark() {
		return this.remark;
	}

	public long getStartTime() {
		return this.startTime;
	}

	public String getStatus() {
		return this.status;
	}

	public String getStorageVolume() {
		return this.storageVolume;
	}

	public String getTitle() {
		return this.title;
	}

	public void setAvgValue(float avgValue) {
		this.avgValue = avgValue;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setMark(String mark) {
		this.mark = mark;
	}

	public void setMaxValue(float maxValue) {
		this.maxValue = maxValue;
	}

	public void setMinValue(float minValue) {
		this.minValue = minValue;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setStorageVolume(String storageVolume) {
		this.storageVolume = storageVolume;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
