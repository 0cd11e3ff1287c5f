package com.ralvelix.smartcard.ui.remote

/** The wireless family's screen for one brand (extra "model"). */
class RemoteControlModelListActivity : RemoteControlListActivity()
