package com.sydetia.v2rayex

import android.net.VpnService

class V2RayVpnService : VpnService()
