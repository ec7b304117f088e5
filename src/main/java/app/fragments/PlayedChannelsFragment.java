/*
 * Lays out two horizontal channel lists above the banner that AdsFragment puts in its container.
 * The lists are added as child fragments only on first creation, and a byte argument tells each
 * one which data it shows.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.R;

import bratania.android.underdogs.NonNull;

/**
 * The recently played and the most listened channels, each a {@link HorizontalChannelsFragment},
 * above a banner.
 */
public final class PlayedChannelsFragment extends AdsFragment {

    /**
     * AdsFragment looks for fragment__ads__banner_container in this view, and without it no banner
     * is shown.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment__played_channels, container, false);
    }//onCreateView()

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // After a recreation the child fragment manager brings them back by itself.
        if (savedInstanceState == null)
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.fragment__played_channels__recent,
                            newHorizontalChannelsFragment(HorizontalChannelsFragment.DATA_TYPE_RECENT_PLAYED))
                    .replace(R.id.fragment__played_channels__top_listened,
                            newHorizontalChannelsFragment(HorizontalChannelsFragment.DATA_TYPE_TOP_LISTENED))
                    .commit();
    }//onActivityCreated()

    /**
     * The data type rides in the fragment's arguments, so it is kept when the system recreates the
     * fragment.
     */
    @NonNull
    private static HorizontalChannelsFragment newHorizontalChannelsFragment(byte dataType) {
        final HorizontalChannelsFragment result = new HorizontalChannelsFragment();
        result.getArguments().putByte(HorizontalChannelsFragment.EXTRA_DATA_TYPE, dataType);
        return result;
    }//newHorizontalChannelsFragment()

}
