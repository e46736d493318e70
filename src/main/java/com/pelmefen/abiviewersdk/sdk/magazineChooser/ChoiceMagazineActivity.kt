/*
 * Shows the magazine ids from MagazineDataManager as a plain list and stores the tapped id before
 * the catalog opens. An empty id list gives an empty screen with nothing to choose.
 */
package com.pelmefen.abiviewersdk.sdk.magazineChooser

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import com.pelmefen.abiviewersdk.R
import com.pelmefen.abiviewersdk.sdk.ActivityLauncher
import com.pelmefen.abiviewersdk.sdk.magazineManager.MagazineDataManager

/**
 * Lists the flavour's magazines; choosing one stores it and opens the catalog.
 */
class ChoiceMagazineActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.ctl_choice_magazine_title)
        // Read once, so the list shown and the list indexed on a tap are the same object.
        val magazineIds = MagazineDataManager.getInstance().magazineIds
        setContentView(ListView(this).apply {
            adapter = ArrayAdapter(this@ChoiceMagazineActivity, android.R.layout.simple_list_item_1, magazineIds)
            // The position indexes magazineIds directly, which works only because the adapter
            // shows that list unfiltered and in order.
            setOnItemClickListener { _, _, position, _ ->
                MagazineDataManager.getInstance().setMagazineId(this@ChoiceMagazineActivity, magazineIds[position])
                // The id is stored before the catalog starts, so the catalog already sees the new
                // choice.
                ActivityLauncher.getInstance().launchCatalogActivity(this@ChoiceMagazineActivity)
                // Finishing removes the chooser, so going back from the catalog does not return
                // here.
                finish()
            }
        })
    }

    companion object {
        fun launchActivity(context: Context) {
            context.startActivity(Intent(context, ChoiceMagazineActivity::class.java))
        }
    }
}
