package com.ralvelix.smartcard.data

import com.ralvelix.smartcard.ui.remote.entity.RemoteControlEntity

// Answer and request beans that RetrofitService names; no code reads their members.
class WelcomeData
class BydRemoteBean
class BydSearchEntity
class ChipCopyData
class NameAuthenticationEntity

/** The remotes found for a search word. */
class VinReturnData {
    var list: List<RemoteControlEntity>? = null
}
