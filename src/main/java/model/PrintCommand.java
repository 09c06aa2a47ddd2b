/*
 * Holds one queued SDK call as plain public fields. Which fields matter depends on commandType,
 * and the column fields are parallel arrays, one entry for each column. toString shows only the
 * type, the int value, the alignment and the text.
 */
package model;

import android.graphics.Bitmap;
import android.graphics.Typeface;

import app.printer.PrinterServiceProxy;

import java.util.ArrayList;

/** One queued printer SDK call: PrinterUtils fills it, PrinterThread turns it into bytes. */
public final class PrintCommand {
    public int commandType;
    public byte[] deviceRegisterData;
    public int intValue;
    public int alignment;
    public float lineSpacing;
    public Typeface textFontFace;
    public String textValue;
    public boolean textAntiWhite;
    public String[] colsTextArr;
    public int[] colsWidthArr;
    public int[] colsAlign;
    public int[] isDoublePrint;
    public Bitmap bitmap;
    public ArrayList arrayList;
    public PrinterServiceProxy initPrinterType;

    @Override
    public String toString() {
        return "PrintCommand(commandType=" + commandType + ", intValue=" + intValue + ", alignment=" + alignment
                + ", textValue=" + textValue + ")";
    }
}
