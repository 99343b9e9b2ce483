/*
 * Handles a barcode element. The constructor reads symbology, bar width, ratio and the text,
 * check-digit and stretch flags from the content map, and replaces EAN types with their JAN
 * equivalents. When stretch is on, `determineContentSize` renders the page's string once to
 * measure it, and widens the content size to 1.1 times the barcode's pixel width. `drawContent`
 * draws the frame, clips to the content bounds, and shrinks the bounds by margins based on the
 * frame height. It then renders the barcode at the remaining height and centers it in the frame.
 */
package com.epson.lwprint.sdk.formdata;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.epson.lwprint.sdk.LWPrintBarcode;

import java.util.Map;

public class ObjectDataBarcode extends ObjectData{

	private BarcodeType mBarcodeType;
	private BarcodeWidth mBarcodeWidth;
	private BarcodeRatio mBarcodeRatio;
	private boolean mShowText;
	private boolean mCheckDigit;
	private boolean mStretch;

	public ObjectDataBarcode(Map<String, Object> content, Map<String, Object> objectParameter) {
		super(content,objectParameter);

		// The enum values are replaced right below. The boolean defaults stay in place whenever
		// their keys are absent.
		mBarcodeType = BarcodeType.JAN13;
		mBarcodeWidth = BarcodeWidth.Standard;
		mBarcodeRatio = BarcodeRatio.Medium;
		mShowText = false;
		mCheckDigit = false;
		mStretch = false;

		mBarcodeType = Utils.getEnumValue(BarcodeType.class, (String)content.get(Consts.BarcodeType));
		// A missing type becomes `JAN13`, `EAN13` becomes `JAN13`, and `EAN8` becomes `JAN8`.
		if (mBarcodeType == null || mBarcodeType == BarcodeType.EAN13) {
			mBarcodeType = BarcodeType.JAN13;
		} else if (mBarcodeType == BarcodeType.EAN8) {
			mBarcodeType = BarcodeType.JAN8;
		}

		mBarcodeWidth = Utils.getEnumValue(BarcodeWidth.class, (String)content.get(Consts.BarcodeWidth));
		if (mBarcodeWidth == null) mBarcodeWidth = BarcodeWidth.Standard;

		mBarcodeRatio = Utils.getEnumValue(BarcodeRatio.class, (String)content.get(Consts.BarcodeRatio));
		if (mBarcodeRatio == null) mBarcodeRatio = BarcodeRatio.Medium;

		Boolean boolTmp = (Boolean)content.get(Consts.BarcodeShowText);
		if (boolTmp != null) mShowText = boolTmp;
		boolTmp = (Boolean)content.get(Consts.BarcodeCheckDigit);
		if (boolTmp != null) mCheckDigit = boolTmp;
		boolTmp = (Boolean)content.get(Consts.BarcodeStretch);
		if (boolTmp != null) mStretch = boolTmp;
	}



	@Override
	protected SizeF determineContentSize(){
		SizeF contentSize = getContentSize();
		if(mStretch){
			// 実際のコードのサイズを求めることで伸張を行う
			String content = getStringContent();
			if(content != null) {
				// Each enum is mapped to `LWPrintBarcode` by name, and `valueOf` throws
				// `IllegalArgumentException` when no constant matches. The string is encoded with
				// the platform default charset, and the height is rounded to the nearest dot.
				Bitmap bitmap = LWPrintBarcode.makeCode(
						content.getBytes(),
						LWPrintBarcode.Type.valueOf(mBarcodeType.name()),
						LWPrintBarcode.Width.valueOf(mBarcodeWidth.name()),
						LWPrintBarcode.Ratio.valueOf(mBarcodeRatio.name()),
						mShowText,
						mCheckDigit,
						(int) (contentSize.height + 0.5f),
						getResolution());

				float  stretchedWidth = 0;

				if(bitmap != null) {
					int bitmapW = bitmap.getWidth();
					// A 10% allowance on the rendered width: 200 dots gives 220.
					stretchedWidth = bitmapW * 1.1f;
				}

				contentSize.width = stretchedWidth;
			}
		}
		return contentSize;
	}

	@Override
	public void drawContent(Canvas canvas) {
		super.drawContent(canvas);

		canvas.save();
		// 領域とコンテンツサイズを取得
		RectF bounds = getBounds();
		RectF contentBounds = getContentBounds();
		canvas.clipRect(contentBounds);

		// デフォルトの上下左右辺の比率
		float horizontalOffset = bounds.height() * 0.05f;
		float verticalOffset = bounds.height() * 0.1f;
		contentBounds.inset(horizontalOffset, verticalOffset);

		String content = getStringContent();
		if (content != null) {
			Bitmap bitmap = LWPrintBarcode.makeCode(
					content.getBytes(),
					LWPrintBarcode.Type.valueOf(mBarcodeType.name()),
					LWPrintBarcode.Width.valueOf(mBarcodeWidth.name()),
					LWPrintBarcode.Ratio.valueOf(mBarcodeRatio.name()),
					mShowText,
					mCheckDigit,
					(int) (contentBounds.height() + 0.5f),
					getResolution());


			if (bitmap != null) {
				int w = bitmap.getWidth();
				int h = bitmap.getHeight();
				Rect srcRect = new Rect(0,0,w,h);

				// The bitmap is centered in the full bounds, not the inset content bounds.
				// Anything wider than the clip is cut off.
				float drawMargineLeft = bounds.left + (bounds.width() - w)/2;
				float drawMargineTop = bounds.top + (bounds.height() - h)/2;
				RectF destRect = new RectF(drawMargineLeft,drawMargineTop,drawMargineLeft+w,drawMargineTop+h);

				Paint paint = new Paint();
				canvas.drawBitmap(bitmap, srcRect,destRect, paint);
			}
		}
		// Pairs with the `save` above and removes the clip.
		canvas.restore();

	}
}
