/*
 * Underlines text in a chosen colour by calling TextPaint's setUnderlineText(int, float) through
 * reflection on every draw. If that call throws, it draws a plain underline instead.
 */
package com.dratetix.common;

import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;

import java.lang.reflect.Method;

public class ColoredUnderlineSpan extends CharacterStyle implements UpdateAppearance {
    /**
     * Colour int handed as is to the reflected call each time updateDrawState runs.
     */
    private final int mColor;

    public ColoredUnderlineSpan(int color) {
        this.mColor = color;
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        try {
            // Hidden API for a colored underline; fall back to a plain underline when missing
            Method method = TextPaint.class.getMethod("setUnderlineText", int.class, float.class);
            method.invoke(tp, this.mColor, 1.0f);
        } catch (Exception e) {
            tp.setUnderlineText(true);
        }
    }
}
