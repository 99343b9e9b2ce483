/*
 * Lays out text in columns read top to bottom, with the first column on the right, by replacing
 * the measuring, wrapping and drawing steps of the horizontal text element. Width is the number of
 * columns times a column pitch and height is the longest column times a character cell, both
 * proportional to the text size, so the inherited shrink loop still fits vertical text. Characters
 * are split by code point so each drawn glyph keeps any surrogate pair whole.
 */
package com.epson.lwprint.sdk.formdata;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Text stacked top to bottom, one column a line, the first column on the right. LWTextAlignment
 * places the column from the top (Left) to the bottom (Right); Stretch scales each column to the
 * frame height, Paragraph wraps columns at the frame height.
 */
public class ObjectDataVerticalString extends ObjectDataString {

    public ObjectDataVerticalString(Map<String, Object> properties, Map<String, Object> params) {
        super(properties, params);
    }

    /**
     * Each character takes 1.1 times the text size vertically: 22 dots at size 20.
     */
    private static float cell(Paint paint) {
        return paint.getTextSize() * 1.1f;
    }

    /**
     * Columns sit 1.2 times the text size apart: 24 dots at size 20.
     */
    private static float columnWidth(Paint paint) {
        return paint.getTextSize() * 1.2f;
    }

    private static List<String> characters(String line) {
        List<String> characters = new ArrayList<String>();
        for (int i = 0; i < line.length(); i = line.offsetByCodePoints(i, 1)) {
            characters.add(line.substring(i, line.offsetByCodePoints(i, 1)));
        }
        return characters;
    }

    @Override
    protected float extentX(List<String> lines, Paint paint) {
        return lines.size() * columnWidth(paint);
    }

    @Override
    protected float extentY(List<String> lines, Paint paint) {
        int max = 0;
        for (String line : lines) {
            max = Math.max(max, line.codePointCount(0, line.length()));
        }
        return max * cell(paint);
    }

    @Override
    protected List<String> wrap(List<String> source, Paint paint, float width, float height) {
        // Characters per column from the height: 100 dots with 22-dot cells gives 4, never fewer
        // than 1.
        int perColumn = Math.max(1, (int) (height / cell(paint)));
        List<String> columns = new ArrayList<String>();
        for (String line : source) {
            List<String> characters = characters(line);
            int i = 0;
            // An empty line still adds an empty column, so blank lines keep their space.
            do {
                int end = Math.min(characters.size(), i + perColumn);
                columns.add(String.join("", characters.subList(i, end)));
                i = end;
            } while (i < characters.size());
        }
        return columns;
    }

    @Override
    protected void draw(Canvas canvas, List<String> lines, Paint paint, RectF area) {
        float cell = cell(paint);
        float columnWidth = columnWidth(paint);
        // The columns are centred as a group, starting from the rightmost: 3 columns 24 apart
        // start 24 right of centre, then centre, then 24 left.
        float x = area.centerX() + (lines.size() - 1) * columnWidth / 2;
        paint.setTextAlign(Paint.Align.CENTER);
        // Shifts a baseline so the glyph's vertical middle lands on the cell's centre.
        float toCentre = -(paint.ascent() + paint.descent()) / 2;
        for (String line : lines) {
            List<String> characters = characters(line);
            float length = characters.size() * cell;
            // Alignment moves the column down the area: Left at the top, Right at the bottom.
            float top = area.top + (area.height() - length) * alignment();
            canvas.save();
            if (mLineBreakMode == LineBreakMode.Stretch && length > 0) {
                top = area.top;
                // Stretch scales only vertically, about the column's top, so the column fills the
                // area height.
                canvas.scale(1f, area.height() / length, x, top);
            }
            for (int i = 0; i < characters.size(); i++) {
                canvas.drawText(characters.get(i), x, top + (i + 0.5f) * cell + toCentre, paint);
            }
            canvas.restore();
            x -= columnWidth;
        }
    }
}
