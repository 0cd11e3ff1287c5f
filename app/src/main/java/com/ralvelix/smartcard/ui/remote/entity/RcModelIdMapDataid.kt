package com.ralvelix.smartcard.ui.remote.entity

/** Named by RetrofitService.getRcBlueDataIdMapModeId; no code reads its members. */
class RcModelIdMapDataid
