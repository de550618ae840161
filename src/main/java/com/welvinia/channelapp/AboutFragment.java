/*
 * Shows a label and a description in the about_fragment layout, taking both strings from the
 * fragment's argument bundle so they are still there when the framework re-creates the fragment.
 */
package com.welvinia.channelapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class AboutFragment extends Fragment {
    /**
     * Stores both strings under the keys label and description, which onCreateView reads back.
     * Create the fragment only through this method, or getArguments() is null there.
     */
    static AboutFragment newInstance(String label, String description) {
        AboutFragment fragment = new AboutFragment();
        Bundle args = new Bundle();
        args.putString("label", label);
        args.putString("description", description);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching, since the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.about_fragment, container, false);
        ((TextView) view.findViewById(R.id.aboutLabel)).setText(getArguments().getString("label"));
        ((TextView) view.findViewById(R.id.aboutDescription)).setText(getArguments().getString("description"));
        return view;
    }
}
