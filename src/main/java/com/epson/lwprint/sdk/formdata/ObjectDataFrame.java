/*
 * Builds a container that lays out child objects in a row or a column and treats them as one
 * block. The constructor creates each child from the "LWFrames" list through the factory, handing
 * it a copy of the parent parameters with this frame's content size, size mode, resolution, frame
 * flag and tape width. determineContentSize sums the child sizes along the layout direction, and
 * setBounds hands out consecutive slices of the given rectangle in the same order. Drawing and
 * page changes go to every child first and then to the base class, so the base class output is
 * drawn on top of the children.
 */
package com.epson.lwprint.sdk.formdata;

import android.graphics.Canvas;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 複数のオブジェクトを持っている親オブジェクト
 */
public class ObjectDataFrame extends ObjectData {
    // プロパティ
    protected List<ObjectData> mChildren;
    /**
     * Chosen by the "LWLayoutDirection" property and used by both size calculation and layout; it
     * falls back to Horizontal when the lookup yields null.
     */
    private LayoutDirection mLayoutDirection;

    /**
     * Hook read by setBounds; subclasses return false to keep the last child at its own determined
     * size instead of stretching it to the frame's far edge.
     */
    protected boolean adjustsBoundsOfLastChild() {
        return true;
    }

    public ObjectDataFrame(Map<String, Object> properties,
                           Map<String, Object> parentParams, ObjectDataFactory objectFactory) {
        super(properties, parentParams);
        // Objectの属性を設定する
        mLayoutDirection = Utils.getEnumValue(LayoutDirection.class,
                (String)properties.get("LWLayoutDirection"));
        if (mLayoutDirection == null) {
            mLayoutDirection = LayoutDirection.Horizontal;
        }

        List<Map<String, Object>> frames = (List) properties.get("LWFrames");
        List<ObjectData> children = new ArrayList<ObjectData>();
        if (frames != null) {
            // Children get a copy of the parent parameters, so the overrides below reach only this
            // frame's children and not its siblings.
            Map<String, Object> subParams = new HashMap<String, Object>(parentParams);
            SizeF contentSize = getContentSize();
            subParams.put("ObjectParameterBaseWidth", contentSize.width);
            subParams.put("ObjectParameterBaseHeight", contentSize.height);
            subParams.put("ObjectParameterSizeMode", getFrameSizeMode());
            subParams.put("ObjectParameterResolution", getResolution());
            subParams.put("ObjectParameterShowFrame", shouldShowFrame());
            subParams.put("ObjectParameterTapeWidth", getTapeWidth());
            for (Map<String, Object> frame : frames) {
                ObjectData child = objectFactory.create(frame, subParams);
                if (child != null) {
                    // Each child learns this frame's draw area type; ObjectDataQRCode, for
                    // example, reads drawAreaType in getBorderArea.
                    child.setParentDrawAreaType(drawAreaType);
                    children.add(child);
                }
            }
        }
        // Always a list, empty when "LWFrames" is absent or every factory call returned null, so
        // later loops never meet null.
        mChildren = children;
    }

    @Override
    protected SizeF determineContentSize() {
        // 自分の中身から自分のサイズを決める
        SizeF size = new SizeF();
        // Along the layout axis sizes add up, and across it the largest child wins; for example,
        // children of 30x10 and 20x15 give 50x15 horizontally and 30x25 vertically.
        if (mLayoutDirection == LayoutDirection.Horizontal) {
            // 横方向に並んでいく場合
            for (ObjectData child : mChildren) {
                SizeF childSize = child.getDeterminedContentSize();
                size.width += childSize.width;
                size.height = Math.max(size.height, childSize.height);
            }
        } else if (mLayoutDirection == LayoutDirection.Vertical) {
            // 縦方向に並んでいく場合
            for (ObjectData child : mChildren) {
                SizeF childSize = child.getDeterminedContentSize();
                size.width = Math.max(size.width, childSize.width);
                size.height += childSize.height;
            }
        }
        // 子が無い場合は自分のデフォルトサイズを入れる
        if (mChildren == null || mChildren.size() < 1) {
            // With no children the loops leave the size at zero, so the frame's own content size
            // becomes the result.
            size.width = Math.max(size.width, mContentSize.width);
            size.height = Math.max(size.height, mContentSize.height);
        }
        return size;
    }

    @Override
    public void drawContent(Canvas canvas) {
        // Children are drawn before super.drawContent, so anything the base class paints lands
        // over them.
        for (ObjectData child : mChildren) {
            child.drawContent(canvas);
        }
        super.drawContent(canvas);
    }

    @Override
    public void setBounds(RectF bounds) {
        super.setBounds(bounds);
        // 子を順に並べて配置する
        float x = bounds.left;
        float y = bounds.top;
        // Each child gets its determined length along the axis and the frame's full extent across
        // it; with bounds from 0 to 100 wide and child widths 30 and 40, the slices are 0–30 and
        // 30–70. Any direction other than Horizontal is laid out vertically here.
        for (ObjectData child : mChildren) {
            SizeF childSize = child.getDeterminedContentSize();
            RectF childBounds;
            if (mLayoutDirection == LayoutDirection.Horizontal) {
                // 横に並べていく
                childBounds = new RectF(x, y, x + childSize.width, y + bounds.height());
                x += childSize.width;
            } else {
                // 縦に並べていく
                childBounds = new RectF(x, y, x + bounds.width(), y + childSize.height);
                y += childSize.height;
            }
            child.setBounds(childBounds);
        }
        // Continuing that example, the last child's right edge is moved from 70 to 100, so no gap
        // is left at the end of the frame.
        if (mChildren.size() > 0 && adjustsBoundsOfLastChild()){
            // 最後の子を自分の端まで広げる
            ObjectData lastChild = mChildren.get(mChildren.size() - 1);
            RectF lastBounds = lastChild.getBounds();
            if (mLayoutDirection == LayoutDirection.Horizontal) {
                lastBounds.right = bounds.right;
            } else {
                lastBounds.bottom = bounds.bottom;
            }
            lastChild.setBounds(lastBounds);
        }
    }

    @Override
    public void setPage(int page) {
        for (ObjectData child : mChildren) {
            child.setPage(page);
        }
        // Children are updated before the base class, in the same order as drawing.
        super.setPage(page);
    }

}
