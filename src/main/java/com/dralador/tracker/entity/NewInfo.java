package com.dralador.tracker.entity;

/**
 * Plain public fields with no defaults: strings start null and code starts 0.
 */
public class NewInfo {
	public int code;
	public String name;
	public String icon;
	public String url;
	public String summary;
}
