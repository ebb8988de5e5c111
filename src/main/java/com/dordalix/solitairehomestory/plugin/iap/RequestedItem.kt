/*
 * One product the JavaScript caller asks to load, decoded by Gson.
 */
package com.dordalix.solitairehomestory.plugin.iap

data class RequestedItem(
    val productId: String,
    val type: ItemType,
)
