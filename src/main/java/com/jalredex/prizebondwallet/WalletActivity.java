/*
 * Hosts three fragments in one container and switches between them with hide and show instead of
 * replace, so each tab keeps its views and state. Tab positions 0, 1 and 2 line up with the
 * wallet, add and bonds fragments, and showBonds relies on this to jump to My Bonds. Rewarded-ad
 * managers are attached here, before any tab is opened. Back is intercepted only while the bonds
 * tab is visible.
 */
package com.jalredex.prizebondwallet;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.jalredex.prizebondwallet.helper.RecordTracker;
import com.jalredex.prizebondwallet.helper.RewardedAdManager;

/**
 * The signed-in user's wallet: worth, adding new bonds and the stored bonds, one tab each. It
 * hands the fragments' listeners and rewarded-ad gates on, and returns RESULT_OK so the log-in
 * screen closes behind it.
 */
public class WalletActivity extends AppCompatActivity
{
    /**
     * These fields point at the fragment instances the fragment manager holds, whether they were
     * created here or restored by tag.
     */
    private WalletFragment walletFragment;
    private AddNewBondFragment addNewBondFragment;
    private LuckDrawFragment luckDrawFragment;
    private TabLayout tabLayout;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.activity_wallet);

        // Called before anything else so that every way of leaving, whether back, up or finish,
        // reports RESULT_OK.
        setResult(RESULT_OK);

        // After a rotation the fragment manager has restored the three fragments itself.
        if (savedInstanceState == null)
        {
            walletFragment = new WalletFragment();
            addNewBondFragment = new AddNewBondFragment();
            luckDrawFragment = new LuckDrawFragment();

            // commitNow applies the add and hide steps before onCreate continues, instead of
            // queuing them. The tags are the keys the restore branch looks up.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.walletContainer, walletFragment, "wallet")
                    .add(R.id.walletContainer, addNewBondFragment, "add")
                    .add(R.id.walletContainer, luckDrawFragment, "bonds")
                    .hide(addNewBondFragment)
                    .hide(luckDrawFragment)
                    .commitNow();
        }
        else
        {
            // The tags must match the ones used in the add transaction above; an unknown tag would
            // give null and fail when the listeners are set.
            walletFragment = (WalletFragment) getSupportFragmentManager().findFragmentByTag("wallet");
            addNewBondFragment = (AddNewBondFragment) getSupportFragmentManager().findFragmentByTag("add");
            luckDrawFragment = (LuckDrawFragment) getSupportFragmentManager().findFragmentByTag("bonds");
        }

        // A wallet row or a confirmed add opens that profile and bond in My Bonds.
        walletFragment.listener = new WalletFragment.BondClickListener()
        {
            @Override
            public void onBondSelected(int profileId, int prizeBondId)
            {
                showBonds(profileId, prizeBondId);
            }
        };
        // The listeners are assigned on every onCreate, including after a restore, because plain
        // fields of recreated fragments do not survive recreation the way the fragments themselves
        // do.
        addNewBondFragment.selectionListener = new AddNewBondFragment.OnSelectionListener()
        {
            @Override
            public void onSelectionConfirmed(int profileId, int prizeBondId)
            {
                showBonds(profileId, prizeBondId);
            }
        };

        // Rewarded-ad gates, as PrizeBondActivity sets up its own.
        if (RecordTracker.shouldShowAd())
        {
            // Each fragment gets its own manager built with the same reward id. Loading starts at
            // once, the close limit comes from RecordTracker.getAdFrequency, and both flags on the
            // fragment start out true.
            addNewBondFragment.rewardedAdManager = new RewardedAdManager(this, AppState.getAdRewardId());
            addNewBondFragment.rewardedAdManager.listener = new ProceedCallback(addNewBondFragment);
            addNewBondFragment.rewardedAdManager.maxCloseCount = RecordTracker.getAdFrequency();
            addNewBondFragment.rewardedAdManager.loadAd();
            addNewBondFragment.adPending = true;
            addNewBondFragment.adRequired = true;
        }
        // Checked separately from shouldShowAd, so either gate can be on without the other.
        if (RecordTracker.shouldShowCld())
        {
            luckDrawFragment.rewardedAdManager = new RewardedAdManager(this, AppState.getAdRewardId());
            luckDrawFragment.rewardedAdManager.listener = new LuckDrawRewardCallback(luckDrawFragment);
            luckDrawFragment.rewardedAdManager.maxCloseCount = RecordTracker.getAdFrequency();
            luckDrawFragment.rewardedAdManager.loadAd();
            luckDrawFragment.adPending = true;
            luckDrawFragment.adRequired = true;
        }

        tabLayout = (TabLayout) findViewById(R.id.tabWallet);
        // The order of addTab calls sets the positions that the fragments array and getTabAt(2)
        // depend on.
        tabLayout.addTab(tabLayout.newTab().setText("Wallet"));
        tabLayout.addTab(tabLayout.newTab().setText("Add Bonds"));
        tabLayout.addTab(tabLayout.newTab().setText("My Bonds"));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
        {
            @Override
            public void onTabSelected(TabLayout.Tab tab)
            {
                Fragment[] fragments = {walletFragment, addNewBondFragment, luckDrawFragment};
                // Hides all three fragments and then shows the chosen one, so exactly one is
                // visible; tab 2 shows luckDrawFragment. commit is asynchronous, so the switch
                // happens after this callback returns.
                getSupportFragmentManager().beginTransaction()
                        .hide(walletFragment).hide(addNewBondFragment).hide(luckDrawFragment)
                        .show(fragments[tab.getPosition()])
                        .commit();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab)
            {}

            @Override
            public void onTabReselected(TabLayout.Tab tab)
            {}
        });
    }

    private void showBonds(int profileId, int prizeBondId)
    {
        // Selecting tab 2 shows luckDrawFragment through onTabSelected; if My Bonds is already
        // selected, TabLayout calls onTabReselected instead, and the fragment is visible anyway.
        tabLayout.getTabAt(2).select();
        luckDrawFragment.selectPrizeBond(profileId, prizeBondId);
    }

    @Override
    public void onBackPressed()
    {
        // Back from the draw results shows the draw form again.
        if (!luckDrawFragment.isHidden() && !luckDrawFragment.luckDrawShown)
            luckDrawFragment.showDrawForm();
        else
            super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
