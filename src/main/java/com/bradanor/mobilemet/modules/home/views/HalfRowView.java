/*
 * Hosts two tile fragments, in R.id.leftContainer and R.id.rightContainer. The caller sets either
 * or both halves and adds the row. Once the row's view exists, one child transaction places the
 * given halves, and the child fragment manager owns them from then on.
 */
package com.bradanor.mobilemet.modules.home.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.wsil.android.weather.R;

/**
 * A row of the home page holding two tiles side by side, each half its width.
 */
public class HalfRowView extends Fragment {

    /**
     * Either half may stay null, which leaves that container empty on a fresh row.
     */
    private BaseTileView leftFragment;
    private BaseTileView rightFragment;

    /**
     * The tile view of the left half, given before the row's view is created.
     */
    public void setLeftFragment(BaseTileView view) {
        this.leftFragment = view;
    }

    /**
     * The tile view of the right half, given before the row's view is created.
     */
    public void setRightFragment(BaseTileView view) {
        this.rightFragment = view;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.half_row_view, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A restored row has no tile views given; its child fragment manager brings the tiles
        // back.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        if(leftFragment != null) {
            transaction.replace(R.id.leftContainer, leftFragment);
        }
        if(rightFragment != null) {
            transaction.replace(R.id.rightContainer, rightFragment);
        }
        transaction.commit();
    }
}
