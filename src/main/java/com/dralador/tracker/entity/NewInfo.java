package com.dralador.tracker.entity;

/**
 * Plain public fields with no defaults: strings start null and newUser starts 0.
 */
public class NewInfo {
	public int newUser;
	public String areaId;
	public String ispId;
	public String packageName;
	public String ip;
}
