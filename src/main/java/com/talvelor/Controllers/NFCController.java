/*
 * Reports whether NFC is switched on, through the default adapter of the context given at
 * construction.
 */
package com.talvelor.Controllers;

import android.content.Context;
import android.nfc.NfcAdapter;

public class NFCController {
    private final Context context;

    public NFCController(Context context) {
        this.context = context;
    }

    /** True while NFC is on. */
    public boolean getState() {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        // A device without NFC hardware gets a null adapter and reports false.
        return adapter != null && adapter.isEnabled();
    }
}
