/*
 * Popup callbacks PopupCycle drives: post shows it, dismiss hides it.
 */
package com.elrinia.trombone;

import androidx.appcompat.app.AppCompatActivity;

interface PopupCycleClient {
    void post(AppCompatActivity a);
    void dismiss();
}
