/*
 * Wraps one saved history entry: an int id and a JSON string, which RecorderService.saveRecord
 * fills with a Gson-serialized RecordItem before inserting it into the history database.
 */
package cn.fenvaro.tools.soundmeter.models;

import com.google.gson.annotations.SerializedName;

public class HistoryRecord {
	@SerializedName("historyJson")
	String historyJson;
	@SerializedName("id")
	int id;

	public String getHistoryJson() {
		return this.historyJson;
	}

	public int getId() {
		return this.id;
	}

	public void setHistoryJson(String historyJson) {
		this.historyJson = historyJson;
	}

	public void setId(int id) {
		this.id = id;
	}
}
