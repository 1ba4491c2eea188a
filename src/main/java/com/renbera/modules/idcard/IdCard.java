/*
 * Shows a personal ID code as a bar code image plus text, creating a random code when none is
 * stored. onCreate tints the header, fills the title and welcome text from intent extras, then
 * shows either the code saved in HomeInfo or a new one. displayCode(String) fades out the current
 * display and starts a CodeGenerator. That task reports progress through updateProgress from its
 * worker thread and finally calls displayCode(Bitmap, String) on the UI thread, which saves the
 * code and fades the new image in. The settings menu lets the user enter an existing code or
 * replace the stored one with a fresh random code.
 */
package com.renbera.modules.idcard;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renbera.configuration.ConfigurationManager;
import com.renbera.configuration.HomeInfo;
import com.renbera.general.A3BannerNotificationActivity;
import com.renbera.general.R;

import java.util.Random;

public class IdCard extends A3BannerNotificationActivity {
    public static final String CONFIG_TITLE = "com.renbera.modules.idcard.title";
    public static final String CONFIG_WELCOME = "com.renbera.modules.idcard.welcome";
    public static final String CONFIG_CREATED = "com.renbera.modules.idcard.created";
    //extra naming the bar code format to generate.
    public static final String CONFIG_BARCODE_TYPE = "com.renbera.modules.idcard.barcode_format";

    private ImageView qrCode;
    private ProgressBar bar;
    private TextView textCode;
    /**
     * The 31 characters are the digits 2 to 9 and the letters A to Z without I, L and O, so 0, 1,
     * I, L and O never appear in a code.
     */
    private static final String CHOOSE_FROM = "23456789ABCDEFGHJKMNPQRSTUVWXYZ";
    /**
     * With 31 choices per position, 8 characters give 31^8, about 8.5 × 10^11, possible codes.
     */
    private static final int LENGTH = 8;
    private static final int DURATION = 250;
    /**
     * One generator is shared by every instance of this screen; java.util.Random is not a
     * cryptographic source.
     */
    private static Random random = new Random();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.id_layout);

        RelativeLayout header = (RelativeLayout) findViewById(R.id.myid_header);
        if (header != null) {
            ConfigurationManager manager = ConfigurationManager.getInstance(this);
            header.setBackgroundColor(Color.parseColor(manager.getHomeInfo().getDark_accent_color()));
        }

        qrCode = (ImageView) findViewById(R.id.id_qrcode);
        textCode = (TextView) findViewById(R.id.id_textCode);
        bar = (ProgressBar) findViewById(R.id.id_qr_generate_progress);

        //menu button
        ImageButton menuButton = (ImageButton) findViewById(R.id.myid_settings_button);
        menuButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(final View v)
            {
                String [] items = {"Add Existing", "Forget"};
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("").setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        handleMenuOptions(dialog, which);
                    }
                });
                builder.create();
                builder.show();
            }
        });

        setText();
        // Reusing the stored code keeps the same ID across launches; a new one is generated only
        // when nothing has been saved yet.
        String code = ConfigurationManager.getInstance(this).getHomeInfo().getPrefPersonalIdCode();
        if (code != null) {
            displayCode(code);
        } else {
            displayCode(generateCode());
        }
    }

    private void setText()
    {
        Intent intent = this.getIntent();
        if (intent != null) {
            Bundle b = intent.getExtras();
            if (b != null) {
                String title = b.getString(CONFIG_TITLE);
                if (title != null) {
                    TextView title_tv = (TextView) findViewById(R.id.id_title);
                    title_tv.setText(title);
                }

                String welcome = b.getString(CONFIG_WELCOME);
                if (welcome != null) {
                    TextView welcome_tv = (TextView) findViewById(R.id.id_welcome);
                    welcome_tv.setText(welcome);
                }
            }
        }
    }

    private String generateCode()
    {
        StringBuilder sb = new StringBuilder(LENGTH);
        for( int i = 0; i < LENGTH; i++ )
            sb.append(CHOOSE_FROM.charAt(random.nextInt(CHOOSE_FROM.length())));
        return sb.toString();
    }

    private void displayCode(String code) {

        //first fade out existing code display.
        AlphaAnimation animation = new AlphaAnimation(1, 0);
        animation.setDuration(DURATION);

        if (qrCode.getVisibility() != View.INVISIBLE) {
            qrCode.startAnimation(animation);
            qrCode.setVisibility(View.INVISIBLE);
        }

        if (bar.getVisibility() == View.INVISIBLE) {
            bar.setVisibility(View.VISIBLE);
        }

        if (textCode.getVisibility() == View.VISIBLE) {
            textCode.startAnimation(animation);
            textCode.setVisibility(View.INVISIBLE);
        }

        // Each call needs a fresh task because an AsyncTask runs only once. A missing format extra
        // reads as null, which the generator treats as QR.
        CodeGenerator generator = new CodeGenerator();
        generator.setParent(this);
        Bundle b = getIntent().getExtras();
        String format = b.getString(CONFIG_BARCODE_TYPE);
        generator.execute(code, format);
    }

    public void displayCode(Bitmap bitmap, String code) {
        // Saving here, after generation, means both random and typed-in codes persist, so onCreate
        // finds them next time.
        HomeInfo homeinfo = ConfigurationManager.getInstance(this).getHomeInfo();
        homeinfo.setPrefPersonalIdCode(code);
        homeinfo.saveToPreferences(this);

        AlphaAnimation animation = new AlphaAnimation(0, 1);
        animation.setDuration(DURATION);

        qrCode.setImageBitmap(bitmap);
        textCode.setText(code);

        qrCode.setVisibility(View.VISIBLE);
        qrCode.startAnimation(animation);
        textCode.setVisibility(View.VISIBLE);
        textCode.startAnimation(animation);
    }

    public void updateProgress(int value) {
        // Called from the generator's worker thread after every column, and once more with 100.
        bar.setProgress(value);
        if (value == 100) {
            // The hiding step is posted to the UI thread so the view's visibility and animation
            // change there. Resetting the bar to 0 readies it for the next generation.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlphaAnimation animation = new AlphaAnimation(1, 0);
                    animation.setDuration(DURATION);

                    bar.startAnimation(animation);
                    bar.setVisibility(View.INVISIBLE);
                    bar.setProgress(0);
                }
            });
        }
    }

    private void handleMenuOptions(DialogInterface dialog, int which) {
        // which is the index into the menu items. 0 is Add Existing, which asks for a code and
        // shows it. Any other index is Forget, which drops the current code by generating and
        // saving a new random one.
        if (which == 0) {
//            add
            dialog.dismiss();
            final EditText et = new EditText(this);
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage("Enter the ID printed on your existing badge.")
                    .setView(et).setPositiveButton("Store", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Editable text = et.getText();
                            if (text != null) {
                                // An empty entry leaves the current code in place. Anything else
                                // is encoded exactly as typed, with no trimming or case change.
                                if (!text.toString().equalsIgnoreCase("")) {
                                    displayCode(text.toString());
                                }
                            }
                        }
                    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            //the dialog dismisses itself, nothing else to do.
                        }
                    });
            builder.create();
            builder.show();
        } else {
//            forget.
            displayCode(generateCode());
        }
    }

}
