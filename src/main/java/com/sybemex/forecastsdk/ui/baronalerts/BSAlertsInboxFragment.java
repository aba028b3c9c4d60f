/*
 * Keeps a sorted copy of the storage manager's alerts in shownAlerts, which the adapter lists
 * directly, and reloads it on resume, after each successful server update and after each deletion.
 * Deleting records the alert's id in shared preferences before removing it from storage, and each
 * successful update removes alerts whose ids are recorded, then keeps only the ids it met. The
 * switch mirrors BaronForecast's alerts state; toggling it calls enableAlerts or disableAlerts,
 * and a success also starts an update. Replies that arrive after the view is gone only reset
 * state, log and prune storage.
 */
package com.sybemex.forecastsdk.ui.baronalerts;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BSAlertStorageManager;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.interfaces.CompletionHandler;
import com.sybemex.forecastsdk.models.BSWeatherAlert;
import com.sybemex.forecastsdk.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The alerts inbox: the alerts the alerts server sent for the user's locations, newest first,
 * brought up to date from the server whenever the inbox shows. Tapping an alert shows its full
 * text and marks it read; a long press deletes it after asking. A switch above the list turns
 * push alerts on or off, unless the host shows the inbox only (int argument "inboxOnly" = 1).
 * With "allowDone" = 1 a Done action closes the host activity.
 */
public class BSAlertsInboxFragment extends Fragment {
    private static final String TAG = "BSAlertsInbox";
    /**
     * The ids of the alerts the user deleted. The server keeps sending an alert while it is in
     * force, so each update deletes these again.
     */
    private static final String PREFS = "com.sybemex.bsalerts.inbox";
    /**
     * Key of a string set of alert ids, read through deletedIds and rewritten by delete and
     * deleteDeletedAgain.
     */
    private static final String KEY_DELETED = "deleted";

    /**
     * Read once in onCreate from the arguments; only the int 1 turns either flag on.
     */
    private boolean inboxOnly;
    private boolean allowDone;
    /**
     * Backs the adapter directly, so it is changed only together with notifyDataSetChanged, and
     * list positions index straight into it.
     */
    private final List<BSWeatherAlert> shownAlerts = new ArrayList<>();
    private AlertsAdapter adapter;
    private SwitchCompat alertsSwitch;
    private ProgressBar progress;
    /**
     * Set while a retrieveAlerts call is out, so a resume or a switch success during it starts no
     * second call; both callbacks clear it.
     */
    private boolean updating;

    /**
     * Held in a field so showSwitchState can detach and reattach it, keeping a programmatic
     * setChecked from calling setAlertsOn.
     */
    private final CompoundButton.OnCheckedChangeListener switchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton button, boolean on) {
            setAlertsOn(on);
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        inboxOnly = args != null && args.getInt("inboxOnly", 0) == 1;
        allowDone = args != null && args.getInt("allowDone", 0) == 1;
        // The menu holding Done is inflated only when the host allows it.
        setHasOptionsMenu(allowDone);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bsalerts_inbox, container, false);
        alertsSwitch = view.findViewById(R.id.bsalerts_switch);
        // GONE rather than INVISIBLE, so the list takes the switch's space.
        alertsSwitch.setVisibility(inboxOnly ? View.GONE : View.VISIBLE);
        progress = view.findViewById(R.id.bsalerts_progress);

        ListView list = view.findViewById(R.id.bsalerts_list);
        // Created per view around shownAlerts, so the list shows whatever showAlerts last put
        // there.
        adapter = new AlertsAdapter(inflater.getContext());
        list.setAdapter(adapter);
        // Shown whenever shownAlerts is empty, including before the first update returns.
        list.setEmptyView(view.findViewById(R.id.bsalerts_empty));
        // The position maps straight into shownAlerts because the adapter's items are that same
        // list.
        list.setOnItemClickListener((parent, row, position, id) -> open(shownAlerts.get(position)));
        list.setOnItemLongClickListener((parent, row, position, id) -> {
            confirmDelete(shownAlerts.get(position));
            // Returning true consumes the long press, so no item click follows it.
            return true;
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Order matters: the switch and the stored alerts show at once, then update fetches in the
        // background and redraws only on success.
        showSwitchState();
        showAlerts();
        update();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.bsalerts_inbox_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.bsalerts_done) {
            requireActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Whether the view is still there for a reply that arrives late. */
    private boolean hasView() {
        // isAdded alone is not enough: after onDestroyView the fragment can still be added with no
        // view, while progress and alertsSwitch still point at the old views.
        return isAdded() && getView() != null;
    }

    // ---ALERTS---

    /**
     * Shows the stored alerts, newest first.
     */
    private void showAlerts() {
        shownAlerts.clear();
        shownAlerts.addAll(BSAlertStorageManager.getInstance().getAlerts());
        // Comparing b to a sorts descending; an alert with no issue date counts as time 0 and
        // sinks to the end, e.g. times 5, null, 9 come out as 9, 5, null.
        Collections.sort(shownAlerts, (a, b) -> Long.compare(issueTime(b), issueTime(a)));
        adapter.notifyDataSetChanged();
    }

    private static long issueTime(BSWeatherAlert alert) {
        return alert.getIssueDate() == null ? 0 : alert.getIssueDate().getTime();
    }

    /**
     * Fetches the notices from the alerts server into the stored alerts, while push alerts are
     * on: a device not subscribed has no notices.
     */
    private void update() {
        // Returns at once while alerts are off, so the progress bar never shows then, and while a
        // call is running.
        if (updating || !BaronForecast.getInstance().isBaronAlertsActive()) {
            return;
        }
        updating = true;
        progress.setVisibility(View.VISIBLE);
        BSAlertStorageManager.getInstance().retrieveAlerts(new CompletionHandler() {
            @Override
            public void onSuccess() {
                // Cleared before the view check so a reply arriving after the view is gone still
                // lets the next resume update.
                updating = false;
                // Runs even without a view, so the stored alerts lose the user's deletions either
                // way.
                deleteDeletedAgain();
                if (hasView()) {
                    progress.setVisibility(View.GONE);
                    showAlerts();
                }
            }

            @Override
            public void onFailure(@NonNull Throwable throwable) {
                updating = false;
                // Uses the application context because requireContext would throw once the
                // fragment has detached.
                Logger.eLog(TAG, "Updating the alerts failed: " + throwable.getMessage(), BaronForecast.getInstance().getApplicationContext());
                if (hasView()) {
                    progress.setVisibility(View.GONE);
                    Toast.makeText(requireContext(), R.string.bsalerts_refresh_failed, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Marks the alert read and shows its full text, with a way to delete it.
     */
    private void open(final BSWeatherAlert alert) {
        // Saved before the dialog opens, so the read mark persists whether the user then closes or
        // deletes.
        alert.setRead(true);
        BSAlertStorageManager.getInstance().save();
        // Redraws the row so its title turns normal weight and its dot hides.
        adapter.notifyDataSetChanged();
        new AlertDialog.Builder(requireContext())
                .setTitle(alert.getTitle())
                .setMessage(alert.getMessageText(false) + "\n\n" + alert.getNoticeText())
                .setPositiveButton(R.string.bsalerts_close, null)
                .setNegativeButton(R.string.bsalerts_delete, (dialog, which) -> delete(alert))
                .show();
    }

    private void confirmDelete(final BSWeatherAlert alert) {
        new AlertDialog.Builder(requireContext())
                .setTitle(alert.getTitle())
                .setMessage(R.string.bsalerts_confirm_delete)
                .setPositiveButton(R.string.bsalerts_delete, (dialog, which) -> delete(alert))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void delete(BSWeatherAlert alert) {
        Set<String> deleted = deletedIds();
        // The id is recorded before the alert is removed, so a later resend of the same alert is
        // deleted again by the next update.
        deleted.add(alert.getAlertId());
        prefs().edit().putStringSet(KEY_DELETED, deleted).apply();
        BSAlertStorageManager.getInstance().deleteAlert(alert);
        // Reloads from storage instead of editing shownAlerts, keeping the list in step with the
        // manager and its sort.
        showAlerts();
    }

    /**
     * Deletes the alerts the server sent again after the user deleted them. An id the server no
     * longer sends is forgotten.
     */
    private void deleteDeletedAgain() {
        Set<String> deleted = deletedIds();
        Set<String> sentAgain = new HashSet<>();
        List<BSWeatherAlert> toDelete = new ArrayList<>();
        // Scans the freshly retrieved alerts; e.g. recorded ids {A, B} with the server sending A
        // and C deletes A and leaves only {A} recorded.
        for (BSWeatherAlert alert : BSAlertStorageManager.getInstance().getAlerts()) {
            if (deleted.contains(alert.getAlertId())) {
                sentAgain.add(alert.getAlertId());
                toDelete.add(alert);
            }
        }
        // The storage call is skipped when nothing matched.
        if (!toDelete.isEmpty()) {
            BSAlertStorageManager.getInstance().deleteAlerts(toDelete);
        }
        // Written even when empty, which clears every recorded id.
        prefs().edit().putStringSet(KEY_DELETED, sentAgain).apply();
    }

    private Set<String> deletedIds() {
        // Copied because the set SharedPreferences returns must not be changed in place and delete
        // adds to it; an absent key gives an empty set.
        return new HashSet<>(prefs().getStringSet(KEY_DELETED, Collections.<String>emptySet()));
    }

    private static SharedPreferences prefs() {
        // Goes through BaronForecast's application context, so it works from callbacks after the
        // fragment has detached.
        return BaronForecast.getInstance().getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // ---PUSH ALERTS SETTING---

    private void showSwitchState() {
        // Detaching first keeps setChecked from reaching setAlertsOn, which would enable or
        // disable alerts again.
        alertsSwitch.setOnCheckedChangeListener(null);
        alertsSwitch.setChecked(BaronForecast.getInstance().isBaronAlertsActive());
        alertsSwitch.setOnCheckedChangeListener(switchListener);
    }

    /**
     * Turns push alerts on or off; the switch waits for the outcome, then shows the state the
     * SDK is in.
     */
    private void setAlertsOn(final boolean on) {
        // Disabled so no second toggle starts while one is pending; each callback re-enables it
        // when the view is still there.
        alertsSwitch.setEnabled(false);
        CompletionHandler done = new CompletionHandler() {
            @Override
            public void onSuccess() {
                if (hasView()) {
                    alertsSwitch.setEnabled(true);
                    // Shows the SDK's actual state rather than trusting the tapped position.
                    showSwitchState();
                    // After turning alerts on this fetches notices; after turning them off update
                    // returns at once.
                    update();
                }
            }

            @Override
            public void onFailure(@NonNull Throwable throwable) {
                Logger.eLog(TAG, "Turning push alerts " + (on ? "on" : "off") + " failed: " + throwable.getMessage(), BaronForecast.getInstance().getApplicationContext());
                if (hasView()) {
                    alertsSwitch.setEnabled(true);
                    // On failure the switch flips back to the SDK's unchanged state.
                    showSwitchState();
                    Toast.makeText(requireContext(), on ? R.string.bsalerts_enable_failed : R.string.bsalerts_disable_failed, Toast.LENGTH_LONG).show();
                }
            }
        };
        if (on) {
            BaronForecast.getInstance().enableAlerts(done);
        } else {
            BaronForecast.getInstance().disableAlerts(done);
        }
    }

    /**
     * A row per alert: its title, its locations and how long ago it was issued; an unread alert
     * has a bold title and a dot.
     */
    private class AlertsAdapter extends ArrayAdapter<BSWeatherAlert> {
        AlertsAdapter(Context context) {
            // Resource 0 because getView inflates its own row; the list passed is shownAlerts
            // itself, so the adapter sees its changes.
            super(context, 0, shownAlerts);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // A recycled row keeps its old state, so every field, the typeface and the dot's
            // visibility are all set on each call.
            View row = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.bsalerts_inbox_row, parent, false);
            BSWeatherAlert alert = getItem(position);
            TextView title = row.findViewById(R.id.bsalerts_row_title);
            title.setText(alert.getTitle());
            title.setTypeface(null, alert.isRead() ? Typeface.NORMAL : Typeface.BOLD);
            ((TextView) row.findViewById(R.id.bsalerts_row_locations)).setText(alert.getLocationsListString());
            ((TextView) row.findViewById(R.id.bsalerts_row_time)).setText(alert.getFormattedTimeAgoString());
            // INVISIBLE keeps the dot's space, so titles line up in read and unread rows.
            row.findViewById(R.id.bsalerts_row_unread).setVisibility(alert.isRead() ? View.INVISIBLE : View.VISIBLE);
            return row;
        }
    }
}
