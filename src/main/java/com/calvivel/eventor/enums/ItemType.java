package com.calvivel.eventor.enums;

/**
 * Row kinds of the sectioned lists; the codes serve as adapter view types, so they stay below
 * values().length.
 */
public enum ItemType {
    SEPARATOR(0),
    ITEM(1);

    private final int typeCode;

    ItemType(int typeCode) {
        this.typeCode = typeCode;
    }

    public int getTypeCode() {
        return typeCode;
    }
}
