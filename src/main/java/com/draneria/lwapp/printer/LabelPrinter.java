/*
 * React Native module named LabelPrinter that drives LW label printers through the vendor SDK.
 * JavaScript passes printer details, job content and print settings as JSON strings. parseJson
 * turns them into nested Java maps and lists, and toStringMap flattens the printer details into
 * the string map the SDK takes. Discovery keeps one long-lived discoverer, while print, feed,
 * cancel, resume and status each build a new LWPrint bound to the current activity. Progress
 * reaches JavaScript as device events from the callback classes, except status, which answers
 * through a promise.
 */
package com.draneria.lwapp.printer;

import com.epson.lwprint.sdk.LWPrint;
import com.epson.lwprint.sdk.LWPrintDiscoverPrinter;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LabelPrinter extends ReactContextBaseJavaModule {
    /**
     * Service type handed to the discoverer as the only entry in its type list.
     */
    private static final String LW_PRINT_TYPE = "_pdl-datastream._tcp.local." ;
    private ReactContext reactContext;
    private LWPrintDiscoverPrinter discoverPrinter;
    public LabelPrinter(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;

    }

    private Map<String, Object> parseJson(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        return toMap(jsonObject);
    }
    /**
     * Converts recursively, so nested arrays become Lists and nested objects become Maps, while
     * scalars keep the type JSONArray.get returns. PrintDataProvider depends on this when it casts
     * 'forms' and 'content' to List<String>.
     */
    private static List<Object> toList(JSONArray array) throws JSONException {
    List<Object> list = new ArrayList<Object>();
        for (int i = 0 ; i < array.length() ; i++ ) {
            Object value = array.get(i);
            if(value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if (value instanceof JSONObject){
                value = toMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }

    private static Map<String, Object> toMap(JSONObject json) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while(keys.hasNext()) {
            String key = keys.next();
            Object value = json.get(key);
            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            map.put(key, value);
        }
        return map;
    }

    /**
     * Stringifies each value with String.valueOf, so {"a":1,"b":true} becomes a="1" and b="true",
     * and a JSON null becomes "null".
     */
    private Map<String,String> toStringMap(Map<String, Object> source) {
        Map<String,String> result = new HashMap<>();
        for(Iterator<String> iterator = source.keySet().iterator(); iterator.hasNext();) {
            String key = iterator.next();
            result.put(key, String.valueOf(source.get(key)));
        }
        return result;
    }

    @Override
    public String getName() {
        return "LabelPrinter";
    }

    /**
     * Creates the discoverer only on the first call and reuses it after that, but attaches a fresh
     * DiscoverCallback and starts discovery again on every call.
     */
    @ReactMethod
    public void discover() {
        List<String> list = new ArrayList<String>();
        list.add(LW_PRINT_TYPE);
        if (discoverPrinter == null) {
            discoverPrinter = new LWPrintDiscoverPrinter(list);
        }
        discoverPrinter.setCallback(new DiscoverCallback(reactContext));
        discoverPrinter.startDiscover(this.getCurrentActivity());
    }

    @ReactMethod
    public void stopDiscover() {
        List<String> list = new ArrayList<String>();
        list.add(LW_PRINT_TYPE);
        // Nothing to stop if discover was never called.
        if (discoverPrinter != null) {
            discoverPrinter.stopDiscover();
        }
    }

    /**
     * The six settings keys are required: a missing one makes requireNonNull throw
     * NullPointerException before anything is sent to the printer.
     */
    @ReactMethod
    public void print(String printer, String job, String parameter) throws JSONException {

        LWPrint print = new LWPrint(this.getCurrentActivity());
        print.setPrinterInformation(toStringMap(parseJson(printer)));


        Map<String,Object> map = parseJson(parameter);
        Map<String,Object> parameterMap = new HashMap<>();
        // Values keep their JSON types, so {"Copies":2} is stored as ParameterKeyCopies mapped to
        // Integer 2. Keys other than these six are ignored.
        parameterMap.put("ParameterKeyCopies", Objects.requireNonNull(map.get("Copies")));
        parameterMap.put("ParameterKeyTapeCut",Objects.requireNonNull(map.get("TapeCut")));
        parameterMap.put("ParameterKeyHalfCut",Objects.requireNonNull(map.get("HalfCut")));
        parameterMap.put("ParameterKeyPrintSpeed",Objects.requireNonNull(map.get("PrintSpeed")));
        parameterMap.put("ParameterKeyDensity",Objects.requireNonNull(map.get("Density")));
        parameterMap.put("ParameterKeyTapeWidth",Objects.requireNonNull(map.get("TapeWidth")));

        PrintDataProvider printDataProvider = new PrintDataProvider();
        // The job map must carry type and content, plus form or forms, as PrintDataProvider reads
        // them.
        printDataProvider.setJobData(parseJson(job));

        LabelPrintCallback labelPrintCallback = new LabelPrintCallback(reactContext);
        // Set before doPrint so that this job's progress arrives as print-job, print-suspend and
        // print-stop events.
        print.setCallback(labelPrintCallback);
        print.doPrint(printDataProvider, parameterMap);
    }

    /**
     * Takes the same printer JSON as print. mode is passed to doTapeFeed unchanged, and progress
     * arrives as feed-job and feed-error events.
     */
    @ReactMethod
    public void feed(String printer, int mode) throws JSONException {
        LWPrint print = new LWPrint(this.getCurrentActivity());
        LabelPrintCallback labelPrintCallback = new LabelPrintCallback(reactContext);
        print.setCallback(labelPrintCallback);
        Map<String,Object> printJson = parseJson(printer);
        print.setPrinterInformation(toStringMap(printJson));
        print.doTapeFeed(mode);
    }

    /**
     * Acts on a new LWPrint instance. The module keeps no reference to the instance print created,
     * and resumePrint works the same way.
     */
    @ReactMethod
    public void cancelPrint() {
        LWPrint print = new LWPrint(this.getCurrentActivity());
        print.cancelPrint();
    }

    @ReactMethod
    public void resumePrint() {
        LWPrint print = new LWPrint(this.getCurrentActivity());
        print.resumeOfPrint();
    }

    /**
     * Resolves with TapeWidth, SupportHalfCut, Error, SupportedTapeWidth and LowSpeed read from
     * the fetched status, or rejects with an empty code.
     */
    @ReactMethod
    public void status(String printer, Promise promise) throws JSONException {
        LWPrint print = new LWPrint(this.getCurrentActivity());
        Map<String,Object> params = parseJson(printer);
        Map<String,String> printerMap = new HashMap<>();

        for (String key : params.keySet()) {
            String value = String.valueOf(params.get(key));
            printerMap.put(key, value);
        }

        print.setPrinterInformation(printerMap);

        print.setPrinterInformation(toStringMap(parseJson(printer)));

            // An empty status map is the only failure case checked; any non-empty map is decoded.
            Map<String,Integer> status = print.fetchPrinterStatus();
            if(status.size() > 0){
                WritableMap map = Arguments.createMap();
                map.putInt("TapeWidth", print.getTapeWidthFromStatus(status));
                map.putBoolean("SupportHalfCut", print.isSupportHalfCut());
                map.putInt("Error",print.getDeviceErrorFromStatus(status));
                map.putArray("SupportedTapeWidth",Arguments.makeNativeArray(print.getKindOfTape()));
                map.putBoolean("LowSpeed",print.isPrintSpeedSupport());
                promise.resolve(map);
            }else{
                promise.reject("", "Can't get printer status.");
            }


    }




}
