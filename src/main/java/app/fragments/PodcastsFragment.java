/*
 * Lists the podcasts table through a view model whose cursor is handed to the adapter on every
 * change. When the table comes back empty and a network is available, it starts the podcast
 * updater, at most once per fragment instance. The adapter is closed when the fragment is
 * destroyed.
 */
package app.fragments;

import android.app.Application;
import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;

import app.App;
import app.R;
import app.adapters.PodcastAdapter;
import app.providers.RadioChannelsProvider;
import app.services.PodcastUpdaterService;

import dik.arch.AcuVm;

import bratania.android.fad7.fragments.RecyclerViewFragment;
import bratania.android.go.Go;
import bratania.android.net.Networks;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.underdogs.NonNull;

/**
 * The podcasts ({@link PodcastAdapter}). An empty list is fetched once from the web service.
 */
public final class PodcastsFragment extends RecyclerViewFragment {

    /**
     * Logs a failure to close the adapter.
     */
    private final Go go = App.newGo("PodcastsFragment");

    private PodcastAdapter podcastAdapter;
    /**
     * Not saved with the instance state, so a recreated fragment may ask once more.
     */
    private boolean podcastsRequested;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        podcastAdapter = new PodcastAdapter(getContext(), 1);
        // The model is scoped to this fragment and outlives configuration changes. Observing with
        // this lifecycle stops updates once the fragment is destroyed.
        ViewModelProviders.of(this).get(PodcastsModel.class).cursor.observe(this, cursor -> {
            podcastAdapter.changeCursor(cursor);
            // Once only: an empty answer must not make every later change of the data ask again.
            if (cursor != null && cursor.getCount() == 0 && !podcastsRequested && Networks.isNetworkAvailable(getContext())) {
                podcastsRequested = true;
                PodcastUpdaterService.IntentBuilder.newAllPodcastsUpdater(getContext()).start();
            }
        });
    }//onCreate()

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View result = super.onCreateView(inflater, container, savedInstanceState);
        // The adapter made in onCreate goes in after super has built the list's view.
        setAdapter(podcastAdapter);
        setEmptyText(R.string.text__no_podcasts);
        return result;
    }//onCreateView()

    @Override
    public void onDestroy() {
        try {
            podcastAdapter.close();
        } catch (IOException e) {
            go.e(e);
        }
        super.onDestroy();
    }//onDestroy()

    protected static final class PodcastsModel extends AcuVm {

        public PodcastsModel(@NonNull Application app) {
            super(app);
            // Queries every column and row of the podcasts table, in the provider's default order.
            cursor.setParams(SimpleContract.getContentUri(app, RadioChannelsProvider.class, RadioChannelsProvider.Podcasts.class),
                    null, null, null, null);
        }

    }

}
