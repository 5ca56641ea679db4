/*
 * Adds no fields; the subtype lets ShiftPlay.endPreparing accept only this metadata.
 */
package com.dralador.tracker.entity;

public class ShiftMetaInfo extends MetaInfo {
    public ShiftMetaInfo() {
        super();
    }
}
