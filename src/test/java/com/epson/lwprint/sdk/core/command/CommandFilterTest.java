package com.epson.lwprint.sdk.core.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** CommandFilter's rules, as the native library carries them out. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class CommandFilterTest {

    private final CommandFilter filter = new CommandFilter();

    private OperationMode operation(DemandOperation demand, DevicePhase phase, PrintCoreStatus status,
                                    PrintCoreDeviceStatus error, PrintCoreModelNumber model) {
        return filter.getOperationFromStatus(demand, phase, status, error, model);
    }

    @Test
    public void deviceErrorsMapToTheirModeAndToReprintOnlyWhilePrintingOnLevel3Models() {
        DemandOperation print = DemandOperation.DemandOperationPrint;
        PrintCoreStatus idle = PrintCoreStatus.PrintCoreStatusIdle;
        PrintCoreDeviceStatus cover = PrintCoreDeviceStatus.PrintCoreDeviceStatusCoverOpen;
        PrintCoreModelNumber lw1000 = PrintCoreModelNumber.PrintCoreModelNumberLW1000P;

        assertEquals(OperationMode.OperationModeReprint, operation(print, DevicePhase.DevicePhasePrinting, idle, cover, lw1000));
        assertEquals(OperationMode.OperationModeReprint, operation(print, DevicePhase.DevicePhasePrintProcessing, idle,
                PrintCoreDeviceStatus.PrintCoreDeviceStatusTapeEnd, PrintCoreModelNumber.PrintCoreModelNumberLWPX800));
        // not a level 3 model, not printing, not a print, not a reprintable error
        assertEquals(OperationMode.OperationModeCoverOpen, operation(print, DevicePhase.DevicePhasePrinting, idle, cover,
                PrintCoreModelNumber.PrintCoreModelNumberLW600P));
        assertEquals(OperationMode.OperationModeCoverOpen, operation(print, DevicePhase.DevicePhaseIdle, idle, cover, lw1000));
        assertEquals(OperationMode.OperationModeCoverOpen, operation(DemandOperation.DemandOperationTapeFeed,
                DevicePhase.DevicePhasePrinting, idle, cover, lw1000));
        assertEquals(OperationMode.OperationModeCutterError, operation(print, DevicePhase.DevicePhasePrinting, idle,
                PrintCoreDeviceStatus.PrintCoreDeviceStatusCutterError, lw1000));
    }

    @Test
    public void withoutErrorTheDeviceStateDecides() {
        DemandOperation print = DemandOperation.DemandOperationPrint;
        PrintCoreDeviceStatus none = PrintCoreDeviceStatus.PrintCoreDeviceStatusNoError;
        PrintCoreModelNumber lw600 = PrintCoreModelNumber.PrintCoreModelNumberLW600P;

        assertEquals(OperationMode.OperationModeOtherUsing, operation(print, DevicePhase.DevicePhaseOccupation,
                PrintCoreStatus.PrintCoreStatusIdle, none, lw600));
        assertEquals(OperationMode.OperationModeDeviceUsing, operation(DemandOperation.DemandOperationTapeWidth,
                DevicePhase.DevicePhaseIdle, PrintCoreStatus.PrintCoreStatusPrinting, none, lw600));
        assertEquals(OperationMode.OperationModeFirmwareUpdating, operation(print, DevicePhase.DevicePhaseIdle,
                PrintCoreStatus.PrintCoreStatusFirmwareUpdating, none, lw600));
        // printing is what the printer should be doing during a print
        assertEquals(OperationMode.OperationModeContinue, operation(print, DevicePhase.DevicePhasePrinting,
                PrintCoreStatus.PrintCoreStatusPrinting, none, lw600));
    }

    @Test
    public void aPrintAsksForTheLoadedTapeOnlyWhenConfirmationIsRequired() {
        Map<String, Integer> parameters = new HashMap<>();
        parameters.put(CommandFilter.ParameterKeyTapeWidth, PrintCoreTapeWidth.PrintCoreTapeWidth12mm.getIntValue());
        parameters.put(CommandFilter.CommandFilterParameterKeyTapeWidthConfirmRequired, 1);
        filter.setPrintParameters(parameters);
        Map<String, Integer> status = new HashMap<>();
        status.put(CommandFilter.StatusKeyTapeWidth, 0x05); // 18 mm loaded
        filter.setLwStatus(status);
        assertEquals(OperationMode.OperationModeTapeWidthDiffers, idlePrint());

        status.put(CommandFilter.StatusKeyTapeWidth, 0x04); // 12 mm loaded
        filter.setLwStatus(status);
        assertEquals(OperationMode.OperationModeContinue, idlePrint());

        status.put(CommandFilter.StatusKeyTapeWidth, 0x05);
        filter.setLwStatus(status);
        parameters.put(CommandFilter.CommandFilterParameterKeyTapeWidthConfirmRequired, 0);
        filter.setPrintParameters(parameters);
        assertEquals(OperationMode.OperationModeContinue, idlePrint());
    }

    private OperationMode idlePrint() {
        return operation(DemandOperation.DemandOperationPrint, DevicePhase.DevicePhaseIdle, PrintCoreStatus.PrintCoreStatusIdle,
                PrintCoreDeviceStatus.PrintCoreDeviceStatusNoError, PrintCoreModelNumber.PrintCoreModelNumberLW600P);
    }

    @Test
    public void tapeWidthCodesIncludeCableAndWideTapes() {
        assertEquals(PrintCoreTapeWidth.PrintCoreTapeWidthNone, filter.getTapeWidthFromLWStatusTWCode(0x00));
        assertEquals(PrintCoreTapeWidth.PrintCoreTapeWidth36mm, filter.getTapeWidthFromLWStatusTWCode(0x07));
        assertEquals(PrintCoreTapeWidth.PrintCoreTapeWidth24mmCable, filter.getTapeWidthFromLWStatusTWCode(0x0B));
        assertEquals(PrintCoreTapeWidth.PrintCoreTapeWidth100mm, filter.getTapeWidthFromLWStatusTWCode(0x23));
        assertEquals(PrintCoreTapeWidth.PrintCoreTapeWidthUnknown, filter.getTapeWidthFromLWStatusTWCode(0x08));
    }

    @Test
    public void rasterRowsPackDarkPixelsMostSignificantBitFirst() {
        byte[] luminance = new byte[20];
        Arrays.fill(luminance, (byte) 255);
        luminance[0] = 0;            // row 0, pixel 0
        luminance[9] = (byte) 127;   // row 0, pixel 9: still dark
        luminance[10 + 8] = (byte) 128; // row 1, pixel 8: light
        luminance[10 + 7] = 5;       // row 1, pixel 7
        byte[] raster = new byte[4];
        assertEquals(0, filter.convertBitmapToRaster(10, 2, luminance, raster));
        assertArrayEquals(new byte[]{(byte) 0x80, 0x40, 0x01, 0x00}, raster);
        assertNotEquals(0, filter.convertBitmapToRaster(10, 2, luminance, new byte[3]));
    }

    @Test
    public void environmentCommandsAreFramedWithTheirChecksum() {
        Map<String, Integer> parameters = new HashMap<>();
        parameters.put(CommandFilter.ParameterKeyTapeCut, 1);
        parameters.put(CommandFilter.ParameterKeyHalfCut, 1);
        parameters.put(CommandFilter.ParameterKeyLowSpeed, 0);
        parameters.put(CommandFilter.ParameterKeyDensity, -2);
        parameters.put(CommandFilter.ParameterKeyTapeWidth, 6);
        filter.setPrintParameters(parameters);
        byte[] buffer = new byte[1024];
        int length = filter.createJobEnvironmentCommand(buffer);
        assertArrayEquals(bytes(0x1B, 0x7B, 0x04, 0x43, 0x01, 0x44, 0x7D, 0x1B, 0x7B, 0x04, 0x48, 0x01, 0x49, 0x7D,
                0x1B, 0x7B, 0x04, 0x53, 0x00, 0x53, 0x7D, 0x1B, 0x7B, 0x04, 0x44, 0xFE, 0x42, 0x7D,
                0x1B, 0x7B, 0x04, 0x57, 0x06, 0x5D, 0x7D), Arrays.copyOf(buffer, length));
        // raster height 300, width 128, top margin -4, command level 3
        length = filter.createPageEnvironmentCommand(buffer, 300, 128, -4, 3);
        assertArrayEquals(bytes(0x1B, 0x7B, 0x0A, 0x50, 0x2C, 0x01, 0x80, 0x00, 0xFC, 0xFF, 0x03, 0xFB, 0x7D),
                Arrays.copyOf(buffer, length));
    }

    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }
}
