/*
 * Base activity for the settings screens. It loads a BaseSettingsFragment's data from the
 * launching intent or saved state, shows the fragment full-screen, and returns the edited data as
 * a RESULT_OK intent when the user leaves with back or Up. It also passes permission results and
 * activity launches through to the fragment side.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.MenuItem;

import com.gallatra.gentlewakeup.Tools.PermissionProxy.PermissionRequester;
import com.gallatra.gentlewakeup.Tools.PermissionProxy.PermissionResponse;
import com.gallatra.gentlewakeup.Tools.StartActivityProxy.StartActivityProvider;
import com.gallatra.gentlewakeup.Tools.StartActivityProxy.StartActivityResponse;
import com.gallatra.gentlewakeup.Tools.Tools;

public class BaseSettingsActivity extends Activity implements PermissionRequester, StartActivityProvider {
    /**
     * Set by addSettingsFragment; onBackPressed, startActivity and onSaveInstanceState all use it,
     * so a subclass must call addSettingsFragment in onCreate.
     */
    public BaseSettingsFragment mPrefFragment;
    /**
     * Holds only the latest pending response; a second request made before the result arrives
     * replaces the first.
     */
    PermissionResponse mPermissionResponse;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up behaves like back, so the data is returned the same way.
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null stops the framework from restoring old fragments; addSettingsFragment reads
        // the saved data instead and adds a fresh fragment.
        super.onCreate(null);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
        }
    }

    @Override
    public void requestPermissions(String[] permissions, int requestCode, PermissionResponse permissionResponse) {
        mPermissionResponse = permissionResponse;
        ActivityCompat.requestPermissions(this, permissions, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(mPermissionResponse==null){
            if (Tools.notifyExceptionFixed())
                Tools.sendExceptionDebugLogger(this,new Exception(""),"Null in onRequestPermissionsResult",false);
        }
        else
            mPermissionResponse.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void addSettingsFragment(BaseSettingsFragment prefFragment, Bundle savedInstanceState) {
        mPrefFragment = prefFragment;

        // The data must be filled before the commit so that the fragment's onCreate can read it;
        // after a recreation, saved state is used instead of the intent.
        if(savedInstanceState!=null){
            mPrefFragment.baseSettingsData.fromSavedInstance(savedInstanceState);
        }
        else{
            mPrefFragment.baseSettingsData.fromIntent(getIntent(), this);
        }

        mPrefFragment.context = this;
        mPrefFragment.activity = this;

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(android.R.id.content, prefFragment);
        fragmentTransaction.commit();

    }

    @Override
    public void onBackPressed() {
        Intent intent = getIntent();
        // The launching intent is reused as the result, with the current data written in before
        // super finishes the activity.
        mPrefFragment.baseSettingsData.toIntent(intent);
        setResult(Activity.RESULT_OK, intent);
        super.onBackPressed();
    }

    @Override
    public void startActivity(Intent intent, StartActivityResponse startActivityResponse) {
        mPrefFragment.startActivity(intent, startActivityResponse);
    }

    @Override
    protected void onSaveInstanceState (Bundle outState) {
        mPrefFragment.baseSettingsData.toSavedInstance(outState);
        super.onSaveInstanceState(outState);
    }

}
