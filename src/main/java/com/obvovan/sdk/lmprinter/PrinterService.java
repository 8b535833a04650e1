/*
 * Declares the operations a printer connection must offer: printing bitmaps, image files, bitmap
 * closures, PDFs, raw bytes, PRN files and templates, reading status and printer information,
 * removing templates, reading and updating printer configuration, and transferring files or
 * buffers with progress callbacks. No method declares a checked exception, so outcomes come back
 * as PrintError values, result wrappers or a boolean. The interface is package-private, so only
 * classes in this package can implement it or name it directly.
 */
package com.obvovan.sdk.lmprinter;

import android.graphics.Bitmap;

import com.obvovan.ptouch.sdk.BatteryInfo;
import com.obvovan.ptouch.sdk.PtouchDeviceDependedDataHeader;
import com.obvovan.ptouch.sdk.PtouchTemplateInfo;
import com.obvovan.ptouch.sdk.RemoveTemplate;
import com.obvovan.sdk.lmprinter.setting.ITemplatePrintSettings;
import com.obvovan.sdk.lmprinter.setting.PrintSettings;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function0;

interface PrinterService {
    
    PrintError printImage(Bitmap bitmap, PrintSettings printSettings);
    
    PrintError printImage(String imageFilePath, PrintSettings printSettings);
    
    PrintError printImage(final List<String> imageFilePathList, final PrintSettings printSettings);
    
    /**
     * Each list element is a Kotlin no-argument function that returns one Bitmap.
     */
    PrintError printImageWithClosures(final List<Function0<Bitmap>> printDataClosure, final PrintSettings printSettings);
    
    PrintError printPDF(final String pdfFilePath, final PrintSettings printSettings);
    
    PrintError printPDF(final String pdfFilePath, final int[] pageNumberList, final PrintSettings printSettings);
    
    PrintError printPDF(final List<String> pdfFilePathList, final PrintSettings printSettings);
    
    PrintError sendRawData(byte[] rawDataList);
    
    PrintError sendPRNFile(String prnFilePath);
    
    PrintError sendPRNFile(List<String> prnFilePathList);
    
    /**
     * templateKeyCode is a boxed Integer, so callers can pass null; what that means is left to the
     * implementation.
     */
    PrintError printTemplate(Integer templateKeyCode, ITemplatePrintSettings templatePrintSettings, ArrayList<TemplateObjectReplacer> replacers);
    
    GetStatusResult getStatus();
    
    /**
     * The request methods wrap their value in RequestPrinterInfoResult, whose type argument gives
     * the value type, for example Integer for the boot-mode query.
     */
    RequestPrinterInfoResult<ArrayList<PtouchDeviceDependedDataHeader>> requestPtouchDeviceDependedDataHeaderList();
    
    RequestPrinterInfoResult<String> requestMainFirmVersion();
    
    RequestPrinterInfoResult<String> requestBluetoothFirmVersion();
    
    RequestPrinterInfoResult<String> requestMediaVersion();
    
    RequestPrinterInfoResult<String> requestSerialNumber();
    
    RequestPrinterInfoResult<String> requestSystemReport();
    
    RequestPrinterInfoResult<Integer> requestInternalModelFlag();
    
    RequestPrinterInfoResult<Integer> requestIsBootMode();
    
    RequestPrinterInfoResult<BatteryInfo> requestBatteryInfo();
    
    RequestPrinterInfoResult<ArrayList<PtouchTemplateInfo>> requestTemplateInfoList();
    
    RemoveTemplate.Result removeTemplateWithKeys(List<Integer> templateKeyCodeList);
    
    PrinterConfigRequestResult requestPrinterConfig(PrinterConfigRequestOrder order);
    
    PrinterConfigUpdateResult updatePrinterConfig(PrinterConfigUpdateOrder order);
    
    /**
     * The transfer methods that take file path lists use String for both the progress callback and
     * the result type; transferBinaryData alone takes buffers and uses Integer for both.
     */
    Transfer.Result<String> transferFirmwareFiles(List<String> firmwareFiles, PrinterDriver.TransferProgressCallback<String> progressCallback);
    Transfer.Result<String> transferTemplateFiles(List<String> templateFiles, PrinterDriver.TransferProgressCallback<String> progressCallback);
    Transfer.Result<String> transferDatabaseFiles(List<String> databaseFiles, PrinterDriver.TransferProgressCallback<String> progressCallback);
    Transfer.Result<String> transferBinaryFiles(List<String> binaryFiles, PrinterDriver.TransferProgressCallback<String> progressCallback);

    Transfer.Result<Integer> transferBinaryData(List<ByteBuffer> binaryData, PrinterDriver.TransferProgressCallback<Integer> progressCallback);
    Transfer.Result<String> transferPrinterConfigurationFiles(List<String> printerConfigurationFiles, PrinterDriver.TransferProgressCallback<String> progressCallback);

    /**
     * startCommunication and endCommunication take no arguments and report their outcome only as a
     * boolean, while cancel returns nothing.
     */
    boolean startCommunication();
    
    boolean endCommunication();
    
    void cancel();
    
}
