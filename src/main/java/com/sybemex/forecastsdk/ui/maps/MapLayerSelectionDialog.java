/*
 * Builds an AlertDialog from four arguments: the overlay and severe options as parcelable arrays,
 * the selected overlay id, and the selected severe ids. Overlays become radio buttons in one group
 * and severe layers become check boxes, each tagged with its option so the picks can be read back.
 * Done collects the checked overlay and boxes and passes them to the parent fragment as
 * OnLayersSelectedListener; Cancel closes without reporting. The dialog must therefore be shown
 * through the child fragment manager of a fragment that implements the listener.
 */
package com.sybemex.forecastsdk.ui.maps;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.sybemex.forecastsdk.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The map layer picker: one primary overlay and any of the secondary layers, from the arguments
 * MapProductController.buildBundleForMapLayersActivity makes. Done reports the picks to the
 * fragment that showed the dialog.
 */
public class MapLayerSelectionDialog extends DialogFragment {

    /** Hears the layers picked; the parent fragment of the dialog implements it. */
    public interface OnLayersSelectedListener {
        void onLayersSelected(@NonNull MapOverlayOption overlay, @NonNull int[] severeIds);
    }

    /**
     * A product the picker lists: its name, its id in the product table and its transparency in
     * percent.
     */
    public static class MapOverlayOption implements Parcelable {
        public final String displayName;
        public final int id;
        public final int transparency;

        public MapOverlayOption(String displayName, int id, int transparency) {
            this.displayName = displayName;
            this.id = id;
            this.transparency = transparency;
        }

        /**
         * Reads the fields in the same order writeToParcel writes them (string, id, transparency);
         * changing one order without the other mixes up the values.
         */
        protected MapOverlayOption(Parcel in) {
            displayName = in.readString();
            id = in.readInt();
            transparency = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(displayName);
            dest.writeInt(id);
            dest.writeInt(transparency);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Lets the options travel in the arguments bundle as a parcelable array and be rebuilt
         * when the dialog is restored.
         */
        public static final Creator<MapOverlayOption> CREATOR = new Creator<MapOverlayOption>() {
            @Override
            public MapOverlayOption createFromParcel(Parcel in) {
                return new MapOverlayOption(in);
            }

            @Override
            public MapOverlayOption[] newArray(int size) {
                return new MapOverlayOption[size];
            }
        };
    }

    private final List<RadioButton> overlayButtons = new ArrayList<>();
    private final List<CheckBox> severeBoxes = new ArrayList<>();

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Bundle args = requireArguments();
        // When the key is missing this is -1, which matches no option unless one has id -1, so no
        // radio button starts checked.
        int selectedOverlay = args.getInt("selectedOverlay", -1);
        int[] selectedSevere = args.getIntArray("selectedSevereArray");

        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_map_layers, null);
        RadioGroup overlays = view.findViewById(R.id.map_layers_overlays);
        LinearLayout severe = view.findViewById(R.id.map_layers_severe);

        for (Parcelable parcelable : args.getParcelableArray("overlays")) {
            MapOverlayOption option = (MapOverlayOption) parcelable;
            RadioButton button = new RadioButton(requireContext());
            // A RadioGroup tracks its checked child by view id, so each button needs a unique id
            // for the group to keep only one checked.
            button.setId(View.generateViewId());
            button.setText(option.displayName);
            button.setTag(option);
            // The button is added to the group before setChecked, so the group sees the check and
            // unchecks any other button.
            overlays.addView(button);
            button.setChecked(option.id == selectedOverlay);
            overlayButtons.add(button);
        }
        for (Parcelable parcelable : args.getParcelableArray("severe")) {
            MapOverlayOption option = (MapOverlayOption) parcelable;
            CheckBox box = new CheckBox(requireContext());
            box.setText(option.displayName);
            box.setTag(option);
            box.setChecked(contains(selectedSevere, option.id));
            severe.addView(box);
            severeBoxes.add(box);
        }

        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.sdk_map_layers_title)
                .setView(view)
                .setPositiveButton(R.string.sdk_map_layers_done, (dialog, which) -> reportPicks())
                .setNegativeButton(R.string.sdk_map_layers_cancel, null)
                .create();
    }

    /**
     * A null array contains nothing, so with no selected severe ids every box starts unchecked.
     */
    private static boolean contains(@Nullable int[] ids, int id) {
        if (ids != null) {
            for (int each : ids) {
                if (each == id) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Reports the checked overlay and layers; with no overlay checked there is nothing to show. */
    private void reportPicks() {
        MapOverlayOption overlay = null;
        // The group lets at most one button be checked, so this loop finds that one.
        for (RadioButton button : overlayButtons) {
            if (button.isChecked()) {
                overlay = (MapOverlayOption) button.getTag();
            }
        }
        // Returning here closes the dialog without calling the listener.
        if (overlay == null) {
            return;
        }

        List<Integer> picked = new ArrayList<>();
        for (CheckBox box : severeBoxes) {
            if (box.isChecked()) {
                picked.add(((MapOverlayOption) box.getTag()).id);
            }
        }
        // The ids are copied in the order the boxes appear; for example, with boxes 1 and 3
        // checked the array holds their two ids in that order.
        int[] severeIds = new int[picked.size()];
        for (int i = 0; i < severeIds.length; i++) {
            severeIds[i] = picked.get(i);
        }

        ((OnLayersSelectedListener) requireParentFragment()).onLayersSelected(overlay, severeIds);
    }
}
