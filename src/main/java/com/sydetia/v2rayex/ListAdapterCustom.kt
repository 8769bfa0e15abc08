/*
 * Renders each stored profile line as a list row, filling it from cached location data or, when
 * that is missing, from a background lookup. getView splits the line into fields, decodes the
 * embedded JSON config and reads the first outbound's protocol. If the location field is empty, a
 * coroutine resolves the server host, queries a geolocation service, writes the results into the
 * PROFILES JSON in default shared preferences under the key in field 0, and then updates the row
 * on the main thread. Flag and latency colouring come from fields 6 and 11.
 */
package com.sydetia.v2rayex

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.squareup.picasso.Picasso
import java.net.Inet4Address
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Array adapter over raw profile strings, and each row view is filled directly from one string.
 */
@Suppress("DEPRECATION")
class ListAdapterCustom(context: Activity, input: List<String>)
    : ArrayAdapter<String>(context, R.layout.listview_custom, input) {
    internal val context: Activity = context
    private val input: List<String> = input

    @SuppressLint("SetTextI18n")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val inflater = context.layoutInflater
        val rowView = inflater.inflate(R.layout.listview_custom, null, true)

        val remark = rowView.findViewById<TextView>(R.id.remark)
        val info = rowView.findViewById<TextView>(R.id.info)
        val geolocation = rowView.findViewById<TextView>(R.id.geolocation)
        val flags = rowView.findViewById<ImageView>(R.id.flags)
        val latency = rowView.findViewById<TextView>(R.id.latency)

        try {
            // Line breaks are stripped before splitting so they cannot end up inside a field.
            val input = input[position].replace("\r", "").replace("\n", "").split("")
            // Rebuilds the row from its first twelve pieces with the first piece moved to the end,
            // and the check below keeps the original order depending on the first piece's content.
            var row = input[1] + "" + input[2] + "" + input[3] + "" + input[4] + "" + input[5] + "" + input[6] + "" + input[7] + "" + input[8] + "" + input[9] + "" + input[10] + "" + input[11] + "" + input[0]
            if(!input[0].contains("")) {row = input[0] + "" + input[1] + "" + input[2] + "" + input[3] + "" + input[4] + "" + input[5] + "" + input[6] + "" + input[7] + "" + input[8] + "" + input[9] + "" + input[10] + "" + input[11]}
            val fields = row.replace("\r", "").replace("\n", "").split("")
            // Field 2 holds the encoded config, and a decode or JSON error drops to the outer
            // catch, leaving the row unfilled.
            val config = JSONObject(Utils.decode(fields[2]))
            remark.text = fields[1]
            var protocol = config.getJSONArray("outbounds").getJSONObject(0).getString("protocol")
            protocol = Utils.formatProtocol(protocol)
            if(geolocation.text == "") {geolocation.text = ""}
            if(fields[5] == ""){
                var isoCode = "__"
                var autonomousSystemOrganization = ""
                var nameCountry = ""
                // The location text is empty here, so the lookup runs on the IO dispatcher and
                // fills the row later.
                GlobalScope.launch(Dispatchers.IO)  {
                    val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
                    val editor = sharedPreferences.edit()
                    // The whole PROFILES object is read, changed and written back inside this
                    // coroutine.
                    val profiles = JSONObject(sharedPreferences.getString("PROFILES","").toString())
                    var ipAddress = ""
                    var wsHost = ""
                    try {
                        // Resolves only the host part of field 4, for example "host:8080" resolves
                        // "host".
                        ipAddress = Inet4Address.getByName(fields[4].split(':')[0]).hostAddress
                    }
                    catch (e: Exception){
                        // Fall back to resolving the host header of the stream settings
                        try {
                            // When the address cannot be resolved, the Host header of the
                            // websocket settings is tried, but only if the network setting passes
                            // this check.
                            if (config.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").getString("network") == "") {
                                wsHost = config.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").getJSONObject("wsSettings").getJSONObject("headers").getString("Host")
                                try {
                                    ipAddress = Inet4Address.getByName(wsHost).hostAddress
                                }
                                catch (e: Exception) {}
                            }
                        }
                        catch (e: Exception) {}
                    }
                    // Stops the coroutine when no address was found or when the result is an IPv6
                    // form containing colons.
                    if(ipAddress == "" || ipAddress.contains(":")) {return@launch}
                    try {
                        // Blocking network read, which is why this runs on the IO dispatcher.
                        val geo = JSONTokener(URL("https://ip.geo-lookup.example/api.php?lookup=$ipAddress").readText()).nextValue() as JSONObject
                        isoCode = geo.getString("isoCodeCountry").lowercase()
                        autonomousSystemOrganization = geo.getString("autonomousSystemOrganization").uppercase()
                        nameCountry = geo.getString("nameCountry").lowercase()
                        var transport = ""
                        try{
                            // The transport label is optional, and if streamSettings is absent the
                            // label stays empty.
                            transport = Utils.formatTransport(config.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").getString("network"))
                            transport = " ($transport) "
                        }
                        catch (e: Exception) {}
                        // When the websocket host was used, it is stored as the domain together
                        // with the port from field 4.
                        if(wsHost != "") {profiles.getJSONObject(fields[0]).put("domain", wsHost + ":" + fields[4].split(':')[1])}
                        profiles.getJSONObject(fields[0]).put("", isoCode.uppercase() + "" + autonomousSystemOrganization.uppercase() + " (" + nameCountry.uppercase() + ")")
                        profiles.getJSONObject(fields[0]).put("isocode", isoCode)
                        profiles.getJSONObject(fields[0]).put("ipaddr", ipAddress)
                        // The port from field 4 is stored, and the next check may replace it with
                        // 443 depending on the transport label.
                        profiles.getJSONObject(fields[0]).put("tcpport", fields[4].split(':')[1])
                        if (transport.contains("")) {
                            profiles.getJSONObject(fields[0]).put("tcpport", "443")
                        }
                        profiles.getJSONObject(fields[0]).put("protocol", protocol)
                        profiles.getJSONObject(fields[0]).put("transport", transport)
                        editor.putString("PROFILES", profiles.toString())
                        editor.apply()
                        // View updates must run on the main thread, so the coroutine switches
                        // context here.
                        withContext(Dispatchers.Main) {
                            info.text = protocol + transport + "" + fields[4]
                            if(info.text == "") {info.text = ""}
                            geolocation.text = isoCode.uppercase() + "" + autonomousSystemOrganization.uppercase() + " (" + nameCountry.uppercase() + ")"
                            // The flag is chosen by the first two letters of the lowercased ISO
                            // code.
                            if (isoCode != "") {Picasso.get().load(Utils.getFlags(context, isoCode.substring(0,2))).into(flags)}
                        }
                    }
                    catch (e: Exception) {
                        // Lookup failed: store the profile without location data
                        profiles.getJSONObject(fields[0]).put("", "")
                        // Location data is cleared but the protocol is still saved, so the profile
                        // entry stays complete.
                        profiles.getJSONObject(fields[0]).put("isocode", "")
                        profiles.getJSONObject(fields[0]).put("ipaddr", "")
                        profiles.getJSONObject(fields[0]).put("protocol", protocol)
                        editor.putString("PROFILES", profiles.toString())
                        editor.apply()
                        withContext(Dispatchers.Main) {
                            geolocation.text = ""
                        }
                    }
                }
            }
            else {
                // Cached path, where fields 9 and 10 hold the stored protocol and transport,
                // followed by the address.
                info.text = fields[9] + fields[10] + "" + fields[4]
                if(info.text == "") {info.text = ""}
                geolocation.text = fields[5]
            }
            // Runs on both paths, and a flag from the cached ISO code is loaded whenever field 6
            // is non-empty.
            if(fields[6] != "") {Picasso.get().load(Utils.getFlags(context, fields[6].substring(0,2))).into(flags)}
            if(fields[11] != "") {
                latency.text = fields[11]
                // The first three characters of the latency are read as a number for the colour,
                // so "120 ms" gives 120; a shorter or non-numeric value throws and the outer catch
                // leaves the colours unchanged.
                remark.setTextColor(Color.parseColor(Utils.htmlColor(fields[11].substring(0, 3).toInt())))
                latency.setTextColor(Color.parseColor(Utils.htmlColor(fields[11].substring(0, 3).toInt())))
            }
        } catch (e: Exception) {}
        return rowView
    }
}
