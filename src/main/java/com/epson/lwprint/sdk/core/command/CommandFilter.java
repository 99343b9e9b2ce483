/*
 * Wraps a native library behind Java methods that build printer command and packet bytes, convert
 * bitmap pixels to raster data, and turn device status into the enums of this package. The library
 * is loaded once when the class is initialized. Each instance then runs native setup in its
 * constructor and native teardown when it is finalized. Status readings and print settings reach
 * native code as string-keyed integer maps through setLwStatus and setPrintParameters, and the
 * other methods either fill caller-supplied byte arrays or map returned integer codes through the
 * enums' valueOf lookups.
 */
package com.epson.lwprint.sdk.core.command;

import java.util.Map;

public class CommandFilter {

    /**
     * Two-letter status keys, with EI2, EJ2 and ER2 formed by adding a 2 to a base key; as string
     * constants they can key a Map<String, Integer> such as the one setLwStatus takes.
     */
    public static final String StatusKeyStatus            = "ST";
    public static final String StatusKeyInkRibbon         = "IR";
    public static final String StatusKeyRibbonRest        = "RR";
    public static final String StatusKeyPrintPage         = "PP";
    public static final String StatusKeyError             = "ER";
    public static final String StatusKeyErrorDetail       = "EI";
    public static final String StatusKeyErrorDetail2      = "EJ";
    public static final String StatusKeyErrorDetailRemain = "EI2";
    public static final String StatusKeyErrorDetail2Remain = "EJ2";
    public static final String StatusKeyErrorRemain       = "ER2";

    /**
     * Tape status keys follow the same two-letter form, while the operation status key is a full
     * word.
     */
    public static final String StatusKeyTapeKind          = "TR";
    public static final String StatusKeyTapeOption        = "TO";
    public static final String StatusKeyTapeWidth         = "TW";
    public static final String StatusKeyOperationStatus   = "Operation";

    /**
     * Parameter keys are long strings rather than short codes.
     */
    public static final String  ParameterKeyTapeWidth           = "ParameterKeyTapeWidth";
    public static final String  CommandFilterParameterKeyTapeWidthConfirmRequired = "ParameterKeyTapeWidthConfirmationRequired";
    public static final String  ParameterKeyCopies              = "ParameterKeyCopies";
    public static final String  ParameterKeyTapeCut             = "ParameterKeyTapeCut";
    public static final String  ParameterKeyHalfCut             = "ParameterKeyHalfCut";
    /**
     * The string this constant holds is ParameterKeyPrintSpeed, so that text, not the field name,
     * is what any map keyed with it carries.
     */
    public static final String  ParameterKeyLowSpeed            = "ParameterKeyPrintSpeed";
    public static final String  ParameterKeyDensity             = "ParameterKeyDensity";


    /**
     * Command codes form two groups, 0x01 to 0x05 and 0x100 to 0x101, so the second group never
     * collides with the first.
     */
    public static final int HEADER_VERSION          = 1;
    public static final int CMD_GET_LW_STATUS       = 0x01;
    public static final int CMD_ENGAGE_LW          	= 0x02;
    public static final int CMD_DISENGAGE_LW       	= 0x03;
    public static final int CMD_CHECK_ENGAGE_LW		= 0x04;
    public static final int CMD_GET_LW_INFO        	= 0x05;

    public static final int CMD_GET_PORT_STATUS    	= 0x100;
    public static final int CMD_SORT_RESET         	= 0x101;

    private long mNativeObject;

    static {
        System.loadLibrary("LWPrint");
    }

    private native int     nativeBitmapToRaster(int bitmapWidth, int bitmapHeight, byte[] pixels, byte[] output);
    private native int     nativeMakeJobEnvironmentCommand(byte[] command);
    private native int     nativeMakePageEnvironmentCommand(byte[] command,int printingHeight,int printingWidth, int topMarginOffset, int commandLevel);
    private native int     nativeMakePacket(int cmd,byte[] packet,byte[] tempPacket,byte[] infoId,boolean isAccessing,byte[] ipAddress);
    private native int     nativeOperationFromStatus(int demand, int phase, int device1,int device2,int model);
    private native void    nativeSetLWStatus(Map<String, Integer> dataMap);
    private native void    nativeSetPrintParameter(Map<String, Integer> parameterMap);
    private native int     nativeTapeWidthFromLWStatusTWCode(int tapeWidth);
    private native void    nativeInit();
    private native void    nativeTerm();

    /**
     * Native setup happens in the constructor, so it completes before any other method on the
     * instance can run.
     */
    public CommandFilter(){
        nativeInit();
    }

    /**
     * super.finalize runs first, and nativeTerm sits in finally so it still runs if that call
     * throws; it runs only when the garbage collector finalizes the object, at no fixed time.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            super.finalize();
        } finally {
            nativeTerm();
        }
    }

    /**
     * Passes straight through to native code, which writes into the caller-allocated output array
     * and returns an int that this method hands back unchanged.
     */
    public int convertBitmapToRaster(int bitmapWidth, int bitmapHeight, byte[] pixels, byte[] output){
        return this.nativeBitmapToRaster(bitmapWidth, bitmapHeight, pixels, output);
    }
    public int createJobEnvironmentCommand(byte[] command){
        return this.nativeMakeJobEnvironmentCommand(command);
    }
    public int createPageEnvironmentCommand(byte[] command, int printingHeight, int printingWidth, int topMarginOffset, int commandLevel){
        return this.nativeMakePageEnvironmentCommand(command,printingHeight,printingWidth,topMarginOffset,commandLevel);
    }
    public int createPacket(int cmd,byte[] packet,byte[] tempPacket,byte[] infoId,boolean isAccessing,byte[] ipAddress){
        return this.nativeMakePacket(cmd,packet,tempPacket,infoId,isAccessing,ipAddress);
    }
    /**
     * The native code for the tape width is looked up with PrintCoreTapeWidth.valueOf, so 4 gives
     * PrintCoreTapeWidth12mm, and a code outside -1 to 11, such as 12, gives null.
     */
    public PrintCoreTapeWidth getTapeWidthFromLWStatusTWCode(int tapeWidthCode){
        return PrintCoreTapeWidth.valueOf(this.nativeTapeWidthFromLWStatusTWCode(tapeWidthCode));
    }
    public void setPrintParameters(Map<String, Integer> parameterMap){
        this.nativeSetPrintParameter(parameterMap);
    }
    public void setLwStatus(Map<String, Integer> dataMap){
        this.nativeSetLWStatus(dataMap);
    }

    /**
     * Each argument is reduced with getIntValue, so a null argument throws NullPointerException
     * before native code runs. The returned int goes through OperationMode.valueOf, which yields
     * null for any code that enum does not list.
     */
    public OperationMode getOperationFromStatus(DemandOperation demand, DevicePhase phase, PrintCoreStatus coreStatus,
            PrintCoreDeviceStatus deviceStatus, PrintCoreModelNumber modelNumber) {
        return OperationMode.valueOf(this.nativeOperationFromStatus(demand.getIntValue(), phase.getIntValue(), coreStatus.getIntValue(), deviceStatus.getIntValue(), modelNumber.getIntValue()));
    }
}
