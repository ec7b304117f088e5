package app.fragments;

import static app.SystemHelper.app;
import static app.SystemHelper.idle;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.R;
import bratania.android.fad7.ActivityWithFragments;
import bratania.android.fad7.Fad7;
import bratania.android.gi3.Gi3;

@RunWith(RobolectricTestRunner.class)
public class RadioChannelFiltersFragmentTest {

    private static final String RECEIVER = "receiver";

    /**
     * Stands for the channels fragment of the channel picker: it listens to the filter tabs.
     */
    public static class ChannelsFragment extends Fad7 {
        final List<Integer> tabs = new ArrayList<>();

        @Override
        protected IntentFilter shouldUseGi3() {
            return Gi3.newIntentFilter(null, getArguments().getString(RECEIVER));
        }

        @Override
        protected void onReceiveGi3Broadcast(BroadcastReceiver receiver, Intent intent, String action, Uri data) {
            super.onReceiveGi3Broadcast(receiver, intent, action, data);
            tabs.add(intent.getIntExtra(RadioChannelFiltersFragment.EXTRA_TAB_INDEX, -1));
        }
    }

    @Test
    public void broadcastsTheIndexOfTheSelectedTabToTheReceiverInItsArguments() {
        final Bundle filterArgs = new Bundle();
        filterArgs.putString(RadioChannelFiltersFragment.EXTRA_TAB_CHANGE_RECEIVER, "filter-1");
        final Bundle channelsArgs = new Bundle();
        channelsArgs.putString(RECEIVER, "filter-1");
        final ActivityWithFragments activity = Robolectric.buildActivity(ActivityWithFragments.class,
                new ActivityWithFragments.IntentBuilder(app(), ActivityWithFragments.class)
                        .setLayoutId(R.layout.fragment__radio_channel_selector)
                        .addFragment(RadioChannelFiltersFragment.class, R.id.fragment__radio_channel_filters, filterArgs)
                        .addFragment(ChannelsFragment.class, R.id.fragment__radio_channels, channelsArgs)
                        .build()).setup().get();
        final ChannelsFragment channels = (ChannelsFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment__radio_channels);
        final TabLayout tabLayout = activity.findViewById(R.id.tab_layout);
        assertEquals(3, tabLayout.getTabCount());

        tabLayout.getTabAt(RadioChannelFiltersFragment.TAB_RECENT).select();
        tabLayout.getTabAt(RadioChannelFiltersFragment.TAB_RECENT).select();
        tabLayout.getTabAt(RadioChannelFiltersFragment.TAB_ALL).select();
        idle();
        assertEquals(asList(RadioChannelFiltersFragment.TAB_RECENT, RadioChannelFiltersFragment.TAB_ALL), channels.tabs);

        activity.getSupportFragmentManager().beginTransaction().remove(channels).commitNow();
        tabLayout.getTabAt(RadioChannelFiltersFragment.TAB_FAVORITES).select();
        idle();
        assertEquals(2, channels.tabs.size());
    }

}
