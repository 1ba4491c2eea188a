/*
 * Opens the ID card module (module 13) through the same intent its home tile pairs, then checks
 * the card's texts, its personal code and the picture drawn from that code. cardIntent launches
 * the home screen once per test and keeps it in home for later intents. code and drawn read the
 * card's text and image, and enter stores a typed code through the Options menu. The
 * CONFIG_BARCODE_TYPE extra picks the format: Code 39 gives a barcode, and any other value or none
 * gives a QR code. A code the format cannot hold is shown only as text.
 */
package com.renbera.modules.idcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.renbera.AppDriver;
import com.renbera.AppTestRunner;
import com.renbera.configuration.ConfigurationManager;
import com.renbera.general.AppSupport;
import com.renbera.general.R;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The ID card module: its texts, the personal code kept once made or entered, and the code drawn for it. */
@RunWith(AppTestRunner.class)
public class IdCardTest {

    private final AppDriver app = new AppDriver();
    /**
     * Set on the first cardIntent call and null until then.
     */
    private Activity home;

    private Intent cardIntent() {
        if (home == null) {
            home = app.launch(AppDriver.launcherIntent());
            app.tap("No");
        }
        // Builds the pair intent for module 13 against the home activity.
        return AppSupport.pairModuleIntent(ConfigurationManager.getInstance(home).getSingleModule("13"), home);
    }

    private String code(Activity card) {
        return ((TextView) card.findViewById(R.id.id_textCode)).getText().toString();
    }

    private Bitmap drawn(Activity card) {
        BitmapDrawable image = (BitmapDrawable) ((ImageView) card.findViewById(R.id.id_qrcode)).getDrawable();
        // Null when the card drew nothing, as happens for a code that is too long or cannot be
        // encoded.
        return image == null ? null : image.getBitmap();
    }

    /** Options, Add Existing, the code typed in, Store. */
    private void enter(String code) {
        app.tap("Options");
        app.tap("Add Existing");
        findEditText(app.screen()).setText(code);
        app.tap("Store");
    }

    /**
     * Searches depth-first in child order; the first EditText found wins, and the result is null
     * if there is none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = findEditText(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void theCardShowsItsWelcomeAndAPersonalCodeKeptUntilAnotherIsEntered() {
        Activity card = app.launch(cardIntent());
        assertTrue(app.texts().contains("Member Card"));
        assertTrue(app.texts().contains("Show this card at the welcome desk.\nThank you!"));
        String made = code(card);
        // A made code has eight characters from an alphabet without 0, 1, I, L and O.
        assertTrue(made, made.matches("[23456789ABCDEFGHJKMNPQRSTUVWXYZ]{8}"));
        assertEquals(500, drawn(card).getWidth());
        assertEquals(View.INVISIBLE, card.findViewById(R.id.id_qr_generate_progress).getVisibility());

        // Closing and reopening the card must show the same code, so the code is kept rather than
        // made anew.
        app.back();
        card = app.launch(cardIntent());
        assertEquals(made, code(card));
        enter("GF-1034-17");
        assertEquals("GF-1034-17", code(card));
        // The entered code replaces the made one and is saved in the home info preferences.
        assertEquals("GF-1034-17", ConfigurationManager.getInstance(card).getHomeInfo().getPrefPersonalIdCode());
    }

    @Test
    public void code39DrawsABarcodeOtherFormatsAQrCodeAndACodeTooLongDrawsNothing() {
        Bitmap barcode = drawn(app.launch(cardIntent().putExtra(IdCard.CONFIG_BARCODE_TYPE, CodeGenerator.FORMAT_CODE_39)));
        Bitmap qr = drawn(app.launch(cardIntent().putExtra(IdCard.CONFIG_BARCODE_TYPE, "")));
        boolean barcodeColumnsUniform = true, qrColumnsUniform = true;
        // Compares each pixel of the 500 by 500 bitmaps with the top pixel of its column: a
        // barcode's bars run the full height, while a QR code's modules do not.
        for (int x = 0; x < 500; x++) {
            for (int y = 1; y < 500; y++) {
                barcodeColumnsUniform &= barcode.getPixel(x, y) == barcode.getPixel(x, 0);
                qrColumnsUniform &= qr.getPixel(x, y) == qr.getPixel(x, 0);
            }
        }
        assertTrue(barcodeColumnsUniform);
        assertTrue(!qrColumnsUniform);

        // more than a QR code holds: no picture, the code as text, and the progress bar gone
        String tooLong = new String(new char[3000]).replace('\0', 'x');
        enter(tooLong);
        Activity card = app.current();
        assertNull(drawn(card));
        assertEquals(tooLong, code(card));
        assertEquals(View.INVISIBLE, card.findViewById(R.id.id_qr_generate_progress).getVisibility());
    }

    @Test
    public void aCardWithoutAFormatDrawsAQrCodeAndAnIdCode39CannotHoldShowsAsText() {
        Intent noFormat = cardIntent();
        noFormat.removeExtra(IdCard.CONFIG_BARCODE_TYPE);
        // Removing the extra altogether still draws a 500-pixel-wide QR code.
        assertEquals(500, drawn(app.launch(noFormat)).getWidth());

        app.launch(cardIntent().putExtra(IdCard.CONFIG_BARCODE_TYPE, CodeGenerator.FORMAT_CODE_39));
        // É is outside the Code 39 character set, so this code cannot be drawn as a barcode.
        enter("RENÉ-17");
        Activity card = app.current();
        assertNull(drawn(card));
        assertEquals("RENÉ-17", code(card));
        assertEquals(View.INVISIBLE, card.findViewById(R.id.id_qr_generate_progress).getVisibility());
    }
}
