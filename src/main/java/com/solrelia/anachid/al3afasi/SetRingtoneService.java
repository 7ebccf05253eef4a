package com.solrelia.anachid.al3afasi;

import android.app.IntentService;
import android.content.Intent;

/** SKELETON: to be completed. */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
