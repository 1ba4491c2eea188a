/*
 * Builds a square bar code bitmap off the UI thread and hands it back to an IdCard. execute takes
 * the code text and a format name. doInBackground encodes them with ZXing into a 500-pixel matrix
 * and copies it pixel by pixel while reporting percentage progress. onPostExecute then passes the
 * bitmap and the code to the parent's displayCode. setParent must be called before execute, since
 * both phases call back into the parent.
 */
package com.renbera.modules.idcard;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code39Writer;
import com.google.zxing.qrcode.QRCodeWriter;

public class CodeGenerator extends AsyncTask<String, Integer, Integer> {
    public static final String FORMAT_QR_CODE = "QR_CODE";
    public static final String FORMAT_CODE_39 = "CODE_39";

    private IdCard parent;
    private Bitmap bitmap;
    private String code;
    private String format;

    public void setParent(IdCard parent) {
        this.parent = parent;
    }

    @Override
    protected Integer doInBackground(String... params) {
        // params[0] is the text to encode and params[1] the format name; both positions must be
        // supplied.
        this.code = params[0];
        this.format = params[1];

        final int size = 500;

        try {
            BitMatrix matrix = null;
            // A missing (null) format, like any other unknown name, falls back to QR.
            switch (this.format != null ? this.format : FORMAT_QR_CODE) {
                case FORMAT_QR_CODE:
                    QRCodeWriter qrCodeWriter = new QRCodeWriter();
                    matrix = qrCodeWriter.encode(this.code, BarcodeFormat.QR_CODE, size, size);
                    break;

                case FORMAT_CODE_39:
                    Code39Writer code39Writer = new Code39Writer();
                    matrix = code39Writer.encode(this.code, BarcodeFormat.CODE_39, size, size);
                    break;

                default:
                    qrCodeWriter = new QRCodeWriter();
                    matrix = qrCodeWriter.encode(this.code, BarcodeFormat.QR_CODE, size, size);
                    break;
            }

            if (matrix != null) {
                bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                for (int x = 0; x < size; x++) {
                    for (int y = 0; y < size; y++) {
                        bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                    }

                    // Progress is reported after each finished column. For x = 250 this gives 250
                    // / 500 = 0.5, which floors to 50; the last column, x = 499, gives 99.
                    float delta = (float)x / (float)size;
                    int progress = (int) Math.floor(delta * 100);
                    parent.updateProgress(progress);
                }
            }
        } catch (WriterException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        // This is sent even when encoding threw, so the parent always receives its final 100 and
        // hides the progress bar.
        parent.updateProgress(100);

        return Integer.valueOf(1);
    }

    @Override
    protected void onPostExecute(Integer result) {
        // Runs on the UI thread. If encoding failed, bitmap is still null here.
        parent.displayCode(bitmap, code);
        super.onPostExecute(result);
    }
}
