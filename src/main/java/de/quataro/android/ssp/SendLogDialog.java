/*
 * Tapping this entry opens no dialog and instead starts a SendLogsTask with the context kept from
 * the constructor.
 */
package de.quataro.android.ssp;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

/**
 * Startet beim Antippen das Versenden der Logdaten.
 */
public class SendLogDialog extends DialogPreference {

    private Context context;

    public SendLogDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    public void onClick() {
        new SendLogsTask(context).execute();
    }
}
