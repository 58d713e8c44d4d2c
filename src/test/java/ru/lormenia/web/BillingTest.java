package ru.lormenia.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.StandInBillingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    @Before
    public void runBackgroundWorkInline() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void unpaidPurchaseIsOfferedAndBoughtForResult() {
        MainActivity activity = Host.startApp();
        assertTrue(Host.menu(activity).findItem(R.id.menu_disable_ad).isVisible());

        shadowOf(activity).clickMenuItem(R.id.menu_disable_ad);
        assertEquals(BillingHelper.AD_REQUEST_CODE, shadowOf(activity).getLastIntentSenderRequest().requestCode);

        activity.onActivityResult(BillingHelper.AD_REQUEST_CODE, Activity.RESULT_OK, new Intent());
        assertFalse(Host.menu(activity).findItem(R.id.menu_disable_ad).isVisible());
    }

    @Test
    public void ownedPurchaseIsNotOffered() {
        StandInBillingService playStore = Host.installPlayStore();
        playStore.purchase("disable_ad");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertFalse(Host.menu(activity).findItem(R.id.menu_disable_ad).isVisible());
    }
}
