/*
 * Acts as a top-level frame that adds a tape-length rule and an edge border to ObjectDataFrame's
 * layout. The constructor reads whether tape length is automatic and flags a lone non-frame child
 * as single content. Layout keeps each child at its determined size. The content width is fixed
 * unless tape length is automatic, and the height is never below this object's own content size.
 * drawContent draws the children and base output first, then erases all four edges in white and
 * redraws only the edges that the border type asks for.
 */
package com.epson.lwprint.sdk.formdata;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.Map;

/**
 * 2軸用の親オブジェクト
 */
public class ObjectDataSecondFrame extends ObjectDataFrame {
    // テープ長を自動にするかどうか
    private boolean mTapeLengthAuto = false;

    public ObjectDataSecondFrame(Map<String, Object> properties,
                                 Map<String, Object> params, ObjectDataFactory objectFactory) {
        super(properties, params, objectFactory);
        Boolean tapeLengthAuto = (Boolean)properties.get("LWTapeLengthAuto");
        if(tapeLengthAuto != null){
            // 指定あり
            mTapeLengthAuto = tapeLengthAuto;
        }

        // Only an exact ObjectDataFrame child is excluded, since the check compares classes and
        // does not test instanceof. isSingleContent makes, for example, ObjectDataQRCode reserve
        // negative border space.
        if (mChildren.size() ==  1) {
            ObjectData child = mChildren.get(0);
            // 子オブジェクトがフレームでない場合のみ単独コンテンツとする
            if (!child.getClass().equals(ObjectDataFrame.class)) {
                child.isSingleContent = true;
            }
        }
    }

    @Override
    protected boolean adjustsBoundsOfLastChild() {
        // Children keep their determined sizes instead of the last one stretching to this frame's
        // edge.
        return false;
    }

    @Override
    protected SizeF determineContentSize() {
        // Starting from the summed child sizes, a fixed tape replaces the width with this object's
        // own; children summing to 80 in a 120-wide frame give 120, or 80 when tape length is
        // automatic.
        SizeF size = super.determineContentSize();
        SizeF contentSize = getContentSize();
        if (!mTapeLengthAuto) {
            // テープ長が固定の時は幅を固定
            size.width = contentSize.width;
        }
        size.height = Math.max(size.height, contentSize.height);
        return size;
    }

    @Override
    public void drawContent(Canvas canvas) {
        super.drawContent(canvas);
        // 各枠線の描画
        BorderType borderType = getBorderType();
        if (borderType == BorderType.None) {
            return;
        }
        // 枠線を描画する
        RectF bounds = getBounds();
        // 周りを囲む枠線を描画
        if (bounds.width() == 0 || bounds.height() == 0) {
            return;
        }

        float lineWidth  = getBorderWidth(getLineThickness(), getTapeWidth());
        Paint borderPaint = new Paint();
        if (getLineStyle() == LineStyle.Dotted) {
            // 点線にする場合
            float[] dashArray = new float[2];
            // Dash and gap scale with the height at 10% and 20% of it, so a 20-high frame gets
            // dashes of 2 and gaps of 4.
            dashArray[0] = bounds.height() * 5.0f * 0.02f;
            dashArray[1] = bounds.height() * 5.0f * 0.04f;
            DashPathEffect effect = new DashPathEffect(dashArray, 0);
            borderPaint.setPathEffect(effect);
        }
        borderPaint.setStrokeWidth(lineWidth);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeCap(Paint.Cap.SQUARE);
        Paint lightPaint = new Paint();
        lightPaint.setStrokeWidth(lineWidth);
        lightPaint.setColor(0xffffffff);
        lightPaint.setStyle(Paint.Style.FILL);
        lightPaint.setStrokeCap(Paint.Cap.SQUARE);
        // 四角線を白で描いて一旦消す
        canvas.drawLine(bounds.left, bounds.top, bounds.left, bounds.bottom, lightPaint);
        canvas.drawLine(bounds.right, bounds.top, bounds.right, bounds.bottom, lightPaint);
        canvas.drawLine(bounds.left, bounds.top, bounds.right, bounds.top, lightPaint);
        canvas.drawLine(bounds.left, bounds.bottom, bounds.right, bounds.bottom, lightPaint);
        // 各種類の枠線を描く
        switch (borderType) {
            case Top:
                // 上だけ線を描く
                canvas.drawLine(bounds.left, bounds.top, bounds.right, bounds.top, borderPaint);
                break;
            case Bottom:
                // 下だけ線を描く
                canvas.drawLine(bounds.left, bounds.bottom, bounds.right, bounds.bottom, borderPaint);
                break;
            case Left:
                // 左だけ線を描く
                canvas.drawLine(bounds.left, bounds.top, bounds.left, bounds.bottom, borderPaint);
                break;
            case Right:
                // 右だけ線を描く
                canvas.drawLine(bounds.right, bounds.top, bounds.right, bounds.bottom, borderPaint);
                break;
            case LeftRight:
                // 左右に線を入れる
                canvas.drawLine(bounds.left, bounds.top, bounds.left, bounds.bottom, borderPaint);
                canvas.drawLine(bounds.right, bounds.top, bounds.right, bounds.bottom, borderPaint);
                break;
            case TopBottom:
                canvas.drawLine(bounds.left, bounds.top, bounds.right, bounds.top, borderPaint);
                canvas.drawLine(bounds.left, bounds.bottom, bounds.right, bounds.bottom, borderPaint);
                break;
            case Square:
                // 四角線を描く
                canvas.drawLine(bounds.left, bounds.top, bounds.left, bounds.bottom, borderPaint);
                canvas.drawLine(bounds.right, bounds.top, bounds.right, bounds.bottom, borderPaint);
                canvas.drawLine(bounds.left, bounds.top, bounds.right, bounds.top, borderPaint);
                canvas.drawLine(bounds.left, bounds.bottom, bounds.right, bounds.bottom, borderPaint);
                break;
            case Round:
                // 丸四角を描く
                canvas.drawRoundRect(bounds, bounds.height()*0.1f, bounds.height()*0.1f, borderPaint);
                return;
        }
    }

}
