/*
 * Product kinds a caller can request, matched by constant name.
 */
package com.dordalix.solitairehomestory.plugin.iap

enum class ItemType {
    CONSUMABLE,
    NON_CONSUMABLE
}
