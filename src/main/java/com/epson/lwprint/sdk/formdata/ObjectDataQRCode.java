/*
 * Renders a string as a QR code in the object's content area. The constructor reads the
 * error-correction level, character encoding and code-size option, each with a default.
 * drawContent turns the text into bytes in the chosen encoding and builds a square code bitmap no
 * larger than the shorter content side. It centres the bitmap and rotates it only for nonzero
 * multiples of 90 degrees. getBorderArea changes how much border space the object reserves when
 * its parent's draw area expands.
 */
package com.epson.lwprint.sdk.formdata;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;

import com.epson.lwprint.sdk.LWPrintQRCode;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * QRコードオブジェクト
 */
public class ObjectDataQRCode extends ObjectData{
    // 文字コード
    private QREncodeType mEncodeType;
    // 訂正レベル
    private QRCorrectQualityType mQualityType;
    // QRコードのサイズ
    private String mQRCodeSize;

    @Override
    protected float getBorderArea(int tapeWidth) {
        // Starts from the bold border width; outside Expand mode that full width is returned.
        float area = getBorderWidth(LineThickness.Bold, tapeWidth);
        if(drawAreaType == DrawAreaType.Expand) {
            // コンテント長が広がるだけにする
            if (isSingleContent) {
                // 1セルだけのものは多少食い込むようにする
                area = -area / (1 == tapeWidth ? 2.5f : 2.0f);
            } else {
                area = area / 2.0f;
            }
        }
        return area;
    }

    public ObjectDataQRCode(Map<String, Object> properties, Map<String, Object> parentParams) {
        super(properties, parentParams);
        // Objectの属性を設定する
        String qualityType = (String)properties.get("LWQRCorrectQualityType");
        // Defaults to Middle when the lookup yields null; drawContent later maps this value to
        // LWPrintQRCode.DataCorrectQuality by name.
        mQualityType = Utils.getEnumValue(QRCorrectQualityType.class, qualityType);
        if (mQualityType == null) {
            mQualityType = QRCorrectQualityType.Middle;
        }
        String encodeType = (String)properties.get("LWQREncodeType");
        mEncodeType = Utils.getEnumValue(QREncodeType.class, encodeType);
        if (mEncodeType == null) {
            mEncodeType = QREncodeType.UTF8;
        }
        mQRCodeSize = (String)properties.get("LWQRCodeSize");
        if(mQRCodeSize == null){
            // 相当するものが無い場合にセット
            mQRCodeSize = "LWQRCodeSizeStandard";
        }
    }

    @Override
    protected SizeF determineContentSize() {
        return getContentSize();
    }

    @Override
    public void drawContent(Canvas canvas) {
        super.drawContent(canvas);
        canvas.save();
        RectF contentBounds = getContentBounds();
        // 文字コードを決める
        String charsetName = null;
        switch (mEncodeType) {
            case ShiftJIS:
                charsetName = "Shift_JIS";
                break;
            case Windows1252:
                charsetName = "Windows-1252";
                break;
            case UTF8:
                charsetName = "UTF-8";
                break;
        }
        String content = getStringContent();
        if (content != null) {
            try {
                // バイト列に変換する
                byte[] bytes = content.getBytes(charsetName);
                // Decoding the bytes must give back the original text; if a character cannot be
                // represented in the chosen encoding, nothing is drawn rather than a code with
                // altered content.
                if (TextUtils.equals(content, new String(bytes, charsetName))) {
                    // QRコードを作成して描画
                    Bitmap bitmap = LWPrintQRCode.makeCodePrivate(bytes,
                            (int)(Math.min(contentBounds.width(), contentBounds.height())),
                            LWPrintQRCode.DataCorrectQuality.valueOf(mQualityType.name()), true,
                            !mQRCodeSize.equals("LWQRCodeSizeLarge"));
                    if (bitmap != null) {
                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();
                        Rect src = new Rect(0, 0, width, height);
                        // The bitmap is centred on both axes, so it sits in the middle of a
                        // non-square area.
                        float x = contentBounds.left + ((contentBounds.width() - width) / 2.0f);
                        float y = contentBounds.top + ((contentBounds.height() - height) / 2.0f);
                        RectF dest = new RectF(x, y, x+width, y+height);
                        Paint paint = new Paint();
                        SizeF determinedSize = this.determineContentSize();
                        // A 180-degree setting rotates the code, while 45 degrees leaves it
                        // unrotated.
                        if (determinedSize.degree != 0 && (determinedSize.degree % 90) == 0) {
                            // 90度ごとの回転の時だけ
                            canvas.rotate(determinedSize.degree, (dest.right + dest.left) / 2f, (dest.top + dest.bottom) / 2f);
                        }
                        canvas.drawBitmap(bitmap, src, dest, paint);
                    }
                }
            } catch (UnsupportedEncodingException e) {
                // 指定の文字コードではない
                e.printStackTrace();
            }

        }
        canvas.restore();
    }

}
