// Stand-in for React Native's common StandardCharsets.
package com.facebook.react.common;

import java.nio.charset.Charset;

public class StandardCharsets {
    public static final Charset UTF_8 = Charset.forName("UTF-8");
}
