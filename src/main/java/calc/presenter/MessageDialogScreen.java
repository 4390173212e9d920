/*
 * Carries the resource IDs that MessageDialog reads; the shorter constructors pass 0, which
 * MessageDialog treats as no title or as the default close button.
 */
package calc.presenter;

import com.mimevel.mvp.screen.Screen;

public final class MessageDialogScreen extends Screen {
    public MessageDialogScreen(int messageResId) {
        this(0, messageResId);
    }

    public MessageDialogScreen(int titleResId, int messageResId) {
        this(titleResId, messageResId, 0);
    }

    public MessageDialogScreen(int titleResId, int messageResId, int actionButtonResId) {
        super(MessageDialog::new);

        putInt("titleResId", titleResId);
        putInt("messageResId", messageResId);
        putInt("actionButtonResId", actionButtonResId);
    }
}
