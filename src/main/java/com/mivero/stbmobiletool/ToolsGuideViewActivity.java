/*
 * Start screen that applies a saved or system language before building its layout, sizes two
 * buttons to half the screen width, and launches either the remote scanner or InitActivity. The
 * language is kept in the private "language" preferences under "language_name" as Locale.toString
 * text. switchLanguage both applies a locale to the resources and saves it. Picking a language
 * from the settings dialog applies it, then finishes and restarts this activity so the layout
 * reloads with strings of the new locale.
 */
package com.mivero.stbmobiletool;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.elnodex.dvbtoip.InitActivity;

import java.util.Locale;

import mivero.mobile.MobileControlScanActivity;
import mivero.mobile.SoftwareConfig;

public class ToolsGuideViewActivity extends Activity
{
    /**
     * Editor for the language preferences; it is set in onCreate before switchLanguage uses it, so
     * switchLanguage cannot run earlier.
     */
    SharedPreferences.Editor editor;
    private static final String TAG = "Mivero";
    SharedPreferences preferences;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        String lan = Locale.getDefault().getLanguage();
        String cou = Locale.getDefault().getCountry();
        // Default text such as "en_US"; if the country is empty it becomes "en_", which split
        // below turns into just ["en"] because trailing empty strings are dropped.
        String default_locale = lan + '_' +cou;
        Log.d(TAG,"default_locale: "+default_locale);
        
        preferences = getSharedPreferences("language", MODE_PRIVATE);
        editor = preferences.edit();
        
        String[] languageStrArray = preferences.getString("language_name", default_locale).split("_");
        
        Locale mlocale;
        // Two parts give language and country, so "de_DE" gives Locale("de","DE"); anything else
        // uses only the first part as the language, as with "en".
        if(languageStrArray.length == 2){
            mlocale = new Locale(languageStrArray[0], languageStrArray[1]);
        }
        else{
            mlocale = new Locale(languageStrArray[0]);
        }
        
        // Must come before setContentView so the inflated layout and title resolve strings in the
        // chosen locale; it also writes the choice back to preferences.
        switchLanguage(mlocale);
        
        setContentView(R.layout.toolsguide);
        setTitle(R.string.app_name);
                
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        
        Button btnOpenNewRemote = (Button) findViewById(R.id.btnOpenRemote);
        // Each button takes half the display width in pixels.
        btnOpenNewRemote.setWidth(dm.widthPixels / 2);
        
        Button btnOpenNewBig2Small = (Button) findViewById(R.id.btnOpenB2S);
        btnOpenNewBig2Small.setWidth(dm.widthPixels / 2);
    }
    
    public void OpenNewRemote(View v)
    {
        Intent myIntent = new Intent(ToolsGuideViewActivity.this, MobileControlScanActivity.class);
        startActivity(myIntent);
    }
    
    public void OpenNewBig2Small(View v)
    {
        Intent myIntent = new Intent(ToolsGuideViewActivity.this, InitActivity.class);
        startActivity(myIntent);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, Menu.FIRST, 1, R.string.settings);
        menu.add(Menu.NONE, Menu.FIRST + 1, 2, R.string.about);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == Menu.FIRST) {
            // Preselects English (index 0) whatever the saved language is; index 0 maps to
            // Locale.ENGLISH, saved as "en", and index 1 to Locale.GERMANY, saved as "de_DE".
            new AlertDialog.Builder(this)
            .setTitle("Language")
            .setIcon(android.R.drawable.ic_dialog_info)
            .setSingleChoiceItems(new String[]{"English", "German"}, 0, 
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        Log.d(TAG,"which: " + which);
                        if(which == 0){
                            switchLanguage(Locale.ENGLISH);
                            // Restarting the activity rebuilds its views from the resources that
                            // switchLanguage just updated.
                            finish();
                            Intent it = new Intent(ToolsGuideViewActivity.this, ToolsGuideViewActivity.class);    
                            startActivity(it);    
                        }else if(which == 1){
                            switchLanguage(Locale.GERMANY);
                            finish();
                            Intent it = new Intent(ToolsGuideViewActivity.this, ToolsGuideViewActivity.class);    
                            startActivity(it);    
                        }
                        dialog.dismiss();
                    }
                }
            ).setNegativeButton("Cancel", null)
            .show();
        }
        
        else if (item.getItemId() == Menu.FIRST + 1) {
        
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        // The title appends SoftwareConfig.SOFTVERSION to the localized about string; the OK
        // button only closes the dialog.
        dialog.setTitle(getResources().getString(R.string.about)+"  "+SoftwareConfig.SOFTVERSION);
        dialog.setMessage(R.string.about_content);
        dialog.setPositiveButton(R.string.ok,
            new DialogInterface.OnClickListener() 
        {
            @Override
            public void onClick(DialogInterface dialog,
                    int which) {
            }
        });
        dialog.show();

        }
        return super.onOptionsItemSelected(item);
    }
    
    public void switchLanguage(Locale locale)
    {
        Resources r = getResources();
        Configuration config = r.getConfiguration();
        DisplayMetrics dm = r.getDisplayMetrics();
        // Changes the locale of this activity's Resources in place.
        config.locale = locale;
        r.updateConfiguration(config, dm);
        //save user choice
        editor.putString("language_name", locale.toString());
        // commit writes synchronously, and the stored form is locale.toString(), which onCreate
        // splits on "_" to rebuild the Locale.
        editor.commit();
    }
}
