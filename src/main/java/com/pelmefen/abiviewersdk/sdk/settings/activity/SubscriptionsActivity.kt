/*
 * launchActivity puts the optional edition id into the intent. onCreate reads it back and passes
 * it to SubscriptionFragment.newInstance, which decides whether the list is filtered.
 */
package com.pelmefen.abiviewersdk.sdk.settings.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.pelmefen.abiviewersdk.sdk.settings.fragment.SubscriptionFragment

/**
 * Hosts the SubscriptionFragment; the magazine edition id, when given, is the edition to subscribe
 * to.
 */
class SubscriptionsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs only on a fresh start. After recreation the fragment manager restores the
        // existing fragment, and replacing it again would discard that fragment's state.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, SubscriptionFragment.newInstance(intent.getStringExtra(EXTRA_MAGAZINE_EDITION_ID)))
                .commit()
        }
    }

    companion object {
        private const val EXTRA_MAGAZINE_EDITION_ID = "magazine_edition_id"

        /**
         * A null edition id is stored as a null extra, which the fragment treats as "show every
         * edition".
         */
        fun launchActivity(context: Context, magazineEditionId: String?) {
            context.startActivity(
                Intent(context, SubscriptionsActivity::class.java).putExtra(EXTRA_MAGAZINE_EDITION_ID, magazineEditionId)
            )
        }
    }
}
