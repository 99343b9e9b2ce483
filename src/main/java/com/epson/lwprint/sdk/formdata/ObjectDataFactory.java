package com.epson.lwprint.sdk.formdata;

import java.util.Map;

public class ObjectDataFactory {

    public ObjectData create(Map<String, Object> properties, Map<String, Object> params) {
        throw new UnsupportedOperationException("TODO");
    }
}
