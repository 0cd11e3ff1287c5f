package com.ralvelix.smartcard.ui.main.model

/** Named by ShopFragment and VideoListFragment, which hold it unused. */
class UserViewModel
