package com.epson.lwprint.sdk;

import android.graphics.Bitmap;

import java.io.InputStream;

/**
 * Supplies the form and the contents of each page of a print job; pages are numbered from 1.
 */
public interface LWPrintDataProvider {
    void startOfPrint();

    void endOfPrint();

    void startPage();

    void endPage();

    int getNumberOfPages();

    InputStream getFormDataForPage(int pageNumber);

    String getStringContentData(String contentName, int pageNumber);

    Bitmap getBitmapContentData(String contentName, int pageNumber);
}
