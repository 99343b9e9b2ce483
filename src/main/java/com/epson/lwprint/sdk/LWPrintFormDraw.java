/*
 * Draws form-based label pages for the print job cycle using data from an LWPrintDataProvider.
 * beginPage parses the page's form data as a plist into an ObjectDataTopFrame, along with the
 * resolution, tape width and model number set beforehand. Size queries and drawContent delegate to
 * that frame, and endPage drops it. The expected order is beginJob, then beginPage, size and draw
 * calls and endPage for each page, then endJob. Outside a page, or when parsing fails, the size
 * queries return 0 and drawContent does nothing.
 */
package com.epson.lwprint.sdk;

import android.graphics.Canvas;

import com.epson.lwprint.sdk.formdata.ObjectDataTopFrame;
import com.epson.lwprint.sdk.formdata.PlistParser;

import java.util.HashMap;
import java.util.Map;

public class LWPrintFormDraw extends LWPrintDraw {
	
	private int mResolution;
	private int mTapeWidth;
	private int mModelNumber;
	
	private LWPrintDataProvider mDataProvider;
	private ObjectDataTopFrame mTopFrame;
	
	/**
	 * -1 means no page is selected yet; beginJob resets it and beginPage sets it.
	 */
	private int mCurrentPage = -1;
	
	public LWPrintFormDraw(LWPrintDataProvider provider) {
		mDataProvider = provider;
		mTopFrame = null;
	}

	public int getResolution() {
		return mResolution;
	}

	public int getTapeWidth() {
		return mTapeWidth;
	}
	
	public int getModelNumber() {
		return mModelNumber;
	}
	
	public void setResolution(int resolution) {
		mResolution = resolution;
	}

	public void setTapeWidth(int tapeWidth) {
		mTapeWidth = tapeWidth;
	}
	
	public void setModelNumber(int modelNumer) {
		mModelNumber = modelNumer;
	}

	@Override
	public int getContentHeightForPage(int page) {
		
		// Moves the frame to the page first and then truncates its bounds height, so a height of
		// 120.7 gives 120.
		int resultValue = 0;
		if (mTopFrame != null) {
			mTopFrame.setPage(page);
			resultValue = (int)mTopFrame.getCurrentBounds().height();
		}
		return resultValue;
	}

	@Override
	public int getContentMarginForPage(int page) {
		
		int resultValue = 0;
		if (mTopFrame != null) {
			mTopFrame.setPage(page);
			resultValue = (int)mTopFrame.getMarginsValue();
		}
		return resultValue;
	}

	@Override
	public int getContentWidthForPage(int page) {
		
		int resultValue = 0;
		if (mTopFrame != null) {
			mTopFrame.setPage(page);
			resultValue = (int)mTopFrame.getCurrentBounds().width();
		}
		return resultValue;
	}

	@Override
	public int getNumberOfPages() {
		int resultValue = 0;
		if (mDataProvider != null) {
			resultValue = mDataProvider.getNumberOfPages();
		}
		return resultValue;
	}

	@Override
	public void beginJob() {
		if (mDataProvider != null) {
			mDataProvider.startOfPrint();
		}
		// Forces the next page selection to be treated as a change.
		mCurrentPage = -1;
	}

	@Override
	public void endJob() {
		if (mDataProvider != null) {
			mDataProvider.endOfPrint();
		}
	}

	@Override
	public void beginPage(int pageNumber) {
		
		if (mDataProvider == null) {
			return;
		}
		
		// Called before parsing, so endPage still has a matching startPage when the form data is
		// rejected.
		mDataProvider.startPage();
		// The result must be a Map to become the top frame; a null result or another type leaves
		// mTopFrame unset for this page.
		Object rootObject = PlistParser.parse(mDataProvider.getFormDataForPage(pageNumber), false);
		if (rootObject == null) {
			LWPrintLogger.d("Print SDK error!", "InputStream of the form data is incorrect.");
			return;
		}
		
		if (!(rootObject instanceof Map)) {
			LWPrintLogger.d("Print SDK error!", "the root object of the form data is not \"Map\".");
			return;
		}
		
		// The setters take effect only here, so they must be called before beginPage to reach the
		// frame.
		Map<String, Object> dicParameter = new HashMap<String, Object>();
		dicParameter.put("ObjectParameterResolution", mResolution);
		dicParameter.put("ObjectParameterTapeWidth", mTapeWidth);
		dicParameter.put("ObjectParameterModelNumber", mModelNumber);
		mTopFrame = new ObjectDataTopFrame((Map<String, Object>)rootObject, dicParameter, mDataProvider);
		mCurrentPage = pageNumber;
		mTopFrame.setPage(mCurrentPage);
	}

	@Override
	public void endPage() {
		if (mDataProvider != null) {
			mDataProvider.endPage();
		}
		// Dropping the frame makes size queries return 0 and drawContent do nothing until the next
		// beginPage.
		mTopFrame = null;
	}

	@Override
	public void drawContent(Canvas canvas, int pageNumber) {
		
		if (mTopFrame == null) {
			return;
		}
		
		// Calls setPage only when the requested page differs from the selected one.
		if (pageNumber != mCurrentPage) {
			mTopFrame.setPage(pageNumber);
			mCurrentPage = pageNumber;
		}
		
		mTopFrame.drawContent(canvas);
	}
	
}
