/*
 * Bundles a balance, daily points, check-in state and the list of ShopItem entries.
 */
package cn.garrivel.mts.data

data class ShopData(
    val balance: Int,
    val dailyPoints: Int,
    val checkedInToday: Boolean,
    val lastCheckin: String,
    val items: List<ShopItem>
)
