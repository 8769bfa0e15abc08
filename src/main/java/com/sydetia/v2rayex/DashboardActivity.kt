/*
 * Home screen that shows the chosen server and starts or stops V2RayVpnService. The list, custom,
 * DNS and filter controls each open their own screen. Those screens write HOST, DOMAIN and PORT,
 * which onResume reads back every time this screen returns. The control button stops the service
 * when vpnstatus is 1. Otherwise it asks for VPN consent, but only when a profile config is
 * stored, and startVpn runs either right away or from the consent callback.
 */
package com.sydetia.v2rayex

import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import com.sydetia.v2rayex.databinding.ActivityDashboardBinding

class DashboardActivity : AppCompatActivity() {

    private lateinit var binding: ActivityDashboardBinding

    // The system's VPN consent dialog; the service starts only once the user allows it.
    private val vpnPermission = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) startVpn()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDashboardBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbarDashboard)
        binding.toolbarDashboard.setTitleTextColor(ContextCompat.getColor(this, R.color.ic_launcher_background))
        supportActionBar?.title = "Dashboard"

        binding.buttonList.setOnClickListener { open(ServersActivity::class.java) }
        binding.switchCustom.setOnClickListener { open(CustomActivity::class.java) }
        binding.checkBoxCustomDNS.setOnClickListener { open(DnsListActivity::class.java) }
        binding.switchFilter.setOnClickListener { open(SearchActivity::class.java) }
        binding.buttonControl.setOnClickListener {
            val mPrefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
            // vpnstatus 1 is treated as a running service; any other value counts as stopped.
            if (vpnstatus == 1) {
                Utils.stopVService(this)
                binding.buttonControl.text = "Connect"
            } else if (mPrefs.getString("VPNCUSTOMCONFIG", "").toString() == "") {
                Toast.makeText(applicationContext, "Select a profile first!", Toast.LENGTH_SHORT).show()
            } else {
                // prepare returns null when consent was already granted, so the service starts
                // directly; otherwise the dialog result decides through vpnPermission.
                val intent = VpnService.prepare(this)
                if (intent != null) vpnPermission.launch(intent) else startVpn()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        val mPrefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        binding.editTextHostname.setText(mPrefs.getString("HOST", ""))
        binding.textViewProtocol.text = mPrefs.getString("DOMAIN", "") + ":" + mPrefs.getString("PORT", "")
        binding.editTextDNS1.setText(setupdns1)
        binding.editTextDNS2.setText(setupdns2)
        // The label follows vpnstatus rather than the last click, so it matches after returning
        // from other screens.
        binding.buttonControl.text = if (vpnstatus == 1) "Disconnect" else "Connect"
    }

    private fun open(screen: Class<*>) {
        startActivity(Intent(this, screen))
    }

    private fun startVpn() {
        startService(Intent(this, V2RayVpnService::class.java))
        // The label changes as soon as the start request is sent; it does not wait for the service
        // to come up.
        binding.buttonControl.text = "Disconnect"
    }
}
