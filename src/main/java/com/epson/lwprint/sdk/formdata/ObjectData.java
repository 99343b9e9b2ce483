/*
 * Models one element of a label layout that is printed on tape. It also draws that element's frame
 * edges. The constructor reads two maps: per-element settings from `content`, and printer and
 * parent values from `objectParameter`, such as resolution, tape width, model, base size and size
 * mode. Widths and heights are converted to device dots by `calcDeviceUnit`. The caller sets
 * bounds with `setBounds`, attaches a data provider, then calls `setPage`, which caches the
 * subclass's `determineContentSize` for that page. `drawContent` strokes the border lines on the
 * bounds, and subclasses draw inside `getContentBounds`, which is inset by `getBorderArea`.
 */
package com.epson.lwprint.sdk.formdata;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.epson.lwprint.sdk.LWPrintDataProvider;
import com.epson.lwprint.sdk.LWPrintProductInformation;

import java.util.Map;

public abstract class ObjectData {
	/**
	 * Set to false by the constructor. When true in `Expand` mode, `getBorderArea` turns negative,
	 * so the content bounds grow outward instead of shrinking.
	 */
	protected boolean isSingleContent;
	private LWPrintDataProvider mDataProvider;
	protected int mTapeWidth;
	private int mResolution;
	private int mModelNumber;
	/**
	 * Stays 0 when the parameter map has no max-X entry.
	 */
	private float mMaxX;
	private String mContentID;
	/**
	 * Held and returned only as copies. `drawContent` reads it directly, so `setBounds` must be
	 * called before drawing.
	 */
	private RectF mBounds; // デバイス座標
	protected SizeF mContentSize;
	/**
	 * Filled only by `setPage`. `getDeterminedContentSize` copies it, so `setPage` must run before
	 * that getter.
	 */
	private SizeF mDeterminedSize;
	protected LineThickness mLineThickness;
	private FrameSizeMode mFrameSizeMode;
	private BorderType mBorderType;
	private LineStyle mLineStyle;
	private Content mContent;
	/**
	 * `Expand` when the border type is `None`, otherwise `Normal`. Only `setParentDrawAreaType`
	 * can change it later, and only away from `Expand`.
	 */
	protected DrawAreaType drawAreaType;
	private boolean mShowFrame = true;
	private int mCurrentPage;

	/**
	 * 内容のサイズ
	 */
	protected class SizeF {
		/**
		 * `width` and `height` are in device dots once the constructor has converted them. The
		 * constructor leaves `degree` in the range 0 to 359.
		 */
		public float width;
		public float height;
		public int degree;
		public SizeF() {
			width = 0;
			height = 0;
			degree = 0;
		}
		/**
		 * Copy constructor used by the getters, so a caller can edit a returned size without
		 * touching the stored one.
		 */
		public SizeF(SizeF ref) {
			width = ref.width;
			height = ref.height;
			degree = ref.degree;
		}
	}

	// コンテンツタイプ
	public enum ContentType {
		Base,
		Frame,
		String,
		VerticalString,
		Image,
		QRCode,
		Barcode,
	};

	/**
	 * コンテンツでフレーム内部の余白の計算モード
	 */
	public enum DrawAreaType {
		/**
		 * コンテンツ幅をフレームより優先モード
		 */
		Normal,
		/**
		 * フレーム境界をはみ出すモード
		 */
		Expand,
	};

	// コンテンツで使用されるプロパティ値

	public enum Margins {
		Standard,
		Minimum,
		Large,
		NumberMM,
		NumberInch,
	};

	public enum LayoutDirection {
		Horizontal,
		Vertical,
	};

	public enum FrameSizeMode {
		MM,
		Inch,
		Percent
	};

	public enum BorderType {
		None,
		Square,
		Round,
		LeftRight,
		TopBottom,
		Top,
		Bottom,
		Left,
		Right,
	};

	public enum LineStyle {
		Solid,
		Dotted,
	};

	public enum LineThickness {
		Bold,
		Standard,
		Thin,
	};

	public enum Content {
		Rotate0,
		Rotate90,
		Rotate180,
		Rotate270,
		RotateDegree,
	};

	public enum TypeFace {
		DEFAULT,
		DEFAULTBOLD,
		MONOSPACE,
		SANSSERIF,
		SERIF
	};

	public enum FontSize {
		Large,
		Medium,
		Small,
		Point
	};

	public enum TextAlignment {
		Left,
		Center,
		Right
	};

	public enum LineBreakMode {
		Clip,
		Stretch,
		Reduction,
		Paragraph
	};

	public enum ImageAlignment {
		Left,
		Center,
		Right
	};

	public enum BinarizationMode {
		Threshold,
		Dither,
		Halftone,
	};

	public enum BarcodeType {
		JAN13,
		JAN8,
		EAN13,
		EAN8,
		NW7,
		ITF,
		UPCA,
		UPCE,
		CODE39,
		CODE128
	};

	public enum BarcodeWidth {
		Small,
		Standard,
		Large
	}

	public enum BarcodeRatio {
		Small,
		Medium,
		Large
	};

	public enum QRCorrectQualityType {
		Low,
		Middle,
		Quality,
		High
	};

	public enum QREncodeType {
		ShiftJIS,
		Windows1252,
		UTF8
	};

	/**
	 * The resolution, tape width and model number keys must be present, because unboxing a null
	 * `Integer` throws `NullPointerException`. The resolution and the size mode are set before
	 * `calcDeviceUnit` runs below, because the conversion depends on both.
	 */
	public ObjectData(Map<String, Object> content, Map<String, Object> objectParameter) {
		mResolution		= (Integer) objectParameter.get(Consts.ObjectParameterResolution);
		mTapeWidth		= (Integer) objectParameter.get(Consts.ObjectParameterTapeWidth);
		mModelNumber	= (Integer) objectParameter.get(Consts.ObjectParameterModelNumber);
		Float maxX = (Float) objectParameter.get(Consts.ObjectParameterMaxX);
		mMaxX = maxX != null ? maxX : 0f;
		// The show-frame flag is looked up in the content map, not in the parameter map. It
		// defaults to true when absent.
		Boolean showFrame = (Boolean)content.get(Consts.ObjectParameterShowFrame);
		if(showFrame != null) {
			mShowFrame = showFrame;
		} else {
			mShowFrame = true; // デフォルトではフレームを表示
		}

		// 親が持つcontentIDを取得します。
		mContentID = (String) content.get(Consts.ContentID);


		// 親のフレームサイズモードを取得
		FrameSizeMode mode = (FrameSizeMode)objectParameter.get(Consts.ObjectParameterSizeMode);
		// A size mode passed by the parent wins. Otherwise the element's own string is used, and
		// `MM` when that is missing or unrecognized.
		if (mode == null) {
			mFrameSizeMode = Utils.getEnumValue(FrameSizeMode.class, (String)content.get(Consts.FrameSizeMode));
			if (mFrameSizeMode == null) mFrameSizeMode = FrameSizeMode.MM;
		}
		else {
			mFrameSizeMode = mode;
		}

		mBorderType = Utils.getEnumValue(BorderType.class, (String) content.get(Consts.BorderType));
		if (mBorderType == null) {
			mBorderType = BorderType.None;
		}
		drawAreaType = DrawAreaType.Normal;
		// A borderless element lets its content overlap the frame edge.
		if (mBorderType == BorderType.None) {
			drawAreaType = DrawAreaType.Expand;
		}

		isSingleContent = false;

		mLineStyle = Utils.getEnumValue(LineStyle.class, (String)content.get(Consts.LineStyle));
		if (mLineStyle == null) mLineStyle = LineStyle.Solid;

		mLineThickness = Utils.getEnumValue(LineThickness.class, (String)content.get(Consts.LineThickness));
		if (mLineThickness == null) mLineThickness  = LineThickness.Standard;

		mContentSize = new SizeF();

		// コンテンツの幅を取得(指定がなければ親のフレーム幅にする)
		Float width = (Float)content.get(Consts.ContentWidth);
		// A missing base size counts as 0. In `Percent` mode a base of 0 makes the converted size
		// 0.
		Float base_width = (Float)objectParameter.get(Consts.ObjectParameterBaseWidth);
		if(base_width == null) {
			base_width = 0.0f;
		}

		// With no width given, the base width is used as is, without unit conversion.
		if(width == null) {
			mContentSize.width = base_width;
		}else{
			mContentSize.width = calcDeviceUnit( width, base_width );
		}

		// コンテンツの高さを取得(指定がなければ親のフレーム高さにする)
		Float height = (Float)content.get(Consts.ContentHeight);
		Float base_height = (Float)objectParameter.get(Consts.ObjectParameterBaseHeight);
		if(base_height == null) {
			base_height = 0.0f;
		}

		if(height == null) {
			mContentSize.height = base_height;
		}else{
			mContentSize.height = calcDeviceUnit( height, base_height );
		}

		// コンテンツの回転の取得
		String rotate_string = (String)content.get(Consts.ContentRotate);
		Float rotate_degree = (Float)content.get(Consts.ContentRotateDegreeValue);

		int rotate_degree_int;
		if(rotate_degree != null) {
			// The cast truncates toward zero, so 45.7 becomes 45.
			rotate_degree_int = (int) (float) rotate_degree;
		}else{
			rotate_degree_int = 0;
		}
		mContent = Utils.getEnumValue(Content.class, rotate_string);
		if(mContent == null) {
			mContent = Content.Rotate0;
		}
		switch (mContent) {
		case Rotate90:
            mContentSize.degree = 90;
			break;
		case Rotate180:
            mContentSize.degree = 180;
			break;
		case Rotate270:
            mContentSize.degree = 270;
			break;
		case RotateDegree:
			// For example, 360 or -10 fall outside the range and reset the angle to 0.
			if(rotate_degree_int >= 0 && rotate_degree_int < 360) {
	            mContentSize.degree = rotate_degree_int;
			} else {
				// 0未満か360度以上の場合は回転角を認識せず０に戻す
				mContentSize.degree = 0;
			}
			break;
		// Covers `Rotate0`, which also stands in for any missing or unknown rotation string.
		default:
            mContentSize.degree = 0;
			break;
		}
	}

	/**
	 * Returns null when no provider is attached. Data is looked up by content ID and current page,
	 * so it follows the last `setPage`.
	 */
	protected final Bitmap getBitmapContent() {
		if(mDataProvider != null) {
			return mDataProvider.getBitmapContentData(getContentID(),getPage());
		}
		return null;
	}

	protected final String getStringContent() {
		if(mDataProvider != null) {
			return mDataProvider.getStringContentData(getContentID(),getPage());
		}
		return null;
	}

	protected final int getResolution() {
		return mResolution;
	}

	protected final int getModelNumber() {
		return mModelNumber;
	}

	protected final BorderType getBorderType() {
		return mBorderType;
	}

	protected final LineStyle getLineStyle() {
		return mLineStyle;
	}


	/**
	 * The base width is 1/38 of the printable size for this tape, resolution and model, with a
	 * minimum of 2 dots. `Bold` multiplies it by √2, `Thin` divides it by √2, and the result is
	 * rounded to whole dots. Example: a printable size of 114 gives 3, so `Bold` gives 4.24,
	 * rounded to 4, and `Thin` gives 2.12, rounded to 2.
	 */
	protected final float getBorderWidth(LineThickness lineThickness, int tapeWidth) {
		float width = LWPrintProductInformation.getPrintableSize(tapeWidth, mResolution, mModelNumber) / 38.0f;

		// For example, a printable size of 60 gives 1.58, which is raised to 2.
		if(width < 2.0f) {  // １ドットラインになる条件
			width = 2.0f;
		}

		switch (lineThickness) {
		case Bold:
			width *= 1.4142135f;
			break;
		case Standard:
			break;
		case Thin:
			width /= 1.4142135f;
			break;
		default:
			return width;
		}
		return Math.round(width);
	}

	/**
	 * `MM` divides by 25.4 and multiplies by the resolution: 25.4 mm at 180 gives 180 dots. `Inch`
	 * multiplies by the resolution. `Percent` scales the base: 50 of 200 gives 100. A value of 0
	 * means the full base, and a base of 0 always gives 0.
	 */
	private float calcDeviceUnit( float value, float base )       //---- 内部座標の算出
	{
		if( mFrameSizeMode == FrameSizeMode.MM ) {
			// mmで指定されたサイズを解像度に合わせる
			return value / 25.4f * mResolution;
		}

		if( mFrameSizeMode == FrameSizeMode.Inch )
		{
			// インチで指定されたサイズを解像度に合わせる
			return value * mResolution;
		}
		if( mFrameSizeMode == FrameSizeMode.Percent )
		{
			// パーセントで指定されたサイズを親のフレームのサイズをもとに計算する
			if( base == 0.0f )
			{
                // 親のフレームサイズが指定されていない場合は0とする
				return 0.0f;
			}
			if( value == 0.0f )
			{
				// 親のフレームサイズが指定されている場合、親のフレームと同じサイズとする
				return base;
			}

			// パーセントで指定された場合親のサイズに合わせる計算を行う
			return value * ( base / 100.0f );
		}
		return value;
	}

	protected final float getMinTapeLength(){
		// For example, a resolution of 180 gives about 70.9 dots.
		return getResolution() * 0.39370078f;	// 10.0f / 25.4f
	}

	protected final float getMaxTapeLength(){
		return getResolution() * 39.37008f;		// 1000.0f / 25.4f
	}

	/**
	 * Returns the frame bounds shrunk on every side by the border area. The inset is capped at half
	 * the width or height, so a frame smaller than the border shrinks to nothing and never inverts.
	 */
	protected RectF getContentBounds(){
		// 子要素の領域を求める。
		RectF bounds = getBounds();
		// サイズがボーダーよりも小さい場合は
		// ボーダーを小さくする
		float borderArea = getBorderArea(mTapeWidth);

		// Capping at half the size keeps the rectangle from inverting. A negative border area
		// passes through `Math.min` unchanged, so `inset` enlarges the bounds.
		float w = Math.min(borderArea, bounds.width() / 2);
		float h = Math.min(borderArea, bounds.height() / 2);
		bounds.inset(w,h);
		return bounds;
	}

	protected abstract SizeF determineContentSize();

	protected float getMaxX() {
		return mMaxX;
	}
	/**
	 * Always measured with the `Bold` width, so the inset does not depend on the chosen thickness.
	 * With a bold width of 4: `Normal` gives 4, `Expand` gives 2, and `Expand` with
	 * `isSingleContent` gives -2.
	 */
	protected float getBorderArea(int tapeWidth) {
		float borderArea = 0;
		float border_width = getBorderWidth(LineThickness.Bold, tapeWidth);

		// DrawingArea.Expandならコンテンツとボーダーが重なる借りなので枠の分ひく
		if (drawAreaType == DrawAreaType.Expand) {
			border_width /= 2f;
			if (isSingleContent) {
				border_width *= -1f;
			}
			borderArea = border_width;
		}else {
			borderArea = border_width;
		}
		return borderArea;
	}

	/**
	 * Draws only the frame lines, and only when the frame is shown. `Round` and `None` draw
	 * nothing here. Strokes are centered on the bounds edges, so half of each line lies outside
	 * the bounds.
	 */
	public void drawContent(Canvas canvas) {
		if(mShowFrame) {
			if (mBorderType == BorderType.None || mBorderType == BorderType.Round) return;
			RectF bounds = mBounds;
			// A rectangle with zero width or height draws nothing.
			if (bounds.width() == 0 || bounds.height() == 0) return;
			float width = this.getBorderWidth(mLineThickness, mTapeWidth);

			Paint paint = new Paint();
			paint.setStrokeWidth(width);
			paint.setStyle(Paint.Style.STROKE);
			// Square caps extend each line by half the stroke width at both ends, so adjacent
			// edges meet at the corners.
			paint.setStrokeCap(Paint.Cap.SQUARE);

			float x0, y0, x1, y1;
			Paint paintWhite = new Paint();
			paintWhite.setStrokeWidth(width);
			paintWhite.setColor(Color.WHITE);
			paintWhite.setStyle(Paint.Style.FILL);
			paintWhite.setStrokeCap(Paint.Cap.SQUARE);

			switch (mBorderType) {
			// Falls through into `TopBottom`, which adds the top line and leaves the bottom line
			// for the final draw.
			case Square:
				canvas.drawLine(bounds.left, bounds.top, bounds.left, bounds.bottom, paint);
				canvas.drawLine(bounds.right, bounds.top, bounds.right, bounds.bottom, paint);
				// 上下の線はTopBottomと共通
			case TopBottom:
				canvas.drawLine(bounds.left, bounds.top, bounds.right, bounds.top, paint);
				x0 = bounds.left;
				y0 = bounds.bottom;
				x1 = bounds.right;
				y1 = bounds.bottom;
				break;
			case LeftRight:
				canvas.drawLine(bounds.left, bounds.top, bounds.left, bounds.bottom, paint);
				x0 = bounds.right;
				y0 = bounds.top;
				x1 = bounds.right;
				y1 = bounds.bottom;
				break;
			case Top:
				x0 = bounds.left;
				y0 = bounds.top;
				x1 = bounds.right;
				y1 = bounds.top;
				break;
			case Bottom:
				x0 = bounds.left;
				y0 = bounds.bottom;
				x1 = bounds.right;
				y1 = bounds.bottom;
				break;
			case Left:
				x0 = bounds.left;
				y0 = bounds.top;
				x1 = bounds.left;
				y1 = bounds.bottom;
				break;
			case Right:
				x0 = bounds.right;
				y0 = bounds.top;
				x1 = bounds.right;
				y1 = bounds.bottom;
				break;
			default:
				return;
			}
			// Each case that breaks out of the switch draws its last or only line here.
			canvas.drawLine(x0,y0,x1,y1,paint);

		}
	}

	/**
	 * A copy, so callers can inset or offset it freely.
	 */
	protected final RectF getBounds() {
		return new RectF(mBounds);
	}

	/**
	 * Stores a copy, so later changes to the caller's rectangle do not move this element.
	 */
	protected void setBounds(RectF bounds) {
		mBounds = new RectF(bounds);
	}

	/**
	 * 内容のサイズを加味したサイズを取得
	 */
	protected final SizeF getContentSize() {
		// A copy, so a subclass's `determineContentSize` can adjust it, as the barcode stretch
		// does.
		return new SizeF(mContentSize);
	}

	protected final String getContentID() {
		return mContentID;
	}

	protected final Content getContentRotate(){
		return mContent;
	}

	protected final LineThickness getLineThickness() {
		return mLineThickness;
	}

	protected final FrameSizeMode getFrameSizeMode(){
		return mFrameSizeMode;
	}

	protected final int getTapeWidth() {
		return mTapeWidth;
	}

	protected final SizeF getDeterminedContentSize() {
		return new SizeF(mDeterminedSize);
	}

	/**
	 * Key strings for the `content` and `objectParameter` maps passed to the constructors.
	 */
	public final class Consts {
		private Consts() {
		}

		public static final String ContentType					= "LWContentType";

		public static final String ContentWidth					= "LWContentWidth";
		public static final String ContentHeight				= "LWContentHeight";
		public static final String ContentID					= "LWContentID";

		public static final String ContentRotate				= "LWContentRotate";
		public static final String ContentRotateDegreeValue		= "LWContentRotateDegreeValue";

		public static final String ObjectParameterResolution	= "ObjectParameterResolution";
		public static final String ObjectParameterTapeWidth		= "ObjectParameterTapeWidth";
		public static final String ObjectParameterModelNumber	= "ObjectParameterModelNumber";

		public static final String ObjectParameterBaseWidth		= "ObjectParameterBaseWidth";
		public static final String ObjectParameterBaseHeight	= "ObjectParameterBaseHeight";

		public static final String ObjectParameterTapeLengthAuto	= "ObjectParameterTapeLengthAuto";
		public static final String TapeLengthAuto				= "LWTapeLengthAuto";
		public static final String LengthMM						= "LWLengthMM";
		public static final String LengthInch					= "LWLengthInch";
		public static final String ObjectParameterMaxX          = "ObjectParameterMaxX";
		public static final String ObjectParameterSizeMode		= "ObjectParameterSizeMode";


		public static final String ObjectParameterShowFrame		= "ObjectParameterShowFrame";
		public static final String QRCodeSizeLarge				= "LWQRCodeSizeLarge";
		public static final String QRCodeSizeStandard			= "LWQRCodeSizeStandard";

		public static final String FrameSizeMode				= "LWFrameSizeMode";
		public static final String BorderType					= "LWBorderType";
		public static final String LineThickness				= "LWLineThickness";
		public static final String LineStyle					= "LWLineStyle";

		public static final String Frames						= "LWFrames";

		public static final String Margins						= "LWMargins";
		public static final String MarginsValue					= "LWMarginsValue";
		public static final String LayoutDirection				= "LWLayoutDirection";

		public static final String Font							= "LWFont";
		public static final String FontItalic					= "LWFontItalic";
		public static final String FontSize						= "LWFontSize";
		public static final String FontPointValue				= "LWFontPointValue";
		public static final String FontBold						= "LWFontBold";
		public static final String TextAlignment				= "LWTextAlignment";
		public static final String LineBreakMode				= "LWLineBreakMode";
		public static final String TypeFace						= "LWTypeFace";

		public static final String ImageAlignment				= "LWImageAlignment";
		public static final String BinarizationMode				= "LWBinarizationMode";
		public static final String BinarizationThreshold		= "LWBinarizationThreshold";

		public static final String BarcodeType					= "LWBarcodeType";
		public static final String BarcodeWidth					= "LWBarcodeWidth";
		public static final String BarcodeRatio					= "LWBarcodeRatio";
		public static final String BarcodeShowText				= "LWBarcodeShowText";
		public static final String BarcodeCheckDigit			= "LWBarcodeCheckDigit";
		public static final String BarcodeStretch				= "LWBarcodeStretch";

		public static final String QRCodeSize					= "LWQRCodeSize";
		public static final String QREncodeType					= "LWQREncodeType";
		public static final String QRCorrectQualityType			= "LWQRCorrectQualityType";
	}

	protected final int getPage() {
		return mCurrentPage;
	}

	public final void setDataProvider(LWPrintDataProvider dataProvider) {
		mDataProvider = dataProvider;
	}

	/**
	 * The page is stored before `determineContentSize` runs, because that method may read
	 * page-specific data through the provider.
	 */
	public void setPage(int page) {
		mCurrentPage = page;
		mDeterminedSize = determineContentSize();

	}

	protected void setParentDrawAreaType(DrawAreaType type) {
		// A `Normal` area is never changed. An `Expand` area takes any different type from the
		// parent.
		if(type != drawAreaType && drawAreaType != DrawAreaType.Normal) {
			drawAreaType = type;
		}
	}

	/**
	 * フレームを表示するかして返すメソッド。
	 * @return フレームを表示する場合trueを返す。
	 */
	protected final boolean shouldShowFrame() {
		return mShowFrame;
	}
}
