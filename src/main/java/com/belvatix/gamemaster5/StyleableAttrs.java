package com.belvatix.gamemaster5;

/**
 * The attribute arrays the custom views read with obtainStyledAttributes, in the index order they read them.
 * obtainStyledAttributes needs each array's ids in ascending order: res/values/public.xml gives iconBackground
 * the first attr id for that.
 */
public final class StyleableAttrs {
    public static final int[] EditBox = {
            R.attr.iconBackground, R.attr.icon, R.attr.iconTint, R.attr.detail, R.attr.inputType,
            R.attr.label, R.attr.showAsDialog, R.attr.text, R.attr.textColor };
    public static final int[] HeaderView = { R.attr.title, R.attr.iconLeft, R.attr.iconRight };
    public static final int[] IconTextView = { R.attr.icon, R.attr.text };
}
