package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stub of the support library's alert dialog under the obfuscated name the app uses. Its builder
 * hands each call on to the real AlertDialog.Builder.
 */
public class c {

    public static class a {
        private final AlertDialog.Builder builder;

        public a(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        /** the dialog can be cancelled */
        public a a() {
            builder.setCancelable(true);
            return this;
        }

        /** the dialog's content view */
        public a a(View view) {
            builder.setView(view);
            return this;
        }

        /** the listener of the OK button */
        public a a(DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /** the listener of cancelling */
        public a a(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        /** the dialog's message */
        public a b(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        /** the listener of the Cancel button */
        public a b(DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        /** creates the dialog */
        public AlertDialog b() {
            return builder.create();
        }
    }
}
