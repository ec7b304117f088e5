/*
 * Hosts one child container that shows either a region list or a channel list, and relays child
 * events to the owner. Children report through fad7Messenger, and their task id decides how
 * msg.what is read. A region click pushes a channel list for that region onto the child back stack
 * and forwards the region id and name. A channel click forwards the channel id, and soft-input
 * changes from either child toggle the banner ad. The last opened region is kept in settings, so a
 * fresh start reopens it. Back pops the channel list while the channel manager tab is current.
 */
package app.fragments;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.R;
import app.activities.MainActivity;
import app.utils.AppSettings;

import bratania.android.fad7.Fad7;
import bratania.android.fad7.Fad7Handler;
import bratania.android.fad7.MessengerProvider;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.Param;

/**
 * A manager for radio channels.
 */
public final class RadioChannelManagerFragment extends
        AdsFragment implements
        MessengerProvider<Fad7> {

    private static final String UUID = "d5df1606-1600-4b8c-9a32-46607cd63e77";
    private static final String CLASSNAME = RadioChannelManagerFragment.class.getName();

    /**
     * Optional.
     * <p>Data type is {@code long}.</p>
     */
    @Param(type = Param.Type.INPUT, dataTypes = {long.class})
    private static final String KEY_LAST_SELECTED_RADIO_REGION_ID = CLASSNAME + ".LAST_SELECTED_RADIO_REGION_ID";

    /**
     * Will be triggered when a radio channel is clicked.
     * <p>Data type: {@code long}.</p>
     */
    @Param(type = Param.Type.OUTPUT, dataTypes = {long.class})
    public static final String EXTRA_RADIO_CHANNEL_ID = CLASSNAME + ".RADIO_CHANNEL_ID";

    /**
     * Argument key under which setOnRadioChannelClickedListener keeps the owner's template
     * Message.
     */
    private static final String EXTRA_ON_RADIO_CHANNEL_CLICKED_LISTENER = CLASSNAME + ".ON_RADIO_CHANNEL_CLICKED_LISTENER";

    /**
     * Data type: {@code long}.
     */
    @Param(type = Param.Type.OUTPUT, dataTypes = {long.class})
    public static final String EXTRA_RADIO_REGION_ID = CLASSNAME + ".RADIO_REGION_ID";
    /**
     * Data type: {@link CharSequence}.
     */
    @Param(type = Param.Type.OUTPUT, dataTypes = {CharSequence.class})
    public static final String EXTRA_RADIO_REGION_NAME = CLASSNAME + ".RADIO_REGION_NAME";

    /**
     * Argument key for the owner's region-click template Message, set through
     * setOnRadioRegionClickedListener.
     */
    private static final String EXTRA_ON_RADIO_REGION_CLICK_LISTENER = CLASSNAME + ".ON_RADIO_REGION_CLICK_LISTENER";

    /**
     * Task ids tell the two children apart. That is why the MSG_ values below may repeat (0 for
     * clicks, 1 for soft input) without clashing.
     */
    private static final int TASK_ID_RADIO_REGIONS = 0;
    private static final int TASK_ID_RADIO_CHANNELS = 1;

    private static final int MSG_RADIO_CHANNELS_FRAGMENT_SOFT_INPUT_VISIBILITY_CHANGED = 1;
    private static final int MSG_RADIO_REGIONS_FRAGMENT_SOFT_INPUT_VISIBILITY_CHANGED = 1;

    private static final int MSG_RADIO_REGION_CLICKED = 0;
    private static final int MSG_RADIO_CHANNEL_CLICKED = 0;

    /**
     * A {@link Messenger} that will be added to its child fragments
     * in method {@link Fragment#onActivityCreated(Bundle)}.
     */
    private final Messenger fad7Messenger = new Messenger(new Fad7Handler() {
        @Override
        public void handleMessage(@NonNull Fad7 src, int taskId, @NonNull Message msg) {
            super.handleMessage(src, taskId, msg);
            switch (taskId) {
                /*
                 * Show radio channels list when region is clicked.
                 */
                case TASK_ID_RADIO_REGIONS:
                    switch (msg.what) {
                        case MSG_RADIO_REGION_CLICKED:
                            // Read from the child's data, then sent on to the owner under this
                            // fragment's own EXTRA_RADIO_REGION_ID and EXTRA_RADIO_REGION_NAME
                            // keys.
                            long regionId = msg.getData().getLong(RadioRegionsFragment.EXTRA_REGION_ID);
                            CharSequence regionName = msg.getData().getCharSequence(RadioRegionsFragment.EXTRA_REGION_NAME);
                            // Added to the back stack, so back returns to the region list. This
                            // call also saves regionId as the last selected region.
                            switchToRadioChannelsFragment(regionId, true);

                            // When cloneMessage yields null, meaning no region listener is set,
                            // the region still opens but nothing is forwarded.
                            Message onItemClick = cloneMessage(EXTRA_ON_RADIO_REGION_CLICK_LISTENER);
                            if (onItemClick != null) {
                                Bundle data = new Bundle();
                                data.putLong(EXTRA_RADIO_REGION_ID, regionId);
                                data.putCharSequence(EXTRA_RADIO_REGION_NAME, regionName);
                                onItemClick.setData(data);
                                sendMsg(onItemClick);
                            }
                            break;
                        case MSG_RADIO_REGIONS_FRAGMENT_SOFT_INPUT_VISIBILITY_CHANGED:
                            // Passes true only when arg1 is 0; any other value passes false.
                            showBannerAdContainer(msg.arg1 == 0);
                            break;
                    }// switch
                    break;

                case TASK_ID_RADIO_CHANNELS:
                    switch (msg.what) {
                        case MSG_RADIO_CHANNEL_CLICKED:
                            Message onItemClick = cloneMessage(EXTRA_ON_RADIO_CHANNEL_CLICKED_LISTENER);
                            if (onItemClick != null) {
                                Bundle data = new Bundle();
                                // Re-keys the child's EXTRA_CHANNEL_ID as EXTRA_RADIO_CHANNEL_ID,
                                // so the owner only needs this class's keys.
                                data.putLong(EXTRA_RADIO_CHANNEL_ID, msg.getData().getLong(RadioChannelsFragment.EXTRA_CHANNEL_ID));
                                onItemClick.setData(data);
                                sendMsg(onItemClick);
                            }
                            break;
                        case MSG_RADIO_CHANNELS_FRAGMENT_SOFT_INPUT_VISIBILITY_CHANGED:
                            showBannerAdContainer(msg.arg1 == 0);
                            break;
                    }
                    break;
            }// switch
        }
    });

    /**
     * Stores the template Message in the arguments, so getArguments() must be non-null. Null
     * removes it. The result is this, cast to the caller's type for chaining.
     */
    public <T extends RadioChannelManagerFragment> T setOnRadioChannelClickedListener(@Nullable Message listener) {
        if (listener != null) {
            getArguments().putParcelable(EXTRA_ON_RADIO_CHANNEL_CLICKED_LISTENER, listener);
        } else {
            getArguments().remove(EXTRA_ON_RADIO_CHANNEL_CLICKED_LISTENER);
        }
        //noinspection unchecked
        return (T) this;
    }

    /**
     * Same contract as setOnRadioChannelClickedListener, for region clicks.
     */
    public <T extends RadioChannelManagerFragment> T setOnRadioRegionClickedListener(@Nullable Message listener) {
        if (listener != null) {
            getArguments().putParcelable(EXTRA_ON_RADIO_REGION_CLICK_LISTENER, listener);
        } else {
            getArguments().remove(EXTRA_ON_RADIO_REGION_CLICK_LISTENER);
        }
        //noinspection unchecked
        return (T) this;
    }

    @Override
    protected Object getSettingsId() {
        // Key for getSettings(), made from the class name and UUID; changing it stops earlier
        // saved values from being found under this key.
        return CLASSNAME + "." + UUID;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment__radio_channel_manager, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs only on a fresh creation; after a restore the child FragmentManager rebuilds the
        // children itself, and adding them again would stack duplicates.
        if (savedInstanceState == null) {
            if (getResources().getBoolean(R.bool.fragment__radio_channel_manager__show_channels_only)) {
                // Channels-only layouts show all channels (region -1) with no back stack entry, so
                // back is not taken by the child here.
                switchToRadioChannelsFragment(-1L, false);
            } else {
                // Each child gets a click template and a soft-input template with the matching
                // MSG_ code, its task id, and this fragment as messenger provider.
                RadioRegionsFragment radioRegionsFragment = new RadioRegionsFragment().setOnRegionClickedListener(Message.obtain(null, MSG_RADIO_REGION_CLICKED)).setTaskId(TASK_ID_RADIO_REGIONS).addMessengerProviders(this);
                radioRegionsFragment.getArguments().putParcelable(RadioRegionsFragment.EXTRA_ON_SOFT_INPUT_VISIBILITY_CHANGE_LISTENER, Message.obtain(null, MSG_RADIO_REGIONS_FRAGMENT_SOFT_INPUT_VISIBILITY_CHANGED));
                // EXTRA_INDEX is copied down to the child, with -1 when this fragment has none.
                radioRegionsFragment.getArguments().putInt(EXTRA_INDEX, getArguments().getInt(EXTRA_INDEX, -1));

                getChildFragmentManager().beginTransaction().replace(R.id.fragment__radio_channel_manager__sub_fragment, radioRegionsFragment).commit();

                // A saved region is removed first and then written again by
                // switchToRadioChannelsFragment. Example: saved 42 leads to the region list, then
                // the channels for 42 pushed on top, and 42 saved again.
                long lastSelectedRegionId = getSettings().getLong(KEY_LAST_SELECTED_RADIO_REGION_ID, -1L);
                if (lastSelectedRegionId != -1L) {
                    getSettings().remove(KEY_LAST_SELECTED_RADIO_REGION_ID);
                    switchToRadioChannelsFragment(lastSelectedRegionId, true);
                }
            }// #if
        }// #if
    }

    @Override
    @Nullable
    public Messenger getMessenger(@NonNull Fad7 src) {
        // Ignores src and returns the one shared handler for every child.
        return fad7Messenger;
    }

    @Override
    public boolean onBackPressed() {
        int parentActivityCurrentTabIndex = -1;
        FragmentActivity activity = getActivity();
        if (activity != null) {
            parentActivityCurrentTabIndex = activity.getIntent().getIntExtra(MainActivity.EXTRA_CURRENT_TAB_INDEX, -1);
        }
        // Back is handled here only while the parent shows the channel manager's tab and this
        // fragment is added, attached, not being removed and resumed.
        if (parentActivityCurrentTabIndex == MainActivity.TAB_CHANNEL_MANAGER
                && isAdded()
                && !isDetached()
                && !isRemoving()
                && isResumed()) {

            // Reset last selected region
            AppSettings.setUserLastWorkingRadioRegionId(getContext(), -1L);
            // Both stores are reset before the back stack check, so the saved region is cleared
            // even when there is nothing to pop and super handles back.
            getSettings().putLong(KEY_LAST_SELECTED_RADIO_REGION_ID, -1L);

            FragmentManager childFragmentManager = getChildFragmentManager();
            if (childFragmentManager != null
                    && childFragmentManager.getBackStackEntryCount() > 0) {
                // Pops the channel list pushed by a region click, which brings back the region
                // list.
                childFragmentManager.popBackStack();
                return true;
            }

        }
        return super.onBackPressed();
    }

    /**
     * <p><strong>Note:</strong> This method will also save region ID to settings.</p>
     *
     * @param regionId        region ID, (aka, filter ID). If it is {@code -1}, show all channels.
     * @param addToBackStack  {@code true} to allow the fragment to be added to back stack, {@code false} otherwise.
     */
    private void switchToRadioChannelsFragment(long regionId, boolean addToBackStack) {
        // Wires a channel list for regionId with the click and soft-input templates, the channels
        // task id, and this fragment as messenger provider.
        RadioChannelsFragment radioChannelsFragment = new RadioChannelsFragment().setRegionId(regionId).setOnRadioChannelClickedListener(Message.obtain(null, MSG_RADIO_CHANNEL_CLICKED)).setTaskId(TASK_ID_RADIO_CHANNELS).addMessengerProviders(this);
        radioChannelsFragment.getArguments().putInt(EXTRA_INDEX, getArguments().getInt(EXTRA_INDEX, -1));
        radioChannelsFragment.getArguments().putParcelable(RadioChannelsFragment.EXTRA_ON_SOFT_INPUT_VISIBILITY_CHANGE_LISTENER, Message.obtain(null, MSG_RADIO_CHANNELS_FRAGMENT_SOFT_INPUT_VISIBILITY_CHANGED));

        // If building or committing the transaction throws, the error is logged and the region is
        // not saved, so settings only hold a region whose list was committed.
        try {
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            if (addToBackStack) {
                ft.addToBackStack(null);
            }
            ft.replace(R.id.fragment__radio_channel_manager__sub_fragment, radioChannelsFragment).commit();
        } catch (Throwable t) {
            Log.e("RUY_28F9AB10_44", t.getMessage(), t);
            //noinspection UnnecessaryReturnStatement
            return;
        }

        // Stores the region both app-wide through AppSettings and in this fragment's settings; the
        // latter is what onActivityCreated reads.
        AppSettings.setUserLastWorkingRadioRegionId(getContext(), regionId);
        getSettings().putLong(KEY_LAST_SELECTED_RADIO_REGION_ID, regionId);
    }
}
