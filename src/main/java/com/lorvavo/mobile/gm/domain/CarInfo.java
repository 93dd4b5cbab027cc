package com.lorvavo.mobile.gm.domain;

/**
 * A vehicle as listed by CarListAdapter: its name and display number. Not stored.
 */
public class CarInfo {
	/**
	 * Both fields stay null until set, since nothing fills a default.
	 */
	private String name;//车辆名称
	private String disPlayNum;//显示编号

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDisPlayNum() {
		return disPlayNum;
	}

	public void setDisPlayNum(String disPlayNum) {
		this.disPlayNum = disPlayNum;
	}
}
