/*
 * Builds a custom dialog from the dialog_my layout. The Builder collects a title, a message, two
 * button texts and two listeners. create() then sets the layout, fills both text views and binds
 * each button to its listener, together with the matching DialogInterface button constant. Nothing
 * here shows or dismisses the dialog: the caller shows what create() returns, and a listener must
 * dismiss it itself. Setters called after create() do not reach a dialog that was already made.
 */
package cn.welronex.ComSerial.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.welronex.ComSerial.R;

/**
 * Dialog with a title, a message and two buttons; each button hands the dialog and its which to
 * the listener given to the Builder.
 */
public class MyDialog extends Dialog {

    public MyDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private Context context;
        /**
         * Any of these stays null when its setter is never called, and create() then passes that
         * null straight to setText.
         */
        private String title, message, positiveText, negativeText;
        /**
         * Both listeners must be set before the buttons can be tapped: bind stores whatever it is
         * given, and a click on a button with a null listener throws NullPointerException.
         */
        private DialogInterface.OnClickListener positiveListener, negativeListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        public MyDialog create() {
            MyDialog dialog = new MyDialog(context);
            // The layout has to be in place first, because the findViewById calls below look
            // inside it.
            dialog.setContentView(R.layout.dialog_my);
            ((TextView) dialog.findViewById(R.id.dialog_title)).setText(title);
            ((TextView) dialog.findViewById(R.id.dialog_message)).setText(message);
            // The which argument lets one shared listener tell the buttons apart: BUTTON_POSITIVE
            // is -1 and BUTTON_NEGATIVE is -2.
            bind(dialog, R.id.dialog_positive, positiveText, positiveListener, DialogInterface.BUTTON_POSITIVE);
            bind(dialog, R.id.dialog_negative, negativeText, negativeListener, DialogInterface.BUTTON_NEGATIVE);
            return dialog;
        }

        /**
         * The parameters are final so that the anonymous handler can capture them.
         * setOnClickListener replaces any handler the button already had.
         */
        private void bind(final MyDialog dialog, int id, String text,
                          final DialogInterface.OnClickListener listener, final int which) {
            Button button = dialog.findViewById(id);
            button.setText(text);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener receives this MyDialog as its DialogInterface, so it can
                    // dismiss or cancel the dialog through that argument.
                    listener.onClick(dialog, which);
                }
            });
        }
    }
}
