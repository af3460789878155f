/*
 * Obtains the record-audio permission, broadcasts a fixed action to this app's own package once it
 * is held, and then closes. On denial it closes without any broadcast.
 */
package com.evvodor.saehangulg1.handwritingpad2;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

public final class VoicePermissionActivity extends Activity {
    private static final String ACTION_GRANTED = "com.evvodor.saehangulg2.sammoeumhandwriting.r3.VOICE_PERMISSION_GRANTED";
    private static final int REQ_AUDIO = 22059;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the permission is already held, no dialog is shown and the grant is reported at
        // once.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            notifyGrantedAndFinish();
            return;
        }
        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_AUDIO);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a result for this activity's own request code whose first entry is a grant counts.
        // An empty result array, as after a cancelled dialog, falls through to a silent finish.
        if (requestCode == REQ_AUDIO && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            notifyGrantedAndFinish();
            return;
        }
        finish();
    }

    private void notifyGrantedAndFinish() {
        Intent intent = new Intent(ACTION_GRANTED).setPackage(getPackageName());
        sendBroadcast(intent);
        finish();
    }
}
