package com.epson.lwprint.sdk;

import android.graphics.Canvas;

/**
 * Draws the pages of a job for PrintController; sizes are in printer dots.
 */
public abstract class LWPrintDraw {
    public abstract int getNumberOfPages();

    public abstract int getContentWidthForPage(int page);

    public abstract int getContentHeightForPage(int page);

    public abstract int getContentMarginForPage(int page);

    public abstract void beginJob();

    public abstract void endJob();

    public abstract void beginPage(int pageNumber);

    public abstract void endPage();

    public abstract void drawContent(Canvas canvas, int pageNumber);
}
