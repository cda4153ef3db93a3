/*
 * Plain holder pairing a File with a name, a description and a long size, filled through setters
 * and read through getters; size is also a public field, so it can be set or read directly.
 */
package cn.fenvaro.tools.soundmeter.models;

import java.io.File;

public class FileInfo {
	private File file;
	private String name;
	public long size;
	private String description;

	public File getFile() {
		return this.file;
	}

	public String getName() {
		return this.name;
	}

	public String getDescription() {
		return this.description;
	}

	public long getSize() {
		return this.size;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setSize(long size) {
		this.size = size;
	}
}
