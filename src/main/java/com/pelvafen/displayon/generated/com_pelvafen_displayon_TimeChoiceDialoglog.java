package com.pelvafen.displayon.generated;

import com.pelvafen.displayon.TimeChoiceDialog;
import com.pelvafen.easylog.Logger;

import org.aspectj.lang.JoinPoint;

/**
 * Logging aspect of TimeChoiceDialog: on the dialog's initialization it gives the dialog its
 * Logger, tagged with the dialog's class name.
 */
public class com_pelvafen_displayon_TimeChoiceDialoglog {

    private static final com_pelvafen_displayon_TimeChoiceDialoglog INSTANCE =
            new com_pelvafen_displayon_TimeChoiceDialoglog();

    public static com_pelvafen_displayon_TimeChoiceDialoglog aspectOf() {
        return INSTANCE;
    }

    public void main(final JoinPoint joinPoint, final TimeChoiceDialog dialog) {
        dialog.setLog(new Logger(dialog.getClass().getSimpleName()));
    }
}
