/*
 * Holds a fixed table of per-model printer properties and answers lookups against it. The
 * constructor fills one string map per model name, getInformation returns that map, and
 * getStatusLengthForModel parses one of its entries into an int. getPrintableSize is static and
 * works apart from the table, reading a value from a two-dimensional grid by tape kind and
 * resolution. getSupportModels and getBonjourSupportModels build new name collections on each
 * call.
 */
package com.epson.lwprint.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * This class retrieves printer information needed by the SDK.
 */
public class LWPrintProductInformation {

    /* Key string for information to return */
    public static final String LWPrintProductVersionString = "1.5.1";
    public static final String COPYRIGHT = "Copyright(C) Seiko Epson Corporation 2013-2018. All rights reserved.";

    /**
     * Keys of each per-model map; every value stored under them is a String, so numeric entries
     * such as the status length must be parsed by the caller, as getStatusLengthForModel does.
     */
    public static final String LWPrintProductResolution    = "Resolution";
    public static final String LWPrintProductStatusLength  = "Status Length";
    public static final String LWPrintProductHalfcut       = "Halfcut";
    public static final String LWPrintProductLowSpeed      = "LowSpeed";
    public static final String LWPrintProductCommandLevel  = "Command Level";
    public static final String LWPrintProductResumeJob     = "Resume Job";
    public static final String LWPrintProductModelNumber   = "Model Number";
    public static final String LWPrintProductKindOfTape    = "Kind of Tape";
    
    /* Length of the status information of the 360 dpi models */
    public static final int WAFFLE_STATUS_LENGTH = 20;
    
    /* Printable size table, one row per kind of tape, one column per resolution */
    private static final int[][] PrintableSizeTable = {
                        { 0,  0,  0,  0},
                        {22, 33, 44, 36},
                        {36, 54, 72, 60},
                        {54, 81,108, 90},
                        {72,108,144,120},
                        {108,162,216,180},
                        {128,192,288,240},
                        {192,288,384,320},
                        { 0,  0,  0,  0},
                        { 0,  0,  0,  0},
                        {297,446,595,496},
                        {652,979,1305,1088},
            };
    
    /* Column index of the printable size table */
    private static final int[] SizeIndexTable = { 180, 270, 360, 300};
    
    /* Model-specific retrieval information */
    Map<String, Object> _information = new HashMap<String, Object>();


    /**
     * Constructor.
     */
    public LWPrintProductInformation() {
        // Reused for each model: every block assigns a fresh map before filling it, so no two
        // models share one map.
        Map<String, String> info = null;

        /* LW-1000P */
        info = new HashMap<String, String>();
        // Models set to resolution 360 here get status length 20, command level 3 and YES for the
        // halfcut, low speed and resume job flags; the models set to 180 get 8, 1 and NO.
        info.put(LWPrintProductResolution, "360");
        info.put(LWPrintProductStatusLength, String.valueOf(LWPrintProductInformation.WAFFLE_STATUS_LENGTH));
        info.put(LWPrintProductHalfcut, "YES");
        info.put(LWPrintProductLowSpeed, "YES");
        info.put(LWPrintProductCommandLevel, "3");
        info.put(LWPrintProductResumeJob, "YES");
        info.put(LWPrintProductModelNumber, "1000");
        // The tape kinds are kept as one comma-separated string rather than a list.
        info.put(LWPrintProductKindOfTape, "2,3,4,5,6,7");
        // This key is the name that getInformation and getStatusLengthForModel must be given; the
        // same names are the keys of getSupportModels.
        _information.put("LW-1000P", info);

        /* LW-600P */
        info = new HashMap<String, String>();
        info.put(LWPrintProductResolution, "180");
        info.put(LWPrintProductStatusLength, String.valueOf(8));
        info.put(LWPrintProductHalfcut, "NO");
        info.put(LWPrintProductLowSpeed, "NO");
        info.put(LWPrintProductCommandLevel, "1");
        info.put(LWPrintProductResumeJob, "NO");
        info.put(LWPrintProductModelNumber, "1001");
        info.put(LWPrintProductKindOfTape, "2,3,4,5,6");
        _information.put("LW-600P", info);

        /* OK1000P */
        info = new HashMap<String, String>();
        info.put(LWPrintProductResolution, "360");
        info.put(LWPrintProductStatusLength, String.valueOf(LWPrintProductInformation.WAFFLE_STATUS_LENGTH));
        info.put(LWPrintProductHalfcut, "YES");
        info.put(LWPrintProductLowSpeed, "YES");
        info.put(LWPrintProductCommandLevel, "3");
        info.put(LWPrintProductResumeJob, "YES");
        info.put(LWPrintProductModelNumber, "1100");
        info.put(LWPrintProductKindOfTape, "1,2,3,4,5,6,7");
        _information.put("OK1000P", info);

        /* OK600P */
        info = new HashMap<String, String>();
        info.put(LWPrintProductResolution, "180");
        info.put(LWPrintProductStatusLength, String.valueOf(8));
        info.put(LWPrintProductHalfcut, "NO");
        info.put(LWPrintProductLowSpeed, "NO");
        info.put(LWPrintProductCommandLevel, "1");
        info.put(LWPrintProductResumeJob, "NO");
        info.put(LWPrintProductModelNumber, "1101");
        info.put(LWPrintProductKindOfTape, "1,2,3,4,5,6");
        _information.put("OK600P", info);

        /* LW-PX800 */
        info = new HashMap<String, String>();
        info.put(LWPrintProductResolution, "360");
        info.put(LWPrintProductStatusLength, String.valueOf(LWPrintProductInformation.WAFFLE_STATUS_LENGTH));
        info.put(LWPrintProductHalfcut, "YES");
        info.put(LWPrintProductLowSpeed, "YES");
        info.put(LWPrintProductCommandLevel, "3");
        info.put(LWPrintProductResumeJob, "YES");
        info.put(LWPrintProductModelNumber, "1200");
        info.put(LWPrintProductKindOfTape, "1,2,3,4,5,6,7");
        _information.put("LW-PX800", info);

        /* LW-PX400 */
        info = new HashMap<String, String>();
        info.put(LWPrintProductResolution, "180");
        info.put(LWPrintProductStatusLength, String.valueOf(8));
        info.put(LWPrintProductHalfcut, "NO");
        info.put(LWPrintProductLowSpeed, "NO");
        info.put(LWPrintProductCommandLevel, "1");
        info.put(LWPrintProductResumeJob, "NO");
        info.put(LWPrintProductModelNumber, "1201");
        info.put(LWPrintProductKindOfTape, "1,2,3,4,5,6");
        _information.put("LW-PX400", info);

        /* LW-C410 */
        info = new HashMap<String, String>();
        info.put(LWPrintProductResolution, "180");
        info.put(LWPrintProductStatusLength, String.valueOf(8));
        info.put(LWPrintProductHalfcut, "NO");
        info.put(LWPrintProductLowSpeed, "NO");
        info.put(LWPrintProductCommandLevel, "1");
        info.put(LWPrintProductResumeJob, "NO");
        info.put(LWPrintProductModelNumber, "1300");
        info.put(LWPrintProductKindOfTape, "1,2,3,4,5");
        _information.put("LW-C410", info);

        /* LW-Z710 */
        info = new HashMap<String, String>();
        info.put(LWPrintProductResolution, "180");
        info.put(LWPrintProductStatusLength, String.valueOf(8));
        info.put(LWPrintProductHalfcut, "NO");
        info.put(LWPrintProductLowSpeed, "NO");
        info.put(LWPrintProductCommandLevel, "1");
        info.put(LWPrintProductResumeJob, "NO");
        info.put(LWPrintProductModelNumber, "1400");
        info.put(LWPrintProductKindOfTape, "1,2,3,4,5,6");
        _information.put("LW-Z710", info);
    }

    /**
     * Retrieves version string.
     * @return The version string.
     */
    public static final String getVersion() {
        return LWPrintProductVersionString;
    }
    
    /**
     * Returns the printable size corresponding to the kind of tape, the resolution and the model number.
     * @param kindOfTape    kind of tape.
     * @param resolution    resolution.
     * @param modelNumber   model number.
     * @return  printable size, or 0 for an unknown resolution.
     */
    public static float getPrintableSize(int kindOfTape, int resolution, int modelNumber) {
        // LW-C410
        if (modelNumber == 1300) {
            // For model number 1300 only, tape kind 5 returns 96 before the table is read,
            // whatever the resolution; e.g. (5, 180, 1300) gives 96, while (5, 180, 1200) gives
            // 108 from row 5, column 0.
            if (kindOfTape == 5) {
                return 96;
            }
        }
        
        // Negative or too-large kinds fall back to row 0, whose entries are all 0, so such input
        // yields 0 rather than an array index exception; rows 8 and 9 are all zero as well.
        if (kindOfTape < 0 || PrintableSizeTable.length <= kindOfTape) {
            kindOfTape = 0;
        }
        int[] row = PrintableSizeTable[kindOfTape];
        // -1 marks that no resolution matched; SizeIndexTable is searched linearly because its
        // order 180, 270, 360, 300 is not sorted, and position n selects column n of every row.
        int column = -1;
        int length = SizeIndexTable.length;
        for (int index = 0; index < length; index++) {
            if (SizeIndexTable[index] == resolution) {
                column = index;
                break;
            }
        }
        // A resolution not in SizeIndexTable gives 0 even for a valid tape kind; e.g. (3, 203, 0)
        // returns 0, while (3, 360, 0) finds column 2 and returns 108.
        if (column == -1) {
            return 0;
        }
        
        // The int table entry is widened to float; no scaling is applied.
        return row[column];
    }
    
    /**
     * Returns the model names used for Bonjour discovery.
     * @return The model names
     */
    public String[] getBonjourSupportModels() {
        // A new array on each call; the entries written in parentheses with a prefix do not match
        // the keys of the model table, so they cannot be passed to getInformation as they are.
        return new String[]{
            "(EPSON LW-1000P)",
            "LW-600P",
            "(EPSON OK1000P)",
            "OK600P",
            "(EPSON LW-PX800)",
            "LW-PX400",
            "LW-C410",
            "LW-Z710"
        };
    }
    
    /**
     * Retrieves information for a model name.
     * @param modelName The model name.
     * @return The requested information.
     */
    public Map<String, String> getInformation(String modelName) {
        // Unchecked cast: the constructor stores only Map<String, String> values. An unknown or
        // null name gives null. The stored map itself is returned, so changes a caller makes to it
        // show up in later lookups.
        return (Map<String, String>)_information.get(modelName);
    }
    
    /**
     * Get the printer status response length in the model.
     * @param modelName The model name.
     * @return The printer status response length
     */
    public int getStatusLengthForModel(String modelName) {
        Map<String, String> info = getInformation(modelName);
        if (info != null) {
            String statusLength = info.get(LWPrintProductInformation.LWPrintProductStatusLength);
            if (statusLength != null) {
                try {
                    // E.g. LW-600P holds "8" and returns 8, and LW-1000P holds "20" and returns
                    // 20.
                    return Integer.parseInt(statusLength);
                } catch (NumberFormatException e) {
                }
            }
        }
        // An unknown model, a missing entry, or a value that fails to parse (its
        // NumberFormatException is swallowed) all end here with 0.
        return 0;
    }

    /**
     * Get the model list.
     * @return The model list.
     */
    public Map<String, String> getSupportModels() {
        // Built anew on each call, mapping each model name to itself; these are the same eight
        // names the constructor uses as keys.
        Map<String, String> models = new HashMap<String, String>();
        models.put("LW-1000P", "LW-1000P");
        models.put("LW-600P", "LW-600P");
        models.put("OK1000P", "OK1000P");
        models.put("OK600P", "OK600P");
        models.put("LW-PX800", "LW-PX800");
        models.put("LW-PX400", "LW-PX400");
        models.put("LW-C410", "LW-C410");
        models.put("LW-Z710", "LW-Z710");
        return models;
    }
}
