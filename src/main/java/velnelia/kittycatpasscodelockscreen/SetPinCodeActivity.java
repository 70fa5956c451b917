/*
 * Hosts the passcode-setting screen: a PasscodePagerAdapter in a ViewPager that opens at page
 * index 1, with Constant.isLockScreen cleared because PinLockScreenActivity sets it while it
 * shows.
 */
package velnelia.kittycatpasscodelockscreen;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import lock.ui.PasscodePagerAdapter;

public class SetPinCodeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changepin);

        getWindow().setNavigationBarColor(SetPinCodeActivity.this.getResources().getColor(R.color.black));

        Constant.isLockScreen = false;

        PasscodePagerAdapter mPasscodePagerAdapter = new PasscodePagerAdapter(this);
        ViewPager viewPager = findViewById(R.id.myViewPager);
        viewPager.setAdapter(mPasscodePagerAdapter);
        viewPager.setCurrentItem(1);
    }
}
