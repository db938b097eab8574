/*
 * Launcher settings screen: it initialises Settings before anything reads them, shows the
 * preferences from XML, and gives the "commands" preference a dialog with one text field. Pressing
 * OK hands the typed text, such as set(PORT,8091) or +debug, to CameraHelper.handleCommand with
 * this activity.
 */
package com.garbelio.webcam;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.widget.EditText;

import com.garbelio.webcam.utils.CameraHelper;
import com.garbelio.webcam.utils.MyDialogPreference;
import com.garbelio.webcam.utils.Settings;

/**
 * The launcher: "Start server" opens Rolling, and "Commands" runs what is typed in its dialog.
 */
public class Preferences extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come first, because every Settings getter reads the prefs field that init sets.
        Settings.init(this);
        CameraHelper.ensureLoaded();
        addPreferencesFromResource(R.xml.preferences);

        // One field and one dialog are built per onCreate, and nothing here clears the text after
        // OK.
        final EditText command = new EditText(this);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.commands)
                .setView(command)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        CameraHelper.handleCommand(Preferences.this, command.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        ((MyDialogPreference) findPreference("commands")).setDialog(dialog);
    }
}
