package com.epson.lwprint.sdk.formdata;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.epson.lwprint.sdk.LWPrintDataProvider;
import com.epson.lwprint.sdk.LWPrintProductInformation;

import java.util.HashMap;
import java.util.Map;

/**
 * The label: tape length by printable height, in dots. The root dict's LWFrames are laid out by
 * an ObjectDataSecondFrame placed between the margins at both ends of the tape. The tape length
 * is LWLengthMM or LWLengthInch, or follows the content when LWTapeLengthAuto is true (or no
 * length is given); either way it stays within ObjectData's minimum and maximum tape length.
 */
public class ObjectDataTopFrame extends ObjectData {

    private static final float MARGINS_MINIMUM_MM = 2f;
    private static final float MARGINS_STANDARD_MM = 4f;
    private static final float MARGINS_LARGE_MM = 8f;

    private final ObjectDataSecondFrame mFrame;
    private final boolean mTapeLengthAuto;
    /** The fixed tape length in dots, already clamped; unused when the length is automatic. */
    private final float mTapeLength;
    private final float mMargins;
    private final float mHeight;

    public ObjectDataTopFrame(Map<String, Object> root, Map<String, Object> params, LWPrintDataProvider provider) {
        super(root, params);
        mHeight = LWPrintProductInformation.getPrintableSize(getTapeWidth(), getResolution(), getModelNumber());
        mMargins = readMargins(root);
        Float mm = (Float) root.get(Consts.LengthMM);
        Float inch = (Float) root.get(Consts.LengthInch);
        Boolean auto = (Boolean) root.get(Consts.TapeLengthAuto);
        // Without LWTapeLengthAuto the length is automatic only when neither length is given.
        mTapeLengthAuto = auto != null ? auto : mm == null && inch == null;
        // 25.4 mm an inch: 50 mm at 360 dots an inch is about 708.7, rounded up to 709 if in
        // range; no length gives 0, clamped to the minimum.
        mTapeLength = clampLength(mm != null ? mm / 25.4f * getResolution() : inch != null ? inch * getResolution() : 0);

        // The second frame takes its size from the parameters below, never from the root dict.
        Map<String, Object> frame = new HashMap<String, Object>(root);
        frame.remove(Consts.ContentWidth);
        frame.remove(Consts.ContentHeight);
        frame.put(Consts.TapeLengthAuto, mTapeLengthAuto);
        Map<String, Object> frameParams = new HashMap<String, Object>(params);
        // With an automatic length, elements without a width of their own get a square cell.
        frameParams.put(Consts.ObjectParameterBaseWidth,
                mTapeLengthAuto ? mHeight : Math.max(0f, mTapeLength - 2 * mMargins));
        frameParams.put(Consts.ObjectParameterBaseHeight, mHeight);
        frameParams.put(Consts.ObjectParameterTapeLengthAuto, mTapeLengthAuto);
        // Content may reach the longest tape less both margins.
        frameParams.put(Consts.ObjectParameterMaxX, Math.max(0f, getMaxTapeLength() - 2 * mMargins));
        mFrame = new ObjectDataSecondFrame(frame, frameParams, new ObjectDataFactory(provider));
    }

    /** Margins at each end of the tape in dots: LWMargins, with LWMarginsValue for the numbers. */
    private float readMargins(Map<String, Object> root) {
        Margins margins = Utils.getEnumValue(Margins.class, (String) root.get(Consts.Margins));
        Float value = (Float) root.get(Consts.MarginsValue);
        float mm = MARGINS_STANDARD_MM;
        if (margins == Margins.Minimum) {
            mm = MARGINS_MINIMUM_MM;
        } else if (margins == Margins.Large) {
            mm = MARGINS_LARGE_MM;
        } else if (margins == Margins.NumberMM && value != null) {
            mm = value;
        } else if (margins == Margins.NumberInch && value != null) {
            mm = value * 25.4f;
        }
        // Negative values become 0; 4 mm at 360 dots an inch is about 56.7 dots.
        return Math.max(0f, mm / 25.4f * getResolution());
    }

    private float clampLength(float length) {
        // Rounded up to whole dots after clamping.
        return (float) Math.ceil(Math.max(getMinTapeLength(), Math.min(getMaxTapeLength(), length)));
    }

    @Override
    protected SizeF determineContentSize() {
        return mFrame.getDeterminedContentSize();
    }

    @Override
    public void setPage(int page) {
        // The second frame gets the page first, as this frame's content size is read from it.
        mFrame.setPage(page);
        super.setPage(page);
        float content = getDeterminedContentSize().width;
        // An automatic length is the content plus both margins, then clamped; content 300 with
        // margins of 57 gives 414 if in range.
        float length = mTapeLengthAuto ? clampLength(content + 2 * mMargins) : mTapeLength;
        float width = length - 2 * mMargins;
        if (mTapeLengthAuto) {
            // If the clamp cut the length, the content area shrinks to fit; if it raised it to the
            // minimum, the area stays as wide as the content.
            width = Math.min(content, width);
        }
        setBounds(new RectF(0, 0, length, mHeight));
        // The second frame starts after the leading margin and is never narrower than 0.
        mFrame.setBounds(new RectF(mMargins, 0, mMargins + Math.max(0f, width), mHeight));
    }

    public RectF getCurrentBounds() {
        return getBounds();
    }

    public float getMarginsValue() {
        return mMargins;
    }

    @Override
    public void drawContent(Canvas canvas) {
        canvas.save();
        canvas.clipRect(getBounds());
        mFrame.drawContent(canvas);
        canvas.restore();
    }
}
