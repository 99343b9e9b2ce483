/*
 * Runs label print jobs and tape feeds on a label printer through a DeviceConnection and its
 * AccessManager. setCaller and then setPrinterInformation must run first, to pick the connection
 * type and load the command level, resume support and model number. doPrint and doTapeFeed each
 * work on an AsyncTask and refuse to start while either job is active. A print job checks status,
 * renders each page from an LWPrintDraw callback into banded raster commands, polls status after
 * every band, and can suspend and resume from the page count the printer reports. Status is shared
 * through _LWStatus, and delegate callbacks run in order on one executor.
 */
package com.epson.lwprint.sdk.android.androidcore;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.text.format.Formatter;

import com.epson.lwprint.sdk.LWPrint;
import com.epson.lwprint.sdk.LWPrintBitmapBinarizer;
import com.epson.lwprint.sdk.LWPrintCallback;
import com.epson.lwprint.sdk.LWPrintDraw;
import com.epson.lwprint.sdk.LWPrintLogger;
import com.epson.lwprint.sdk.LWPrintProductInformation;
import com.epson.lwprint.sdk.core.command.CommandFilter;
import com.epson.lwprint.sdk.core.command.DemandOperation;
import com.epson.lwprint.sdk.core.command.DevicePhase;
import com.epson.lwprint.sdk.core.command.OperationMode;
import com.epson.lwprint.sdk.core.command.PrintCoreDeviceStatus;
import com.epson.lwprint.sdk.core.command.PrintCoreErrorStatus;
import com.epson.lwprint.sdk.core.command.PrintCoreModelNumber;
import com.epson.lwprint.sdk.core.command.PrintCoreStatus;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Job state lives in plain instance fields that both the caller's thread and the AsyncTask thread
 * read and write. Only _cancelRequest and _jobProgress are volatile. The lock object covers only
 * the sum of _totalPrintingPage and _printingPage, so that getPageNumberOfPrinting never reads a
 * half-moved count.
 */
public class PrintController {
    private final String TAG = PrintController.class.getSimpleName();
    /**
     * Number of raster rows sent per band in executePrint; a shorter page uses its own height
     * instead. The same value is also the byte size of the scratch buffers for the job and page
     * environment commands.
     */
    public static final int PRINT_CONTROLLER_BANDING_SIZE = 1024;
    /**
     * Fixed command sent once after every band of every copy has gone out, and only when no cancel
     * is pending.
     */
    private static final byte[] OPERATION_SEND_PRINT_END = {0x1b, 0x7b, 0x03, 0x40, 0x40, 0x7d};
    /**
     * doTapeFeed sends this sequence when tapeCutMode is non-zero.
     */
    private static final byte[] OPERATION_SEND_AND_CUT = {0x1b, 0x7b, 0x04, 0x2b, 0x01, 0x2c, 0x7d};
    /**
     * doTapeFeed sends this sequence when tapeCutMode is 0.
     */
    private static final byte[] OPERATION_SEND = {0x1b, 0x7b, 0x04, 0x2b, 0x00, 0x2b, 0x7d};

    /**
     * Upper bound in milliseconds for resetPrinterWait's polling of getPortStatus. After this time
     * the method returns without any error.
     */
    private static final int RESET_PRINTER_TIMEOUT = 10000;
    /**
     * Bound in milliseconds for idleWait, and for fetchPrinterStatus while a job runs and it waits
     * for _LWStatus to become non-null.
     */
    private static final int STATUS_WAIT_TIMEOUT = 10000;
    /**
     * Bound in milliseconds for waitForStatusProcess, which holds a print attempt back while
     * fetchPrinterStatus is reading status.
     */
    private static final int WAIT_FOR_STATUS_PROCESS_TIMEOUT = 30000;

    /**
     * Keys of the status maps that the access manager returns. The "Operation" entry is not read
     * from the printer: this class writes it with the OperationMode value that the command filter
     * derives from ST, ER and the model number.
     */
    public static final String LabelWriterStatusKeyStatus = "ST";
    public static final String LabelWriterStatusKeyError = "ER";
    public static final String LabelWriterStatusKeyPrintPage = "PP";
    /**
     * Holds values such as 0, -6 or -16 written by printerStatusAccess, or the mapped
     * OperationMode value. isResumeJobStatus and getDeviceErrorFromStatus both read it.
     */
    public static final String LabelWriterStatusKeyOperationStatus = "Operation";
    /**
     * checkStatusForAfterPrint reads this key instead of ER once changeStatus is set, that is,
     * after a cancel reset or once printing or feeding has been seen.
     */
    public static final String LabelWriterStatusKeyErrorRemain = "ER2";
    public static final String LabelWriterStatusKeyErrorDetail = "EI";
    public static final String LabelWriterStatusKeyErrorDetailRemain = "EI2";
    public static final String LabelWriterStatusKeyErrorDetail2 = "EJ";
    public static final String LabelWriterStatusKeyErrorDetail2Remain = "EJ2";
    public static final String LabelWriterStatusKeyTapeWidth = "TW";
    public static final String LabelWriterStatusKeyTapeKind = "TR";
    public static final String LabelWriterStatusKeyRibbonRest = "RR";
    public static final String LabelWriterStatusKeyInkRibbon = "IR";
    public static final String LabelWriterStatusKeyTapeOption = "TO";

    private Object lock = new Object();
    /**
     * Receives phase, suspend and abort callbacks. A null delegate turns every notify method into
     * a no-op apart from the phase fields those methods store.
     */
    LWPrintCallback delegate;
    LWPrint lwPrint;
    /**
     * Replaced by setPrinterInformation with a subclass chosen from the discovery "type". Its
     * accessManager becomes _accessManager.
     */
    DeviceConnection _connection;
    DeviceConnection _connectionDatagram = null;
    /**
     * Supplies page count, sizes, margins and drawing. onPostExecute of doPrint sets it to null,
     * so it must be set again before the next doPrint.
     */
    LWPrintDraw _drawCallback;
    AccessManager _accessManager;
    /**
     * The caller's own map from doPrint. Invalid or missing values are overwritten in place with
     * defaults before the job uses it.
     */
    Map<String, Object> _printParam;
    /**
     * Set once the printer reports feeding or printing in the current attempt.
     * checkPrintingPageForResume adds to the resume counters only when it is set.
     */
    boolean _printStart;
    private boolean _printing = false;
    private boolean _feeding = false;
    /**
     * Set by cancelPrint from the caller's thread while the job thread polls it in its 200 ms wait
     * loops and between bands, so writes must be visible across threads.
     */
    private volatile boolean _cancelRequest = false;
    /**
     * Set by resumeOfPrint and consumed by the job thread, which clears it both before each wait
     * and after each wait.
     */
    private boolean _resumeRequest = false;
    private boolean _resumeJob = false;
    /**
     * Last phase passed to notifyChangePrintJobPhase: 1 when an attempt starts, 2 once the
     * connection opens, 3 after the last band, and 4 when the job ends. 4 is also the starting
     * value.
     */
    private int _printJobPhase = 4;
    /**
     * Last tape-feed phase, kept in the same 1 to 4 scheme. cancelPrint rejects a cancel during a
     * feed unless this is 1.
     */
    private int _feedJobPhase = 4;
    /**
     * Progress through the current page, from 0 to 1. It is reset at each page start and in done,
     * and it grows by one band's share after each band that is confirmed.
     */
    private volatile float _jobProgress = 0.0f;
    private int _pageNumber;
    private int _copies;
    /**
     * PP count from the printer for the current attempt. checkPrintingPageForResume moves it into
     * _totalPrintingPage and clears it there.
     */
    private int _printingPage;
    /**
     * Zero-based copy index where the next attempt's copy loop starts. It is derived as
     * _totalPrintingPage divided by pages.
     */
    private int _resumeCopiesNumber;
    /**
     * One-based page where the next attempt's page loop starts for its first copy. Later copies
     * restart at 1.
     */
    private int _resumePageNumber;
    /**
     * Pages the printer reported across all finished attempts of this job. doPrint resets it to 0
     * when the job starts.
     */
    private int _totalPrintingPage;
    /**
     * Product command level from LWPrintProductInformation, 1 when unknown. It is passed to the
     * page environment command, and level 3 switches getPageNumberOfPrinting to the printer's own
     * count.
     */
    private int _commandLevel = 1;
    private boolean _resumeJobSupport = false;
    Map<String, String> _printerInfo = null;
    /**
     * Model number from product information. Every lookup falls back to a fixed default
     * PrintCoreModelNumber when PrintCoreModelNumber.valueOf does not know this value.
     */
    private int _modelNumber = 1000;
    /**
     * Copies for the current job. doPrint clamps it to 1 through 99 and sets it to 1 when the
     * value is absent or invalid.
     */
    private int _copiesParam;
    /**
     * ER value at the moment of the last suspend. On a resumed print, checkStatusForBeforePrint
     * forces a reprint mode when the same non-zero error is still present.
     */
    private int _lastSuspendJobStatusError;

    /**
     * Latest status map, replaced by every status read. It may be null before the first read, and
     * it is handed out directly by fetchPrinterStatus.
     */
    Map<String, Integer> _LWStatus = null;
    /**
     * True while fetchPrinterStatus runs. executePrint waits on it so the two reads do not
     * overlap.
     */
    boolean _statusFetching = false;
    CommandFilter _commandFilter = new CommandFilter();

    /**
     * Common teardown for every executePrint exit after the connection opened. The order is: end
     * the draw job, update the resume counters, reset and wait for idle on a device error, clear
     * the request status, then close the connection and release access. _jobProgress ends at 0.
     */
    private void done(int connectionStatus, int deviceStatus) {
        _drawCallback.endJob();

        LWPrintLogger.d("PrintController.executePrint", "Print Done. CS=" + connectionStatus + " / DS=" + deviceStatus);

        if (!isBlueToothConnection()) {
            // Over Bluetooth the PP count is never folded into the resume counters, so a later
            // attempt starts from the previous counters.
            checkPrintingPageForResume();
        }

        // The printer is reset only when it reported a device error while the link still worked.
        // For example, CS=0 with DS=12 resets, while CS=-6 skips the reset.
        if (deviceStatus != 0 && connectionStatus == 0) {
            resetPrinterWait();

            // wait for the printer to become idle unless the error is 35
            if (deviceStatus != 35) {
                idleWait();
            }
        }

        // After a -6 connection status the request status is not cleared. Any other status clears
        // it, and if that fails an abort with -6 is sent even when the job otherwise ended well.
        if (connectionStatus != -6) {
            if (!_accessManager.resetRequestStatus()) {
                LWPrintLogger.d("PrintController.executePrint", "Request status command error");
                notifyAbortPrintJob(-6, deviceStatus);
            }
        }

        // printProcessing is cleared before close, mirroring the flag that executePrint set before
        // its first status check.
        _connection.printProcessing = false;
        _connection.close();
        _accessManager.releaseAccess();
        _jobProgress = 0;

        LWPrintLogger.d("PrintController.executePrint", "DeviceAccessStatusDisconnectionSuccess");
    }

    /**
     * Runs one print attempt and returns 0 for success, cancel, silent stops and reported device
     * errors. It returns -6 for communication failures, -5 for a device error before start, -4 for
     * raster conversion failure, and -1 when open fails. doPrint passes checkWaitingFlag true only
     * on the first attempt, and most abort notices are sent only when it is true.
     */
    private int executePrint(boolean checkWaitingFlag) {
        // Lets a running fetchPrinterStatus finish first, so both readers do not replace _LWStatus
        // at the same time.
        waitForStatusProcess();
        int statusCheckStatus;
        Map<String, Object> param = _printParam;
        // The command filter sees only Integer and Boolean parameters. doPrint's defaults are
        // written as such types so they reach it.
        Map<String, Integer> printParam = convertToIntegerMap(param);
        _commandFilter.setPrintParameters(printParam);

        notifyChangePrintJobPhase(1);

        _connection.printProcessing = true;
        _resumeRequest = false;

        boolean isUsingWaitingRequired = false;
        if (param.containsKey("ParameterKeyOtherUsingWaitingRequired")) {
            isUsingWaitingRequired = (Boolean) param.get("ParameterKeyOtherUsingWaitingRequired");
        }

        // While the printer answers -6 and the caller asked to wait, the job suspends with the
        // other-using code, then polls every 200 ms for cancel or resume. A resume re-reads
        // status. A cancel closes the connection and returns 0 with no abort notice.
        while (true) {
            statusCheckStatus = checkStatusForBeforePrint(DemandOperation.DemandOperationPrint);
            // The per-attempt printer page count starts at 0 before any status is read.
            _printingPage = 0;
            if (statusCheckStatus == -6 && isUsingWaitingRequired == true) {
                notifySuspendPrintJob(PrintCoreErrorStatus.PrintCoreErrorStatusOtherUsing.getIntValue(), -6);
                while (_cancelRequest == false && _resumeRequest == false) {
                    try {
                        Thread.sleep(200);
                    } catch (Exception e) {
                    }
                }
                if (_accessManager.isCancelRequest(_cancelRequest, _LWStatus)) {
                    _connection.compulsionClose();
                    return 0;
                }
                _resumeRequest = false;
                try {
                    Thread.sleep(200);
                } catch (Exception e) {
                }
            } else {
                break;
            }
        }

        LWPrintLogger.d("PrintController.executePrint", "device status: " + statusCheckStatus);

        int requestResult;
        // A failed pre-check is split by whether the printer answered. No map, or no ST entry,
        // counts as -6; an answer with ST keeps 0 so that the resume check sees a normal device
        // error.
        if (statusCheckStatus != 0) {
            //デバイス状態異常
            Map<String, Integer> currentStatus = _LWStatus;
            if (currentStatus == null ||
                    currentStatus.get("ST") == null
                    ) {
                // 通信不能系
                requestResult = -6;
            } else {
                // 正常バックあり系
                requestResult = 0;
            }

            // When isResumeJobStatus is true, neither branch returns here. The open block is
            // skipped and control reaches the final compulsionClose, returning 0 or -6 so that
            // doPrint can suspend and wait for a resume.
            if (isResumeJobStatus(requestResult) == false) {
                if (requestResult == -6) {
                    if (checkWaitingFlag) {
                        notifyAbortPrintJob(-6, 0);
                    }
                    _connection.compulsionClose();
                    return -6;
                } else {
                    if (checkWaitingFlag) {
                        notifyAbortPrintJob(-5, statusCheckStatus);
                    }
                    _connection.compulsionClose();
                    return -5;
                }
            }
        } else {
            // エラーないのでキャンセルチェック
            if (_accessManager.isCancelRequest(_cancelRequest, _LWStatus)) {
                _connection.compulsionClose();
                return 0;
            }

            // With waiting enabled, each failed requestAccess maps ST and ER in the occupation
            // phase, stores the result as "Operation", and suspends. The loop retries after a
            // resume and ends the attempt with 0 on cancel. It repeats until access succeeds.
            if (isUsingWaitingRequired) {
                _resumeRequest = false;
                while (_accessManager.requestAccess() != DeviceAccessStatus.DeviceAccessStatusConnectionSuccess) {
                    LWPrintLogger.d("PrintController.executePrint", "DeviceAccessStatusConnectionFailure");
                    int printerStatusKey = 0, deviceStatusKey = 0;
                    if (_LWStatus.containsKey(LabelWriterStatusKeyStatus)) {
                        printerStatusKey = _LWStatus.get(LabelWriterStatusKeyStatus).intValue();
                    }
                    if (_LWStatus.containsKey(LabelWriterStatusKeyError)) {
                        deviceStatusKey = _LWStatus.get(LabelWriterStatusKeyError).intValue();
                    }
                    PrintCoreModelNumber modelNumber;
                    // The same fallback appears before every getOperationFromStatus call in this
                    // class, so an unknown model number never reaches the filter as null.
                    if (PrintCoreModelNumber.valueOf(_modelNumber) == null) {
                        modelNumber = PrintCoreModelNumber.PrintCoreModelNumberLW1000P;
                    } else {
                        modelNumber = PrintCoreModelNumber.valueOf(_modelNumber);
                    }
                    OperationMode operationMode = _commandFilter.getOperationFromStatus(DemandOperation.DemandOperationPrint, DevicePhase.DevicePhaseOccupation, PrintCoreStatus.valueOf(printerStatusKey), PrintCoreDeviceStatus.valueOf(deviceStatusKey), modelNumber);
                    int operationStatus = operationMode.getValue();
                    _LWStatus.put(LabelWriterStatusKeyOperationStatus, operationMode.getValue());
                    notifySuspendPrintJob(PrintCoreErrorStatus.PrintCoreErrorStatusOtherUsing.getIntValue(), operationStatus);

                    while (_cancelRequest == false && _resumeRequest == false) {
                        try {
                            Thread.sleep(200);
                        } catch (Exception e) {
                        }
                    }
                    if (_accessManager.isCancelRequest(_cancelRequest, _LWStatus)) {
                        _connection.compulsionClose();
                        return 0;
                    }
                    _resumeRequest = false;
                    try {
                        Thread.sleep(200);
                    } catch (Exception e) {
                    }
                }
            } else {
                _resumeRequest = false;
                // Without waiting, only operation modes -6 and -4 suspend and retry. Any other
                // mode is reported as an abort with error code 0 and ends the attempt with 0.
                while (_accessManager.requestAccess() != DeviceAccessStatus.DeviceAccessStatusConnectionSuccess) {
                    LWPrintLogger.d("PrintController.executePrint", "DeviceAccessStatusConnectionFailure");
                    int printerStatusKey = 0, deviceStatusKey = 0;
                    if (_LWStatus.containsKey(LabelWriterStatusKeyStatus)) {
                        printerStatusKey = _LWStatus.get(LabelWriterStatusKeyStatus).intValue();
                    }
                    if (_LWStatus.containsKey(LabelWriterStatusKeyError)) {
                        deviceStatusKey = _LWStatus.get(LabelWriterStatusKeyError).intValue();
                    }
                    PrintCoreModelNumber modelNumber;
                    if (PrintCoreModelNumber.valueOf(_modelNumber) == null) {
                        modelNumber = PrintCoreModelNumber.PrintCoreModelNumberLW1000P;
                    } else {
                        modelNumber = PrintCoreModelNumber.valueOf(_modelNumber);
                    }
                    OperationMode operationMode = _commandFilter.getOperationFromStatus(DemandOperation.DemandOperationPrint, DevicePhase.DevicePhaseOccupation, PrintCoreStatus.valueOf(printerStatusKey), PrintCoreDeviceStatus.valueOf(deviceStatusKey), modelNumber);
                    int operationStatus = operationMode.getValue();
                    _LWStatus.put(LabelWriterStatusKeyOperationStatus, operationMode.getValue());

                    if (operationStatus == -6 || operationStatus == -4) {
                        notifySuspendPrintJob(PrintCoreErrorStatus.PrintCoreErrorStatusOtherUsing.getIntValue(), operationStatus);
                        while (_cancelRequest == false && _resumeRequest == false) {
                            try {
                                Thread.sleep(200);
                            } catch (Exception e) {
                            }
                        }
                        if (_accessManager.isCancelRequest(_cancelRequest, _LWStatus)) {
                            _connection.compulsionClose();
                            return 0;
                        }
                        _resumeRequest = false;
                        try {
                            Thread.sleep(200);
                        } catch (Exception e) {
                        }
                    } else {
                        if (checkWaitingFlag) {
                            notifyAbortPrintJob(0, operationStatus);
                        }
                        _connection.compulsionClose();
                        return 0;
                    }
                }
            }
            // Access has been granted at this point. If open fails, the else branch reports -1,
            // releases access and returns -1 through the final compulsionClose.
            if (_connection.open()) {
                notifyChangePrintJobPhase(2);
                LWPrintLogger.d("PrintController.executePrint", "DeviceAccessStatusConnectionSuccess");

                // The printer is reset, and the port polled, before status requests are switched
                // on and the printing-phase check runs.
                resetPrinterWait();

                if (!_accessManager.setRequestStatus()) {
                    LWPrintLogger.d("PrintController.executePrint", "Request status command error");
                    requestResult = -6;
                    if (isResumeJobStatus(requestResult) == false) {
                        if (checkWaitingFlag) {
                            notifyAbortPrintJob(requestResult, statusCheckStatus);
                        }
                    }
                    done(requestResult, statusCheckStatus);
                    return requestResult;
                }

                // In the printing phase, checkStatusForPrinting reads status with getPrinterStatus
                // and does not record the PP count.
                statusCheckStatus = checkStatusForPrinting(DevicePhase.DevicePhasePrinting);
                if (statusCheckStatus != 0) {
                    Map<String, Integer> currentStatus = _LWStatus;
                    if (currentStatus == null ||
                            currentStatus.get("ST") == null) {
                        // 通信不能系
                        requestResult = -6;
                        if (isResumeJobStatus(requestResult) == false) {
                            if (checkWaitingFlag) {
                                notifyAbortPrintJob(requestResult, 0);
                            }
                        }
                    } else {
                        // 正常バックあり系
                        LWPrintLogger.d("PrintController.executePrint", "checkStatusForPrinting error: " + statusCheckStatus);
                        requestResult = -5;
                        if (isResumeJobStatus(requestResult) == false) {
                            if (checkWaitingFlag) {
                                notifyAbortPrintJob(requestResult, statusCheckStatus);
                            }
                        }
                    }
                    done(requestResult, statusCheckStatus);
                    return requestResult;
                }

                _printingPage = 0;
                _drawCallback.beginJob(); // call delegate method
                // Page count comes from the draw callback after beginJob. Zero pages end the
                // attempt with 0 and no abort notice.
                int pages = _drawCallback.getNumberOfPages();
                if (pages == 0) {
                    LWPrintLogger.w("PrintController.executePrint", "pages=" + pages);
                    statusCheckStatus = requestResult = 0;
                    done(requestResult, statusCheckStatus);
                    return requestResult;
                }

                // The job environment is sent once per attempt, before the copy loop. Status
                // requests are then switched on again before any page data goes out.
                if (sendJobEnvironmentCommand() == false) {
                    LWPrintLogger.d("PrintController.executePrint", "send(Environment) communication error error");
                    requestResult = -6;
                    if (isResumeJobStatus(requestResult) == false) {
                        if (checkWaitingFlag) {
                            notifyAbortPrintJob(requestResult, statusCheckStatus);
                        }
                    }
                    done(requestResult, statusCheckStatus);
                    return requestResult;
                }

                if (!_accessManager.setRequestStatus()) {
                    LWPrintLogger.d("PrintController.executePrint", "Request status command error");
                    requestResult = -6;
                    if (isResumeJobStatus(requestResult) == false) {
                        if (checkWaitingFlag) {
                            notifyAbortPrintJob(requestResult, statusCheckStatus);
                        }
                    }
                    done(requestResult, statusCheckStatus);
                    return requestResult;
                }

                // set once a band of raster data has been sent
                boolean isSendingSuccess = false;

                // Both loops start at the resume position and pages are one-based. With 2 copies
                // of 3 pages and 4 pages already printed, the copy index starts at 1 and the page
                // at 2, so this attempt sends pages 2 and 3 of the second copy.
                for (_copies = _resumeCopiesNumber; _copies < _copiesParam; _copies++) {
                    LWPrintLogger.d("PrintController.executePrint", "Print loop copies: " + _copies);
                    for (_pageNumber = _resumePageNumber; _pageNumber <= pages; _pageNumber++) {
                        LWPrintLogger.d("PrintController.executePrint", "Print loop page No. " + _pageNumber);
                        _jobProgress = 0;

                        try {
                            // An exception from beginPage ends the attempt with 0 and sends no
                            // abort notice.
                            _drawCallback.beginPage(_pageNumber);// call delegate method
                        }
                        catch(Exception ex){
                            LWPrintLogger.w("PrintController.executePrint", "Print SDK error! Illegal form data.", ex);
                            done(0, statusCheckStatus);
                            return 0;
                        }

                        final int fixedBandingSize = PRINT_CONTROLLER_BANDING_SIZE;
                        // Height and width are swapped on purpose, because getImageData rotates
                        // the page by 90 degrees: the content width becomes the number of raster
                        // rows.
                        int imageHeight = getImageHeight(_pageNumber); // call delegate method
                        int imageWidth = getImageWidth(_pageNumber); // call delegate method
                        int bandingHeight = fixedBandingSize;
                        int bandingPointer = 0;
                        // A page shorter than one band is sent as a single band. For example, 300
                        // rows give one band of 300, while 2500 rows give bands of 1024, 1024 and
                        // 452.
                        if (fixedBandingSize > imageHeight) {
                            // if content height is less than banding height, set the banding height to content height
                            bandingHeight = imageHeight;
                        }
                        // The size check runs after the band clamp. A non-positive size ends the
                        // attempt with 0 and no abort notice.
                        if (imageHeight <= 0 || imageWidth <= 0) {
                            LWPrintLogger.d("PrintController.executePrint", "Print SDK error! Illegal form data.");
                            done(0, statusCheckStatus);
                            return 0;
                        }

                        //sendPageEnvironment
                        if (sendPageEnvironmentCommand(imageHeight, imageWidth, getContentMargin(_pageNumber)) == false) {
                            LWPrintLogger.d("PrintController.executePrint", "send(Environment) communication error error");
                            requestResult = -6;
                            if (isResumeJobStatus(requestResult) == false) {
                                if (checkWaitingFlag) {
                                    notifyAbortPrintJob(requestResult, statusCheckStatus);
                                }
                            }
                            done(requestResult, statusCheckStatus);
                            return requestResult;
                        }

                        //sendCurrentPage
                        final float onePassStep = (float) bandingHeight / (float) imageHeight;
                        // onePassStep is the first band's share of the page. For 2500 rows it is
                        // 1024/2500, about 0.41, so progress goes 0.41, 0.82 and is then clamped
                        // to 1.0 after the shorter last band.
                        while (bandingPointer < imageHeight) {
                            // copy the number of rows of banding size if the number of remaining rows is enough for banding size
                            if ((bandingPointer + bandingHeight) > imageHeight) {
                                // Only the last band is shortened. At pointer 2048 of 2500 rows it
                                // becomes 452 rows.
                                bandingHeight = imageHeight - bandingPointer;
                            }
                            LWPrintLogger.d("PrintController.executePrint", "banding loop row: " + bandingPointer
                                    + ", rowCount: " + bandingHeight + ", width: " + imageHeight
                                    + ", step: " + Float.toString(onePassStep) + ", _jobProgress: " + Float.toString(_jobProgress));

                            // Returns one luminance byte per pixel in row-major order, imageWidth
                            // bytes per row, for rows bandingPointer through
                            // bandingPointer+bandingHeight-1. A null result ends the attempt with
                            // 0.
                            byte[] imageData = getImageData(_pageNumber, bandingPointer, bandingHeight); // call delegate method
                            if (imageData == null) {
                                done(0, statusCheckStatus);
                                return 0;
                            }
                            int rasterImageBandingSize = bandingHeight;
                            // Packed row length in bytes, rounded up to whole bytes. A width of
                            // 100 pixels needs 13 bytes.
                            int rasterRowByteWidth = (imageWidth + 7) / 8;
                            // Each raster row takes an 8-byte header from makeRasterCommand plus
                            // its packed bytes, so a band of 1024 rows at 13 bytes needs 21504
                            // bytes.
                            ByteBuffer commandBuffer = ByteBuffer.allocate((8 + rasterRowByteWidth) * bandingHeight);
                            byte[] luminanceRowData;
                            byte[] rasterRowData;

                            luminanceRowData = new byte[imageWidth];
                            rasterRowData = new byte[rasterRowByteWidth];
                            int imageDataLength = imageWidth;
                            //raster data to print data
                            for (int i = 0; i < rasterImageBandingSize; ++i) {
                                // Row i starts at i*imageWidth in the band's luminance buffer.
                                System.arraycopy(imageData, imageDataLength * i, luminanceRowData, 0, imageDataLength);
                                // A non-zero result from the filter aborts with -4. This notice is
                                // gated only by checkWaitingFlag and ignores resume support.
                                if (_commandFilter.convertBitmapToRaster(imageDataLength, 1, luminanceRowData, rasterRowData) != 0) {
                                    LWPrintLogger.d("PrintController.executePrint", "banding loop rasterData bitmapToRaster error.");
                                    requestResult = -4;
                                    if (checkWaitingFlag) {
                                        notifyAbortPrintJob(requestResult, statusCheckStatus);
                                    }
                                    done(requestResult, statusCheckStatus);
                                    return requestResult;
                                }
                                // The scratch row arrays are reused for every row; put copies
                                // their current bytes into the band buffer.
                                commandBuffer.put(makeRasterCommand(imageDataLength));
                                commandBuffer.put(rasterRowData);
                            }

                            // Only the filled part of the buffer, up to position, is sent in one
                            // call per band.
                            if (_connection.send(commandBuffer.array(), commandBuffer.position(), true) == false) {
                                if (isResumeJobStatus(-6) == false) {
                                    LWPrintLogger.d("PrintController.executePrint", "send(raster) communication error");
                                    if (checkWaitingFlag) {
                                        notifyAbortPrintJob(-6, statusCheckStatus);
                                    }
                                }
                                done(-6, statusCheckStatus);
                                return -6;
                            }
                            isSendingSuccess = true;

                            // For these model numbers the code pauses 500 ms after each band
                            // before polling status.
                            if (_modelNumber == 1001 || _modelNumber == 1101 || _modelNumber == 1201 || _modelNumber == 1400) {
                                try {
                                    Thread.sleep(500);
                                } catch (Exception e) {
                                }
                            }

                            // The print-processing phase reads status with
                            // getPrinterStatusProcessing, passing the previous map. It is mapped
                            // as the printing phase and records PP once the printer reports
                            // feeding or printing.
                            statusCheckStatus = checkStatusForPrinting(DevicePhase.DevicePhasePrintProcessing);
                            // If the printer stopped answering, the attempt returns -6. If it
                            // answered with an error, the band loop breaks, and the non-zero
                            // status also ends the page loop below.
                            if (statusCheckStatus != 0) {
                                Map<String, Integer> currentStatus = _LWStatus;
                                if (currentStatus == null ||
                                        currentStatus.get("ST") == null) {
                                    if (isResumeJobStatus(-6) == false) {
                                        if (checkWaitingFlag) {
                                            notifyAbortPrintJob(-6, 0);
                                        }
                                    }
                                    done(-6, statusCheckStatus);
                                    return -6;
                                } else {
                                    LWPrintLogger.d("PrintController.executePrint", "checkStatusForPrinting error: " + statusCheckStatus);
                                }
                                break;
                            } else {
                                bandingPointer += bandingHeight;
                                _jobProgress = Math.min(_jobProgress + onePassStep, 1.0f);
                                LWPrintLogger.d("PrintController.executePrint", "_jobProgress=" + _jobProgress + ", step=" + onePassStep);
                                // A cancel stops sending bands. The page loop then skips the form
                                // feed and breaks as well.
                                if (_accessManager.isCancelRequest(_cancelRequest, _LWStatus) == true) {
                                    break;  // canceling
                                }
                            }
                        }

                        // ページ終了、または状態チェックでエラーかキャンセル
                        if (statusCheckStatus == 0 && _accessManager.isCancelRequest(_cancelRequest, _LWStatus) == false) {
                            //sendFormFeed
                            _drawCallback.endPage(); // call delegate method
                            LWPrintLogger.d("PrintController.executePrint", "Form Feed");
                            byte[] FORM_FEED = {0x0C};

                            // The form feed goes out only for a page whose bands were all
                            // confirmed without error or cancel, after endPage has been called.
                            if (_connection.send(FORM_FEED, FORM_FEED.length) == false) {
                                LWPrintLogger.d("PrintController.executePrint", "send(FF) communication error error");
                                requestResult = -6;
                                if (isResumeJobStatus(requestResult) == false) {
                                    if (checkWaitingFlag) {
                                        notifyAbortPrintJob(requestResult, statusCheckStatus);
                                    }
                                }
                                done(requestResult, statusCheckStatus);
                                return requestResult;
                            }
                        } else {
                            break; // pages
                        }
                    }
                    // On a device error over Bluetooth, the attempt aborts with -5 and returns 0
                    // at once. On other connections, the copy loop ends and the code falls through
                    // to the after-print status check.
                    if (statusCheckStatus != 0) {
                        LWPrintLogger.d("PrintController.executePrint", "cover error hook. CS=0 / DS=" + statusCheckStatus);
                        if (isBlueToothConnection()) {
                            if (checkWaitingFlag) {
                                notifyAbortPrintJob(-5, statusCheckStatus);
                            }
                            done(0, statusCheckStatus);
                            return 0;
                        }
                        break; // copies
                    }
                    if (_accessManager.isCancelRequest(_cancelRequest, _LWStatus)) {
                        break; // copies
                    }
                    // Only the first copy of an attempt starts mid-document; every later copy
                    // starts at page 1.
                    _resumePageNumber = 1;
                }

                // The counters are forced to the last page so that the non-level-3 count in
                // getPageNumberOfPrinting reads the full total. With 3 pages and 2 copies this
                // gives 3 + 1*3 = 6.
                _copies = _copiesParam - 1;
                _pageNumber = pages;

                // If no band was ever sent, for example because a cancel or error came before the
                // first band, the attempt ends with 0 and sends no print end.
                if (isSendingSuccess == false) {
                    done(0, statusCheckStatus);
                    return 0;
                }

                LWPrintLogger.d("PrintController.executePrint", "Print End check");
                notifyChangePrintJobPhase(3);
                //sendPrintEnd
                if (_accessManager.isCancelRequest(_cancelRequest, _LWStatus) == false) {
                    if (_connection.send(OPERATION_SEND_PRINT_END, OPERATION_SEND_PRINT_END.length) == false) {
                        LWPrintLogger.d("PrintController.executePrint", "send(Print End) communication error error");
                        requestResult = -6;
                        if (isResumeJobStatus(requestResult) == false) {
                            if (checkWaitingFlag) {
                                notifyAbortPrintJob(requestResult, statusCheckStatus);
                            }
                        }
                        done(requestResult, statusCheckStatus);
                        return requestResult;
                    }
                }
                statusCheckStatus = checkStatusForAfterPrint(DevicePhase.DevicePhasePrinting);
                // isResumeJobStatus(0) is true when resume is supported and "Operation" holds the
                // reprint mode. That case counts as 0 here so that doPrint's own ER check decides
                // whether to suspend.
                if (statusCheckStatus == 0 || isResumeJobStatus(0) == true) {
                    requestResult = 0;
                } else {
                    Map<String, Integer> currentStatus = _LWStatus;
                    if (currentStatus == null ||
                            currentStatus.get("ST") == null) {
                        if (isResumeJobStatus(-6) == false) {
                            if (checkWaitingFlag) {
                                notifyAbortPrintJob(-6, 0);
                            }
                        }
                        requestResult = -6;
                    } else {
                        // A device error after printing is reported as -5 but returned as 0.
                        // doPrint still sees the non-zero ER in _LWStatus and may suspend for a
                        // resume.
                        LWPrintLogger.d("PrintController.executePrint", "checkStatusForAfterPrint error");
                        if (checkWaitingFlag) {
                            notifyAbortPrintJob(-5, statusCheckStatus);
                        }
                        requestResult = 0;
                    }
                }
                done(requestResult, statusCheckStatus);
                return requestResult;
            } else {
                LWPrintLogger.d("PrintController.executePrint", "Device Connection open error");
                requestResult = -1;
                if (checkWaitingFlag) {
                    notifyAbortPrintJob(requestResult, statusCheckStatus);
                }
                // Access is released here without done, because the connection never opened.
                _accessManager.releaseAccess();
            }
        }
        // Reached only after a resumable pre-check failure or an open failure. The returned value
        // is 0, -6 or -1.
        _connection.compulsionClose();
        return requestResult;
    }

    /**
     * Adds the PP count of the attempt that just ended to the total and turns the total into the
     * next start position. With 3 pages and a total of 7, the copy index becomes 2 and the page
     * becomes 2. It does nothing until _printStart is set.
     */
    private void checkPrintingPageForResume() {
        if (_printStart) {
            Map<String, Integer> printerStatus = _accessManager.getPrinterStatus();
            if (printerStatus != null && printerStatus.containsKey(LabelWriterStatusKeyPrintPage)) {
                _printingPage = printerStatus.get(LabelWriterStatusKeyPrintPage);
                LWPrintLogger.d(TAG, "checkPrintingPageForResume: _printingPage=" + _printingPage);
            }
            // The move from _printingPage into the total is done under the lock, so the sum read
            // in getPageNumberOfPrinting stays consistent.
            synchronized (lock) {
                _totalPrintingPage += _printingPage;
                _printingPage = 0;
            }
            int pages = _drawCallback.getNumberOfPages();
            if (pages > 0) {
                // With zero pages the counters fall back to the first page of the first copy,
                // which avoids dividing by zero.
                _resumeCopiesNumber = _totalPrintingPage / pages;
                _resumePageNumber = _totalPrintingPage % pages + 1;
            } else {
                _resumeCopiesNumber = 0;
                _resumePageNumber = 1;
            }
        }
    }

    /**
     * Polls status after the print end command until it can return a result. It returns 0 once the
     * printer is idle with no error after printing was seen or a cancel reset was made. It returns
     * the mapped OperationMode for any error, and -1 when ST is missing. The first poll waits 500
     * ms.
     */
    private int checkStatusForAfterPrint(DevicePhase callerPhase) {
        LWPrintLogger.d(TAG, "checkStatusForAfterPrint: " + callerPhase.getIntValue());
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
        }
        boolean changeStatus = false;
        boolean isResetPrinter = false;
        while (true) {
            _LWStatus = _accessManager.getPrinterStatusForAfterPrint();
            // A cancel during a print resets the printer only once and switches status requests
            // back on. The reset also sets changeStatus, so the loop can end when the printer goes
            // idle.
            if (_printing && _accessManager.isCancelRequest(_cancelRequest, _LWStatus)) {
                LWPrintLogger.d(TAG, "checkStatusForAfterPrint: [[[CANCEL]]]");
                if (!isResetPrinter) {
                    LWPrintLogger.d(TAG, "checkStatusForAfterPrint: ResetPrinter");
                    resetPrinterWait();
                    if (!_accessManager.setRequestStatus()) {
                        LWPrintLogger.d(TAG, "Request status command error");
                        return -1;
                    }
                    isResetPrinter = true;
                    changeStatus = true;
                }
            }

            Map<String, Integer> printerStatus = _LWStatus;

            int printerStatusKey;
            int deviceStatusKey;

            // A missing map or ST entry returns -1, which callers treat as a communication failure
            // because ST is absent.
            if (printerStatus == null || !printerStatus.containsKey(LabelWriterStatusKeyStatus)) {
                return -1;
            }
            if (_LWStatus.containsKey(LabelWriterStatusKeyStatus)) {
                printerStatusKey = _LWStatus.get(LabelWriterStatusKeyStatus).intValue();
            } else {
                printerStatusKey = 0;
            }

            // Once changeStatus is set, the error comes from ER2 instead of ER.
            if (!changeStatus) {
                if (!_LWStatus.containsKey(LabelWriterStatusKeyError)) {
                    deviceStatusKey = 0;
                } else {
                    deviceStatusKey = _LWStatus.get(LabelWriterStatusKeyError).intValue();
                }
            } else {
                if (!_LWStatus.containsKey(LabelWriterStatusKeyErrorRemain)) {
                    deviceStatusKey = 0;
                } else {
                    deviceStatusKey = _LWStatus.get(LabelWriterStatusKeyErrorRemain).intValue();
                }
            }
            LWPrintLogger.d(TAG, "checkStatusForAfterPrint: ST:" + printerStatusKey + " ER:" + deviceStatusKey + " Printing:" + _printingPage);
            // Seeing the feeding or printing state marks the print as started. Later polls then
            // read PP and can return 0 at idle.
            if ((printerStatusKey == PrintCoreStatus.PrintCoreStatusFeeding.getIntValue())
                    || (printerStatusKey == PrintCoreStatus.PrintCoreStatusPrinting.getIntValue())) {
                _printStart = true;
                changeStatus = true;
            }
            LWPrintLogger.d(TAG, "checkStatusForAfterPrint: _printing=" + _printing + ", _cancelRequest=" + _cancelRequest + ", changeStatus=" + changeStatus);
            if (changeStatus) {
                _printingPage = _LWStatus.get(LabelWriterStatusKeyPrintPage);
                LWPrintLogger.d(TAG, "checkStatusForAfterPrint: _printingPage=" + _printingPage);

                // Idle counts as success either with no error, or with any error when a cancel is
                // pending.
                if ((printerStatusKey == PrintCoreStatus.PrintCoreStatusIdle.getIntValue() && deviceStatusKey == PrintCoreDeviceStatus.PrintCoreDeviceStatusNoError.getIntValue())
                        || (_cancelRequest && printerStatusKey == PrintCoreStatus.PrintCoreStatusIdle.getIntValue())) {
                    LWPrintLogger.d(TAG, "checkStatusForAfterPrint: return LWPrintStatusError.NoError");
                    return 0;
                }
            }

            // While no error is reported, or while a cancel is pending, polling repeats every 50
            // ms with no time limit.
            if ((deviceStatusKey == PrintCoreDeviceStatus.PrintCoreDeviceStatusNoError.getIntValue()) || _cancelRequest) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                }
                continue;
            }
            DemandOperation currentOperation = DemandOperation.DemandOperationPrint;
            if (callerPhase == DevicePhase.DevicePhaseTapeFeeding) {
                currentOperation = DemandOperation.DemandOperationTapeFeed;
            }
            OperationMode operationMode;
            PrintCoreModelNumber modelNumber;
            if (PrintCoreModelNumber.valueOf(_modelNumber) == null) {
                modelNumber = PrintCoreModelNumber.PrintCoreModelNumberLW1000P;
            } else {
                modelNumber = PrintCoreModelNumber.valueOf(_modelNumber);
            }
            // The operation is tape feed only when the caller passes the tape-feeding phase, as
            // doTapeFeed does.
            operationMode = _commandFilter.getOperationFromStatus(currentOperation, callerPhase, PrintCoreStatus.valueOf(printerStatusKey), PrintCoreDeviceStatus.valueOf(deviceStatusKey), modelNumber);
            _LWStatus.put(LabelWriterStatusKeyOperationStatus, operationMode.getValue());

            LWPrintLogger.d(TAG, "checkStatusForAfterPrint: return " + operationMode.getValue());
            // on a tape eject error, count everything up to the last page as printed
            if (deviceStatusKey == PrintCoreDeviceStatus.PrintCoreDeviceStatusTapeEjectError.getIntValue() && _printing) {
                if (_drawCallback != null) {
                    int pages = _drawCallback.getNumberOfPages();
                    if (pages > 0) {
                        _printingPage = (pages * _copiesParam) - 1;
                    }
                }
            }

            return operationMode.getValue();
        }
    }

    /**
     * Reads status for the printing, print-processing or tape-feeding phase and returns the
     * OperationMode value, which is also stored as "Operation". It returns -1 when ST is missing.
     * The print-processing phase is mapped as printing.
     */
    private int checkStatusForPrinting(DevicePhase callerPhase) {
        DevicePhase currentPhase;
        if (callerPhase == DevicePhase.DevicePhasePrintProcessing) {
            currentPhase = DevicePhase.DevicePhasePrinting;
            _LWStatus = _accessManager.getPrinterStatusProcessing(_LWStatus);
        } else {
            _LWStatus = _accessManager.getPrinterStatus();
            currentPhase = callerPhase;
        }
        Map<String, Integer> printerStatus = _LWStatus;
        if (printerStatus == null || !printerStatus.containsKey(LabelWriterStatusKeyStatus)) {
            return -1;
        }
        int printerStatusKey;
        int deviceStatusKey = 0;
        if (_LWStatus.containsKey(LabelWriterStatusKeyStatus)) {
            printerStatusKey = _LWStatus.get(LabelWriterStatusKeyStatus).intValue();
        } else {
            printerStatusKey = 0;
        }
        if (_LWStatus.containsKey(LabelWriterStatusKeyError)) {
            deviceStatusKey = _LWStatus.get(LabelWriterStatusKeyError).intValue();
        }
        DemandOperation currentOperation = DemandOperation.DemandOperationPrint;
        if (currentPhase == DevicePhase.DevicePhaseTapeFeeding) {
            currentOperation = DemandOperation.DemandOperationTapeFeed;
        }
        // The PP count and _printStart are taken only when the caller's phase is not the printing
        // phase and the printer reports feeding or printing.
        if (callerPhase != DevicePhase.DevicePhasePrinting
                && (printerStatusKey == PrintCoreStatus.PrintCoreStatusFeeding.getIntValue()
                || printerStatusKey == PrintCoreStatus.PrintCoreStatusPrinting.getIntValue())) {
            _printingPage = _LWStatus.get(LabelWriterStatusKeyPrintPage).intValue();
            _printStart = true;
        }
        LWPrintLogger.d(TAG, "checkStatusForPrinting: ST:" + printerStatusKey + " ER:" + deviceStatusKey + " _printingPage:" + _printingPage);
        PrintCoreModelNumber modelNumber;
        if (PrintCoreModelNumber.valueOf(_modelNumber) == null) {
            modelNumber = PrintCoreModelNumber.PrintCoreModelNumberLW1000P;
        } else {
            modelNumber = PrintCoreModelNumber.valueOf(_modelNumber);
        }
        OperationMode operationMode = _commandFilter.getOperationFromStatus(currentOperation, currentPhase, PrintCoreStatus.valueOf(printerStatusKey), PrintCoreDeviceStatus.valueOf(deviceStatusKey), modelNumber);
        _LWStatus.put(LabelWriterStatusKeyOperationStatus, operationMode.getValue());
        return operationMode.getValue();
    }

    /**
     * The filter writes the job environment into a 1024-byte buffer and returns its length; only
     * that many bytes are sent.
     */
    private boolean sendJobEnvironmentCommand() {
        byte[] commandBuffer = new byte[PRINT_CONTROLLER_BANDING_SIZE];

        final int commandBufferLength = _commandFilter.createJobEnvironmentCommand(commandBuffer);
        return _connection.send(commandBuffer, commandBufferLength);
    }

    private boolean sendPageEnvironmentCommand(int printingHeight, int printingWidth, int topMarginOffset) {
        byte[] commandBuffer = new byte[PRINT_CONTROLLER_BANDING_SIZE];
        // The page environment depends on the rotated height and width, the page's top margin and
        // the product command level.
        final int commandBufferLength = _commandFilter.createPageEnvironmentCommand(commandBuffer, printingHeight, printingWidth, topMarginOffset, _commandLevel);
        return _connection.send(commandBuffer, commandBufferLength);
    }

    // Convert Object to Integer
    private Map<String, Integer> convertToIntegerMap(Map<String, Object> parameters) {
        // Booleans become 1 or 0, and every other type is left out. For example, a Long value for
        // copies does not reach the filter.
        Map<String, Integer> printParam = new HashMap<String, Integer>();
        for (Map.Entry<String, Object> entry : parameters.entrySet()) {
            Object value = entry.getValue();
            int intValue;
            if (value instanceof Integer) {
                intValue = ((Integer) value).intValue();
            } else if (value instanceof Boolean) {
                intValue = ((Boolean) value).booleanValue() ? 1 : 0;
            } else {
                continue; // if value is neither Integer nor Boolean, continue
            }
            printParam.put(entry.getKey(), intValue);
        }
        return printParam;
    }

    /**
     * Reads status under status-only access and always returns a non-null map. When the read
     * returns null the map holds only "Operation" -16. A connection failure gives -6, and any
     * other access result gives -16.
     */
    private Map<String, Integer> printerStatusAccess() {
        Map<String, Integer> printerStatus;
        DeviceAccessStatus accessStatus = _accessManager.requestAccessForStatus();
        if (accessStatus == DeviceAccessStatus.DeviceAccessStatusConnectionSuccess) {
            printerStatus = _accessManager.getPrinterStatus();
            if (printerStatus == null) {
                printerStatus = new HashMap<String, Integer>();
                printerStatus.put(LabelWriterStatusKeyOperationStatus, -16);
            }
            _accessManager.releaseAccessForStatus();
        } else {
            printerStatus = new HashMap<String, Integer>();
            if (accessStatus == DeviceAccessStatus.DeviceAccessStatusConnectionFailure) {
                printerStatus.put(LabelWriterStatusKeyOperationStatus, -6);
            } else {
                printerStatus.put(LabelWriterStatusKeyOperationStatus, -16);
            }
        }
        return printerStatus;
    }

    /**
     * Resets the printer only when status access is granted, then gives that access back.
     */
    private void resetPrinter() {
        if (_accessManager.requestAccessForStatus() == DeviceAccessStatus.DeviceAccessStatusConnectionSuccess) {
            _accessManager.resetPrinter();
            _accessManager.releaseAccessForStatus();
        }
    }

    /**
     * Asks for a reset, then polls getPortStatus with no pause until it reports completion or 10 s
     * pass. The caller is not told which of the two ended the wait.
     */
    private void resetPrinterWait() {
        LWPrintLogger.d(TAG, "resetPrinterWait...");
        _accessManager.resetPrinter();
        long time = System.currentTimeMillis();
        boolean bResetPortCompleted;
        do {
            long t = System.currentTimeMillis();
            bResetPortCompleted = _accessManager.getPortStatus();
            if (bResetPortCompleted){
                break;
            }
            if (t - time > RESET_PRINTER_TIMEOUT) {
                break;
            }
        }while (true);
        LWPrintLogger.d(TAG, "resetPrinterWait done");
    }

    /**
     * Switches status requests on, then polls every 200 ms until ST equals the idle value or about
     * 10 s pass. If the request command fails it returns at once.
     */
    private void idleWait() {
        LWPrintLogger.d(TAG, "idleWait...");
        if (!_accessManager.setRequestStatus()) {
            LWPrintLogger.d(TAG, "idleWait command error");
            return;
        }
        long time = System.currentTimeMillis();
        do {
            long t = System.currentTimeMillis();
            Map<String, Integer> printerStatus = _accessManager.getPrinterStatus();
            if (printerStatus != null &&
                    printerStatus.containsKey(LabelWriterStatusKeyStatus) && printerStatus.get(LabelWriterStatusKeyStatus) != null &&
                    printerStatus.get(LabelWriterStatusKeyStatus) == PrintCoreStatus.PrintCoreStatusIdle.getIntValue()) {
                return;
            }
            try {
                Thread.sleep(200);
            } catch (Exception e) {
            }
            if (t - time > STATUS_WAIT_TIMEOUT) {
                break;
            }
        } while (true);
        LWPrintLogger.d(TAG, "idleWait done");
    }

    /**
     * Status check before a print or tape feed, using a fresh read under status access. It returns
     * -6 when the printer is in use and -1 when ST is missing; otherwise it returns the
     * OperationMode value for the idle phase. Missing TW, TR, IR, TO and "Operation" entries are
     * filled with 0 before the tape values go to the command filter.
     */
    private int checkStatusForBeforePrint(DemandOperation demandOperation) {
        Map<String, Integer> printerStatus;
        _LWStatus = printerStatusAccess();
        printerStatus = _LWStatus;
        // A printer in use by another client answers with operation -6 and no "ST".
        if (_LWStatus.containsKey(LabelWriterStatusKeyOperationStatus) == true &&
                _LWStatus.get(LabelWriterStatusKeyOperationStatus) == -6) {
            return -6;
        }

        if (printerStatus == null || printerStatus.get(LabelWriterStatusKeyStatus) == null) {
            return -1;
        }

        if (!_LWStatus.containsKey(LabelWriterStatusKeyTapeWidth)) {
            _LWStatus.put(LabelWriterStatusKeyTapeWidth, 0);
        }
        if (!_LWStatus.containsKey(LabelWriterStatusKeyTapeKind)) {
            _LWStatus.put(LabelWriterStatusKeyTapeKind, 0);
        }
        if (!_LWStatus.containsKey(LabelWriterStatusKeyInkRibbon)) {
            _LWStatus.put(LabelWriterStatusKeyInkRibbon, 0);
        }
        if (!_LWStatus.containsKey(LabelWriterStatusKeyTapeOption)) {
            _LWStatus.put(LabelWriterStatusKeyTapeOption, 0);
        }
        if (!_LWStatus.containsKey(LabelWriterStatusKeyOperationStatus)) {
            _LWStatus.put(LabelWriterStatusKeyOperationStatus, 0);
        }
        int printerStatusKey;
        int deviceStatusKey = 0;
        if (_LWStatus.containsKey(LabelWriterStatusKeyStatus)) {
            printerStatusKey = _LWStatus.get(LabelWriterStatusKeyStatus).intValue();
        } else {
            printerStatusKey = 0;
        }
        if (_LWStatus.containsKey(LabelWriterStatusKeyError)) {
            deviceStatusKey = _LWStatus.get(LabelWriterStatusKeyError).intValue();
        }

        // Only the four tape and ribbon values are handed to the filter, so the command filter
        // works from a separate map.
        Map<String, Integer> statusForKey = new HashMap<>();
        statusForKey.put("TW", _LWStatus.get(LabelWriterStatusKeyTapeWidth));
        statusForKey.put("TR", _LWStatus.get(LabelWriterStatusKeyTapeKind));
        statusForKey.put("IR", _LWStatus.get(LabelWriterStatusKeyInkRibbon));
        statusForKey.put("TO", _LWStatus.get(LabelWriterStatusKeyTapeOption));

        _commandFilter.setLwStatus(statusForKey);

        OperationMode operationMode = OperationMode.valueOf(0);
        boolean isResetRequired = false;
        // On a resumed print, an unchanged non-zero error forces the device-error-reprint mode and
        // skips the status mapping.
        if (_resumeJob) {
            if (_lastSuspendJobStatusError == deviceStatusKey && _lastSuspendJobStatusError != 0 && demandOperation == DemandOperation.DemandOperationPrint) {
                // resuming with the same non-zero error that suspended the job
                operationMode = OperationMode.OperationModeDeviceErrorReprint;
                isResetRequired = true;
            }
        }
        if (isResetRequired == false) {
            PrintCoreModelNumber modelNumber;
            if (PrintCoreModelNumber.valueOf(_modelNumber) == null) {
                modelNumber = PrintCoreModelNumber.PrintCoreModelNumberLW1000P;
            } else {
                modelNumber = PrintCoreModelNumber.valueOf(_modelNumber);
            }
            operationMode = _commandFilter.getOperationFromStatus(demandOperation, DevicePhase.DevicePhaseIdle, PrintCoreStatus.valueOf(printerStatusKey), PrintCoreDeviceStatus.valueOf(deviceStatusKey), modelNumber);
        }
        _LWStatus.put(LabelWriterStatusKeyOperationStatus, operationMode.getValue());
        return operationMode.getValue();
    }

    /**
     * Draws the whole page rotated onto a bitmap that is width by length pixels, and keeps one
     * band of rows. It returns null when either size is not positive.
     */
    private byte[] getImageData(int page, int offset, int length) {
        int width = getImageWidth(page);
        if (width <= 0 || length <= 0) {
            return null;
        }
        Bitmap offscreen = Bitmap.createBitmap(width, length, Bitmap.Config.ARGB_8888);
        Canvas offscreenCanvas = new Canvas(offscreen);

        // Rotating by 90 degrees about the origin maps content y to -x. Translating by width
        // brings the content back into view, and translating by -offset scrolls to the band's
        // first raster row. Each band therefore draws the whole page but keeps only rows offset to
        // offset+length-1.
        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        matrix.postTranslate(width, -offset);
        offscreenCanvas.concat(matrix);

        // White is filled first, so areas the callback leaves untouched come out with luminance
        // 255.
        offscreenCanvas.drawColor(Color.WHITE);
        // The binarizer settings are static, so they are set from this job's model number and
        // speed before every band is drawn. doPrint keeps a print speed of true or false, or of
        // the Integer 1 or 0.
        if (LWPrintBitmapBinarizer.useDefaultTable) {
            LWPrintBitmapBinarizer.setModelNumber(this._modelNumber);
            Object printSpeed = _printParam.get("ParameterKeyPrintSpeed");
            LWPrintBitmapBinarizer.isLowSpeed = Boolean.TRUE.equals(printSpeed) || Integer.valueOf(1).equals(printSpeed);
        }

        _drawCallback.drawContent(offscreenCanvas, page); // call delegate method

        // Alpha is ignored. For example, a grey pixel with red, green and blue all 128 gives
        // 0.299*128 + 0.587*128 + 0.114*128 = 128, which is stored as the byte -128; pure white
        // gives 255, stored as -1.
        int[] pixels = new int[width * length];
        byte[] lums = new byte[width * length];
        offscreen.getPixels(pixels, 0, width, 0, 0, width, length);
        for (int i = 0; i < lums.length; ++i) {
            lums[i] = (byte) (0.299f * ((pixels[i] >> 16) & 0xff) + 0.587f * ((pixels[i] >> 8) & 0xff) + 0.114f * (pixels[i] & 0xff));
        }
        return lums;
    }

    /**
     * The raster height is the page content width, because of the 90-degree rotation in
     * getImageData.
     */
    private int getImageHeight(int page) {
        return _drawCallback.getContentWidthForPage(page); // call delegate method
    }

    /**
     * The raster width is the page content height, because of the same rotation.
     */
    private int getImageWidth(int page) {
        return _drawCallback.getContentHeightForPage(page); // call delegate method
    }

    private int getContentMargin(int page) {
        return _drawCallback.getContentMarginForPage(page); // call delegate method
    }

    /**
     * Builds the 8-byte header placed before each packed row. The last two bytes carry the pixel
     * width low byte first, so a width of 600 gives 0x58 then 0x02.
     */
    private byte[] makeRasterCommand(int width) {
        return new byte[]{0x1B, '.', 0, 0, 0, 1, (byte) (width & 0xff), (byte) ((width >> 8) & 0xff)};
    }

    /**
     * Polls every 100 ms and returns once _statusFetching is false, or after 30 s.
     */
    private void waitForStatusProcess() {
        long time = System.currentTimeMillis();
        do {
            if (_statusFetching == false || System.currentTimeMillis() - time > WAIT_FOR_STATUS_PROCESS_TIMEOUT) {
                break;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        } while (true);
    }

    /**
     * Stores the phase even when no delegate is set. The callback is queued on the single
     * executor, so it runs after any notice queued before it.
     */
    private void notifyChangePrintJobPhase(int value) {
        _printJobPhase = value;
        if (delegate != null) {
            ChangePrintJobPhaseTask task = new ChangePrintJobPhaseTask(value);
            executorService.execute(task);
        }
    }

    private void notifySuspendPrintJob(int errorCode, int errorStatus) {
        if (delegate != null) {
            SuspendPrintJobTask task = new SuspendPrintJobTask(errorCode, errorStatus);
            executorService.execute(task);
        }
    }

    private void notifyAbortPrintJob(int errorCode, int errorStatus) {
        if (delegate != null) {
            AbortPrintJobTask task = new AbortPrintJobTask(errorCode, errorStatus);
            executorService.execute(task);
        }
    }

    private void notifyChangeTapeFeedJobPhase(int phase) {
        _feedJobPhase = phase;
        if (delegate != null) {
            ChangeTapeFeedJobPhaseTask task = new ChangeTapeFeedJobPhaseTask(phase);
            executorService.execute(task);
        }
    }

    private void notifyAbortTapeFeedJob(int errorCode, int errorStatus) {
        if (delegate != null) {
            AbortTapeFeedJobPhaseTask task = new AbortTapeFeedJobPhaseTask(errorCode, errorStatus);
            executorService.execute(task);
        }
    }

    /**
     * Each task captures its values when queued, so a callback reports the state at the moment of
     * notification; the delegate field, however, is read when the task runs.
     */
    class ChangePrintJobPhaseTask implements Runnable {
        private int phase;

        public ChangePrintJobPhaseTask(int value) {
            phase = value;
        }

        @Override
        public void run() {
            delegate.onChangePrintOperationPhase(lwPrint, phase);
        }
    }

    class SuspendPrintJobTask implements Runnable {
        private int errorStatus;
        private int errorCode;

        public SuspendPrintJobTask(int errorCode, int errorStatus) {
            this.errorCode = errorCode;
            this.errorStatus = errorStatus;
        }

        @Override
        public void run() {
            delegate.onSuspendPrintOperation(lwPrint, errorCode, errorStatus);
        }
    }

    class AbortPrintJobTask implements Runnable {
        private int errorStatus;
        private int errorCode;

        public AbortPrintJobTask(int errorCode, int errorStatus) {
            this.errorCode = errorCode;
            this.errorStatus = errorStatus;
        }

        @Override
        public void run() {
            delegate.onAbortPrintOperation(lwPrint, errorCode, errorStatus);
        }
    }

    class ChangeTapeFeedJobPhaseTask implements Runnable {
        private int phase;

        public ChangeTapeFeedJobPhaseTask(int value) {
            phase = value;
        }

        @Override
        public void run() {
            delegate.onChangeTapeFeedOperationPhase(lwPrint, phase);
        }
    }

    class AbortTapeFeedJobPhaseTask implements Runnable {
        private int errorStatus;
        private int errorCode;

        public AbortTapeFeedJobPhaseTask(int errorCode, int errorStatus) {
            this.errorCode = errorCode;
            this.errorStatus = errorStatus;
        }

        @Override
        public void run() {
            delegate.onAbortTapeFeedOperation(lwPrint, errorCode, errorStatus);
        }
    }

    // Delivers delegate callbacks in order on a single background thread.
    ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * Starts a print job unless a print or feed is already running. It validates parameters into
     * the caller's map and runs attempts on an AsyncTask until the job succeeds, fails for good or
     * is cancelled. The _printing flag is set before the task starts, so a second call made in
     * between returns at once.
     */
    public void doPrint(Map<String, Object> parameters) {
        if (_printing || _feeding) {
            return;
        }

        _printing = true;
        _accessManager.processing = true;
        _cancelRequest = false;
        _resumeRequest = false;
        _resumeJob = false;
        _printParam = parameters;

        // Copies accept any boxed number type, and Float or Double values are truncated: 2.9 gives
        // 2. A missing value, or one outside 1 to 99, becomes 1.
        int copies = -1;
        if (_printParam.containsKey("ParameterKeyCopies")) {
            Object value = _printParam.get("ParameterKeyCopies");
            if (value instanceof Integer) {
                copies = (int) value;
            } else if (value instanceof Byte) {
                copies = ((Byte) value).intValue();
            } else if (value instanceof Long) {
                copies = ((Long) value).intValue();
            } else if (value instanceof Short) {
                copies = ((Short) value).intValue();
            } else if (value instanceof Float) {
                copies = ((Float) value).intValue();
            } else if (value instanceof Double) {
                copies = ((Double) value).intValue();
            }
        }
        _copiesParam = copies;
        if (_copiesParam <= 0 || _copiesParam > 99) {
            _copiesParam = 1;
            _printParam.put("ParameterKeyCopies", 1); // set default
        }

        int density = -100;
        if (_printParam.containsKey("ParameterKeyDensity")) {
            Object value = _printParam.get("ParameterKeyDensity");
            if (value instanceof Integer) {
                density = (int) value;
            } else if (value instanceof Byte) {
                density = ((Byte) value).intValue();
            } else if (value instanceof Long) {
                density = ((Long) value).intValue();
            } else if (value instanceof Short) {
                density = ((Short) value).intValue();
            } else if (value instanceof Float) {
                density = ((Float) value).intValue();
            } else if (value instanceof Double) {
                density = ((Double) value).intValue();
            }
        }
        // A missing density keeps the value -100 and is therefore replaced with 0, just like
        // values outside -5 to 5.
        if (density < -5 || density > 5) {
            _printParam.put("ParameterKeyDensity", 0);
        }

        int tapeCutMode = -1;
        if (_printParam.containsKey("ParameterKeyTapeCut")) {
            Object value = _printParam.get("ParameterKeyTapeCut");
            if (value instanceof Integer) {
                tapeCutMode = (int) value;
            } else if (value instanceof Byte) {
                tapeCutMode = ((Byte) value).intValue();
            } else if (value instanceof Long) {
                tapeCutMode = ((Long) value).intValue();
            } else if (value instanceof Short) {
                tapeCutMode = ((Short) value).intValue();
            } else if (value instanceof Float) {
                tapeCutMode = ((Float) value).intValue();
            } else if (value instanceof Double) {
                tapeCutMode = ((Double) value).intValue();
            }
        }
        // A missing tape cut value, or one outside 0 to 2, becomes 0.
        if (tapeCutMode < 0 || tapeCutMode > 2) {
            _printParam.put("ParameterKeyTapeCut", 0);
        }

        int halfCut = -1;
        if (_printParam.containsKey("ParameterKeyHalfCut")) {
            Object value = _printParam.get("ParameterKeyHalfCut");
            if (value instanceof Integer) {
                halfCut = (int) value;
            } else if (value instanceof Boolean) {
                halfCut = ((boolean) value) ? 1 : 0;
            }
        }
        // Half cut takes an Integer 0 or 1 or a Boolean. Anything else, including a missing key,
        // is stored as Boolean true.
        if (halfCut < 0 || halfCut > 1) {
            _printParam.put("ParameterKeyHalfCut", true);
        }

        int printSpeed = -1;
        if (_printParam.containsKey("ParameterKeyPrintSpeed")) {
            Object value = _printParam.get("ParameterKeyPrintSpeed");
            if (value instanceof Integer) {
                printSpeed = (int) value;
            } else if (value instanceof Boolean) {
                printSpeed = ((boolean) value) ? 1 : 0;
            }
        }
        // Print speed takes an Integer 0 or 1 or a Boolean. Anything else is stored as Boolean
        // false, which getImageData reads as not low speed.
        if (printSpeed < 0 || printSpeed > 1) {
            _printParam.put("ParameterKeyPrintSpeed", false);
        }

        int tapeWidth = -1;
        if (_printParam.containsKey("ParameterKeyTapeWidth")) {
            Object value = _printParam.get("ParameterKeyTapeWidth");
            if (value instanceof Integer) {
                tapeWidth = (int) value;
            }
        }
        // Tape width is accepted only as an Integer from 1 to 7; anything else becomes 5.
        if (tapeWidth < 1 || tapeWidth > 7) {
            _printParam.put("ParameterKeyTapeWidth", 5);
        }

        AsyncTask task = new AsyncTask() {
            @Override
            protected Object doInBackground(Object... params) {
                // Every counter is cleared so the first attempt prints from copy 0, page 1.
                _printing = true;
                _cancelRequest = false;
                _resumeRequest = false;
                _resumeJob = false;
                _jobProgress = 0;
                _pageNumber = 0;
                _resumePageNumber = 1;
                _resumeCopiesNumber = 0;
                _totalPrintingPage = 0;
                _printingPage = 0;
                _printStart = false;

                boolean isResumeJob = false;
                // Each pass is one executePrint attempt. The loop stops on success, on missing
                // status, on a first attempt that cannot resume, or when a wait ends without a
                // resume. After the first resume, the resumability check is skipped, so any later
                // failure waits for the user again.
                while (true) {
                    int connectionStatus = executePrint(!isResumeJob);
                    LWPrintLogger.d("PrintController.doPrint", "connectionStatus: " + connectionStatus);
                    if (_LWStatus == null) {
                        LWPrintLogger.d("PrintController.doPrint", "Printer status is null.");
                        break;
                    }
                    int deviceStatus = 0;
                    if (_LWStatus.containsKey(LabelWriterStatusKeyError)) {
                        // The device status here is the ER value from the last read, not the
                        // return value of executePrint.
                        deviceStatus = _LWStatus.get(LabelWriterStatusKeyError);
                    }
                    LWPrintLogger.d("PrintController.doPrint", "deviceStatus: " + deviceStatus);

                    // check status after printing
                    if (deviceStatus == 0 && connectionStatus == 0) {
                        break;
                    }

                    if (!isResumeJob && !isResumeJobStatus(connectionStatus)) {
                        LWPrintLogger.d("PrintController.doPrint", "isResumeJobStatus: false");
                        break;
                    }
                    _resumeJob = true;

                    LWPrintLogger.d("PrintController.doPrint", "isResumeJobStatus: true");

                    if (!waitForUserRequest(connectionStatus)) {
                        LWPrintLogger.d("PrintController.doPrint", "waitForUserRequest: false");
                        break;
                    }

                    LWPrintLogger.d("PrintController.doPrint", "waitForUserRequest: true, _totalPrintingPage: " + _totalPrintingPage + ", _resumeCopiesNumber: " + _resumeCopiesNumber + ", _resumePageNumber: " + _resumePageNumber);

                    // The per-attempt page count and started flag are cleared, so the next attempt
                    // counts only its own pages.
                    _printingPage = 0;
                    _printStart = false;

                    isResumeJob = true;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                _drawCallback = null;
                _printing = false;
                _accessManager.processing = false;
                notifyChangePrintJobPhase(4);
            }
        };
        task.execute(parameters);
    }

    /**
     * Records the current ER as the suspend error and notifies suspension with the attempt's
     * connection status. It then polls every 200 ms and returns true only when a resume, not a
     * cancel, ended the wait.
     */
    private boolean waitForUserRequest(int connectionStatus) {
        _resumeRequest = false;
        int deviceStatus = 0;
        if (_LWStatus.containsKey(LabelWriterStatusKeyError)) {
            deviceStatus = _LWStatus.get(LabelWriterStatusKeyError);
        }
        _lastSuspendJobStatusError = deviceStatus;

        LWPrintLogger.d(TAG, "waitForUserRequest: StatusErrorTapeEnd error. Page : [" + _printingPage + "]");
        notifySuspendPrintJob(connectionStatus, _lastSuspendJobStatusError);

        while (true) {
            if (_cancelRequest) {
                break;
            }
            if (_resumeRequest) {
                break;
            }
            try {
                Thread.sleep(200);
            } catch (Exception e) {
            }
        }
        boolean result = _resumeRequest;
        _resumeRequest = false;
        return result;
    }

    /**
     * Never true after a cancel or when the product lacks resume support. Otherwise it is true
     * when "Operation" holds the reprint mode or when errorStatus is -6.
     */
    private boolean isResumeJobStatus(int errorStatus) {
        if (_cancelRequest) {
            return false;
        }

        if (_resumeJobSupport) {
            boolean result = false;
            if (_LWStatus.containsKey(LabelWriterStatusKeyOperationStatus) && _LWStatus.get(LabelWriterStatusKeyOperationStatus) != null && _LWStatus.get(LabelWriterStatusKeyOperationStatus) == OperationMode.OperationModeReprint.getValue()) {
                result = true;
            }
            if (errorStatus == -6) {
                result = true;
            }
            return result;
        }
        return false;
    }

    /**
     * Marks a resume. If the printer already counted every page, the total is moved back by one so
     * the last page prints again: with 3 pages and 2 copies, a total of 6 becomes 5, giving copy
     * index 1 and page 3.
     */
    public void resumeOfPrint() {
        int pages = _drawCallback.getNumberOfPages();
        if (pages > 0 && _totalPrintingPage >= _copiesParam * pages) {
            _totalPrintingPage = _copiesParam * pages - 1; // last page has not been printed. so -1
            LWPrintLogger.d(TAG, "adjust _totalPrintingPage: " + _totalPrintingPage);
            _resumeCopiesNumber = _totalPrintingPage / pages;
            _resumePageNumber = _totalPrintingPage % pages + 1;
        }
        _resumeRequest = true;
    }

    /**
     * During a tape feed, a cancel is accepted only in phase 1. During a print it is accepted at
     * any time.
     */
    public void cancelPrint() {
        if (_feeding && (_feedJobPhase != 1)) {
            return; //Cancel is not accepted
        }

        _cancelRequest = true;
    }

    /**
     * Starts a feed, or a feed with cut, on an AsyncTask unless a print or feed is running. Unlike
     * printing there is no waiting or resume: every failure is reported once and the feed ends.
     */
    public void doTapeFeed(int tapeCutMode) {
        if (_printing || _feeding) {
            return;
        }

        _feeding = true;
        _accessManager.processing = true;
        _cancelRequest = false;

        AsyncTask<Integer, Object, Object> task = new AsyncTask<Integer, Object, Object>() {
            // Teardown after the connection opened. It follows the same reset and idle rule as
            // done, then closes the connection, releases access, reports phase 4 and clears the
            // busy flags.
            protected void closeDevice(int deviceStatus) {
                resetPrinterWait();
                // Idle is awaited only for a non-zero device status other than 35, as in done.
                if (deviceStatus != 0 && deviceStatus != 35) {
                    idleWait();
                }

                if (!_accessManager.resetRequestStatus()) {
                    LWPrintLogger.d("PrintController.doTapeFeed", "Request status command error");
                    notifyAbortTapeFeedJob(-6, deviceStatus);
                }
                _connection.printProcessing = false;
                _connection.close();
                _accessManager.releaseAccess();
                LWPrintLogger.d("PrintController.doTapeFeed", "DeviceAccessStatusDisconnectionSuccess");

                notifyChangeTapeFeedJobPhase(4);

                _accessManager.processing = false;
                _feeding = false;
            }

            @Override
            protected Object doInBackground(Integer... params) {
                _feeding = true;
                _cancelRequest = false;
                int tapeCutMode = params[0];

                notifyChangeTapeFeedJobPhase(1);

                _connection.printProcessing = true;
                int deviceStatus = checkStatusForBeforePrint(DemandOperation.DemandOperationTapeFeed);

                LWPrintLogger.d("PrintController.doTapeFeed", "device status: " + deviceStatus);

                // A failed pre-check whose map has no ST reports the other-using code when the
                // status is -6, and -6 otherwise. A map that has ST reports -5 with the mapped
                // status.
                if (deviceStatus != 0) {
                    _feeding = false;
                    _accessManager.processing = false;
                    Map<String, Integer> printerStatus = _LWStatus;

                    if (printerStatus == null || printerStatus.get(LabelWriterStatusKeyStatus) == null) {
                        _connection.compulsionClose();
                        if (deviceStatus == -6) {
                            notifyAbortTapeFeedJob(PrintCoreErrorStatus.PrintCoreErrorStatusOtherUsing.getIntValue(), deviceStatus);
                        } else {
                            notifyAbortTapeFeedJob(-6, 0);
                        }
                    } else {
                        _connection.compulsionClose();
                        notifyAbortTapeFeedJob(-5, deviceStatus);
                    }
                    notifyChangeTapeFeedJobPhase(4);

                    return null;
                }


                if (_accessManager.isCancelRequest(_cancelRequest, _LWStatus)) {
                    _connection.compulsionClose();
                    notifyChangeTapeFeedJobPhase(4);
                    _feeding = false;
                    _accessManager.processing = false;
                    return null;
                }

                // A refused access aborts at once with error code 0 and the mode mapped in the
                // occupation phase; there is no retry.
                DeviceAccessStatus accessStatus = _accessManager.requestAccess();
                if (accessStatus != DeviceAccessStatus.DeviceAccessStatusConnectionSuccess)
                {
                    LWPrintLogger.d("PrintController.doTapeFeed", "DeviceAccessStatusConnectionFailure");

                    int printerStatusKey = 0, deviceStatusKey = 0;
                    if (_LWStatus.containsKey(LabelWriterStatusKeyStatus)) {
                        printerStatusKey = _LWStatus.get(LabelWriterStatusKeyStatus);
                    }
                    if (_LWStatus.containsKey(LabelWriterStatusKeyError)) {
                        deviceStatusKey = _LWStatus.get(LabelWriterStatusKeyError);
                    }
                    PrintCoreModelNumber modelNumber;
                    if (PrintCoreModelNumber.valueOf(_modelNumber) == null) {
                        modelNumber = PrintCoreModelNumber.PrintCoreModelNumberLW1000P;
                    } else {
                        modelNumber = PrintCoreModelNumber.valueOf(_modelNumber);
                    }
                    OperationMode operationMode = _commandFilter.getOperationFromStatus(DemandOperation.DemandOperationTapeFeed, DevicePhase.DevicePhaseOccupation, PrintCoreStatus.valueOf(printerStatusKey), PrintCoreDeviceStatus.valueOf(deviceStatusKey), modelNumber);

                    deviceStatus = operationMode.getValue();
                    _LWStatus.put(LabelWriterStatusKeyOperationStatus, operationMode.getValue());

                    notifyAbortTapeFeedJob(0, deviceStatus);
                    _feeding = false;
                    _accessManager.processing = false;
                    _connection.compulsionClose();
                    notifyChangeTapeFeedJobPhase(4);
                    return null;
                }
                // When open fails, the connection is closed and access released directly, without
                // closeDevice.
                if (!_connection.open()) {
                    LWPrintLogger.d("PrintController.doTapeFeed", "Device Connection open error");

                    notifyAbortTapeFeedJob(-1, deviceStatus);
                    _connection.close();
                    _accessManager.releaseAccess();
                    notifyChangeTapeFeedJobPhase(4);
                    _feeding = false;
                    _accessManager.processing = false;
                    return null;
                }
                if (_accessManager.isCancelRequest(_cancelRequest, _LWStatus)) {
                    notifyChangeTapeFeedJobPhase(4);
                    closeDevice(deviceStatus);
                    return null;
                }

                notifyChangeTapeFeedJobPhase(2);

                resetPrinterWait();

                if (!_accessManager.setRequestStatus()) {
                    LWPrintLogger.d("PrintController.doTapeFeed", "Request status command error");
                    notifyAbortTapeFeedJob(-6, deviceStatus);
                    closeDevice(deviceStatus);
                    return null;
                }

                // The tape-feeding phase maps status with the tape-feed operation and records PP
                // when the printer is already feeding or printing.
                deviceStatus = checkStatusForPrinting(DevicePhase.DevicePhaseTapeFeeding);
                LWPrintLogger.d("PrintController.doTapeFeed", "device status: " + deviceStatus);

                if (deviceStatus != 0) {
                    Map<String, Integer> printerStatus = _LWStatus;
                    if (printerStatus == null || printerStatus.get(LabelWriterStatusKeyStatus) == null) {
                        LWPrintLogger.d("PrintController.doTapeFeed", "checkStatusForFeeding Communication error");
                        notifyAbortTapeFeedJob(-6, 0);
                        _feeding = false;
                        _accessManager.processing = false;
                        _connection.compulsionClose();
                        notifyChangeTapeFeedJobPhase(4);
                        return null;
                    } else {
                        LWPrintLogger.d("PrintController.doTapeFeed", "checkStatusForFeeding error");
                        notifyAbortTapeFeedJob(-5, deviceStatus);
                    }
                } else {
                    boolean isSent;
                    // The mode is not validated here: 0 feeds, and any other value feeds and cuts.
                    if (tapeCutMode == 0) {
                        LWPrintLogger.d("PrintController.doTapeFeed", "Execute tape feed");
                        isSent = _connection.send(OPERATION_SEND, OPERATION_SEND.length);
                    } else {
                        LWPrintLogger.d("PrintController.doTapeFeed", "Execute tape cut");
                        isSent = _connection.send(OPERATION_SEND_AND_CUT, OPERATION_SEND_AND_CUT.length);
                    }
                    if (isSent) {
                        // The after-feed check uses the tape-feeding phase, so an error is mapped
                        // as a tape-feed operation.
                        deviceStatus = checkStatusForAfterPrint(DevicePhase.DevicePhaseTapeFeeding);
                        if (deviceStatus != 0) {
                            Map<String, Integer> printerStatus = _LWStatus;
                            if (printerStatus == null || printerStatus.get(LabelWriterStatusKeyStatus) == null) {
                                notifyAbortTapeFeedJob(-6, 0);
                                _feeding = false;
                                _accessManager.processing = false;
                                _connection.compulsionClose();
                                notifyChangeTapeFeedJobPhase(4);
                                return null;
                            } else {
                                LWPrintLogger.d("PrintController.doTapeFeed", "checkStatusForAfterPrint error");
                                notifyAbortTapeFeedJob(-5, deviceStatus);
                            }
                        }
                    } else {
                        LWPrintLogger.d("PrintController.doTapeFeed", "send communication error error");
                        notifyAbortTapeFeedJob(-6, deviceStatus);
                        notifyChangeTapeFeedJobPhase(4);
                        _feeding = false;
                        _accessManager.processing = false;
                        _connection.compulsionClose();
                        return null;
                    }
                }
                // Reached on success and on mapped device errors; closeDevice clears _feeding, so
                // a new job may then start.
                closeDevice(deviceStatus);

                return null;
            }
        };
        task.execute(tapeCutMode);
    }

    public LWPrint getCaller() {
        return lwPrint;
    }

    public void setCaller(LWPrint lwPrint) {
        this.lwPrint = lwPrint;
    }

    public LWPrintCallback getDelegate() {
        return delegate;
    }

    public void setDelegate(LWPrintCallback delegate) {
        this.delegate = delegate;
    }

    /**
     * Returns the one-based page being printed, or 0 when idle or when the document has no pages.
     * Level 3 uses the printer's count plus one, capped at the total: with 3 pages and 2 copies, 2
     * printed plus 1 in progress gives 4. Other levels use the send position, so copy index 1 and
     * page 2 give 5.
     */
    public int getPageNumberOfPrinting() {
        if (_printing) {
            int pages = _drawCallback.getNumberOfPages();
            if (_commandLevel == 3) {
                int currentNumber;
                synchronized (lock) {
                    currentNumber = _totalPrintingPage + _printingPage;
                }
                if (pages > 0) {
                    LWPrintLogger.d(TAG, "getPageNumberOfPrinting(ProductCommandLevel3): return "
                            + (((currentNumber + 1) <= (_copiesParam * pages)) ? (currentNumber + 1) : (_copiesParam * pages))
                            + ", _printingPage=" + _printingPage + ", _copiesParam=" + _copiesParam + ", _totalPrintingPage=" + _totalPrintingPage
                    );
                    return ((currentNumber + 1) <= (_copiesParam * pages)) ? (currentNumber + 1) : (_copiesParam * pages);
                } else {
                    return 0; // 0 page
                }
            } else {
                if (pages > 0) {
                    LWPrintLogger.d(TAG, "getPageNumberOfPrinting(Other): return " + (_pageNumber + _copies * pages));
                    return _pageNumber + _copies * pages;
                }
            }
        }
        return 0; // 0 page
    }

    public float getProgressOfPrint() {
        return _jobProgress;
    }

    public LWPrintDraw getDrawCallback() {
        return _drawCallback;
    }

    public void setDrawCallback(LWPrintDraw drawCallback) {
        _drawCallback = drawCallback;
    }

    public boolean isPrinting() {
        return _printing;
    }

    /**
     * Returns the "Operation" value, except for the reprint mode, where it returns the raw ER
     * value. A null map, or one with no "Operation" entry, gives 0.
     */
    public int getDeviceErrorFromStatus(Map<String, Integer> status) {
        int deviceError = 0;
        if (status != null) {
            if (status.containsKey(LabelWriterStatusKeyOperationStatus) && status.get(LabelWriterStatusKeyOperationStatus) != null) {
                deviceError = status.get(LabelWriterStatusKeyOperationStatus);
            } else {
                deviceError = 0;
            }
            if (deviceError == OperationMode.OperationModeReprint.getValue()) {
                if (status.containsKey(LabelWriterStatusKeyError) && status.get(LabelWriterStatusKeyError) != null) {
                    deviceError = status.get(LabelWriterStatusKeyError);
                }
            }
        }
        return deviceError;
    }

    public Map<String, String> getDeviceInformation() {
        return _accessManager.getDeviceInformation();
    }

    /**
     * While a job runs, waits up to 10 s for _LWStatus to be non-null and returns it without a new
     * read. Otherwise it reads status, reloads product information from usbmdl, and stores the
     * mode mapped for the tape-width operation. _statusFetching makes executePrint wait meanwhile.
     */
    public Map<String, Integer> fetchPrinterStatus() {
        Map<String, Integer> printerStatus;
        _statusFetching = true;
        if (_printing || _feeding) {
            long time = System.currentTimeMillis();
            do {
                if (_LWStatus != null || System.currentTimeMillis() - time > STATUS_WAIT_TIMEOUT) {
                    break;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            } while (true);
        } else {
            _LWStatus = printerStatusAccess();
            printerStatus = _LWStatus;
            int deviceStatus;
            int deviceError;
            if (printerStatus != null &&
                    printerStatus.containsKey(LabelWriterStatusKeyStatus) && printerStatus.containsKey(LabelWriterStatusKeyError)) {
                deviceStatus = printerStatus.get(LabelWriterStatusKeyStatus);
                deviceError = printerStatus.get(LabelWriterStatusKeyError);
                // Product information is taken from the connection's printerInfo, which
                // setPrinterInformation also stores as _printerInfo.
                String usbmdl = _connection.printerInfo.get("usbmdl");
                LWPrintProductInformation productInformation = new LWPrintProductInformation();
                Map<String, String> information = productInformation.getInformation(usbmdl);
                if (information != null && information.size() != 0) {
                    String commandLevel = information.get("Command Level");
                    if (commandLevel != null) {
                        try {
                            _commandLevel = Integer.parseInt(commandLevel);
                        } catch (NumberFormatException error) {
                        }
                    }
                    String resumeJob = information.get("Resume Job");
                    if (resumeJob != null) {
                        if ("YES".equals(resumeJob)) {
                            _resumeJobSupport = true;
                        } else {
                            _resumeJobSupport = false;
                        }
                    }
                    String productModelNumber = information.get("Model Number");
                    if (productModelNumber != null) {
                        try {
                            _modelNumber = Integer.parseInt(productModelNumber);
                        } catch (NumberFormatException error) {
                        }
                    }
                }
                PrintCoreModelNumber modelNumber;
                if (PrintCoreModelNumber.valueOf(_modelNumber) == null) {
                    modelNumber = PrintCoreModelNumber.PrintCoreModelNumberLW1000P;
                } else {
                    modelNumber = PrintCoreModelNumber.valueOf(_modelNumber);
                }
                OperationMode operationMode = _commandFilter.getOperationFromStatus(DemandOperation.DemandOperationTapeWidth, DevicePhase.DevicePhaseIdle, PrintCoreStatus.valueOf(deviceStatus), PrintCoreDeviceStatus.valueOf(deviceError), modelNumber);
                _LWStatus.put(LabelWriterStatusKeyOperationStatus, operationMode.getValue());
            }
        }
        _statusFetching = false;
        return _LWStatus;
    }

    private boolean isBlueToothConnection() {
        LWPrintLogger.d("PrintController.isBlueToothConnection", "_connection = " + _connection.getClass().getSimpleName());
        LWPrintLogger.d("PrintController.isBlueToothConnection", "_accessManager = " + _accessManager.getClass().getSimpleName());
        // Bluetooth is detected from the connection's class alone, not from the discovery type.
        boolean isBlueTooth = (_connection instanceof DeviceConnectionBluetooth);
        LWPrintLogger.d("PrintController.isBlueToothConnection", "isBlueTooth = " + isBlueTooth);
        return isBlueTooth;
    }

    public Map<String, String> getPrinterInformation() {
        return _printerInfo;
    }

    /**
     * Keeps the current connection when the new info describes the same printer. Otherwise it
     * builds a connection from the "type" text, takes its access manager, records this device's
     * Wi-Fi IP for non-Bluetooth links, and loads command level, resume support and model number.
     * setCaller must run first, because lwPrint's context is used.
     */
    public void setPrinterInformation(Map<String, String> printerInfo) {
        String type = printerInfo.get("type");
        if (_printerInfo != null) {
            // The fields compared for Bluetooth are name and Serial Number; for Wi-Fi Direct,
            // name, host and Serial Number; for others, name, host, domain and a type ending with
            // the stored type.
            if (type != null && type.toLowerCase().indexOf("_pdl-datastream._bluetooth.") != -1) {
                if (printerInfo.get("name").equals(_printerInfo.get("name"))
                        && printerInfo.get("Serial Number").equals(_printerInfo.get("Serial Number"))) {
                    return;
                }
            } else if (type != null && type.toLowerCase().indexOf("_pdl-datastream._wifidirect.") != -1) {
                if (printerInfo.get("name").equals(_printerInfo.get("name"))
                        && printerInfo.get("host").equals(_printerInfo.get("host"))
                        && printerInfo.get("Serial Number").equals(_printerInfo.get("Serial Number"))) {
                    return;
                }
            } else {
                if (printerInfo.get("name").equals(_printerInfo.get("name"))
                        && printerInfo.get("host").equals(_printerInfo.get("host"))
                        && printerInfo.get("domain").equals(_printerInfo.get("domain"))
                        && (type != null && type.endsWith(_printerInfo.get("type")))) {
                    return;
                }
            }
        }
        String macAddress = printerInfo.get("Serial Number");
        boolean isBluetooth = false;
        // Types are matched case-insensitively by substring. Any type that matches none of them,
        // including a null type, gets a plain DeviceConnection.
        if (type != null && type.toLowerCase().indexOf("_pdl-datastream._tcp.") != -1) {
            LWPrintLogger.d(TAG, "setPrinterInformation: TCP Port9100");
            _connection = new DeviceConnectionPort9100TCP(printerInfo);
        } else if (type != null && type.toLowerCase().indexOf("_pdl-datastream._bluetooth.") != -1) {
            LWPrintLogger.d(TAG, "setPrinterInformation: Bluetooth");
            _connection = new DeviceConnectionBluetooth(printerInfo);
            isBluetooth = true;
        } else if (type != null && type.toLowerCase().indexOf("_pdl-datastream._wifidirect.") != -1) {
            LWPrintLogger.d(TAG, "setPrinterInformation: Wi-Fi Direct");
            _connection = new DeviceConnectionWifiDirect(printerInfo);
            LWPrintLogger.d(TAG, "setPrinterInformation: Wi-Fi Direct Group Owner IP=" + printerInfo.get("host") + ", MAC address=" + macAddress);
        } else {
            LWPrintLogger.d(TAG, "setPrinterInformation: offline");
            _connection = new DeviceConnection(printerInfo);
        }
        _accessManager = _connection.accessManager;
        _accessManager.processing = false;
        _printerInfo = _connection.printerInfo;
        if (isBluetooth) {
            LWPrintLogger.d(TAG, "setPrinterInformation: MAC address=" + macAddress);
        } else {
            WifiManager wifiManager = (WifiManager) lwPrint.getContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // Stores the IP from WifiInfo in its integer form; Formatter is used only for the log
            // line.
            _accessManager.ipaddress = wifiInfo.getIpAddress();
            LWPrintLogger.d(TAG, "setPrinterInformation: IP address=" + Formatter.formatIpAddress(wifiInfo.getIpAddress()));
        }
        // Values missing from product information leave the previous command level, resume flag
        // and model number unchanged.
        String usbmdl = _printerInfo.get("usbmdl");
        LWPrintProductInformation productInformation = new LWPrintProductInformation();
        Map<String, String> information = productInformation.getInformation(usbmdl);
        if (information != null && information.size() != 0) {
            String commandLevel = information.get("Command Level");
            if (commandLevel != null) {
                try {
                    _commandLevel = Integer.parseInt(commandLevel);
                } catch (NumberFormatException error) {
                }
            }
            String resumeJob = information.get("Resume Job");
            if (resumeJob != null) {
                if ("YES".equals(resumeJob)) {
                    _resumeJobSupport = true;
                } else {
                    _resumeJobSupport = false;
                }
            }
            String productModelNumber = information.get("Model Number");
            LWPrintLogger.d(TAG, "setPrinterInformation: productModelNumber=" + productModelNumber);
            if (productModelNumber != null) {
                try {
                    _modelNumber = Integer.parseInt(productModelNumber);
                } catch (NumberFormatException error) {
                }
            }
        }
    }
}
