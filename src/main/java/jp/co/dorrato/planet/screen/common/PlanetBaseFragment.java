package jp.co.dorrato.planet.screen.common;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RelativeLayout;

import jp.co.dorrato.planet.R;
import jp.co.dorrato.zzlib.ZzLog;
import jp.co.dorrato.zzlib.util.ViewUtils;

public class PlanetBaseFragment extends Fragment {
    static public interface FragmentDataExchangeDelegate {
        void onSendData(PlanetBaseFragment fromFragment, Bundle fromData);
    }

    @ViewUtils.Outlet(R.id.viewHeader)
    protected HeaderView mViewHeader;

    @ViewUtils.Outlet(R.id.layoutContentsWrap)
    protected RelativeLayout mLayoutContentsWrap;

    protected HeaderView.HeaderViewDelegate mHeaderViewDelegate = new HeaderView.HeaderViewDelegate() {
        @Override
        public void onTappedMenuButton() {
            onTappedHeaderMenuButton();
        }

        @Override
        public void onTappedEditButton() {
            onTappedHeaderEditButton();
        }

        @Override
        public void onTappedRightButton() {
            onTappedHeaderRightButton();
        }
    };

    protected FragmentDataExchangeDelegate mFragmentDataExchangeDelegate;

    private Handler mDelayHandler;

    public void setFragmentDataExchange(FragmentDataExchangeDelegate fragmentDataExchangeDelegate) {
        mFragmentDataExchangeDelegate = fragmentDataExchangeDelegate;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstancState) {
        super.onViewCreated(view, savedInstancState);

        ViewUtils.fixRecursive(getContext(), view);

        //recursively assign views which are hooked by ViewUtils.Outlet
        Class<?> currentClass = this.getClass();
        // Counts superclass steps from the runtime class up to this base class, capped at 10. A
        // direct subclass gives 1. The count is passed to assignOutlets.
        int maxSuperClassCount = 0;
        while (currentClass != PlanetBaseFragment.class) {
            if (currentClass == Object.class) {
                break;
            }
            currentClass = currentClass.getSuperclass();
            if (++maxSuperClassCount >= 10) {
                break;
            }
        }
        ViewUtils.assignOutlets(this, view, maxSuperClassCount);
        ViewUtils.setupOnClicks(this, view);

        // The header delegate is set only when the layout contains a viewHeader.
        if (mViewHeader != null) {
            mViewHeader.setDelegate(mHeaderViewDelegate);
        }
    }

    /**
     * This goes through getActivity(), so it is only usable while the fragment is attached.
     */
    @Override
    public Context getContext() {
        //returns the application context instead of the activity
        return getActivity().getApplicationContext();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mDelayHandler != null) {
            mDelayHandler.removeCallbacksAndMessages(null);
        }
    }

    public void showFragmentNotAddToBackStack(Class<?> fragmentClass, Bundle args) {
        showFragment(fragmentClass, args, getId(), false);
    }

    /**
     * The Handler binds to the calling thread's looper, so call this from a thread that has one.
     * The delayed call adds to the back stack. It is dropped if the view is destroyed first.
     */
    public void showFragment(final Class<?> fragmentClass, final Bundle args, long delayMsec) {
        if (mDelayHandler == null) {
            mDelayHandler = new Handler();
        }
        mDelayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showFragment(fragmentClass, args);
            }
        }, delayMsec);
    }

    public void showFragment(Class<?> fragmentClass, Bundle args) {
        showFragment(fragmentClass, args, getId(), true);
    }

    /**
     * The new fragment replaces this one in the container given by getId(). It must have a public
     * no-arg constructor. If it cannot be instantiated, the error is only logged and nothing is
     * shown.
     */
    protected void showFragment(Class<?> fragmentClass, Bundle args, int targetId, boolean addToBackStack) {
        try {
            Fragment targetFragment = (Fragment) fragmentClass.newInstance();
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

            targetFragment.setArguments(args);
            // Links the new fragment back to this one. Data it sends through
            // sendDataToTargetFragment arrives in this fragment's onReceivedDataFromFragment.
            targetFragment.setTargetFragment(PlanetBaseFragment.this, 0);
            if (targetFragment instanceof PlanetBaseFragment) {
                ((PlanetBaseFragment) targetFragment).setFragmentDataExchange(new FragmentDataExchangeDelegate() {
                    @Override
                    public void onSendData(PlanetBaseFragment fromFragment, Bundle fromData) {
                        PlanetBaseFragment.this.onReceivedDataFromFragment(fromFragment, fromData);
                    }
                });
            }
            fragmentTransaction.replace(getId(), targetFragment);
            if (addToBackStack) {
                fragmentTransaction.addToBackStack(null);
            }
            fragmentTransaction.commit();
        } catch (java.lang.InstantiationException e) {
            ZzLog.e(e.getMessage());
        } catch (IllegalAccessException e) {
            ZzLog.e(e.getMessage());
        }
    }

    public void popBackStack(int num) {
        int cnt = getFragmentManager().getBackStackEntryCount();
        // With 5 entries and num 2, index is 3, and popping entry 3 inclusively removes the top 2.
        // A num larger than the count clamps to 0 and pops every entry.
        int index = cnt - num;
        if (index < 0) {
            index = 0;
        }
        FragmentManager.BackStackEntry enrty = getFragmentManager().getBackStackEntryAt(index);
        getFragmentManager().popBackStack(enrty.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Does nothing unless this fragment was opened through showFragment from another
     * PlanetBaseFragment.
     */
    public void sendDataToTargetFragment(Bundle data) {
        if (mFragmentDataExchangeDelegate != null) {
            mFragmentDataExchangeDelegate.onSendData(this, data);
        }
    }

    protected void onReceivedDataFromFragment(PlanetBaseFragment fromFragment, Bundle fromData) {
        //subclass should implement this method if they want to do something
        //after the data is sent from another fragment
    }

    /**
     * Call only after the base onViewCreated has assigned mViewHeader.
     */
    protected void setHeaderTitle(String title) {
        mViewHeader.setTitle(title);
    }

    protected void onTappedHeaderMenuButton() {
        //subclass should implement this method if they want to do something
        //after the header menu button is pressed
    }

    protected void onTappedHeaderEditButton() {
        //subclass should implement this method if they want to do something
        //after the header edit button is pressed
    }

    protected void onTappedHeaderRightButton() {
        //subclass should implement this method if they want to do something
        //after the header right button is pressed
    }
}
