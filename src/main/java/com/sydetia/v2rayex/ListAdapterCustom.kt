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

@Suppress("DEPRECATION")
class ListAdapterCustom(context: Activity, input: List<String>)
    : ArrayAdapter<String>(context, R.layout.listview_custom, input) {
    internal val context: Activity = context
    private val input: List<String> = input

    @SuppressLint("SetTextI18n")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val inflater = context.layoutInflater
        val rowView = inflater.inflate(R.layout.listview_custom, null, true)

        val remark = rowView.findViewById<View>(R.id.remark) as TextView
        val info = rowView.findViewById<View>(R.id.info) as TextView
        val geolocation = rowView.findViewById<View>(R.id.geolocation) as TextView
        val flags = rowView.findViewById<View>(R.id.flags) as ImageView
        val latency = rowView.findViewById<View>(R.id.latency) as TextView

        try {
            val input = input[position].toString().replace("\r", "").replace("\n", "").split("")
            var inputWithCoreEng = input[1] + "" + input[2] + "" + input[3] + "" + input[4] + "" + input[5] + "" + input[6] + "" + input[7] + "" + input[8] + "" + input[9] + "" + input[10] + "" + input[11] + "" + input[0]
            if(!input[0].contains("")) {inputWithCoreEng = input[0] + "" + input[1] + "" + input[2] + "" + input[3] + "" + input[4] + "" + input[5] + "" + input[6] + "" + input[7] + "" + input[8] + "" + input[9] + "" + input[10] + "" + input[11]}
            val inputWithCoreAlt = inputWithCoreEng.replace("\r", "").replace("\n", "").split("")
            val newJsonObject = JSONObject(Utils.decode(inputWithCoreAlt[2]))
            remark.text = inputWithCoreAlt[1]
            var protocolRaw = newJsonObject.getJSONArray("outbounds").getJSONObject(0).getString("protocol")
            protocolRaw = Utils.formatProtocol(protocolRaw)
            if(geolocation.text == "") {geolocation.text = ""}
            if(inputWithCoreAlt[5] == ""){
                var isoCode = "__"
                var autonomousSystemOrganization = ""
                var nameCountry = ""
                GlobalScope.launch(Dispatchers.IO)  {
                    val sharedPreferencesX = PreferenceManager.getDefaultSharedPreferences(context)
                    val editorX = sharedPreferencesX.edit()
                    val profiles = JSONObject(sharedPreferencesX.getString("PROFILES","").toString())
                    var hostX = ""
                    var wsHost = ""
                    try {
                        hostX = Inet4Address.getByName(inputWithCoreAlt[4].split(':')[0]).hostAddress
                    }
                    catch (e: Exception){
                        // Fall back to resolving the host header of the stream settings
                        try {
                            if (newJsonObject.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").getString("network") == "") {
                                wsHost = newJsonObject.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").getJSONObject("wsSettings").getJSONObject("headers").getString("Host")
                                try {
                                    hostX = Inet4Address.getByName(wsHost).hostAddress
                                }
                                catch (e: Exception) {}
                            }
                        }
                        catch (e: Exception) {}
                    }
                    if(hostX == "" || hostX.contains(":")) {return@launch}
                    try {
                        val tokenReader = JSONTokener(URL("https://ip.geo-lookup.example/api.php?lookup=$hostX").readText()).nextValue() as JSONObject
                        isoCode = tokenReader.getString("isoCodeCountry").lowercase()
                        autonomousSystemOrganization = tokenReader.getString("autonomousSystemOrganization").uppercase()
                        nameCountry = tokenReader.getString("nameCountry").lowercase()
                        var protocol = ""
                        try{
                            protocol = Utils.formatTransport(newJsonObject.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").getString("network"))
                            protocol = " ($protocol) "
                        }
                        catch (e: Exception) {}
                        if(wsHost != "") {profiles.getJSONObject(inputWithCoreAlt[0]).put("domain", wsHost + ":" + inputWithCoreAlt[4].split(':')[1])}
                        profiles.getJSONObject(inputWithCoreAlt[0]).put("", isoCode.uppercase() + "" + autonomousSystemOrganization.uppercase() + " (" + nameCountry.uppercase() + ")")
                        profiles.getJSONObject(inputWithCoreAlt[0]).put("isocode", isoCode)
                        profiles.getJSONObject(inputWithCoreAlt[0]).put("ipaddr", hostX)
                        profiles.getJSONObject(inputWithCoreAlt[0]).put("tcpport", inputWithCoreAlt[4].split(':')[1])
                        if (protocol.contains("")) {
                            profiles.getJSONObject(inputWithCoreAlt[0]).put("tcpport", "443")
                        }
                        profiles.getJSONObject(inputWithCoreAlt[0]).put("protocol", protocolRaw)
                        profiles.getJSONObject(inputWithCoreAlt[0]).put("transport", protocol)
                        editorX.putString("PROFILES", profiles.toString())
                        editorX.apply()
                        withContext(Dispatchers.Main) {
                            info.text = protocolRaw + protocol + "" + inputWithCoreAlt[4]
                            if(info.text == "") {info.text = ""}
                            geolocation.text = isoCode.uppercase() + "" + autonomousSystemOrganization.uppercase() + " (" + nameCountry.uppercase() + ")"
                            if (isoCode != "") {Picasso.get().load(Utils.getFlags(context, isoCode.substring(0,2))).into(flags)}
                        }
                    }
                    catch (e: Exception) {
                        // Lookup failed: store the profile without location data
                        profiles.getJSONObject(inputWithCoreAlt[0]).put("", "")
                        profiles.getJSONObject(inputWithCoreAlt[0]).put("isocode", "")
                        profiles.getJSONObject(inputWithCoreAlt[0]).put("ipaddr", "")
                        profiles.getJSONObject(inputWithCoreAlt[0]).put("protocol", protocolRaw)
                        editorX.putString("PROFILES", profiles.toString())
                        editorX.apply()
                        withContext(Dispatchers.Main) {
                            geolocation.text = ""
                        }
                    }
                }
            }
            else {
                info.text = inputWithCoreAlt[9] + inputWithCoreAlt[10] + "" + inputWithCoreAlt[4]
                if(info.text == "") {info.text = ""}
                geolocation.text = inputWithCoreAlt[5]
            }
            if(inputWithCoreAlt[6] != "") {Picasso.get().load(Utils.getFlags(context, inputWithCoreAlt[6].substring(0,2))).into(flags)}
            if(inputWithCoreAlt[11] != "") {
                latency.text = inputWithCoreAlt[11]
                remark.setTextColor(Color.parseColor(Utils.htmlColor(inputWithCoreAlt[11].substring(0, 3).toInt())))
                latency.setTextColor(Color.parseColor(Utils.htmlColor(inputWithCoreAlt[11].substring(0, 3).toInt())))
            }
        } catch (e: Exception) {}
        return rowView
    }
}
