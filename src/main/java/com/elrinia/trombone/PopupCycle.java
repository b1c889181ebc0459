/*
 * Keeps one popup client in step with an activity's pause and resume: startPopup posts at once
 * only when resumed, onPause hides the client but keeps it so onResume posts it again, and
 * dismissed forgets it unless the dismissal came from pausing.
 */
package com.elrinia.trombone;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class PopupCycle {
    PopupCycleClient client=null;
    GeoViewModel model;
    AppCompatActivity postActivity=null;
    boolean inPause;

    PopupCycle() {
        inPause=true;
    }
    /**
     * The model is fetched here, so dismissed must not run outside pause before startPopup.
     */
    void startPopup(PopupCycleClient c, AppCompatActivity a) {
        client=c;
        model = GeoViewModel.get(a.getApplication());
        if (!inPause) wrapPost(a);
    }
    void dismissed() {
        // this may be called for onPause dismiss, and that would clear postActivity while in post. Or forget the model, so do not clear in pause
        if (inPause) return;
        client=null;
        model.setInShowAsk(false);
        postActivity=null;
    }
    void onPause() {
        inPause=true;
        postActivity=null;
        if (client!=null) {
            client.dismiss();
        }
    }
    void onResume(AppCompatActivity a) {
        inPause=false;
        if (client!=null) wrapPost(a);
    }

    /**
     * Posts only once the root view is attached to a window; otherwise it waits for attachment and
     * then unregisters the listener so it fires once.
     */
    void wrapPost(AppCompatActivity a) {
        inPause=false;
        if (client==null) return;
        postActivity=a;
        View view=a.findViewById(android.R.id.content).getRootView();
        if (view.isAttachedToWindow()) {
            client.post(a);
        } else {
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    v.removeOnAttachStateChangeListener(this);
                    client.post(a);
                }
                @Override
                public void onViewDetachedFromWindow(View v) {
                }
            });
        }
    }
    AppCompatActivity getPostActivity() {
        return postActivity;
    }
    boolean activePopup() {
        return client != null;
    }
}
