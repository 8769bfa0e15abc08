package com.sydetia.v2rayex

/**
 * Top-level vars: one mutable copy per process, shared across the module.
 */
var appstatus = 0

var disabledads = 0

var disabledadmobnativeads = 0

var disabledgamads = 0

var disabledgamnativeads = 0

var data = 0L

var rewardtype = 0

var ads = 0

var edited = 0

var customads = 0

var adsratio = 0

var ipaddr = ""

var setupdns1 = ""

var setupdns2 = ""

var blacklist = ""

var apps = ""

var vpnmode = 0

var vpnstatus = 0

var speeda = 0L

var speedb = 0L
