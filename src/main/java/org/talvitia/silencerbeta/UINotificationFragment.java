/*
 * Builds the notification-catching settings page and shows whether notification access is on. On
 * creation it inflates the layout and, below API 18, swaps in other text and disables the toggle
 * button. On each resume, on API 18 and up, it copies a static flag from
 * SilencerNotificationHandler into the status text.
 */
package org.talvitia.silencerbeta;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class UINotificationFragment extends Fragment {

    /**
     * Set in onCreateView and read in onResume, which the fragment lifecycle runs after the view
     * exists.
     */
    private TextView enabledText;

    @Override
    public View onCreateView(         LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {

        View frag = inflater.inflate(R.layout.silencer_notifications, container, false);

        this.enabledText = (TextView)frag.findViewById(R.id.catch_notif_enabled);

        // Apply characteristics based on API level:
        TextView notifButtonText =  (TextView) frag.findViewById(R.id.catch_notif);
        Button notifButton = (Button) frag.findViewById(R.id.togglecatchnotifbutton);

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            notifButtonText.setText(R.string.catch_notif_text_v4);
            notifButton.setEnabled(false);
        }

        return frag;
    }

    @Override
    public void onResume(){
        super.onResume();
        // Read on every resume so the text reflects a change made while away from this screen;
        // below API 18 the layout's own text stays.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            boolean enabled =
                    SilencerNotificationHandler.notificationAccessEnabled;
            enabledText.setText(enabled ? R.string.catch_notif_enabled_true : R.string.catch_notif_enabled_false);

        }
    }

}
