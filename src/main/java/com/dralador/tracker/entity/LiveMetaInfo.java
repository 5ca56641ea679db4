/*
 * Adds no fields; the subtype lets LivePlay.endPreparing accept only this metadata.
 */
package com.dralador.tracker.entity;

public class LiveMetaInfo extends MetaInfo {

	public LiveMetaInfo() {
		super();
	}

}
