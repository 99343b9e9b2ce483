package com.epson.lwprint.sdk.formdata;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.epson.lwprint.sdk.LWPrintDataProvider;

import java.util.Map;

public class ObjectDataTopFrame {

    public ObjectDataTopFrame(Map<String, Object> root, Map<String, Object> params, LWPrintDataProvider provider) {
    }

    public void setPage(int page) {
        throw new UnsupportedOperationException("TODO");
    }

    public RectF getCurrentBounds() {
        throw new UnsupportedOperationException("TODO");
    }

    public float getMarginsValue() {
        throw new UnsupportedOperationException("TODO");
    }

    public void drawContent(Canvas canvas) {
        throw new UnsupportedOperationException("TODO");
    }
}
