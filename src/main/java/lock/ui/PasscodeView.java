/*
 * Each key click raises digitCount first and then calls onKeyPressed, which reads that count to
 * pick which of the four boxes to fill or clear, so the count and the boxes shown must stay in
 * step. On the fourth digit the boxes are joined into a string and handled by mode. In setup,
 * clearRunnable is posted after a short delay to wipe the boxes and show the current message, and
 * setupStage tracks which entry is expected. On the lock screen, a match calls the listener. Setup
 * mode also loads an interstitial ad at creation and shows it after the passcode is saved.
 */
package lock.ui;

import prefs.LockPreferences;
import passcode.PasscodeListener;

import velnelia.kittycatpasscodelockscreen.Constant;
import velnelia.kittycatpasscodelockscreen.R;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/**
 * Four-digit passcode pad. When Constant.isLockScreen is false it sets a new passcode: the code is
 * entered twice and saved only if both entries match. Otherwise it checks the entry against the
 * stored passcode.
 */
public class PasscodeView extends RelativeLayout {
    private EditText digitBox1;
    private EditText digitBox2;
    private EditText digitBox3;
    private EditText digitBox4;
    /**
     * Key presses counted toward the current entry; values 1 to 4 select the box the press fills,
     * and resetEntry puts it back to 0.
     */
    private int digitCount = 0;
    /**
     * First setup entry, kept so the confirmation entry can be compared with it.
     */
    private String firstEntry;
    /**
     * Runs clearRunnable; a new one is made for each post, and the latest is used to drop a queued
     * clear once the passcode is saved.
     */
    private Handler handler;
    /**
     * Stays null until the load callback delivers an ad, and is set back to null if loading fails.
     */
    private InterstitialAd interstitialAd;
    private int lastDigit;
    /**
     * Set only by the two-argument constructor; the lock-screen branch of onKeyPressed calls it on
     * a correct entry.
     */
    private PasscodeListener listener;
    /**
     * Text put on the label each time resetEntry runs; null until the first setup entry, so until
     * then the label keeps its layout text.
     */
    private String message;
    private TextView passcodeLabel;
    // 0 = waiting for the first entry, 1 = waiting for the confirmation entry
    private int setupStage = 0;
    private Context context;
    /**
     * Posted with a 350 ms delay so the fourth digit stays visible briefly before the boxes clear.
     */
    Runnable clearRunnable = () -> PasscodeView.this.resetEntry();

    /**
     * Like every key handler, increments digitCount before calling onKeyPressed, so the count
     * already includes this press when a box is chosen.
     */
    private void onKey0Click(View view) {
        this.lastDigit = 0;
        this.digitCount++;
        onKeyPressed(0);
    }

    /**
     * Looks up the ten digit keys, the cancel key and the label, gives them the thin typeface from
     * the assets folder, sizes the digits at 35 and the cancel key and label at 20, and routes
     * each click to its handler.
     */
    private void setupKeys() {
        TextView textView = findViewById(R.id.one);
        TextView textView2 = findViewById(R.id.two);
        TextView textView3 = findViewById(R.id.three);
        TextView textView4 = findViewById(R.id.four);
        TextView textView5 = findViewById(R.id.five);
        TextView textView6 = findViewById(R.id.six);
        TextView textView7 = findViewById(R.id.seven);
        TextView textView8 = findViewById(R.id.eight);
        TextView textView9 = findViewById(R.id.nine);
        TextView textView10 = findViewById(R.id.zero);
        TextView textView11 = findViewById(R.id.cancel);
        TextView textView12 = findViewById(R.id.tv_passcode);
        Typeface createFromAsset = Typeface.createFromAsset(this.context.getAssets(), "HelveticaNeue-Thin.otf");
        textView.setTextSize(35.0f);
        textView.setTypeface(createFromAsset);
        textView2.setTypeface(createFromAsset);
        textView2.setTextSize(35.0f);
        textView3.setTypeface(createFromAsset);
        textView3.setTextSize(35.0f);
        textView4.setTypeface(createFromAsset);
        textView4.setTextSize(35.0f);
        textView5.setTypeface(createFromAsset);
        textView5.setTextSize(35.0f);
        textView6.setTypeface(createFromAsset);
        textView6.setTextSize(35.0f);
        textView7.setTypeface(createFromAsset);
        textView7.setTextSize(35.0f);
        textView8.setTypeface(createFromAsset);
        textView8.setTextSize(35.0f);
        textView9.setTypeface(createFromAsset);
        textView9.setTextSize(35.0f);
        textView10.setTypeface(createFromAsset);
        textView10.setTextSize(35.0f);
        textView11.setTypeface(createFromAsset);
        textView11.setTextSize(20.0f);
        textView12.setTypeface(createFromAsset);
        textView12.setTextSize(20.0f);
        textView.setOnClickListener(view -> PasscodeView.this.onKey1Click(view));
        textView2.setOnClickListener(view -> PasscodeView.this.onKey2Click(view));
        textView3.setOnClickListener(view -> PasscodeView.this.onKey3Click(view));
        textView4.setOnClickListener(view -> PasscodeView.this.onKey4Click(view));
        textView5.setOnClickListener(view -> PasscodeView.this.onKey5Click(view));
        textView6.setOnClickListener(view -> PasscodeView.this.onKey6Click(view));
        textView7.setOnClickListener(view -> PasscodeView.this.onKey7Click(view));
        textView8.setOnClickListener(view -> PasscodeView.this.onKey8Click(view));
        textView9.setOnClickListener(view -> PasscodeView.this.onKey9Click(view));
        textView10.setOnClickListener(view -> PasscodeView.this.onKey0Click(view));
        textView11.setOnClickListener(view -> PasscodeView.this.onCancelClick(view));
    }

    public PasscodeView(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    /**
     * Runs from clearRunnable after a setup entry and directly after a wrong lock-screen entry:
     * shows the pending message, empties and dims all four boxes, and restarts the count so the
     * next press fills box 1.
     */
    private void resetEntry() {
        if (this.message != null) {
            this.passcodeLabel.setText(this.message);
        }
        this.digitBox1.setText("");
        this.digitBox1.setBackgroundResource(R.drawable.pin_step_off);
        this.digitBox2.setText("");
        this.digitBox2.setBackgroundResource(R.drawable.pin_step_off);
        this.digitBox3.setText("");
        this.digitBox3.setBackgroundResource(R.drawable.pin_step_off);
        this.digitBox4.setText("");
        this.digitBox4.setBackgroundResource(R.drawable.pin_step_off);
        this.digitCount = 0;
    }

    private void initViews() {
        // The layout must be inflated and added before the lookups below, which search this view's
        // children.
        addView(View.inflate(getContext(), R.layout.twelve_key_entry, null));
        this.passcodeLabel = findViewById(R.id.tv_passcode);
        this.digitBox1 = findViewById(R.id.password01);
        this.digitBox2 = findViewById(R.id.password02);
        this.digitBox3 = findViewById(R.id.password03);
        this.digitBox4 = findViewById(R.id.password04);
        setupKeys();
        // The ad is loaded only in setup mode, where it is shown after a confirmed passcode is
        // saved; loading is asynchronous, so it may not be ready by then.
        if (!Constant.isLockScreen) {
            AdRequest adRequest = new AdRequest.Builder().build();
            InterstitialAd.load(context, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", adRequest, new InterstitialAdLoadCallback() {
                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    interstitialAd = null;
                }

                @Override
                public void onAdLoaded(InterstitialAd ad) {
                    interstitialAd = ad;
                }
            });

        }
    }

    private void onKey1Click(View view) {
        this.lastDigit = 1;
        this.digitCount++;
        onKeyPressed(1);
    }

    private void onKey2Click(View view) {
        this.lastDigit = 2;
        this.digitCount++;
        onKeyPressed(2);
    }

    /**
     * Counts the press like a digit; onKeyPressed undoes that increment before removing a digit.
     */
    private void onCancelClick(View view) {
        this.lastDigit = -1;
        this.digitCount++;
        onKeyPressed(-1);
    }

    private void onKey3Click(View view) {
        this.lastDigit = 3;
        this.digitCount++;
        onKeyPressed(3);
    }

    private void onKey4Click(View view) {
        this.lastDigit = 4;
        this.digitCount++;
        onKeyPressed(4);
    }

    private void onKey5Click(View view) {
        this.lastDigit = 5;
        this.digitCount++;
        onKeyPressed(5);
    }

    private void onKey6Click(View view) {
        this.lastDigit = 6;
        this.digitCount++;
        onKeyPressed(6);
    }

    private void onKey7Click(View view) {
        this.lastDigit = 7;
        this.digitCount++;
        onKeyPressed(7);
    }

    private void onKey8Click(View view) {
        this.lastDigit = 8;
        this.digitCount++;
        onKeyPressed(8);
    }

    private void onKey9Click(View view) {
        this.lastDigit = 9;
        this.digitCount++;
        onKeyPressed(9);
    }

    /**
     * Used by the lock-screen pager, which needs the listener to report a correct entry.
     */
    public PasscodeView(Context context, PasscodeListener passcodeListener) {
        super(context);
        this.context = context;
        this.listener = passcodeListener;
        initViews();
    }

    // -2 clears every digit, -1 removes the last digit, any other value is a typed digit
    public void onKeyPressed(int i) {
        // Empties the four boxes' text and zeroes the count; control then reaches the digit branch
        // below, where a count of 0 matches no box.
        if (i == -2) {
            this.digitBox1.setText("");
            this.digitBox2.setText("");
            this.digitBox3.setText("");
            this.digitBox4.setText("");
            this.digitCount = 0;
        }
        if (i == -1) {
            // Undoes the increment from onCancelClick, so digitCount is the count of digits actually
            // shown. For example, with 2 shown, 3 becomes 2 and box 2 is cleared.
            this.digitCount--;
            if (this.digitCount == 1) {
                this.digitBox1.setText("");
                this.digitBox1.setBackgroundResource(R.drawable.pin_step_off);
            } else if (this.digitCount == 2) {
                this.digitBox2.setText("");
                this.digitBox2.setBackgroundResource(R.drawable.pin_step_off);
            } else if (this.digitCount == 3) {
                this.digitBox3.setText("");
                this.digitBox3.setBackgroundResource(R.drawable.pin_step_off);
            } else if (this.digitCount == 4) {
                this.digitBox4.setText("");
                this.digitBox4.setBackgroundResource(R.drawable.pin_step_off);
            } else {
                // A count of 0, or above 4 after extra presses, matches no box, so nothing is
                // removed and the count is left as is.
                return;
            }
            // Takes the removed digit off the count, so the next digit refills the box just
            // cleared.
            this.digitCount--;
        } else {
            // The count already includes this press, so 1 fills box 1 and 4 fills box 4 and
            // completes the entry; presses past the fourth match no branch and are ignored until
            // the entry is cleared.
            if (this.digitCount == 1) {
                this.digitBox1.setText("" + i);
                this.digitBox1.setBackgroundResource(R.drawable.pin_step_on);
            } else if (this.digitCount == 2) {
                this.digitBox2.setText("" + i);
                this.digitBox2.setBackgroundResource(R.drawable.pin_step_on);
            } else if (this.digitCount == 3) {
                this.digitBox3.setText("" + i);
                this.digitBox3.setBackgroundResource(R.drawable.pin_step_on);
            } else if (this.digitCount == 4) {
                this.digitBox4.setText("" + i);
                this.digitBox4.setBackgroundResource(R.drawable.pin_step_on);
                // Joins the four box texts in order, for example 2, 0, 4, 7 give "2047", the same
                // form that is saved and compared with the stored passcode.
                String str = this.digitBox1.getText().toString() + this.digitBox2.getText().toString() + this.digitBox3.getText().toString() + this.digitBox4.getText().toString();
                if (!Constant.isLockScreen) {
                    // First entry: remember it, set the confirmation prompt, and clear the boxes
                    // after the delay so the same four boxes take the second entry.
                    if (this.setupStage == 0) {
                        this.firstEntry = str;
                        this.message = "Enter Passcode Again";
                        this.handler = new Handler();
                        this.handler.postDelayed(this.clearRunnable, 350);
                        this.setupStage++;
                    } else if (this.setupStage == 1) {
                        // Match: save the code, report RESULT_OK to the caller, remove any clear
                        // still queued on the handler, then finish; these casts require the view's
                        // context to be an Activity.
                        if (this.firstEntry.equals(str)) {
                            LockPreferences.savePasscode(this.context, str);
                            ((Activity) this.context).setResult(Activity.RESULT_OK);
                            if (this.handler != null) {
                                this.handler.removeCallbacks(this.clearRunnable);
                            }
                            ((Activity) this.context).finish();
                            // The ad is shown only if it finished loading; otherwise the screen
                            // just closes.
                            if (this.interstitialAd != null) {
                                this.interstitialAd.show((Activity) this.context);
                                return;
                            }
                            return;
                        }
                        // Mismatch: show the error on the next clear and go back to stage 0, so
                        // both entries must be typed again.
                        this.message = "Wrong passcode try again";
                        this.handler = new Handler();
                        this.handler.postDelayed(this.clearRunnable, 350);
                        this.setupStage = 0;
                    }
                } else if (str.equals(LockPreferences.getPasscode(this.context))) {
                    this.listener.onPasscodeAccepted();
                } else {
                    resetEntry();
                }
            }
        }
    }
}
