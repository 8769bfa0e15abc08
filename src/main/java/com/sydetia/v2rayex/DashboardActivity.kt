package com.sydetia.v2rayex

import androidx.appcompat.app.AppCompatActivity

class DashboardActivity : AppCompatActivity()
