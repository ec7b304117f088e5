package bratania.android.go;

import android.util.Log;

import bratania.android.underdogs.NonNull;

/**
 * A small logger that writes every message under one tag.
 */
public class Go {

    private final String tag;

    public Go(@NonNull String tag) {
        this.tag = tag;
    }

    public void d(String msg) {
        // String.valueOf logs "null" for a null message, since Log does not accept a null message.
        Log.d(tag, String.valueOf(msg));
    }

    public void i(String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public void e(Throwable t) {
        Log.e(tag, String.valueOf(t), t);
    }

}
