package com.ralvelix.smartcard.ui.main.entity

// Beans that RetrofitService names for requests and answers.
class Address
class JMDLogisticsEntity

/** A contact of my dealer (saleList). */
class AfterSaleEntity {
    var name = ""
    var phone = ""
    var address = ""
}

/** A delivery address of the user. */
class JMDUserAddressEntity {
    var id = ""
    var name = ""
    var phone = ""
    var address = ""
}

/** One page of points records; each record is shown as its values. */
class LayuiPageE {
    var data: List<Map<String, Any>>? = null
}
