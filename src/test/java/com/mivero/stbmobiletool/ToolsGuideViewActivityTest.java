/*
 * Checks the start screen, ToolsGuideViewActivity: its two buttons and what they open, the
 * language menu, and the about dialog. launch builds the activity with the package's launch
 * intent, as the home screen would. pickLanguage picks an item in the language dialog and follows
 * the restart that the activity asks for by building a new instance from the intent it started.
 */
package com.mivero.stbmobiletool;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;


import com.elnodex.dvbtoip.InitActivity;

import mivero.mobile.MobileControlScanActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ToolsGuideViewActivityTest {

    static ToolsGuideViewActivity launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(ToolsGuideViewActivity.class, intent).setup().get();
    }

    static String buttonText(ToolsGuideViewActivity activity, int id) {
        return ((Button) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startScreenShowsTwoHalfWidthButtonsThatOpenBothParts() {
        ToolsGuideViewActivity activity = launch();
        assertEquals("STB Mobile Tool", activity.getTitle().toString());
        // Integer division, so for a 480-pixel-wide screen each button must be 240 pixels wide.
        int half = activity.getResources().getDisplayMetrics().widthPixels / 2;
        Button remote = activity.findViewById(R.id.btnOpenRemote);
        Button big2Small = activity.findViewById(R.id.btnOpenB2S);
        assertEquals(half, remote.getWidth());
        assertEquals(half, big2Small.getWidth());
        assertEquals("Remote Control", remote.getText().toString());

        // getNextStartedActivity removes the intent it returns, so the next call sees the
        // Big2Small start.
        remote.performClick();
        assertEquals(MobileControlScanActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        big2Small.performClick();
        assertEquals(InitActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void languageSwitchRestartsInGermanAndBack() {
        ToolsGuideViewActivity activity = launch();
        activity = pickLanguage(activity, 1);
        assertEquals("Fernbedienung", buttonText(activity, R.id.btnOpenRemote));
        // the choice is kept for the next start
        assertEquals("Fernbedienung", buttonText(launch(), R.id.btnOpenRemote));

        activity = pickLanguage(activity, 0);
        assertEquals("Remote Control", buttonText(activity, R.id.btnOpenRemote));
    }

    static ToolsGuideViewActivity pickLanguage(ToolsGuideViewActivity activity, int which) {
        // Menu item id 1 opens the language dialog; item 0 is English and 1 German.
        shadowOf(activity).clickMenuItem(1);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(which);
        // The activity finishes itself and starts a new copy to apply the language.
        assertEquals(true, activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(ToolsGuideViewActivity.class, restart).setup().get();
    }

    @Test
    public void aboutShowsVersionContentAndOk() {
        ToolsGuideViewActivity activity = launch();
        // Menu item id 2 opens the about dialog; its title is asserted exactly as shown.
        shadowOf(activity).clickMenuItem(2);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("About  1.0", shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.about_content), shadowOf(dialog).getMessage().toString());
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }
}
