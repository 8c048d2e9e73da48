/*
 * Activity for signing in and signing up. The companion's isOpen tells other code whether an
 * instance is alive.
 */
package com.qualelia.footballsession.view.auth_screen

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.auth.ui.EmailInputFragment
import app.fragment.FragmentHelper
import com.qualelia.footballsession.goalkeeper.R
import com.qualelia.footballsession.view.custom_view.CustomToolbar

/** Hosts the sign-in and sign-up screens, starting with the email entry. */
class AuthActivity : AppCompatActivity() {
    companion object {
        /** True from the start of an AuthActivity (or UserManager.routeToScreen starting one) until it is destroyed, so no second one starts. */
        var isOpen: Boolean = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isOpen = true
        setContentView(R.layout.activity_auth)
        setSupportActionBar(findViewById<CustomToolbar>(R.id.toolbar))
        // Runs only on a first start. After recreation the fragment manager restores the shown
        // fragment, and adding another would stack a duplicate.
        if (savedInstanceState == null) {
            FragmentHelper.showFragment(this, EmailInputFragment(), false)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // On a configuration change this runs before the new instance's onCreate sets the flag
        // again.
        isOpen = false
    }
}
