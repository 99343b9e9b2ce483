/*
 * Maps an element's property dictionary to the element class for its content type, and attaches
 * the data provider given at construction, so every element one factory builds reads its content
 * from the same source. Frames receive the factory itself, which lets them build their nested
 * elements through this same path.
 */
package com.epson.lwprint.sdk.formdata;

import com.epson.lwprint.sdk.LWPrintDataProvider;
import com.epson.lwprint.sdk.formdata.ObjectData.Consts;
import com.epson.lwprint.sdk.formdata.ObjectData.ContentType;

import java.util.Map;

/**
 * Builds form elements by their LWContentType ("ContentTypeFrame", "ContentTypeString", ...) and
 * hands each the provider its content comes from.
 */
public class ObjectDataFactory {

    private final LWPrintDataProvider mDataProvider;

    public ObjectDataFactory(LWPrintDataProvider dataProvider) {
        mDataProvider = dataProvider;
    }

    /** Returns null for a missing or unknown type. */
    public ObjectData create(Map<String, Object> properties, Map<String, Object> params) {
        // An absent or unrecognised content type string gives a null constant here, and so no
        // element.
        ContentType type = Utils.getEnumValue(ContentType.class, (String) properties.get(Consts.ContentType));
        if (type == null) {
            return null;
        }
        ObjectData object;
        switch (type) {
            case Frame: object = new ObjectDataFrame(properties, params, this); break;
            case String: object = new ObjectDataString(properties, params); break;
            case VerticalString: object = new ObjectDataVerticalString(properties, params); break;
            case Image: object = new ObjectDataImage(properties, params); break;
            case QRCode: object = new ObjectDataQRCode(properties, params); break;
            case Barcode: object = new ObjectDataBarcode(properties, params); break;
            default: return null;
        }
        // The provider is attached only after the element's constructor has run.
        object.setDataProvider(mDataProvider);
        return object;
    }
}
