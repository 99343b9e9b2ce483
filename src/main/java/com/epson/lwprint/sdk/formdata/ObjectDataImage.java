/*
 * Draws a source bitmap as a black-and-white image inside the object's content area. The
 * constructor picks the binarization mode, threshold and horizontal alignment from properties.
 * drawContent fits the source into a slightly inset content rectangle while keeping its aspect
 * ratio, binarizes it at the fitted pixel size, then positions it by the alignment and optionally
 * rotates it around its centre. The canvas is saved and restored around all of this, so the clip
 * and rotation do not leak to later drawing.
 */
package com.epson.lwprint.sdk.formdata;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.epson.lwprint.sdk.LWPrintBitmapBinarizer;

import java.util.Map;

/**
 * 2値画像オブジェクト
 */
public class ObjectDataImage extends ObjectData{
    // 変換方法
    private BinarizationMode mBinarizationMode = BinarizationMode.Threshold;
    // 配置
    private ImageAlignment mAlignment = ImageAlignment.Left;
    // 閾値
    private int mThreshold = 0x80;

    public ObjectDataImage(Map<String, Object> properties, Map<String, Object> parentParams) {
        super(properties, parentParams);
        // Objectの属性を設定する
        String binarizationMode = (String)properties.get("LWBinarizationMode");
        if (binarizationMode != null) {
            mBinarizationMode = Utils.getEnumValue(BinarizationMode.class, binarizationMode);
        }
        if (mBinarizationMode == BinarizationMode.Threshold) {
            // The threshold is read only in Threshold mode, and a fractional value is truncated by
            // intValue, so 127.9 becomes 127.
            Float threshold = (Float)properties.get("LWBinarizationThreshold");
            if (threshold != null) {
                mThreshold = threshold.intValue();
            }
        }
        String alignment = (String)properties.get("LWImageAlignment");
        if (alignment != null) {
            mAlignment = Utils.getEnumValue(ImageAlignment.class, alignment);
        }
    }

    @Override
    protected SizeF determineContentSize() {
        // The content size comes straight from the base class, so the image never makes the layout
        // grow.
        return getContentSize();
    }

    @Override
    public void drawContent(Canvas canvas) {
        super.drawContent(canvas);
        canvas.save();
        RectF contentBounds = getContentBounds();
        // Clipping to the un-inset content bounds keeps the image and any rotated corners inside
        // the object's area.
        canvas.clipRect(contentBounds);
        // 画像の描画領域は少し小さくする
        float borderMargin = getBounds().height() * 0.05f;
        contentBounds.inset(borderMargin, borderMargin);
        // 画像を取得して描画する
        Bitmap source = getBitmapContent();
        if (source != null) {
            // サイズに合わせた変換画像
            Matrix mat = new Matrix();
            RectF imageSrc = new RectF(0, 0, source.getWidth(), source.getHeight());
            // CENTER scaling keeps the aspect ratio, and mapping the source rectangle through the
            // matrix gives the fitted size. A 200x100 source in a 96x36 area maps to 72x36, and
            // rounding to the nearest int gives the bitmap size to binarize.
            mat.setRectToRect(imageSrc, contentBounds, Matrix.ScaleToFit.CENTER);
            mat.mapRect(imageSrc);
            int imageWidth = (int)(imageSrc.width() + 0.5f);
            int imageHeight = (int)(imageSrc.height() + 0.5f);
            Bitmap bitmap = null;
            // 2値化する
            switch (mBinarizationMode) {
                case Threshold:
                    // Every mode is asked to produce an opaque black image at the fitted pixel
                    // size, so the result is drawn 1:1 without further scaling.
                    bitmap = LWPrintBitmapBinarizer.convertByThreshold(
                            source, imageWidth, imageHeight, 0xff000000, mThreshold);
                    break;
                case Dither:
                    bitmap = LWPrintBitmapBinarizer.convertByDither(
                            source, imageWidth, imageHeight, 0xff000000);
                    break;
                case Halftone:
                    bitmap = LWPrintBitmapBinarizer.convertByScreen(
                            source, imageWidth, imageHeight, 0xff000000);
                    break;
            }
            if (bitmap != null) {
                // 描画する矩形を求める
                RectF drawBounds = new RectF();
                drawBounds.left = contentBounds.left;
                // The image is always centred vertically and starts at the left edge; the
                // alignment switch below shifts it only horizontally.
                drawBounds.top = contentBounds.top + ((contentBounds.height() - bitmap.getHeight()) / 2.0f);
                drawBounds.right = drawBounds.left + bitmap.getWidth();
                drawBounds.bottom = drawBounds.top + bitmap.getHeight();
                // 配置
                switch (mAlignment) {
                    case Center:
                        // 中央揃え
                        float xdiff = (contentBounds.width() - bitmap.getWidth()) / 2.0f;
                        drawBounds.offset(xdiff, 0);
                        break;
                    case Right:
                        // 右揃え
                        xdiff = contentBounds.width() - bitmap.getWidth();
                        drawBounds.offset(xdiff, 0);
                        break;
                }
                // 描画する
                Rect inBitmapRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                Paint paint = new Paint();
                // Anti-aliasing is off so the binarized pixels stay pure black and white when the
                // bitmap is drawn.
                paint.setAntiAlias(false);
                SizeF determinedSize = this.determineContentSize();
                if (determinedSize.degree != 0.0f) {
                    // 中心点を基準にして回転する
                    float cx = (drawBounds.right + drawBounds.left) / 2f;
                    float cy = (drawBounds.top + drawBounds.bottom) / 2f;
                    canvas.rotate(determinedSize.degree, cx, cy);
                }
                canvas.drawBitmap(bitmap, inBitmapRect, drawBounds, paint);
            }
        }
        // Undoes the clip and any rotation made above.
        canvas.restore();
    }

}
