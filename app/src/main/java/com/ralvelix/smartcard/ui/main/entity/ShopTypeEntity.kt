/*
 * A titled group of shop goods, starting with no title and no goods.
 */
package com.ralvelix.smartcard.ui.main.entity

class ShopTypeEntity {
    var titleName = ""
    var goodsList: List<ShopEntity> = ArrayList()
}
