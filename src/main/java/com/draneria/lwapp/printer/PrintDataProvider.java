/*
 * Supplies form and content data for one print job to the LW print SDK, filled from the job map by
 * setJobData. Each page takes its content from the 'content' list, as plain text or as a
 * Base64-encoded bitmap depending on which getter the SDK calls. For type 'suit', each page takes
 * the next entry of 'forms' in call order; any other type reuses the single 'form' string.
 */
package com.draneria.lwapp.printer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.epson.lwprint.sdk.LWPrintDataProvider;
import com.facebook.react.common.StandardCharsets;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class PrintDataProvider implements LWPrintDataProvider {


    private int pageIndex = 0;

    private  List<String> forms;
    private  String formData;
    private List<String> content;
    private String type;


    public void setJobData( Map<String,Object> jobData ) {
        this.type = (String)jobData.get("type");
        this.formData = (String)jobData.get("form");
        this.forms = (List<String>) jobData.get("forms");
        this.content = (List<String>) jobData.get("content");
    }

    @Override
    public void startOfPrint() {
        pageIndex = 0;
    }

    @Override
    public void endOfPrint() {
    }

    @Override
    public void startPage() {
    }

    @Override
    public void endPage() {

    }

    @Override
    public InputStream getFormDataForPage(int pageNo) {

        // Uses pageIndex rather than pageNo, so forms are used up one per call; startOfPrint
        // resets the index for each job.
        if(type.equals("suit")) {

            formData = forms.get(pageIndex);
            pageIndex ++;
            System.out.println("getform***************" + formData);
        }

        return new ByteArrayInputStream(Objects.requireNonNull(formData).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public int getNumberOfPages() {
        return  content.size();
    }

    @Override
    public String getStringContentData(String tag, int pageNo) {
        if(content == null) {
            return null;
        }

        // pageNo is 1-based: page 1 reads content[0].
        return content.get(pageNo-1);
    }

    @Override
    public Bitmap getBitmapContentData(String tag, int pageNo) {
        if(content == null) {
            return null;
        }

        byte[] decodedByte = Base64.decode(content.get(pageNo-1),0);
        return BitmapFactory.decodeByteArray(decodedByte,0,decodedByte.length);
    }
}
