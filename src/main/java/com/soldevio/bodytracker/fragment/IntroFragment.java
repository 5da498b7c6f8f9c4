/*
 * One intro page. A factory stores a title, a description and a background image resource in the
 * fragment arguments, onCreate reads them back, and onViewCreated binds them to an image and two
 * text views. The title uses the black font and the description the light font, both loaded from
 * asset paths kept in string resources. Without arguments the page gets empty texts and resource
 * 0.
 */
package com.soldevio.bodytracker.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.soldevio.bodytracker.R;

/**
 * Intro page showing a title, a description and a background image.
 */
public class IntroFragment extends Fragment {
    /**
     * Keys shared by getInstance, which writes the arguments, and onCreate, which reads them.
     */
    private static final String ARG_TITLE = "ARG_TITLE";
    private static final String ARG_DESCRIPTION = "ARG_DESCRIPTION";
    private static final String ARG_RESOURCE = "ARG_RESOURCE";

    private String title;
    private String description;
    private int resource;

    /**
     *
     * @param title main title on intro view
     * @param description description on intro view
     * @param resource resource of background image
     * @return IntroFragment
     */
    public static IntroFragment getInstance(String title, String description, int resource) {
        // The values travel in the arguments bundle rather than in fields, so they are available
        // again when the system recreates the fragment.
        IntroFragment fragment = new IntroFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ARG_TITLE, title);
        bundle.putString(ARG_DESCRIPTION, description);
        bundle.putInt(ARG_RESOURCE, resource);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reading happens in onCreate, so the fields are set before onViewCreated uses them.
        if (getArguments() != null) {
            title = getArguments().getString(ARG_TITLE);
            description = getArguments().getString(ARG_DESCRIPTION);
            resource = getArguments().getInt(ARG_RESOURCE);
        } else {
            title = "";
            description = "";
            resource = 0;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_intro, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both fonts are loaded again on every view creation, through the application context's
        // assets.
        Typeface fontLight = Typeface.createFromAsset(getActivity().getApplicationContext().getAssets(),
                getString(R.string.custom_font_light));
        Typeface fontBold = Typeface.createFromAsset(getActivity().getApplicationContext().getAssets(),
                getString(R.string.custom_font_black));

        ImageView background = view.findViewById(R.id.intro_background);
        // This is the resource id from the arguments, or 0 when none were given.
        background.setImageResource(resource);

        TextView introTitle = view.findViewById(R.id.intro_title);
        introTitle.setTypeface(fontBold);
        introTitle.setText(title);

        TextView introDescription = view.findViewById(R.id.intro_description);
        introDescription.setTypeface(fontLight);
        introDescription.setText(description);
    }
}
