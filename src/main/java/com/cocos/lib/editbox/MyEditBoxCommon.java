/*
 * Holds string constants that name edit box settings fields, so code that reads or writes these
 * fields can share one spelling instead of repeating literals.
 */
package com.cocos.lib.editbox;

public class MyEditBoxCommon
{
    public static final String fieldNameVisible = "visible";
    public static final String fieldNameCloseIm = "closeIm";
    
    // editbox common
    public static final String fieldNameBoundingBox = "boundingBox";
    public static final String fieldNameRequestFocus = "requestFocus";
    public static final String fieldNameIsNativeBounds = "isNativeBounds";
    public static final String fieldNameKeyboardOffset = "keyboardOffset";
    public static final String fieldNameOpenIm = "openIm";
    public static final String fieldNameIsMultiline = "isMultiline";
}
