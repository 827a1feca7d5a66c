/*
 * Hosts the social feed. A child BusinessFeeedFragment loads the SOCIAL feed when the view is
 * created. An optional PostFragment is reset on swipe-to-refresh. A local broadcast receiver
 * reloads the feed whenever a "SOCIAL_REFRESH" intent arrives. The receiver is created in
 * onCreateView, registered in onResume and unregistered in onStop. Search requests from the host
 * reload the same child feed with a term. The host context must implement
 * OnFragmentInteractionListener, or attaching throws.
 */
package esa.co.za.esa;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SocialFeedFragment extends Fragment implements HomeSearchInterface {
    private OnFragmentInteractionListener mListener;
    private String searchTerm;
    /**
     * Stays null until onCreateView runs, which is why onAttach checks it before registering.
     */
    BroadcastReceiver socialBroadcast;

    public static SocialFeedFragment newInstance() {
        return new SocialFeedFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_social_feed, container, false);


        // Both children are looked up in the child fragment manager by the IDs in the inflated
        // layout. The feed is dereferenced without a null check, while the post fragment is
        // checked.
        final BusinessFeeedFragment feedFragment = (BusinessFeeedFragment)getChildFragmentManager().findFragmentById(R.id.fragment);
        // The first load uses -1 as the ID and null as the third argument.
        feedFragment.loadData(BusinessFeeedFragment.FeedType.SOCIAL,-1,null);
        final PostFragment postFragment = (PostFragment)getChildFragmentManager().findFragmentById(R.id.fragment2);

        final SwipeRefreshLayout swipeContainer = view.findViewById(R.id.swipeRoot);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Turns off this layout's spinner and starts the child feed's own one, so only the
                // feed shows progress while it refreshes.
                swipeContainer.setRefreshing(false);
                if (postFragment != null)
                    postFragment.Reset();
                feedFragment.swipeContainer.setRefreshing(true);
                feedFragment.onRefresh();
            }
        });
        socialBroadcast = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reloads with the feed's current ID rather than the -1 used on first load.
                feedFragment.loadData(BusinessFeeedFragment.FeedType.SOCIAL, feedFragment.ID, null);
            }
        };

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isAdded()) {
            // Unregistering first stops repeated resumes from adding the receiver twice.
            // LocalBroadcastManager ignores the unregistering of a receiver it does not hold.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(socialBroadcast);
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(socialBroadcast, new IntentFilter("SOCIAL_REFRESH"));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // On the first attach the receiver does not exist yet, so only a later attach after
        // onCreateView registers here.
        if (socialBroadcast != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(socialBroadcast);
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(socialBroadcast, new IntentFilter("SOCIAL_REFRESH"));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The isAdded guard keeps getActivity from being called when the fragment is detached.
        if (isAdded()) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(socialBroadcast);
        }
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast if the host cannot take interaction callbacks.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }


    @Override
    public boolean Search(String searchTerm) {
        this.searchTerm = searchTerm;
        final BusinessFeeedFragment feedFragment = (BusinessFeeedFragment)getChildFragmentManager().findFragmentById(R.id.fragment);

        feedFragment.loadData(BusinessFeeedFragment.FeedType.SOCIAL, -1, searchTerm, null);

        return false;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
