/*
 * Shows a simple dialog with a message and up to three buttons on the window registered for a
 * display id, and records the chosen button for polling. show builds the layout and displays it,
 * hide dismisses it and resets the choice, and done reports the choice as a one-based number. The
 * dialog's context comes from WindowRegistry, and CarLinkManager is refreshed each time a dialog
 * is shown.
 */
package hr.zalritro.arthur.common;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import hr.zalritro.arthur.common.carlink.CarLinkManager;

public class NativePopup {

    public NativePopup(long displayid) {
        mDisplayId = displayid;
    }
    
    /**
     * While mSelected is -1, its value at start and after hide, this returns 0; a selected index
     * of 0 returns 1.
     */
    public int done() {
        return (mSelected + 1);
    }
    
    public void hide() {
        mSelected = -1;
        if (mDialog != null) {
            // Exceptions from dismissing are ignored so that the reference and the choice are
            // still reset.
            try {
                mDialog.dismiss();
            } catch (Exception ex) {}
        }
        mDialog = null;
    }
    
    public void show(String title, String text, String bt1, String bt2, String bt3) {
        Context c = WindowRegistry.getContext(mDisplayId);
        mDialog = new Dialog(c);
        mDialog.setTitle(title);
        
        LinearLayout dialog_layout = new LinearLayout(c);
        dialog_layout.setOrientation(LinearLayout.VERTICAL);
        dialog_layout.setPadding(5, 5, 5, 5);
        
        TextView text_view = new TextView(c);
        text_view.setText(text);
        text_view.setPadding(10, 0, 10, 20);
        dialog_layout.addView(text_view);

        // Buttons are added in order, and the first null or empty label stops the sequence, so an
        // empty bt2 also leaves out bt3. Every exit path sets the content, refreshes
        // CarLinkManager and shows the dialog.
        if (bt1 != null && bt1.length() > 0) {
            Button button_first = new Button(c);
            button_first.setText(bt1);
            button_first.setOnClickListener(new PopupFirstButtonListener(this));
            dialog_layout.addView(button_first);
        } else {
            mDialog.setContentView(dialog_layout);
            CarLinkManager.getInstance().refresh();
            mDialog.show();
            return;
        }
        
        if (bt2 != null && bt2.length() > 0) {
            Button button_second = new Button(c);
            button_second.setText(bt2);
            button_second.setOnClickListener(new PopupSecondButtonListener(this));
            dialog_layout.addView(button_second);
        } else {
            mDialog.setContentView(dialog_layout);
            CarLinkManager.getInstance().refresh();
            mDialog.show();
            return;
        }
        
        if (bt3 != null && bt3.length() > 0) {
            Button button_third = new Button(c);
            button_third.setText(bt3);
            button_third.setOnClickListener(new PopupThirdButtonListener(this));
            dialog_layout.addView(button_third);
        } else {
            mDialog.setContentView(dialog_layout);
            CarLinkManager.getInstance().refresh();
            mDialog.show();
            return;
        }
        
        mDialog.setContentView(dialog_layout);
        CarLinkManager.getInstance().refresh();
        mDialog.show();
    }
    
    Dialog mDialog;
    int mSelected = -1;

    private long mDisplayId;
}
