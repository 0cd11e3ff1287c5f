package com.ralvelix.smartcard.data

/** The paging wrapper inside ReturnData for list answers. */
class ContentData<T>(val contentData: T?)
