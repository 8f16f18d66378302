/*
 * Hosts the profile configuration screen behind a toolbar whose up button shows a close icon. Up
 * navigation finishes the activity when the default handling does nothing. A help result from a
 * plugin request is shown in a dialog.
 */
package com.alsarex.skyso

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.alsarex.skyso.utils.SingleInstanceActivity

class ProfileConfigActivity : AppCompatActivity() {
    companion object {

        private const val REQUEST_CODE_ADVANCED_PROFILE_PLUGIN_HELP = 1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout and toolbar are set up only when SingleInstanceActivity.register returns
        // non-null.
        if (SingleInstanceActivity.register(this) != null) {
            setContentView(R.layout.layout_profile_config)

            setSupportActionBar(findViewById<Toolbar>(com.alsarex.skyso.core.R.id.toolbar))
            val actionBar = supportActionBar!!
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setHomeAsUpIndicator(R.drawable.ic_navigation_close)

        }
    }



    override fun onSupportNavigateUp(): Boolean {
        // If super cannot navigate up, the activity finishes itself and still reports the event as
        // handled.
        var result = super.onSupportNavigateUp()
        if (!result) {
            finish()
            result = true
        }
        return result
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only results for request code 1 are handled here; every other code goes to the
        // superclass.
        if (requestCode == REQUEST_CODE_ADVANCED_PROFILE_PLUGIN_HELP) {
            if (resultCode == Activity.RESULT_OK) {
                val messageDialog = AlertDialog.Builder(this)
                messageDialog.setTitle("?")


                // With null data the message is null, so the dialog shows only its title.
                val message = data?.getCharSequenceExtra("com.alsarex.skyso.plugin.EXTRA_HELP_MESSAGE")

                messageDialog.setMessage(message)
                messageDialog.show()
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onBackPressed() {

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        return true
    }
}
