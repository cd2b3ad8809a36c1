/*
 * Shows the layout names as a single-choice dialog for one module. The caller sets moduleId,
 * module and listener on the public fields before showing it. module only picks the checked row,
 * while moduleId is where a pick is saved. A tap writes the chosen name to the database, tells the
 * listener, then dismisses; the dismiss listener hears of each dismissal after the framework's own
 * handling.
 */
package app.feed.list;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Arrays;

/** The layout picker of a module's list; the chosen layout is kept for the module. */
public class LayoutPickerFragment extends DialogFragment {
    /** Every layout the list knows. */
    public static final String[] LAYOUTS = {"LIST", "LIST_RICH", "GRID", "GRID_COMPACT", "TILE", "CARD_FLAT",
            "CARD_MAGAZINE", "CARD_MAGAZINE_X2", "CARD_MAGAZINE_X3",
            "CARD_MAGAZINE_FLAT", "CARD_MAGAZINE_FLAT_X2", "CARD_MAGAZINE_FLAT_X3"};

    public interface LayoutSelectListener {
        void onLayoutSelected(String layout);
    }

    public Long moduleId;
    public Module module;
    public LayoutSelectListener listener;
    private DialogInterface.OnDismissListener onDismissListener;

    public static LayoutPickerFragment create() {
        return new LayoutPickerFragment();
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        onDismissListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // indexOf gives -1 when there is no module or its layout is not one of LAYOUTS, so no row
        // starts checked; a module on GRID checks row 2.
        int checked = module == null ? -1 : Arrays.asList(LAYOUTS).indexOf(module.getLayout());
        return new MaterialAlertDialogBuilder(requireActivity())
                .setSingleChoiceItems(LAYOUTS, checked, (dialog, which) -> {
                    ApplicationContext appContext = (ApplicationContext) requireActivity().getApplicationContext();
                    // which is the tapped row's index into LAYOUTS, so tapping row 0 saves LIST.
                    appContext.database.setModuleLayout(moduleId, LAYOUTS[which]);
                    if (listener != null)
                        listener.onLayoutSelected(LAYOUTS[which]);
                    dismiss();
                })
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (onDismissListener != null)
            onDismissListener.onDismiss(dialog);
    }
}
