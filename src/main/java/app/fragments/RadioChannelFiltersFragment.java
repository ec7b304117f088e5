/*
 * Hosts a TabLayout and reports each tab selection as an intent carrying the tab position. The
 * intent's action comes from the EXTRA_TAB_CHANGE_RECEIVER argument and is sent through
 * Gi3.sendBroadcast. When the fragment is shown as a dialog, the content view is inflated only for
 * the inflater that isUsedForAlertDialog accepts.
 */
package app.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.R;

import bratania.android.fad7.utils.Views;
import bratania.android.gi3.Gi3;
import bratania.android.underdogs.Param;

public final class RadioChannelFiltersFragment extends BaseFragment {

    private static final String ID = "2d5a6665-14e80ef9-e0424855-6b4105e7.RadioChannelFiltersFragment";

    /** {@link TabLayout}'s selected tab index. It will be one of {@link #TAB_ALL}, etc. */
    @Param(type = Param.Type.OUTPUT, dataTypes = {int.class}, required = true)
    public static final String EXTRA_TAB_INDEX = ID + ".TAB_INDEX";

    /**
     * Action of broadcast receiver to notify selected tab is changed.
     * The action will be sent along with extra {@link #EXTRA_TAB_INDEX}.
     */
    @Param(type = Param.Type.INPUT, dataTypes = {String.class}, required = true)
    public static final String EXTRA_TAB_CHANGE_RECEIVER = ID + ".TAB_CHANGE_RECEIVER";

    /**
     * Named positions for EXTRA_TAB_INDEX; the value sent is tab.getPosition(), so these hold only
     * while the layout's tabs stay in this order.
     */
    public static final int TAB_ALL = 0;
    public static final int TAB_FAVORITES = 1;
    public static final int TAB_RECENT = 2;

    private TabLayout tabLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = null;
        // As a dialog, content is inflated only when isUsedForAlertDialog accepts the inflater;
        // otherwise null is returned and tabLayout stays unset. When not a dialog, it is always
        // inflated.
        if (getShowsDialog()) {
            if (isUsedForAlertDialog(inflater)) {
                contentView = inflater.inflate(R.layout.fragment__radio_channel_filters, container, false);
                tabLayout = Views.findById(contentView, R.id.tab_layout);
            }
        } else {
            contentView = inflater.inflate(R.layout.fragment__radio_channel_filters, container, false);
            tabLayout = Views.findById(contentView, R.id.tab_layout);
        }

        return contentView;
    }// #onCreateView()

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs only when onCreateView returned a view, which is also when tabLayout was assigned.
        tabLayout.addOnTabSelectedListener(tabLayoutOnTabSelectedListener);
    }

    /**
     * Built at construction but reads the arguments only when a tab is selected, so the receiver
     * action can be set any time before then.
     */
    private final TabLayout.OnTabSelectedListener tabLayoutOnTabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // A missing or empty action turns selection into a no-op; no intent is sent.
            String action = getArguments().getString(EXTRA_TAB_CHANGE_RECEIVER);
            if (!TextUtils.isEmpty(action)) {
                Gi3.sendBroadcast(getContext(), new Intent(action).putExtra(EXTRA_TAB_INDEX, tab.getPosition()));
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            // Do nothing.
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            // Do nothing.
        }
    };
}
