/*
 * Shows the settings list for one of two tabs, chosen by the intent extra keyed by the simple name
 * of Preference. initTab picks that tab's SharedPreferences and asks the view model to load values
 * from cache or from defaults. onCreate then observes four LiveData streams: category lists refill
 * the adapter, a selected item opens an option dialog whose choice goes back through
 * viewModel.commands, and help or version events open help or the About screen. When a Main tab
 * screen is destroyed, its preferences are reloaded into the application.
 */
package com.velvoza.mobile.ux.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.location.LocationManager
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.ListView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.velvoza.mipsdkmobile.communication.ConnectivityStateReceiver
import com.velvoza.mobile.MainApplication
import com.velvoza.mobile.R
import com.velvoza.mobile.settings.OptionSelection
import com.velvoza.mobile.settings.Preference
import com.velvoza.mobile.settings2.SettingsProvider
import com.velvoza.mobile.ux.BaseActivity
import com.velvoza.mobile.ux.settings.SettingsAdapter
import com.velvoza.mobile.ux.settings2.OptionDialog
import com.velvoza.mobile.viewmodel.CreatorViewModelFactory
import com.velvoza.mobile.viewmodel.SettingsHost
import com.velvoza.mobile.viewmodel.SettingsLiveData
import com.velvoza.mobile.viewmodel.SettingsViewModel

class SettingsActivity : BaseActivity()
{
    /**
     * Stays null until the first category list arrives; after that the same adapter is reused and
     * only its items are swapped.
     */
    private var adapter: SettingsAdapter? = null

    private var currentTab: String = ""
    private lateinit var sharedPreferences: SharedPreferences

    /**
     * Built on first access. The factory closure reads sharedPreferences, so that field must
     * already be assigned; initTab assigns it in each known tab branch just before it first
     * touches viewModel. ViewModelProviders keeps the instance for this activity across
     * configuration changes.
     */
    private val viewModel: SettingsHost by lazy {
        val factory = CreatorViewModelFactory {
            SettingsViewModel(
                    application as MainApplication,
                    SettingsProvider(
                            sharedPreferences,
                            application as MainApplication
                    )
            )
        }

        ViewModelProviders.of(this, factory).get(SettingsViewModel::class.java)
    }

	/*
	 * Method called on creation event.
	 *
	 */
    override fun onCreate(savedInstanceState: Bundle?)
	{
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        // Runs before observing so the tab's title, preferences and initial load are set up before
        // any LiveData is delivered.
        initTab()

        val settingsListView = findViewById<ListView>(R.id.settingsListView)
        settingsListView.divider = null

        observeViewModel(viewModel.events)
    }

    override fun onResume() {
        super.onResume()
		
        mainApplication?.analyticsTracker?.updateTrackingState()
        
		// The reachability check runs on a new thread rather than the main thread. A connection is
		// dropped only when the device is online but isServerReachable returns false.
		Thread(Runnable {
			//Check if online
			if (connectionWatcher.isOnline()) {
				// Disconnect when the server cannot be reached
				if (!(application as MainApplication).isServerReachable()) {
					ConnectivityStateReceiver.disconnectIfConnected()
				}
			}
		}).start()
    }

    /*
     * Method called on Destroy event.
     *
     */
    override fun onDestroy()
    {
        super.onDestroy()

        if (currentTab == "Main")
        {
            // Settings are applied only when leaving the Main tab; VideoPush changes are not
            // passed to loadPreferences here.
            mainApplication.loadPreferences(sharedPreferences)
        }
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
            // Only the Up button finishes the screen, but every item returns true, so all
            // selections count as handled.
            finish()
        }

        return true
    }

    /*
     * Method called when options menu is created.
     *
     * @param menu the menu that is being inflated
     * @return flag to indicate if the specified menu will be shown
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean
    {
        // Returns true without inflating anything, so no menu entries are added.
        return true
    }

    private fun initTab() {
        // Load settings specific to the selected tab
        currentTab = intent.getStringExtra(Preference::class.java.simpleName)

        // Only the exact strings "Main" and "VideoPush" are handled; any other value leaves the
        // default title and does not assign sharedPreferences.
        if (currentTab == "Main") {
            supportActionBar?.title = getString(R.string.tab_settings)
            sharedPreferences = getSharedPreferences("XProtectMobile_Preferences", 0)
            viewModel.commands.loadFromCache()
        } else if (currentTab == "VideoPush") {
            supportActionBar?.title = getString(R.string.video_push_setting_tab_title)
            sharedPreferences = mainApplication.getSharedPreferences("VideoPushPref_", 0)
            viewModel.commands.loadFromDefaults()
        }

        // Set action bar home button
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Each observer is bound to this activity's lifecycle, so it receives events only while the
     * activity is active and is removed when it is destroyed.
     */
    private fun observeViewModel(liveData: SettingsLiveData) {
        liveData.categoriesLiveData.observe(
                this,
                Observer {
                    updateAdapter(it)
                }
        )

        liveData.itemLiveData.observe(
                this,
                Observer {
                    showSettingDialog(it)
                }
        )

        liveData.helpLiveData.observe(
                this,
                Observer {
                    mainApplication.showHelp()
                }
        )

        liveData.versionLiveData.observe(
                this,
                Observer {
                    openAbout()
                }
        )
    }

    /**
     * Called for every category emission; the first call attaches a new adapter to the list, and
     * later calls refresh the existing one in place.
     */
    private fun updateAdapter(itemArray: ArrayList<Preference>) {
        if (adapter == null) {
            adapter = SettingsAdapter(this, -1, itemArray, viewModel.commands)
            val lstView = findViewById<ListView>(R.id.settingsListView)
            lstView.adapter = adapter
        } else {
            adapter?.setItems(itemArray)
            adapter?.notifyDataSetChanged()
        }
    }

    private fun openAbout() {
        val aboutIntent = Intent()
        aboutIntent.setClass(this, AboutActivity::class.java)
        // With this flag, an About screen already on top of the task is reused instead of a second
        // one being stacked.
        aboutIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        aboutIntent.putExtra("SettingsTitle", getString(R.string.lbl_about_client))
        startActivity(aboutIntent)
    }

    private fun showSettingDialog(selection: OptionSelection) {
        val listener = object : OptionDialog.OptionSelectedListener {
            override fun onOptionSelected(item: String) {
                // The chosen option string is stored under the selection's title, which serves as
                // the setting key.
                viewModel.commands.applyStringSetting(selection.title, item)
            }
        }

        OptionDialog(this)
                .buildDialog(selection, listener)
                .show()
    }

    /**
     * Location counts as enabled when either the GPS provider or the network provider is on; for
     * example, GPS off and network on returns true.
     */
    companion object Location {
        @JvmStatic
        fun isLocationEnabled(context: Activity): Boolean{
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            val networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            return gpsEnabled || networkEnabled
        }
    }

}
