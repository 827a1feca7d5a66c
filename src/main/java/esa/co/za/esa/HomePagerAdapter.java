/*
 * Supplies four home tab fragments to a pager and ties a broadcast receiver to each fragment it
 * builds, so that a matching broadcast with a positive "count" extra starts a refresh on that
 * fragment. Each receiver is registered on the context passed to the constructor. It is kept in
 * one field per tab, and building the same tab again unregisters the old receiver before the new
 * one replaces it. unregisterReceivers releases whichever receivers are still held; until then the
 * context keeps delivering broadcasts to them.
 */
package esa.co.za.esa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

class HomePagerAdapter extends FragmentPagerAdapter {

    /**
     * Page count reported to the pager; getItem only builds pages for positions 0 to 3 and returns
     * null for any other position.
     */
    private int tabCount;

    /**
     * Each field holds the receiver for the most recently built fragment of its tab, or null if
     * that tab has not been built yet.
     */
    private BroadcastReceiver businessReceiver, socialReceiver,
            followerReceiver, chatReceiver;
    Context context;

    HomePagerAdapter(FragmentManager fragment, int tabCount, Context c) {
        super(fragment);
        this.tabCount = tabCount;
        context = c;
    }

    @Override
    public int getCount() {
        return tabCount;
    }

    @Override
    public Fragment getItem(int pos) {

        // Position 0 is the business feed, 1 the social feed, 2 the followers list and 3 the chats
        // list; each case listens for its own broadcast action.
        switch (pos) {
            case 0: {
                final BusinessFeeedFragment fragment = BusinessFeeedFragment.newInstance(BusinessFeeedFragment.FeedType.BUSINESS, -1L);

                // The pager can call getItem again for the same position; unregistering the
                // previous receiver first keeps one registration per action and stops broadcasts
                // from reaching the discarded fragment.
                if(businessReceiver != null){
                    context.unregisterReceiver(businessReceiver);
                }

                businessReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // A missing "count" extra reads as 0, so such a broadcast triggers
                        // nothing.
                        long count = intent.getLongExtra("count", 0);

                        if (count > 0) {
                            // Skipping while the spinner is already showing keeps repeated
                            // broadcasts from starting overlapping loads; the spinner is set
                            // before loading begins.
                            if (!fragment.swipeContainer.isRefreshing()) {

                                fragment.swipeContainer.setRefreshing(true);
                                fragment.loadData(BusinessFeeedFragment.FeedType.BUSINESS, -1, null);
                            }
                        }
                    }
                };

                context.registerReceiver(businessReceiver,
                        new IntentFilter("BUSINESS_REFRESH"));

                return fragment;

            }
            case 1: {
                final SocialFeedFragment sFragment = SocialFeedFragment.newInstance();

                if(socialReceiver != null){
                    context.unregisterReceiver(socialReceiver);
                }

                socialReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // The long is cast to int, so only the low 32 bits count; for example
                        // 4294967296 casts to 0 and triggers no refresh.
                        int count = (int) intent.getLongExtra("count", 0);

                        if (count > 0) {
                            // The social list is a child fragment inside R.id.fragment, looked up
                            // when each broadcast arrives; if it is not there yet, child is null
                            // and the broadcast is ignored.
                            BusinessFeeedFragment child = (BusinessFeeedFragment) sFragment.getChildFragmentManager().findFragmentById(R.id.fragment);

                            if (child != null && !child.swipeContainer.isRefreshing()) {

                                child.swipeContainer.setRefreshing(true);
                                child.loadData(BusinessFeeedFragment.FeedType.SOCIAL, -1, null);
                            }
                        }
                    }
                };

                context.registerReceiver(socialReceiver,
                        new IntentFilter("SOCIAL_REFRESH"));

                return sFragment;
            }
            case 2: {
                final FollowersFragment fFragment = FollowersFragment.newInstance();

                if(followerReceiver != null){
                    context.unregisterReceiver(followerReceiver);
                }

                followerReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        int count = (int) intent.getLongExtra("count", 0);

                        if (count > 0) {
                            if (!fFragment.swipeContainer.isRefreshing()) {

                                fFragment.swipeContainer.setRefreshing(true);
                                fFragment.Refresh();
                            }
                        }
                    }
                };

                context.registerReceiver(followerReceiver,
                        new IntentFilter("FOLLOWER_REFRESH"));

                return fFragment;
            }
            case 3: {

                final MyChatsFragment cFragment = MyChatsFragment.newInstance();

                if(chatReceiver != null){
                    context.unregisterReceiver(chatReceiver);
                }

                chatReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        int count = (int) intent.getLongExtra("count", 0);

                        if (count > 0) {
                            if (!cFragment.swipeContainer.isRefreshing()) {

                                cFragment.swipeContainer.setRefreshing(true);
                                cFragment.onRefresh();
                            }
                        }
                    }
                };

                // Unlike the other tabs, this action name comes from a constant on
                // MyFirebaseMessagingService.
                context.registerReceiver(chatReceiver,
                        new IntentFilter(MyFirebaseMessagingService.actionChatRefresh));

                return cFragment;
            }
            default:
                return null;
        }


    }

    /**
     * Unregisters each receiver still held, skipping tabs that were never built; the fields keep
     * their references afterwards.
     */
    void unregisterReceivers() {
        for (BroadcastReceiver receiver : new BroadcastReceiver[]{businessReceiver, socialReceiver, followerReceiver, chatReceiver}) {
            if(receiver != null){
                context.unregisterReceiver(receiver);
            }
        }
    }
}
