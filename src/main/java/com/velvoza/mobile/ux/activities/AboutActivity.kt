package com.velvoza.mobile.ux.activities

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import com.velvoza.mobile.R
import com.velvoza.mobile.ux.BaseActivity

class AboutActivity : BaseActivity()
{
    /*
     * Method called on creation event.
     *
     */
    override fun onCreate(savedInstanceState: Bundle?) 
	{
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
		
		 // Set action bar home button
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Runs after setContentView because it looks up views in the inflated layout; calling it
        // earlier would find no views.
        showVersionInfo()
    }

	/*
     * Method called when an options menu entry is selected.
     *
     * @param item the item that was selected
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean
    {
        // Handle item selection
        if (item.itemId == android.R.id.home)
        {
            finish()
        }
		
		// Returns true for every item, so any other menu selection is treated as handled and does
		// nothing.
		return true
    }

    /**
     * Update the UI with information about the client
     */
    private fun showVersionInfo()
    {
		val settingsTitle = findViewById<View>(R.id.root_view).findViewById(R.id.settings_title) as TextView
		val settingsDescription = findViewById<View>(R.id.root_view).findViewById(R.id.settings_description) as TextView

        // The title comes from the application's localized strings, while the description is
        // formatted from the app_version resource.
        settingsTitle.text = mainApplication.getString(R.string.client_version)
        settingsDescription.text = getString(R.string.label_version_text, getString(R.string.app_version))
    }

	/*
     * Method called when options menu is created.
     *
     * @param menu the menu that is being inflated
     * @return flag to indicate if the specified menu will be shown
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean
    {
        // Inflates nothing but returns true, so the options menu is still shown with no entries.
        return true
    }
}
