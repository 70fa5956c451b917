/*
 * Lets the user pick one of nine lock screen backgrounds and asks for an in-app review when the
 * screen opens. Each bgN button stores N under "selecttheme" in SettingPreference, which
 * PinLockScreenActivity reads to choose its image, then commits the value and closes the screen.
 * The review request runs asynchronously, and only a successful request launches the review flow
 * on this activity.
 */
package velnelia.kittycatpasscodelockscreen;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

public class WallpaperActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * One editor reused by onClick; it is written out only after a known button is tapped.
     */
    SharedPreferences.Editor mEditor;
    SharedPreferences mPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_walpaer);

        ReviewManager manager = ReviewManagerFactory.create(this);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        // Completes later; showReviewIfReady launches the flow only if the request succeeded.
        request.addOnCompleteListener(task -> showReviewIfReady(manager, task));

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.BLACK);
        window.setNavigationBarColor(Color.BLACK);
        mPreferences = getSharedPreferences("SettingPreference", MODE_PRIVATE);
        mEditor = mPreferences.edit();
        ((Button) findViewById(R.id.bg1)).setOnClickListener(this);
        ((Button) findViewById(R.id.bg2)).setOnClickListener(this);
        ((Button) findViewById(R.id.bg3)).setOnClickListener(this);
        ((Button) findViewById(R.id.bg4)).setOnClickListener(this);
        ((Button) findViewById(R.id.bg5)).setOnClickListener(this);
        ((Button) findViewById(R.id.bg6)).setOnClickListener(this);
        ((Button) findViewById(R.id.bg7)).setOnClickListener(this);
        ((Button) findViewById(R.id.bg8)).setOnClickListener(this);
        ((Button) findViewById(R.id.bg9)).setOnClickListener(this);

        Toast.makeText(this, "Tap to select Background",Toast.LENGTH_SHORT).show();

    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View v) {

        // Each id maps to its theme number, for example bg3 stores 3; an unknown id returns before
        // anything is saved or the screen closes.
        switch (v.getId()) {
            case R.id.bg1: {
                mEditor.putInt("selecttheme", 1);
                break;
            }
            case R.id.bg2: {
                mEditor.putInt("selecttheme", 2);
                break;

            }
            case R.id.bg3: {
                mEditor.putInt("selecttheme", 3);
                break;

            }
            case R.id.bg4: {
                mEditor.putInt("selecttheme", 4);
                break;

            }
            case R.id.bg5: {
                mEditor.putInt("selecttheme", 5);
                break;

            }
            case R.id.bg6: {
                mEditor.putInt("selecttheme", 6);
                break;

            }
            case R.id.bg7: {
                mEditor.putInt("selecttheme", 7);
                break;

            }
            case R.id.bg8: {
                mEditor.putInt("selecttheme", 8);
                break;

            }
            case R.id.bg9: {
                mEditor.putInt("selecttheme", 9);
                break;

            }
            default:
                return;

        }

        // commit writes synchronously, so the choice is stored before the screen closes and before
        // the lock screen next reads it.
        mEditor.commit();
        Toast.makeText(getApplicationContext(), "Background Selected", Toast.LENGTH_LONG).show();

        finish();

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    @Override
    public void onResume() {
        super.onResume();
    }
    private void showReviewIfReady(ReviewManager manager, Task<ReviewInfo> task) {

        // If the request fails, no prompt is shown and no error is reported.
        if (task.isSuccessful()) {
            // We can get the ReviewInfo object
            ReviewInfo reviewInfo = task.getResult();

            // Play decides whether the review UI actually appears; completion does not tell
            // whether the user left a review.
            Task<Void> flow = manager.launchReviewFlow(this, reviewInfo);

            flow.addOnCompleteListener(result -> {
                // Nothing to do once the review flow has finished.
            });
        }
    }

}
