/*
 * Keeps one Radio83186 and, only when run, removes dialog 3 from it and shows
 * unable_to_get_track_info in a long Toast. The radio serves as the Toast's Context.
 */
package com.mivorio.dev278432.app416902;

import android.widget.Toast;

// Referenced classes of package com.mivorio.dev278432.app416902:
//            Radio83186

final class Radio83186ErrorRunnable
    implements Runnable
{

    /**
     * Used both as the owner of the dialog and as the Toast's Context, so run must execute on a
     * Looper thread.
     */
    final Radio83186 radio;

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Removes dialog 3 and shows the failure message as a toast.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio83186ErrorRunnable(Radio83186 radio)
    {
        this.radio = radio;
    }
}
